/*
 * Builds an HTML page from the intent's BOOK_DESCRIPTION and shows it in a JavaScript-enabled
 * WebView, using the organisation domain as the base URL. When the caller supplies HOW_TO_USE,
 * that HTML is appended and styled with a bundled CSS raw resource. Otherwise a how-to-use note is
 * generated from organisation data in SessionUtility: the domain name, the per-device download
 * limit and the support email. The add-to-cart handler, back and up all finish with result code 2
 * and an IS_BUTTON_CLICKED flag that tells the caller which one ended the screen.
 */
package com.galridex.reader.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.galridex.reader.utility.SessionUtility;
import com.ziaias.courses.R;

import java.io.InputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows the complete description of a book as HTML in a WebView.
 */
public class StoreBookDescriptionDetailActivity extends AppCompatActivity {
    WebView webview;

    private Toolbar mToolbar;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String html;

        setContentView(R.layout.activity_store_book_description_detail);
        webview = (WebView) findViewById(R.id.book_description_webview);

        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);

        Intent passedIntent = getIntent();

        // The action bar comes from the toolbar set just above, so it is used without a null
        // check.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        getSupportActionBar().setTitle(passedIntent.getStringExtra("BOOK_TITLE"));
        getSupportActionBar().setHomeAsUpIndicator(getResources().getDrawable(R.drawable.ic_clear));
        String bookUseHtml = "";
        
        String courseActivityCSS = null;

        // domainName stays null if the organisation JSON lookup below throws.
        String domainName=null,downloads,supportEmail;
        SessionUtility sessionInstance= SessionUtility.getInstance(StoreBookDescriptionDetailActivity.this);
        try
        {	
        	JSONObject organizationJson=sessionInstance.getOrgResponseJson();
        	// The organisation's domainName may be an array or a plain string; for an array, the
        	// first entry is used.
        	if(organizationJson.get("domainName") instanceof JSONArray){
        		domainName=organizationJson.getJSONArray("domainName").getString(0);
        	}else{
        		domainName=organizationJson.getString("domainName");
        	}
        }
        catch(JSONException je)
        {
        	je.printStackTrace();
        }
        // Stores or platforms that sell courses use the per-course download limit; others use the
        // per-book limit.
        if(sessionInstance.getBooleanFromOrgByTag("storeCourses") || sessionInstance.isCoursePlatform())
         downloads=sessionInstance.getOrganizationInfoByString("downloadsPerCourse");
        else
         downloads = sessionInstance.getOrganizationInfoByString("downloadsPerBook");
		 
		  supportEmail=sessionInstance.getOrganizationInfoByString("supportEmailBCC");
		
		String packageName = getString(R.string.packageName);
		// The default label is "eBook(s)"; course platforms and one specific package name use the
		// courses label instead.
		String productText = "eBook(s)";
		if(sessionInstance.isCoursePlatform() || packageName.contains("suraasa"))
			productText = getResources().getString(R.string.courses_label);

        if(passedIntent.hasExtra("HOW_TO_USE")) {
            bookUseHtml = passedIntent.getStringExtra("HOW_TO_USE");
        }
        if(!bookUseHtml.isEmpty()) {
            InputStream is = null;
            try {
                is = getResources().openRawResource(R.raw.course_activity_css);
                // The whole raw CSS resource is read in one call into a buffer sized by
                // available().
                int size = is.available();
                byte[] buffer = new byte[size];
                is.read(buffer);
                courseActivityCSS = new String(buffer);
                courseActivityCSS = "<style type=\"text/css\">\n\n"+courseActivityCSS+"\n\n</style>";
                // The regex matches a literal backslash followed by a double quote and replaces
                // each such pair with &quot;.
                courseActivityCSS = courseActivityCSS.replaceAll("\\\\\"","&quot;");
            }
            catch (Exception e) {
                e.printStackTrace();
            }
            finally {
                // Closed in finally so the stream is released even when reading fails; errors
                // while closing are ignored.
                if (is != null) {
                    try {
                        is.close();
                    } catch (Exception ignored) {
                    }
                }
            }
            // Caller-supplied how-to-use path: the CSS goes in the head, followed by the
            // description and then the HOW_TO_USE HTML.
            html = "<html> <head>\n\n<meta name=\"viewport\" content=\"width=device-width, user-scalable=no, initial-scale=1\"/ http-equiv=\"Content-type\" value=\"text/html; charset=utf-8\">\n" +
                    courseActivityCSS +
                    "\n" +
                    "</head><body style=\"margin:20px;\">" + passedIntent.getStringExtra("BOOK_DESCRIPTION") + "<div><br/><br/>" + bookUseHtml + "</div></body></html>";
        }else{

            // Generated note built from the product label, domain, download limit and support
            // email read above.
            html = "<html><body style=\"margin:20px;\">" + passedIntent.getStringExtra("BOOK_DESCRIPTION") + "<div><br/><br/><h4>How to use:</h4>" +
                    "<p>After successful purchase, "+ productText +" would be added to your Library.</p>" +
                    "<p>You can access the Library in the following ways :</p>" +
                    "<ul><li>In Android app, you can download "+ productText +" from My "+ productText +" " +
                    "section </li><li>From Computer/iPhone/iPad, you can access your library by login on <a href=\"http://"+domainName+"\">"+domainName+"</a></li></ul>" +
                    "<h4>Note:</h4><p>You can download this " + productText + " on "+downloads+" devices only. " +
                    "For downloading on other devices, please remove the " + productText + " from previous device. " +
                    "For any issue, just drop an email to "+ supportEmail +"</p></div></body></html>";
        }


        WebSettings settings = webview.getSettings();

        settings.setPluginState( WebSettings.PluginState.ON_DEMAND );

        // LOAD_NO_CACHE makes the WebView ignore cached copies when loading resources the page
        // refers to.
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        settings.setAllowFileAccess(true);
        settings.setSupportZoom(false);

        settings.setJavaScriptEnabled(true);
        if (android.os.Build.VERSION.SDK_INT >= 21) {
            // On API 21 and above, http resources in the description may load even though the base
            // URL is https.
            settings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW );
        }

        // Automatic image loading is turned off below API 19 and on from 19 upward.
        if (Build.VERSION.SDK_INT < 19) {
            settings.setLoadsImagesAutomatically(false);
        } else {
            settings.setLoadsImagesAutomatically(true);
        }

        webview.setLongClickable(false);
        webview.setHorizontalScrollBarEnabled(false);
        webview.setVerticalScrollBarEnabled(false);

        webview.setWebChromeClient(new WebChromeClient());
        // Setting a WebViewClient makes links open inside this WebView instead of being handed to
        // another app.
        webview.setWebViewClient(new WebViewClient());

        // Relative URLs in the description resolve against this https base built from the
        // organisation domain.
        String url = "https://"+getString(R.string.org_domain_name);
        webview.loadDataWithBaseURL(url, html, "text/html", "UTF-8",null);
    }

   /**
    * Click handler that returns result code 2 with IS_BUTTON_CLICKED true, so the caller can tell
    * an add-to-cart from a plain back.
    */
   public void addItemToCart(View v){
       Intent returnIntent = new Intent();
       returnIntent.putExtra("IS_BUTTON_CLICKED",true);
       setResult(2,returnIntent);
       finish();
   }

    @Override
    public void onBackPressed() {
        // Back also returns result code 2, with IS_BUTTON_CLICKED false.
        Intent returnIntent = new Intent();
        returnIntent.putExtra("IS_BUTTON_CLICKED",false);
        setResult(2,returnIntent);
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Take appropriate action for each action item click
        switch (item.getItemId()) {
            // Up goes through onBackPressed, so it gives the same result as back.
            case android.R.id.home:
                // app icon in action bar clicked; go home
                onBackPressed();
                return true;
        default:

            return super.onOptionsItemSelected(item);
        }
    }
}
