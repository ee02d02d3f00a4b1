/*
 * Shows one image or an HTML table in a zoomable WebView. onCreate reads the image URL, the table
 * HTML and some context extras, builds a small page and loads it against a base URL so that
 * relative references resolve. A custom WebViewClient intercepts resource requests. When a course
 * id is present, it serves decrypted course images through CourseDecryptManager. For downloaded
 * books it serves assets through BookDecryptManager, and otherwise the WebView fetches resources
 * normally.
 */
package com.galridex.reader.activity;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

import com.galridex.reader.utility.BookDecryptManager;
import com.galridex.reader.utility.CourseDecryptManager;
import com.ziaias.courses.R;

import java.io.IOException;
import java.net.URLDecoder;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;

import javax.crypto.NoSuchPaddingException;

public class ImageZoomerActivity extends AppCompatActivity {
    /**
     * isDownloaded is only used when mCourseId is null or empty, because a course id takes
     * priority in request interception.
     */
    private boolean isDownloaded;
    String mCourseId;
    String mImageBaseUrl;
    String mAssessmentId;
    String mCoursePath;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_zoomer);

        Intent receivedIntent = getIntent();
        final String url = receivedIntent.getStringExtra("URL");
        isDownloaded = receivedIntent.getBooleanExtra("IS_DOWNLOADED", false);
        // Its length is read below, so the TABLE_HTML extra has to be present even when only an
        // image is shown.
        final String table = receivedIntent.getStringExtra("TABLE_HTML");
        final String bookIdExist = receivedIntent.getStringExtra("BOOK_ID_EXIST");

        // The course fields are set only when a course_id extra exists; they stay null otherwise.
        if(receivedIntent.hasExtra("course_id")){
            mCourseId = receivedIntent.getStringExtra("course_id");
            mAssessmentId = receivedIntent.getStringExtra("assessment_id");
            mCoursePath = receivedIntent.getStringExtra("course_path");
        }

        if(receivedIntent.hasExtra("IMG_BASE_URL")){
            mImageBaseUrl = receivedIntent.getStringExtra("IMG_BASE_URL");
        }

        WebView webView = (WebView) findViewById(R.id.image_zoomer_webview);
        webView.getSettings().setSupportZoom(true);
        webView.getSettings().setBuiltInZoomControls(true);
        // hide the zoom controls
        webView.getSettings().setDisplayZoomControls(false);
        // ensure that image will be loaded
        webView.getSettings().setLoadsImagesAutomatically(true);
        // to enable Java-Script
        webView.getSettings().setJavaScriptEnabled(true);
        int sdk = Build.VERSION.SDK_INT;

        // Both shouldInterceptRequest overloads route requests the same way. The String overload
        // serves older WebView versions, and the WebResourceRequest overload serves API 21 and
        // later.
        webView.setWebViewClient(new WebViewClient(){
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
                if(mCourseId != null && !mCourseId.isEmpty()){
                    return loadCourseImagesByUrl(url);
                }else if(isDownloaded) {
                    return loadResourceByUrl(url);
                }
                else {
                    return super.shouldInterceptRequest(view, url);
                }
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                if(mCourseId != null && !mCourseId.isEmpty()){
                    return loadCourseImagesByUrl(request.getUrl().toString());
                }else if (isDownloaded) {
                    return loadResourceByUrl(request.getUrl().toString());
                }else {
                    return super.shouldInterceptRequest(view, request);
                }
            }

            private WebResourceResponse loadResourceByUrl(String url) {
                // The image-zoom BookDecryptManager instance supplies the asset for the full
                // request URL.
                BookDecryptManager instanceForImageZoom = BookDecryptManager.getInstanceForImageZoom();
                return instanceForImageZoom.getAsset(url);
            }

            private WebResourceResponse loadCourseImagesByUrl(String url) {
                // Inline data: URIs return null, so the WebView handles them itself.
                if(url.startsWith("data:")){
                    return null;
                }
                // The URL is decoded before the file name is taken, so '/img/my%20pic.png' gives
                // 'my pic.png'.
                String decodedUrl = URLDecoder.decode(url);
                String fileName = decodedUrl.substring(decodedUrl.lastIndexOf('/') + 1);
                WebResourceResponse webResourceResponse = null;
                try {
                    // The image is looked up by decoded URL, assessment id and file name. On any
                    // IO or crypto exception, null is returned and the WebView loads the URL
                    // itself.
                    webResourceResponse =  CourseDecryptManager.getInstance(mCourseId, mCoursePath).getImageResponseByImageName(decodedUrl,mAssessmentId, fileName);
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (NoSuchPaddingException e) {
                    e.printStackTrace();
                } catch (NoSuchAlgorithmException e) {
                    e.printStackTrace();
                } catch (InvalidAlgorithmParameterException e) {
                    e.printStackTrace();
                } catch (InvalidKeyException e) {
                    e.printStackTrace();
                }
                return webResourceResponse;
            }

        });

        // The default page centres the image. htmlAttr escapes the URL, including quotes, for the
        // single-quoted src attribute.
        String data = "<html><head><meta name=\"viewport\" content=\"width=device-width, initial-scale=1.5\"/ http-equiv=\"Content-type\" value=\"text/html; charset=utf-8\"></head><body><img style='display:block;margin:0 auto;' src='"+htmlAttr(url)+"'/></body></html>";

        // A non-empty table replaces the image page. Stylesheet links point at the assets path for
        // downloaded books and at the book's styles path otherwise, and both go through the
        // interceptor above.
        if(table.length()>0){

            String cssLink = "";
            ArrayList<String> cssFileNames = receivedIntent.getStringArrayListExtra("CSS_FILE_NAMES");

            if(cssFileNames!=null && cssFileNames.size()>0){
                if(isDownloaded){
                    for(String cssFile:cssFileNames){
                        cssLink += "<link rel=\"stylesheet\" href='https://learn.example/readerapi/assets/"+htmlAttr(cssFile)+"'/>";
                    }
                }else{
                    for(String cssFile:cssFileNames){
                        cssLink += "<link rel=\"stylesheet\" href='https://learn.example/readerapi/books/"+htmlAttr(bookIdExist)+"/styles/"+htmlAttr(cssFile)+"'/>";
                    }
                }
            }

            // The table HTML goes in without escaping, because it has to render as markup.
            data = "<html><head><meta name=\"viewport\" content=\"width=device-width, initial-scale=1.5\"/ http-equiv=\"Content-type\" value=\"text/html; charset=utf-8\">\n\n"+cssLink+"\n\n</head><body>"+table+"</body></html>";
        }

        // The base URL lets relative image and CSS paths in the page resolve; IMG_BASE_URL takes
        // the place of the default when it is given.
        if(mImageBaseUrl != null){
            webView.loadDataWithBaseURL(mImageBaseUrl, data, "text/html", "UTF-8", null);
        }else {
            webView.loadDataWithBaseURL("https://learn.example/readerapi/", data, "text/html", "UTF-8", null);
        }
    }

    /**
     * Escapes HTML special characters. A null value becomes the text 'null', the same as
     * concatenating a null string.
     */
    private static String htmlAttr(String value) {
        return value == null ? "null" : TextUtils.htmlEncode(value);
    }
}
