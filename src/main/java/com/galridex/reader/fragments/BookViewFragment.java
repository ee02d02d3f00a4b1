/*
 * Displays one section of a fixed-format book in a WebView, together with the user's highlights
 * and notes. When the host activity is ready, it starts two background loads. One fetches the
 * section HTML, either from the downloaded book or from the server; the other fetches the saved
 * annotations for that section. Each result arrives on the UI thread in either order, and two
 * flags decide which arrival draws the highlights. Page script calls back through a JavaScript
 * bridge when the user selects text. Those calls either save a highlight or open a note popup, and
 * each save is posted to the server and then drawn on the page.
 */
package com.galridex.reader.fragments;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.inputmethod.InputMethodManager;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.galridex.reader.activity.FixedFormatReaderActivity;
import com.galridex.reader.entities.AnnotationEntity;
import com.galridex.reader.network.ApiClient;
import com.galridex.reader.network.ServiceResponse;
import com.galridex.reader.utility.Utility;
import com.ziaias.courses.R;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BookViewFragment extends Fragment {

    private FixedFormatReaderActivity mActivity;
    private WebView mReaderWebView;
    private PageLoaderTask pageLoadertask;
    private ProgressBar mProgressBar;
    /**
     * Book identifier placed in every request path for this fragment; filled from the arguments in
     * onActivityCreated.
     */
    private String mBookIdExist = "";
    private ViewStub mNotesStub;
    private View mNotesView;
    private TextView mTopWaterMarkTextView , mCenterWaterMarkTextView , mBottomWaterMarkTextView;
    /**
     * Annotations known for this fragment, whether loaded from the server or added after a save;
     * stays null until one of those paths creates it.
     */
    private ArrayList<AnnotationEntity> mHighlightList;
    private LoadAnnotationsTask mLoadAnnotations;
    private SaveAnnotationTask mSaveAnnotationTask;
    private GestureDetector gestureDetector;
    private View.OnTouchListener gestureListener;
    /**
     * Section identifier: the server document id and the key compared against each annotation's
     * section id when restoring highlights.
     */
    private String pageId = "";
    /**
     * Width used to split the screen into tap zones in onSingleTapConfirmed.
     */
    private int totalWidth = 0;

    /**
     * loadingFinished and redirect together track whether the latest onPageFinished belongs to the
     * final page or to an intermediate navigation.
     */
    boolean loadingFinished = true;
    boolean redirect = false;
    /**
     * Set when annotations arrive before the page has finished, so onPageFinished knows to draw
     * them.
     */
    private boolean isAnnotationLoaded = false;
    /**
     * Set once the page has finished at least once, so a later annotation arrival draws at once
     * instead of waiting.
     */
    private boolean annotationFlag = false;
    /**
     * Toggle state of the read-only note popup: a second viewNote call while this is true closes
     * the popup.
     */
    private boolean notesFlag = false;
    /**
     * Static, so it is shared by every instance; set when the note editor is long-pressed.
     */
    public static boolean editTextLongClickFlag = false;

    Handler handler = new Handler();

    /**
     * The bundle keys written here are the ones read back in onActivityCreated; the width should
     * be the width of the reader view, because taps are split against it.
     */
    public static Fragment newInstance(String pageId , String bookIdExist , int totalWidth) {
        BookViewFragment fragment = new BookViewFragment();
        Bundle bundle = new Bundle();
        bundle.putString("PAGE_ID", pageId);
        bundle.putString("BOOK_ID_EXIST", bookIdExist);
        bundle.putInt("TOTAL_WIDTH", totalWidth);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * mReaderWebView is assigned in onCreateView, so this and addNote may only be called after the
     * view exists.
     */
    public void addHighlight() {
        mReaderWebView.loadUrl("javascript:addHighlight();");
    }

    public void addNote(){
        mReaderWebView.loadUrl("javascript:addNote();");
    }

    /**
     * Removes every annotation whose id occurs anywhere inside htmlTagId, not only exact matches.
     * For each one it asks the page to remove the drawn highlight. htmlTagId must not be null once
     * the list holds entries.
     */
    public void refreshAnnotation(String htmlTagId) {
        if (mHighlightList != null && mHighlightList.size() > 0) {
            ArrayList<AnnotationEntity> removeList = new ArrayList<AnnotationEntity>();
            for (AnnotationEntity ae : mHighlightList) {
                String id = ae.getId();
                if (htmlTagId.contains(id)) {
                    removeList.add(ae);
                    // The id is escaped through toJsString so that any character in it stays
                    // inside the quoted script argument.
                    mReaderWebView.loadUrl("javascript:removeHighlight(" + toJsString(id) + ",'fee087');");
                }
            }
            // Removal is deferred to this point because removing inside the for-each loop would
            // throw ConcurrentModificationException.
            mHighlightList.removeAll(removeList);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host must be a FixedFormatReaderActivity; any other activity makes this cast throw
        // ClassCastException.
        mActivity = (FixedFormatReaderActivity) activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.ff_reader_webview, container, false);
        mReaderWebView = (WebView) v.findViewById(R.id.reader_webview);
        mProgressBar = (ProgressBar) v.findViewById(R.id.reader_progress_bar);
        mNotesStub = (ViewStub) v.findViewById(R.id.stub_notes);
        mTopWaterMarkTextView = (TextView) v.findViewById(R.id.water_mark_text_view1);
        mCenterWaterMarkTextView = (TextView) v.findViewById(R.id.water_mark_text_view2);
        mBottomWaterMarkTextView = (TextView) v.findViewById(R.id.water_mark_text_view3);
        return v;

    }

    @Override
    public void onDestroyView() {
        // Cancels the page and annotation loads so their UI callbacks do not run against a
        // destroyed view.
        if (pageLoadertask != null) {
            pageLoadertask.cancel(true);
        }
        if (mLoadAnnotations != null) {
            mLoadAnnotations.cancel(true);
        }
        super.onDestroyView();
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The arguments are read before either task starts, because both tasks use pageId and
        // mBookIdExist.
        Bundle bundle = getArguments();
        if (bundle != null) {
            pageId = bundle.getString("PAGE_ID");
            mBookIdExist = bundle.getString("BOOK_ID_EXIST");
            totalWidth = bundle.getInt("TOTAL_WIDTH");
        }
        // The annotation load starts before the page load, and the two run in parallel on the
        // thread pool; whichever finishes second draws the highlights.
        if (FixedFormatReaderActivity.isAnnotationSupported) {
            mLoadAnnotations = new LoadAnnotationsTask();
            mLoadAnnotations.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, pageId);
        }


        showWaterMark();

        // Single taps go to OnGestureListenerClass to toggle the action bar; the listener's false
        // returns let the WebView keep handling scrolling, zooming and selection.
        gestureDetector = new GestureDetector(mActivity, new OnGestureListenerClass());

        gestureListener = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return gestureDetector.onTouchEvent(event);
            }
        };

        mReaderWebView.setOnTouchListener(gestureListener);

        WebSettings settings = mReaderWebView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setLoadsImagesAutomatically(true);
        mReaderWebView.setHorizontalScrollBarEnabled(false);
        mReaderWebView.setVerticalScrollBarEnabled(false);
        settings.setRenderPriority(WebSettings.RenderPriority.HIGH);
        // Page script reaches ReaderJSHandler under this name; its methods are called off the UI
        // thread.
        mReaderWebView.addJavascriptInterface(new ReaderJSHandler(), "ReaderJsInterface");
        // TEXT_AUTOSIZING exists only from API 19, hence the version check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.TEXT_AUTOSIZING);
        }
        // Pinch zoom stays enabled while the on-screen zoom buttons are hidden.
        settings.setDisplayZoomControls(false);
        settings.setBuiltInZoomControls(true);
        settings.setSupportZoom(true);
        // Together these lay the page out at its own wide width and then zoom out so the whole
        // width fits the view.
        settings.setLoadWithOverviewMode(true);
        settings.setUseWideViewPort(true);

        mReaderWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning true keeps the WebView from navigating to any link. A request that
                // arrives while a load is still in progress is recorded as a redirect, so the next
                // onPageFinished is not treated as final.
                if (!loadingFinished) {
                    redirect = true;
                }

                loadingFinished = false;
                return true;
            }

            @SuppressWarnings("deprecation")
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, String url) {

                // For a downloaded book, every request whose URL lacks "video" is answered by the
                // activity's loadResourceByUrl; video URLs, and all URLs when not downloaded, go
                // to the network as usual.
                if (FixedFormatReaderActivity.isDownloaded){
                    if (!url.contains("video")) {
                        return loadResourceByUrl(url);
                    }
                }

                return super.shouldInterceptRequest(view, url);
            }

            // Newer platforms call this request-object overload instead of the URL one, so both
            // carry the same rule.
            @TargetApi(Build.VERSION_CODES.LOLLIPOP)
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {

                if (FixedFormatReaderActivity.isDownloaded){
                    if (!request.getUrl().toString().contains("video")) {
                        return loadResourceByUrl(request.getUrl().toString());
                    }
                }


                return super.shouldInterceptRequest(view, request);
            }

            private WebResourceResponse loadResourceByUrl(String url) {

                return FixedFormatReaderActivity.loadResourceByUrl(url);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);

                // Hides the content and shows progress until onPageFinished decides the final page
                // has loaded.
                loadingFinished = false;
                mProgressBar.setVisibility(View.VISIBLE);
                mReaderWebView.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);

                // A finish that follows a redirect only clears the redirect flag; the page is
                // shown only when loading has finished with no pending redirect.
                if (!redirect) {
                    loadingFinished = true;
                }

                // preProcessContent is run on every finish, including after a redirect, before any
                // highlight is restored.
                mReaderWebView.loadUrl("javascript:preProcessContent();");
                annotationFlag = true;
                if (loadingFinished && !redirect) {
                    mProgressBar.setVisibility(View.GONE);
                    mReaderWebView.setVisibility(View.VISIBLE);
                    // Annotations that arrived first are drawn here; otherwise LoadAnnotationsTask
                    // draws them when it completes, because annotationFlag is now set.
                    if (isAnnotationLoaded) {
                        restoreHighLights();
                    }
                } else {
                    redirect = false;
                }
            }
        });

        mReaderWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onConsoleMessage(ConsoleMessage cmsg) {
                // Simply print all messages in the console
                Log.d("MyApplication", cmsg.message() + " -- From line "
                        + cmsg.lineNumber() + " of "
                        + cmsg.sourceId());
                return true;
            }

            @Override
            public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                return super.onJsAlert(view, url, message, result);
            }
        });

        pageLoadertask = new PageLoaderTask();
        pageLoadertask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, pageId);
    }

    @SuppressWarnings("FieldCanBeLocal")
    private class PageLoaderTask extends AsyncTask<String, Void, String> {
        /**
         * Holds the prepared HTML. doInBackground returns only a status string, and onPostExecute
         * reads this field through this.result, because its own parameter has the same name.
         */
        String result = "";

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mReaderWebView.setVisibility(View.INVISIBLE);
            mProgressBar.setVisibility(View.VISIBLE);
        }

        @SuppressWarnings("deprecation")
        @Override
        protected String doInBackground(String... params) {
            // Return contract of doInBackground: "true" means this.result holds the page; "" means
            // failure; the auth mismatch text means the session is rejected. It never returns
            // null, so onPostExecute can call equals without a check.
            if (FixedFormatReaderActivity.isDownloaded) {
                result = FixedFormatReaderActivity.getSection(params[0]);
                if (result != null && result.length() > 0) {
                    // The regex "[.][.]" matches two literal dots, so each relative ../assets and
                    // ../styles prefix becomes an absolute URL under the reader base. In this
                    // branch both prefixes map to the same assets path.
                    result = result.replaceAll("[.][.]/assets", "https://learn.reader.example/readerapi/assets");
                    result = result.replaceAll("[.][.]/styles", "https://learn.reader.example/readerapi/assets");
                    // The activity's script and style tags go in just before the closing head tag.
                    result = result.replace("</head>", mActivity.getJSCssResources() + "</head>");
                } else {
                    return "";
                }
                return "true";
            } else {
                // If the request throws, this placeholder response with Utility.NULL_STATUS_CODE
                // is the one checked below.
                ServiceResponse response = new ServiceResponse("", Utility.NULL_STATUS_CODE);
                Map<String, String> params1 = new HashMap<String, String>();
                try {
                    // Sample books are requested under the free/ path; others under books/. Both
                    // paths use the book id and the section id.
                    if (FixedFormatReaderActivity.isSample) {
                        response = ApiClient.doGetRequest("free/books/" +
                                mBookIdExist + "/" + params[0], params1);
                    } else {
                        response = ApiClient.doGetRequest("books/" +
                                mBookIdExist + "/" + params[0], params1);
                    }

                } catch (IllegalStateException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // Any status other than 200 is reported as failure.
                if (response.getStatusCode() == 200) {

                    result = response.getResponse();

                    // This plain-text body is passed through unchanged, so onPostExecute can send
                    // the user to login.
                    if (!result.trim().equals("Auth token do not match")) {

                        try {
                            JSONObject jObject = new JSONObject(result);
                            result = jObject.getString("content");
                            // The section HTML is the JSON "content" field. Scripts and styles are
                            // added before the head end tag and MathJax before the body end tag.
                            // Relative asset and style paths are rewritten to book-specific URLs.
                            // Any failure here, including a missing field, returns "".
                            result = result.replace("</head>", mActivity.getJSCssResources() + "</head>");
                            result = result.replace("</body>", mActivity.getMathJaxJsSource() + "</body>");
                            result = result.replaceAll("[.][.]/assets", "https://learn.reader.example/readerapi/books/" + mBookIdExist + "/mob/assets");
                            result = result.replaceAll("[.][.]/styles", "https://learn.reader.example/readerapi/books/" + mBookIdExist + "/styles");
                        } catch (Exception e) {
                            e.printStackTrace();
                            return "";
                        }
                    } else {
                        return result;
                    }
                } else {
                    return "";
                }
            }
            return "true";
        }

        @Override
        protected void onCancelled() {
            mProgressBar.setVisibility(View.GONE);
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // For the auth mismatch, the task cancels itself, opens the login screen and finishes
            // the reader activity.
            if (result.equals("Auth token do not match")) {
                cancel(true);
                Utility.startLoginActivity(mActivity);
                mActivity.finish();
            } else if (result.equalsIgnoreCase("true")) {
                // A base URL is supplied so that relative references in the HTML resolve against
                // the reader server and pass through shouldInterceptRequest.
                mReaderWebView.loadDataWithBaseURL("https://learn.reader.example/readerapi/", this.result, "text/html", "UTF-8", null);
            } else {
                mProgressBar.setVisibility(View.GONE);
                Toast.makeText(mActivity, "Unable to load the page.", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Puts the activity's watermark label on one of three text views, chosen at random on each
     * view creation. nextInt(3) yields 0, 1 or 2, which select the top, center and bottom views in
     * that order.
     */
    private void showWaterMark(){
        Random random = new Random();
        int num = random.nextInt(3);
        switch (num){
            case 0:
                mTopWaterMarkTextView.setText(mActivity.getWatermarkLabel());
                mTopWaterMarkTextView.setVisibility(View.VISIBLE);
                break;
            case 1:
                mCenterWaterMarkTextView.setText(mActivity.getWatermarkLabel());
                mCenterWaterMarkTextView.setVisibility(View.VISIBLE);
                break;
            case 2:
                mBottomWaterMarkTextView.setText(mActivity.getWatermarkLabel());
                mBottomWaterMarkTextView.setVisibility(View.VISIBLE);
                break;

                default:
                    mCenterWaterMarkTextView.setText(mActivity.getWatermarkLabel());
                    mCenterWaterMarkTextView.setVisibility(View.VISIBLE);
                    break;
        }
    }
    @SuppressLint("SetJavaScriptEnabled")
    @TargetApi(Build.VERSION_CODES.KITKAT)
    private class LoadAnnotationsTask extends AsyncTask<String, Void, String> {

        /**
         * Requests the first 15 annotations of this book for the current pageId, starting at
         * offset 0. It returns the raw body on status 200, and null otherwise or when annotations
         * are not supported.
         */
        @Override
        protected String doInBackground(String... params) {
            if (FixedFormatReaderActivity.isAnnotationSupported) {
                ServiceResponse response = new ServiceResponse("", Utility.NULL_STATUS_CODE);
                Map<String, String> params1 = new HashMap<String, String>();
                params1.put("limit", "15");
                params1.put("skip", "0");
                params1.put("documentId", pageId);
                try {
                    response = ApiClient.doGetRequest("activities/books/" + mBookIdExist, params1);
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                if (response.getStatusCode() == 200) {
                    return response.getResponse();
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            if (result != null) {
                try {
                    parseAnnotationData(result);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            // Runs even when the result is null or parsing failed, so the handshake with
            // onPageFinished always completes, using whatever list already exists.
            if (annotationFlag) {
                restoreHighLights();
            } else {
                isAnnotationLoaded = true;
            }
        }
    }

    private class ReaderJSHandler {

        /**
         * Called from page script with the selected text and a JSON array of segments, and posted
         * to the UI thread. An empty note string marks the save as a plain highlight.
         */
        @JavascriptInterface
        public void userSelectionResponse(final String selectedText, final String segments) {
            try {
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Selections of 1000 characters or more are rejected with a toast; 999 is
                        // the longest accepted.
                        if (selectedText.length() < 1000) {
                            saveHighLight(selectedText, segments, "");
                        }else{
                            Toast.makeText(mActivity , "You cannot select more than 1000 characters." , Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            } catch (Exception e) {

            }
        }

        @JavascriptInterface
        public void userSelectionResponseOfNotes(final String selectedText, final String segments) {
            try {
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (selectedText.length() < 1000) {
                            showNotesPopup(selectedText, segments);
                        }else{
                            Toast.makeText(mActivity , "You cannot select more than 1000 characters." , Toast.LENGTH_SHORT).show();
                        }

                    }
                });
            } catch (Exception e) {

            }
        }

        @JavascriptInterface
        public void viewNote(final String id){
            try {
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        viewNotesPopup(id);
                    }
                });
            }catch (Exception e){

            }
        }


        @JavascriptInterface
        public void setScale(final String scale){
            try {
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                    }
                });
            }catch (Exception e){

            }
        }

    }

    /**
     * Only single-tap confirmation is acted on; every other callback returns false.
     */
    private class OnGestureListenerClass implements GestureDetector.OnGestureListener,
            GestureDetector.OnDoubleTapListener {
        @Override
        public boolean onDown(MotionEvent motionEvent) {
            return false;
        }

        @Override
        public void onShowPress(MotionEvent motionEvent) {

        }

        @Override
        public boolean onSingleTapUp(MotionEvent motionEvent) {
            return false;
        }

        @Override
        public boolean onScroll(MotionEvent motionEvent, MotionEvent motionEvent2, float v, float v2) {
            return false;
        }

        @Override
        public void onLongPress(MotionEvent motionEvent) {
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            return false;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            // Only taps in the middle half toggle the action bar. With totalWidth 1000, x from 250
            // to 750 inclusive toggles, while x 200 or 800 does nothing. The tap is consumed
            // either way.
            if (e.getX() > totalWidth * 0.75 || e.getX() < totalWidth * 0.25) {
                // Taps near the left or right edge do not toggle the action bar
            } else {
                mActivity.toggleActionBar();
            }

            return true;
        }

        @Override
        public boolean onDoubleTap(MotionEvent motionEvent) {
            return false;
        }

        @Override
        public boolean onDoubleTapEvent(MotionEvent motionEvent) {
            return false;
        }
    }

    /**
     * Toggles the read-only view of a note. The first call sets notesFlag and shows the post text
     * of the first annotation whose id equals htmlTagId. The next call clears the flag and hides
     * the popup.
     */
    private void viewNotesPopup(String htmlTagId){
        if (notesFlag){
            notesFlag = false;
            hideNotesPopup();
            return;
        }
        notesFlag = true;
        // If no annotation matches or it has no post text, nothing is shown, but notesFlag stays
        // true, so the next call only closes.
        if (mHighlightList != null && mHighlightList.size() > 0){
            String postText = null;
            for (AnnotationEntity ae : mHighlightList){
                if (ae.getId().equals(htmlTagId)){
                    postText = ae.getPostText();
                    break;
                }
            }
            if (postText != null){
                // A ViewStub can be inflated only once, so the inflated view is kept and later
                // only made visible again.
                if (mNotesView == null){
                    mNotesView = mNotesStub.inflate();
                }else{
                    mNotesView.setVisibility(View.VISIBLE);
                }

                Button cancel = (Button) mNotesView.findViewById(R.id.cancel_button);
                Button submit = (Button) mNotesView.findViewById(R.id.submit_button);
                TextView view_note_textview = (TextView) mNotesView.findViewById(R.id.view_note_text_view);
                EditText notes = (EditText) mNotesView.findViewById(R.id.notes_edittext);
                // Read-only mode: the editor and submit button are hidden, and only the stored
                // note text and cancel remain.
                notes.setVisibility(View.GONE);
                view_note_textview.setVisibility(View.VISIBLE);
                submit.setVisibility(View.GONE);
                view_note_textview.setText(postText);
                cancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        hideNotesPopup();
                    }
                });

            }
        }

    }

    /**
     * Opens the same stub view in edit mode for a new note on the current selection. Submitting
     * saves the highlight with the typed text as its post text.
     */
    private void showNotesPopup(final String selectedText, final String segments){
        // Ends the text-selection action mode before the popup takes focus.
        mActivity.finishActionMode();
        if (mNotesView == null){
            mNotesView = mNotesStub.inflate();
        }else{
            mNotesView.setVisibility(View.VISIBLE);
        }

        Button cancel = mNotesView.findViewById(R.id.cancel_button);
        Button submit = mNotesView.findViewById(R.id.submit_button);
        TextView view_note_textview = mNotesView.findViewById(R.id.view_note_text_view);
        final EditText notes = mNotesView.findViewById(R.id.notes_edittext);
        notes.setVisibility(View.VISIBLE);
        view_note_textview.setVisibility(View.GONE);
        submit.setVisibility(View.VISIBLE);
        // The editor is cleared on each open because the inflated view is reused.
        notes.setText("");
        notes.requestFocus();
        InputMethodManager imm = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(notes, InputMethodManager.SHOW_IMPLICIT);

        // Returning false lets the default long-press handling still run after the flag is set.
        notes.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                editTextLongClickFlag = true;
                return false;
            }
        });

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideNotesPopup();
            }
        });
        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String noteString = notes.getText().toString();
                // An empty note is refused with a toast; any non-empty text is saved and the popup
                // closed.
                if (!noteString.isEmpty()){
                    saveHighLight(selectedText, segments, noteString);
                    hideNotesPopup();

                }else {
                    Toast.makeText(mActivity, "Please enter something." , Toast.LENGTH_SHORT).show();
                }

            }
        });
    }

    /**
     * Always resets notesFlag. It hides the keyboard and the popup only when the popup exists and
     * is visible.
     */
    private void hideNotesPopup(){
        notesFlag = false;
        if (mNotesView != null && mNotesView.getVisibility() == View.VISIBLE){
            InputMethodManager imm = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(mNotesView.getWindowToken(), 0);
            mNotesView.setVisibility(View.GONE);

        }

    }

    /**
     * Draws only the annotations whose section id equals this fragment's pageId. The last script
     * argument tells the page whether the highlight carries a note.
     */
    private void restoreHighLights() {
        if (FixedFormatReaderActivity.isAnnotationSupported) {
            if (mHighlightList != null && mHighlightList.size() > 0) {
                for (int i = 0; i < mHighlightList.size(); i++) {
                    AnnotationEntity ae = mHighlightList.get(i);
                    if (pageId.equals(ae.getSectionId())) {
                        if (ae.isNote()){
                            mReaderWebView.loadUrl("javascript:restoreHighlight('fee087'," + toJsString(ae.getId()) + "," + toJsString(ae.getSegments()) + ",true);");
                        }else{
                            mReaderWebView.loadUrl("javascript:restoreHighlight('fee087'," + toJsString(ae.getId()) + "," + toJsString(ae.getSegments()) + ",false);");
                        }

                    }

                }
            }
        }

    }

    /**
     * Expects an object with a "data" array; getJSONArray throws if it is missing. An empty array
     * leaves the current list untouched. A non-empty one replaces its contents.
     */
    private void parseAnnotationData(String str) throws JSONException {
        JSONObject jobj = new JSONObject(str);
        JSONArray jarray = jobj.getJSONArray("data");
        if (jarray != null && jarray.length() > 0) {
            if (mHighlightList != null && mHighlightList.size() > 0) {
                mHighlightList.clear();
            } else {
                mHighlightList = new ArrayList<AnnotationEntity>();
            }
            for (int i = 0; i < jarray.length(); i++) {
                AnnotationEntity entity = new AnnotationEntity();
                // Each entry must have _id, documentId, a segments array and selected-text. A
                // missing field throws and ends the parse, keeping the entries added so far. The
                // presence of post-text alone marks a note.
                JSONObject joManifest = jarray.getJSONObject(i);
                entity.setColor("fee087");
                entity.setCreatedDate("");
                entity.setId(joManifest.getString("_id"));
                entity.setSectionId(joManifest.getString("documentId"));
                entity.setSegments(joManifest.getJSONArray("segments").toString());
                entity.setSelectedText(joManifest.getString("selected-text"));
                if (joManifest.has("post-text")){
                    entity.setIsNote(true);
                    entity.setPostText(joManifest.getString("post-text"));
                }else{
                    entity.setIsNote(false);
                }
                mHighlightList.add(entity);
            }
        }

    }

    /**
     * Posts one highlight or note to the server and, on success, adds it to mHighlightList and
     * draws it. Parameters are selected text, segments JSON, and note text, which is empty for a
     * plain highlight.
     */
    private class SaveAnnotationTask extends AsyncTask<String, Void, String> {

        /**
         * Built in doInBackground and read in onPostExecute, so a task instance is used for one
         * execution only.
         */
        AnnotationEntity entity;
        boolean isNote = false;

        @Override
        protected String doInBackground(String... params) {
            entity = new AnnotationEntity();
            // Formats the current time in UTC with a literal Z suffix, and passes it to
            // Utility.getTimeDifferenceFromDate for the entity's created date.
            SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
            f.setTimeZone(TimeZone.getTimeZone("UTC"));
            Date dateObj = new Date();
            ServiceResponse response = new ServiceResponse("", Utility.NULL_STATUS_CODE);
            Map<String, String> params2 = new HashMap<String, String>();
            JSONObject jPostObj = new JSONObject();
            JSONArray segemntsArray = null;
            try {
                // params[1] must parse as a JSON array; it is sent as a real array, not a string.
                segemntsArray = new JSONArray(params[1]);
                jPostObj.put("activity-type", "highlight");
                jPostObj.put("privacy-level", "private");
                jPostObj.put("bookId", mBookIdExist);
                jPostObj.put("documentId", pageId);
                jPostObj.put("segments", segemntsArray);
                jPostObj.put("selected-text", params[0]);
                jPostObj.put("color", "fee087");
                // A non-empty third parameter makes this a note: it is sent as post-text and sets
                // isNote for drawing.
                if (!params[2].isEmpty()){
                    isNote = true;
                    jPostObj.put("post-text", params[2]);
                    entity.setPostText(params[2]);
                }



            } catch (JSONException e) {
                e.printStackTrace();
            }

            params2.put("activityData", jPostObj.toString());
            // The local entity is filled whatever the request outcome; only a 200 response gives
            // it an id.
            entity.setCreatedDate(Utility.getTimeDifferenceFromDate(f.format(dateObj), f));
            entity.setSelectedText(params[0]);
            entity.setSectionId(pageId);
            entity.setSegments(params[1]);
            entity.setColor("fee087");
            try {
                // The activity JSON travels as the single form parameter activityData.
                response = ApiClient.doPostRequest("activities", params2);

            } catch (IllegalStateException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (response.getStatusCode() == 200) {
                // The whole 200 response body is taken as the new annotation's id.
                entity.setId(response.getResponse());
                return "true";
            }
            return null;
        }

        /**
         * A null result means the save failed, and nothing is added or drawn.
         */
        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            if (result != null) {
                mActivity.finishActionMode();
                if (mHighlightList != null) {
                    mHighlightList.add(entity);
                } else {
                    mHighlightList = new ArrayList<AnnotationEntity>();
                    mHighlightList.add(entity);
                }
                // The new highlight is drawn with the same script call used by restoreHighLights,
                // passing the note flag from doInBackground.
                if (isNote){
                    mReaderWebView.loadUrl("javascript:restoreHighlight('fee087'," + toJsString(entity. getId()) + "," + toJsString(entity.   getSegments()) + ",true);");
                }else{
                    mReaderWebView.loadUrl("javascript:restoreHighlight('fee087'," + toJsString(entity. getId()) + "," + toJsString(entity.   getSegments()) + ",false);");
                }

            }
        }
    };

    /**
     * Cancels any save still running before starting a new one. A cancelled AsyncTask never
     * reaches onPostExecute, so only the latest save is added to the list and drawn.
     */
    private void saveHighLight(final String selectedText , final String segments , String postText) {
        if (mSaveAnnotationTask != null) {
            mSaveAnnotationTask.cancel(true);
        }
        mSaveAnnotationTask = new SaveAnnotationTask();
        mSaveAnnotationTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, selectedText , segments , postText);
    }

    private static String toJsString(String value) {
        String s = String.valueOf(value);
        StringBuilder sb = new StringBuilder(s.length() + 2).append('\'');
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')) {
                sb.append(c);
            } else {
                sb.append(String.format(Locale.US, "\\u%04x", (int) c));
            }
        }
        return sb.append('\'').toString();
    }
}
