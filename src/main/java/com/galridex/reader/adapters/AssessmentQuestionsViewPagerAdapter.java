/*
 * Builds one pager page per assessment question, where each page is a fragment that renders the
 * question, its options or answer inputs, and (in solution mode) the explanation as a single HTML
 * document in a WebView. The adapter constructor fills static state that every fragment and the
 * JavaScript bridge read later: the data manager, the listener, the fonts helper, and the inlined
 * jQuery, assessment script, MathJax loader and stylesheet. For that reason an adapter must be
 * built before any fragment is created. A fragment builds its option markup in onCreate from
 * stored answers and option colors; onCreateView then sets up request interception and the bridge
 * and loads the page. Answers come back through the bridge, which stores them in the data manager,
 * recolors options and moves the question's status and the player's answered, skipped and
 * unattempted counters.
 */
package com.galridex.reader.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.webkit.WebViewAssetLoader;

import com.galridex.reader.activity.AssessmentPlayerActivity2;
import com.galridex.reader.activity.ImageZoomerActivity;
import com.galridex.reader.entities.OptionsEntity;
import com.galridex.reader.entities.QuestionEntity;
import com.galridex.reader.fragments.AssessmentLeftFragment2;
import com.galridex.reader.utility.AssessmentDataManager;
import com.galridex.reader.utility.DownloadUtils;
import com.galridex.reader.utility.FontsUtil;
import com.galridex.reader.utility.Utility;
import com.ziaias.courses.R;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each position maps to a fresh fragment, and getItemPosition returns POSITION_NONE, so
 * notifyDataSetChanged discards every page and rebuilds it from the data manager.
 */
public class AssessmentQuestionsViewPagerAdapter extends FragmentStatePagerAdapter {
    /**
     * These are static and shared by all fragments and the bridge; each new adapter overwrites
     * them, so everything uses the context and listener of the most recently built adapter.
     */
    private static Context context;
    private static AssessmentDataManager mDataManager;
    private static dataProviderInterface mListener;
    private static FontsUtil mFontsUtil;

    /**
     * These stay empty strings until the constructor reads the raw resources. If reading fails
     * partway, the blocks already read keep their text and the later ones stay empty, because the
     * exception is only printed.
     */
    private static String jquery = "";
    private static String assessmentJs = "";
    private static String mathJaxJsSource = "";
    private static String assessmentCss = "";

    @SuppressWarnings("deprecation")
    public AssessmentQuestionsViewPagerAdapter(FragmentManager fm, Context context,
                                               dataProviderInterface cb) {
        super(fm);
        // Assigns the static field through this, so the context outlives this adapter instance.
        this.context = context;
        mDataManager = AssessmentDataManager.getInstance();
        mListener = cb;

        // Reconciles stored answers with the question list. The first time it only initializes
        // them; afterwards it counts every question whose answer array is non-empty as answered.
        try {
            if (mDataManager.getUserAnswers() == null) {
                mDataManager.initUserAnswers();
            } else {
                JSONObject existingUserAnswers = mDataManager.getUserAnswers();

                for (int i = 0; i < mDataManager.getTotalQuestionCount(); ++i) {
                    // Ids are trimmed before lookup, so the keys in the answers object must be
                    // stored trimmed to match.
                    String questionId = mDataManager.getQuestionByIndex(i).getQuestionId().trim();
                    if (existingUserAnswers.has(questionId)) {
                        JSONArray userAnsArray = existingUserAnswers.getJSONArray(questionId);
                        if (userAnsArray.length() > 0) {
                            // Example: 10 questions with 3 non-empty answer arrays add 3 to the
                            // answered count and subtract 3 from the unattempted count.
                            AssessmentPlayerActivity2.answeredQuestionsCount += 1;
                            AssessmentPlayerActivity2.unattemptedQuestionsCount -= 1;
                            // The revise list is indexed by the same position i as the data
                            // manager, so the two lists must have the same order and length.
                            AssessmentLeftFragment2.REVISE_QUESTIONS_LIST.get(i).setQuestionStatus("answered");
                        }
                    } else {
                        // After the loop every question id has an entry, which holds an empty
                        // array when the question was never answered.
                        existingUserAnswers.put(questionId, new JSONArray());
                    }
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        mFontsUtil = new FontsUtil(this.context);

        Resources res = context.getResources();

        try {

            InputStream raw = res.openRawResource(R.raw.assessment);
            // available() is taken as the full size and the file is read with a single read call,
            // then decoded with the platform default charset.
            byte[] b = new byte[raw.available()];
            raw.read(b);
            // Wrapping the script in script tags lets onCreateView paste it straight into the page
            // head.
            assessmentJs = "\n\n<script type=\"text/javascript\">\n\n" + new String(b) + "\n</script>\n\n";
            raw.close();

            raw = res.openRawResource(R.raw.jquery_min);
            b = new byte[raw.available()];
            raw.read(b);
            jquery = "\n\n<script type=\"text/javascript\">\n\n" + new String(b) + "\n</script>\n\n";
            raw.close();

            raw = res.openRawResource(R.raw.mathjax);
            b = new byte[raw.available()];
            raw.read(b);
            mathJaxJsSource = "\n<script type=\"text/javascript\">\n" + new String(b) + "\n</script>\n";
            raw.close();

            // The contents of this raw resource become the page stylesheet inside a style block.
            raw = res.openRawResource(R.raw.test);
            b = new byte[raw.available()];
            raw.read(b);

            assessmentCss = "<style type=\"text/css\">\n\n" + new String(b) + "\n\n</style>";
            raw.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public int getCount() {
        // There is one page per question in the data manager.
        return mDataManager.getTotalQuestionCount();
    }

    @Override
    public Fragment getItem(int position) {
        // Only the index is passed in; the fragment reads its content from the shared data
        // manager.
        return AssessmentQuestionFragment.newInstance(position);
    }

    /**
     * Renders one question. All of its HTML pieces are built in onCreate and assembled into one
     * document in onCreateView.
     */
    @SuppressLint("SetJavaScriptEnabled")
    public static class AssessmentQuestionFragment extends Fragment {

        /**
         * The group fields stay empty for non-group questions, so their divs render empty.
         */
        private String groupInstruction = "";
        private String groupText = "";
        private String questionType = "objective";
        private String questionId = "";
        private String questionText;
        /**
         * The question's font encoding for the chosen language; it decides which font-face style
         * block onCreateView emits.
         */
        private String mEncoding = "";
        ArrayList<OptionsEntity> optionList = null;
        /**
         * Built up only in onCreate and read in onCreateView.
         */
        private StringBuilder optionsHtml = new StringBuilder();
        private String solutionRemark;
        /**
         * The question's revise-list color, compared with the green and red resources to pick the
         * style of the solution remark.
         */
        private int color;
        private String solutionText = "";
        private String headerHtml;

        /**
         * The zero-based question index; the header shows mNum+1, and the page receives it as
         * data-number.
         */
        int mNum;

        /**
         * The index is kept in the arguments bundle so that it survives when the state adapter
         * recreates the fragment.
         */
        public static Fragment newInstance(int num) {
            AssessmentQuestionFragment f = new AssessmentQuestionFragment();
            Bundle args = new Bundle();
            args.putInt("num", num);
            f.setArguments(args);

            return f;
        }

        @SuppressLint("ResourceAsColor")
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Letters label options by position. There are 16 of them, so an option index must
            // stay below 16.
            char[] optionCount = {'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H', 'I', 'J', 'K', 'L', 'M', 'N', 'O', 'P'};
            // Missing arguments fall back to the first question.
            mNum = getArguments() != null ? getArguments().getInt("num") : 0;

            // The statics are null if this fragment is created before any adapter has set them. In
            // that case only a toast is shown and every field keeps its default.
            if ((mDataManager == null) || mListener == null) {
                Toast.makeText(getActivity(),
                        getResources().getString(R.string.error_message), Toast.LENGTH_SHORT).show();
                return;
            }

            QuestionEntity question = mDataManager.getQuestionByIndex(mNum);

            if (question == null) {

                Toast.makeText(getActivity(), getResources().getString(R.string.error_message), Toast.LENGTH_SHORT).show();
                return;
            }

            // A multilingual question uses the listener's language key, otherwise "def". The same
            // key is used for every text lookup below.
            final String languageKey = question.isMultiLangual() ? mListener.getLanguageKey() : "def";
            questionText = question.getQuestionText().get(languageKey);
            mEncoding = question.getEncoding().get(languageKey);
            questionId = question.getQuestionId();
            boolean isGroupQuestion = question.isGroupQuestion();
            questionType = question.getQuestionType();
            String marks = question.getMark();
            String partialMarks = question.getPartialMark();
            String penals = question.getPenalty();

            if (isGroupQuestion) {
                groupInstruction = question.getGroupInstruction().get(languageKey);
                groupText = question.getGroupText().get(languageKey);
            }
            optionList = question.getOptions();
            String type = getQuestionTypeLabel(questionType);

            // Solution fields are filled only in solution mode; otherwise they stay at their
            // defaults.
            if (mListener.isSolutionMode()) {
                solutionRemark = question.getSolutionRemark();
                color = question.getReviseListColor();
                solutionText = question.getSolutionText().get(languageKey);
            }

            // Example: mark "4" with partial mark "1" becomes "4[+1]"; a partial mark of "0"
            // leaves it as "4".
            if (!partialMarks.equals("0")) {
                marks = marks + "[+" + partialMarks + "]";
            }

            // With a penalty of "1" the header reads "Marks: +4[+1], -1". With a penalty of "0"
            // the penalty part is left out and the header reads "Marks:4".
            if (!penals.equals("0")) {
                headerHtml = "<div class='header'>" + "<span class='left'>Q." + (mNum+1) + "</span>"
                        + "<span class='right'>" + type + ", Marks: +" + marks + ", -" + penals + "</span>"
                        + "</div>";
            } else {
                headerHtml = "<div class='header'>" + "<span class='left'>Q." + (mNum+1) + "</span>"
                        + "<span class='right'>" + type + ", Marks:" + marks + "</span>"
                        + "</div>";
            }

            if (questionType.equals("objective") || questionType.equals("multichoice")) {
                // mark the option the user already selected as checked

                String userSelectedOption = "";

                try {
                    // Only the first stored answer is compared with the option ids. Other selected
                    // options show as checked only through the green color the bridge stores on
                    // them.
                    if (mDataManager.getAnswerJsonArrayByQuestionId(questionId).length() > 0) {
                        userSelectedOption = mDataManager.getAnswerJsonArrayByQuestionId(questionId).getString(0).trim();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                for (byte i = 0; i < optionList.size(); i++) {
                    // An option already colored green (set by the bridge when it was chosen)
                    // counts as selected even if it is not the first stored answer.
                    boolean bgFlag = (optionList.get(i).getColor() == getResources().getColor(R.color.green_button));
                    String opClass = "";
                    String cls = "";

                    // A selected option gets the checked class and a green letter. Its stored
                    // color is also set to green, so the state holds when the page is rebuilt.
                    if (userSelectedOption.equals(optionList.get(i).getOptionId()) || bgFlag) {
                        opClass = "bg-green";
                        cls = "checked";
                        optionList.get(i).setColor(getResources().getColor(R.color.green_button));
                    } else {
                        // A red option gets only a red letter and is not marked checked.
                        if (optionList.get(i).getColor() == getResources().getColor(R.color.red)) {
                            opClass = "bg-red";
                        }
                    }


                    // data-id carries the option id on the option element; the letter comes from
                    // the option's position in the list.
                    optionsHtml.append("<div class='option ").append(cls)
                            .append("' data-id='")
                            .append(optionList.get(i).getOptionId())
                            .append("'>")
                            .append("<div class='option-count galridex-font ")
                            .append(opClass)
                            .append("'>")
                            .append(optionCount[i])
                            .append("</div>")
                            .append("<div class=\"option-content\" >")
                            .append(optionList.get(i).getContent().get(languageKey))
                            .append("</div></div>");
                }

            } else if (questionType.equals("match")) {
                // In answer mode each option row gets a multi-select that lists every match
                // option.
                if (!mListener.isSolutionMode()) {
                    StringBuilder selectMxtch = new StringBuilder("<select multiple>");
                    ArrayList<String> lstMatchOptions = question.getMatchOptions();

                    try {
                        if (mDataManager.getAnswerJsonArrayByQuestionId(questionId).length() > 0) {
                            JSONArray userSelectedOptions = mDataManager.getAnswerJsonArrayByQuestionId(questionId);

                            // Stored answers are read by option position: entry index belongs to
                            // option index, and each match option is marked selected when
                            // checkForoptionInJsonArray finds it in that entry.
                            for (byte index = 0; index < optionList.size(); index++) {
                                selectMxtch = new StringBuilder("<select multiple>");
                                for (String matchOption : lstMatchOptions) {
                                    // getString throws a JSONException if there are fewer answer
                                    // entries than options. The catch then stops adding rows, but
                                    // the save button below is still appended.
                                    if ((userSelectedOptions.getString(index) != null) && checkForoptionInJsonArray(matchOption, userSelectedOptions.getString(index))) {
                                        selectMxtch.append("<option value='").append(matchOption).append("' selected>").append(matchOption).append("</option>");
                                    } else {
                                        selectMxtch.append("<option value='").append(matchOption).append("'>").append(matchOption).append("</option>");
                                    }
                                }

                                selectMxtch.append("</select>");
                                optionsHtml.append("<div class='option' data-id='").append(optionList.get(index).getOptionId())
                                        .append("'><div class=\"option-match-content\" ><div class='option-match-count'>")
                                        .append(optionList.get(index).getContent().get(languageKey)).append("</div> - ")
                                        .append(selectMxtch.toString()).append(" </div></div>");
                            }
                        } else {
                            // With no stored answer, one unselected select is built once and
                            // reused for every row.
                            for (String matchOption : lstMatchOptions) {
                                selectMxtch.append("<option value='").append(matchOption).append("'>").append(matchOption).append("</option>");
                            }

                            selectMxtch.append("</select>");

                            for (byte index = 0; index < optionList.size(); index++) {
                                optionsHtml.append("<div class='option' data-id='").append(optionList.get(index).getOptionId())
                                        .append("'><div class=\"option-match-content\" ><div class='option-match-count'>")
                                        .append(optionList.get(index).getContent().get(languageKey)).append("</div> - ")
                                        .append(selectMxtch.toString()).append(" </div></div>");
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    // The save button is written disabled.
                    optionsHtml.append("<div><input type='button' value='Save your choices' class='match-ok-button' disabled=true/></div>");
                } else {
                    try {
                        // The correct option is a JSON array with one entry per option.
                        // replaceFirst removes the first match of the option id (taken as a regex)
                        // to leave the matched part; for example, entry "o1AC" with id "o1" shows
                        // "AC".
                        JSONArray matchCorrectOptions = new JSONArray(question.getCorrectOption());

                        for (byte index = 0; index < optionList.size(); index++) {
                            optionsHtml.append("<div class='option'><div class=\"option-match-content\" ><div class='option-match-count'>")
                                    .append(optionList.get(index).getContent().get(languageKey)).append("</div> - ")
                                    .append(matchCorrectOptions.getString(index).replaceFirst(optionList.get(index).getOptionId(), ""))
                                    .append(" </div></div>");
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

            } else if (questionType.equals("subjective")) {
                if (!mListener.isSolutionMode()) {
                    try {
                        JSONArray userAnswer = mDataManager.getAnswerJsonArrayByQuestionId(questionId);
                        JSONObject fileObj = mDataManager.getSubjectiveFileUploads(questionId);

                        // The saved-state markup is used when there is either an uploaded file
                        // record or a first answer string; otherwise the blank form is used.
                        if ((fileObj != null && fileObj.length() > 0) || (userAnswer.length() > 0  && userAnswer.getString(0) != null)) {
                            if (fileObj == null) {
                                // With no file record, the saved text is HTML-encoded into the
                                // textarea, and the upload button is offered.
                                optionsHtml.append("<div class='option'>Your answer* : <br> <textarea style='width:100%;height:200px'>")
                                        .append(TextUtils.htmlEncode(userAnswer.getString(0)))
                                        .append("</textarea>")
                                        .append("<div>Upload File (Optional)<br/><small>You can upload maximum 100 MB of file size.</small><br/>")
                                        .append("<div style='text-align:right;'><input type='button' value='Upload' class='upload-button'/></div></div></div>")
                                        .append("<div><input type='button' value='Save' class='match-ok-button' disabled=true/></div>");
                            } else {
                                // The file label is the name followed by the formatted size in
                                // parentheses.
                                String aFileName = fileObj.getString("fileName") + "(" + DownloadUtils.formatSize(fileObj.getLong("fileSize")) + ")";
                                String aText = "";

                                if (userAnswer.length() > 0 && userAnswer.getString(0) != null) {
                                    aText = userAnswer.getString(0);
                                }

                                // When a file is attached, the text answer may be empty, and a
                                // remove button replaces the upload button.
                                optionsHtml.append("<div class='option'>Your answer* : <br> <textarea style='width:100%;height:200px'>")
                                        .append(TextUtils.htmlEncode(aText))
                                        .append("</textarea>")
                                        .append("<small>").append(TextUtils.htmlEncode(aFileName)).append("</small><br/>")
                                        .append("<div style='text-align:right;'><input type='button' value='Remove' class='remove-button'/></div></div></div>")
                                        .append("<div><input type='button' value='Save' class='match-ok-button' disabled=true/></div>");
                            }
                        } else {
                            optionsHtml.append("<div class='option'>Your answer* : <br><textarea style='width:100%;height:200px'></textarea>")
                                    .append("<div>Upload File (Optional)<br/><small>You can upload maximum 100 MB of file size.</small><br/>")
                                    .append("<div style='text-align:right;'><input type='button' value='Upload' class='upload-button'/></div></div></div>")
                                    .append("<div><input type='button' value='Save' class='match-ok-button' disabled=true/></div>");
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    // In solution mode the correct option is inserted as given, without HTML
                    // encoding.
                    optionsHtml.append("<div class='option'>Your answer :<br><p>")
                            .append(question.getCorrectOption())
                            .append("</p></div>");
                }
            } else if (questionType.equals("numerical")) {
                if (!mListener.isSolutionMode()) {
                    try {
                        JSONArray userAnswer = mDataManager.getAnswerJsonArrayByQuestionId(questionId);
                        // The first stored entry is HTML-encoded into the value attribute, so
                        // quotes in the answer cannot break the input tag.
                        if (userAnswer.length() > 0 && userAnswer.getString(0) != null) {
                            optionsHtml.append("<div class='option'>Your answer : <input type='text' value='")
                                    .append(TextUtils.htmlEncode(userAnswer.getString(0)))
                                    .append("'/></div>")
                                    .append("<div><input type='button' value='OK' class='match-ok-button' disabled=true/></div>");
                        } else {
                            optionsHtml.append("<div class='option'>Your answer : <input type='text'/></div>")
                                    .append("<div><input type='button' value='OK' class='match-ok-button' disabled=true/></div>");
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                } else {
                    try {
                        // The correct numerical answer is the first entry of the correct-option
                        // JSON array.
                        JSONArray correctAnswer = new JSONArray(question.getCorrectOption());
                        optionsHtml.append("<div class='option'>Correct answer : <b>")
                                .append(correctAnswer.getString(0))
                                .append("</b></div>");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        /**
         * Maps the type string to an index and the index to a label resource. An unknown type
         * matches no case and returns an empty string.
         */
        private String getQuestionTypeLabel(String type) {
            String typeString = "";
            int index;
            switch (type) {
                case "objective":
                    index = 0;
                    break;

                case "multichoice":
                    index = 1;
                    break;

                case "numerical":
                    index = 2;
                    break;

                case "subjective":
                    index = 3;
                    break;

                case "match":
                    index = 4;
                    break;

                default:
                    index = -1;
                    break;
            }

            switch (index) {
                case 0:
                    typeString = getResources().getString(R.string.single_correct_option_label);
                    break;

                case 1:
                    typeString = getResources().getString(R.string.multiple_correct_option_label);
                    break;

                case 2:
                    typeString = getResources().getString(R.string.fill_in_the_blank_label);
                    break;

                case 3:
                    typeString = getResources().getString(R.string.subjective_question_label);
                    break;

                case 4:
                    typeString = getResources().getString(R.string.match_the_column_label);
                    break;
            }

            return typeString;
        }

        /**
         * This is true only when option occurs after position 0 of options. A match at the very
         * start does not count, while "q7AB" containing "A" at index 2 does.
         */
        private boolean checkForoptionInJsonArray(String option, String options) {

            return options.indexOf(option) > 0;
        }

        @SuppressWarnings("deprecation")
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            View v = inflater.inflate(R.layout.webview_fragment, container, false);
            final WebView mWebView = (WebView) v.findViewById(R.id.webview);
            final ProgressBar mProgressBar = v.findViewById(R.id.webview_progress_bar);

            // Serves app assets under /assets/. For URLs it does not handle, it returns null, and
            // the WebView then loads the request itself.
            WebViewAssetLoader assetLoader = new WebViewAssetLoader.Builder()
                    .addPathHandler("/assets/", new WebViewAssetLoader.AssetsPathHandler(context))
                    .build();

            // WebView default settings
            WebSettings settings = mWebView.getSettings();
            // JavaScript is needed for the inlined scripts, MathJax and the bridge calls.
            settings.setJavaScriptEnabled(true);
            settings.setLoadWithOverviewMode(true);
            settings.setLoadsImagesAutomatically(true);
            mWebView.setHorizontalScrollBarEnabled(false);
            mWebView.setVerticalScrollBarEnabled(false);
            settings.setRenderPriority(WebSettings.RenderPriority.HIGH);
            settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
            // The page script reaches the bridge under the name "TestJsInterface"; renaming it
            // breaks every call from the page.
            mWebView.addJavascriptInterface(new AssessmentJSHandler(), "TestJsInterface");

            if (Build.VERSION.SDK_INT >= 21) {
                // Lets an https base page load non-https resources on API 21 and later.
                settings.setMixedContentMode(
                        WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
            }
            settings.setBuiltInZoomControls(false);
            mWebView.setWebViewClient(new WebViewClient() {
                @Override
                public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
                    // Every .ttf request is served from the local font cache through loadFont.
                    if (url.endsWith(".ttf")) {
                        return loadFont(url);
                    } else if (mListener.isOfflineCourse()) {
                        if (url.contains("images") || url.contains("assets")) {
                            return loadResourceByUrl(url);
                        } else {
                            return super.shouldInterceptRequest(view, url);
                        }
                    } else {
                        return super.shouldInterceptRequest(view, url);
                    }
                }

                @Override
                public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                    final String url = request.getUrl().toString();
                    // symbol.ttf and MathJax requests are checked first, so symbol.ttf is not
                    // routed to loadFont by the general .ttf rule below.
                    if (url.endsWith("symbol.ttf") || url.contains("android_asset/mathjax/")) {
                        return assetLoader.shouldInterceptRequest(request.getUrl());
                    } else if (url.endsWith(".ttf")) {
                        return loadFont(request.getUrl().toString());
                    } else if (mListener.isOfflineCourse()) {
                        if (url.contains("images") || url.contains("assets")) {
                            return loadResourceByUrl(url);
                        } else {
                            return super.shouldInterceptRequest(view, request);
                        }
                    } else {
                        return super.shouldInterceptRequest(view, request);
                    }
                }

                private WebResourceResponse loadResourceByUrl(String url) {
                    return mListener.loadResourceByUrl(url);
                }

                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                    super.onPageStarted(view, url, favicon);
                    mProgressBar.setVisibility(View.VISIBLE);
                }

                @Override
                public void onPageFinished(WebView view, String url) {
                    super.onPageFinished(view, url);
                    mProgressBar.setVisibility(View.GONE);
                }

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {

                    // Returning true cancels every navigation, so a link in the question cannot
                    // replace the page.
                    return true;
                }
            });

            mWebView.setWebChromeClient(new WebChromeClient() {
                @Override
                public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                    // Page console output goes to logcat, and returning true marks the message as
                    // handled.
                    Log.d("MyApplication", consoleMessage.message() + " -- From line "
                            + consoleMessage.lineNumber() + " of "
                            + consoleMessage.sourceId());
                    return true;
                }

                @Override
                public boolean onJsAlert(WebView view, String url, String message,
                                         final JsResult result) {
                    return super.onJsAlert(view, url, message, result);
                }
            });

            // Relative paths in the question HTML, such as images and /font/ URLs, resolve against
            // this per-assessment base URL.
            String baseUrl = "https://learn.example/readerapi/assessments/" + mListener.getAssessmentId() + "/";
            String encoding = "";
            // For a non-unicode encoding, the font family is named after the encoding and loaded
            // from /font/<encoding>.ttf. That URL ends in .ttf, so loadFont serves it from the
            // local cache. For example, encoding "xyz" gives family 'xyz' at 20px.
            if (mEncoding != null && !mEncoding.equals("unicode")) {
                encoding = mEncoding;
                String fontName = "/font/%s.ttf";
                fontName = String.format(fontName, encoding);

                encoding = "<style type=\"text/css\">"
                        + "@font-face{ font-family: '"
                        + encoding
                        + "'; src: url('"
                        + fontName
                        + "')} body > :not(.header) {"
                        + "font-family: '"
                        + encoding
                        + "';"
                        + "font-size:20px;"
                        + "}</style>";
            } else {
                // For unicode or a null encoding, the family name is mEncoding itself (the text
                // "null" when it is null) and the file is RobleAltBook.otf. Not ending in .ttf, it
                // is not intercepted by the font rule.
                encoding = "RobleAltBook";
                String fontName = "/font/%s.otf";
                fontName = String.format(fontName, encoding);

                encoding = "<style type=\"text/css\">"
                        + "@font-face{ font-family: '"
                        + mEncoding
                        + "'; src: url('"
                        + fontName
                        + "')} "
                        + "body > :not(.header)"
                        + "{font-family: '"
                        + mEncoding
                        + "';"
                        + "font-size:16px;"
                        + "line-height: 1.5rem;"
                        + "}</style>";
            }
            // In solution mode the remark color follows the revise color: green, red, or blue for
            // anything else.
            String solutionTextHeaderHtml = "";
            if (mListener.isSolutionMode()) {
                if (color == getResources().getColor(R.color.green_button)) {
                    solutionTextHeaderHtml = "<div id=\"solution_text\" ><span class='galridex-font fg-green'>"
                            + solutionRemark
                            + "</span></br><b><span class='galridex-font'>Explanation:</span></b></br>\n"
                            + solutionText
                            + "\n</div> ";
                } else if (color == getResources().getColor(R.color.red)) {
                    solutionTextHeaderHtml = "<div id=\"solution_text\" ><span class='galridex-font fg-red'>"
                            + solutionRemark
                            + "</span></br><b><span class='galridex-font'>Explanation:</span></b></br>\n"
                            + solutionText
                            + "\n</div> ";
                } else {
                    solutionTextHeaderHtml = "<div id=\"solution_text\" ><span class='galridex-font fg-blue'>"
                            + solutionRemark
                            + "</span></br><b><span class='galridex-font'>Explanation:</span></b></br>\n"
                            + solutionText
                            + "\n</div> ";
                }
            }
            // Head order: stylesheet, font style, jQuery, the assessment script, then the MathJax
            // loader from app assets. The body holds the header, group, question (whose data
            // attributes carry id, type and index), options and solution, with the inlined MathJax
            // block last, after all content.
            mWebView.loadDataWithBaseURL(baseUrl,
                    "<html> <head>\n\n"
                            + "<meta name=\"viewport\" content=\"width=device-width, user-scalable=no, initial-scale=1\"/"
                            + " http-equiv=\"Content-type\" value=\"text/html; charset=utf-8\">\n\n"
                            + assessmentCss
                            + "\n\n"
                            + encoding
                            + "\n\n"
                            + jquery
                            + "\n\n"
                            + assessmentJs
                            + "\n\n\n\n"
                            + "<script type=\"text/javascript\" src=\"file:///android_asset/mathjax/MathJax.js?"
                            + "config=TeX-AMS-MML_HTMLorMML\"></script>"
                            + "\n\n\n\n</head><body>"
                            + headerHtml
                            + "<div id=\"group_instruction\">\n"
                            + groupInstruction
                            + "\n</div> "
                            + "<div id=\"group_text\">\n"
                            + groupText
                            + "\n</div> "
                            + "<div id=\"question_text\" "
                            + "data-id='"
                            + questionId
                            + "'"
                            + " data-type='"
                            + questionType
                            + "'"
                            + " data-number='"
                            + mNum + "'"
                            + ">\n"
                            + questionText
                            + "\n</div> "
                            + "<div id=\"option_text\" "
                            + "data-type='"
                            + questionType
                            + "'>\n"
                            + optionsHtml.toString()
                            + "\n</div> "
                            + solutionTextHeaderHtml
                            + mathJaxJsSource
                            + "</body>\n\n</html>",
                    "text/html", "UTF-8", null);
            return v;
        }

        /**
         * Derives the font name from the last path segment, so ".../font/abc.ttf" becomes "abc".
         * FontsUtil maps it to a local path given its remote URL. If the file is missing, the
         * stream stays null and the response carries no data.
         */
        private static WebResourceResponse loadFont(String fUrl) {
            String fontName = fUrl.substring(fUrl.lastIndexOf("/") + 1);
            fontName = fontName.replace(".ttf", "");
            String ttfUrl = mFontsUtil.getFontPath(fontName, "https://static.example/font/" + fontName + ".ttf");

            FileInputStream fis = null;
            try {
                fis = new FileInputStream(ttfUrl);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }

            return new WebResourceResponse(Utility.getMimeType(fUrl), "UTF-8", fis);
        }

        /**
         * Methods called from the page script through the bridge. They act on the shared statics,
         * not on the fragment instance.
         */
        public static class AssessmentJSHandler {

            @JavascriptInterface
            public void uploadSubjectiveQuizAnswerFile(String qDataNumber, String qId, String qType, String answerJsonStr) {
                // A non-empty answer is stored first, so the typed text is kept before the
                // listener starts the file upload.
                if (answerJsonStr.length() > 0) {
                    updateUserSelectedOptions(qDataNumber, qId, qType, answerJsonStr);
                }

                mListener.uploadSubjectiveQuestionFile(qId);
            }

            @JavascriptInterface
            public void removeSubjectiveQuizAnswerFile(String qId) {
                mListener.removeSubjectiveQuestionFile(qId);
            }

            @JavascriptInterface
            public void updateUserSelectedOptions(String qDataNumber, String qId, String qType, String answerJsonStr) {

                // qDataNumber must be a decimal index; any other text throws an uncaught
                // NumberFormatException.
                int qIndex = Integer.parseInt(qDataNumber);
                QuestionEntity question = mDataManager.getQuestionByIndex(qIndex);

                JSONArray userAnswerJsonArray = null;

                try {
                    if (answerJsonStr.length() > 0) {
                        // An empty string becomes an empty array, which counts as clearing the
                        // answer.
                        userAnswerJsonArray = new JSONArray(answerJsonStr);
                    } else {
                        userAnswerJsonArray = new JSONArray();
                    }

                    mDataManager.putUserAnswerByQuestionId(qId, userAnswerJsonArray);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // All options are first reset to grey and then the chosen ones are set to green.
                // That green is what onCreate reads to mark options checked when the page is
                // rebuilt.
                if (qType.equals("objective") || qType.equals("multichoice")) {
                    for (byte i = 0; i < question.getOptions().size(); i++) {
                        question.getOptions().get(i).setColor(context.getResources().getColor(R.color.dark_grey));
                    }
                }

                // For a non-empty answer, not_visited moves answered +1 and unattempted −1, and
                // skipped moves answered +1 and skipped −1. An already answered question leaves
                // the counts as they are.
                if (userAnswerJsonArray.length() > 0) {
                    if (qType.equals("objective") || qType.equals("multichoice")) {
                        try {
                            for (byte i = 0; i < userAnswerJsonArray.length(); i++) {
                                String oId = userAnswerJsonArray.getString(i);
                                for (byte j = 0; j < question.getOptions().size(); j++) {
                                    if (question.getOptions().get(j).getOptionId().equals(oId)) {
                                        question.getOptions().get(j).setColor(context.getResources().getColor(R.color.green_button));
                                    }
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    if (AssessmentLeftFragment2.REVISE_QUESTIONS_LIST.get(qIndex).getQuestionStatus().equals("not_visited")) {
                        AssessmentPlayerActivity2.answeredQuestionsCount += 1;
                        AssessmentPlayerActivity2.unattemptedQuestionsCount -= 1;
                    } else if (AssessmentLeftFragment2.REVISE_QUESTIONS_LIST.get(qIndex).getQuestionStatus().equals("skipped")) {
                        AssessmentPlayerActivity2.answeredQuestionsCount += 1;
                        AssessmentPlayerActivity2.skippedQuestionsCount -= 1;
                    }

                    AssessmentLeftFragment2.REVISE_QUESTIONS_LIST.get(qIndex).setQuestionStatus("answered");

                    // The saved toast appears only for numerical and subjective questions.
                    if (qType.equalsIgnoreCase("numerical") || qType.equalsIgnoreCase("subjective")) {
                        Toast.makeText(context, context.getString(R.string.answer_saved), Toast.LENGTH_SHORT).show();
                    }

                } else {
                    // For an empty answer, answered moves answered −1 and skipped +1, and
                    // not_visited moves unattempted −1 and skipped +1. A skipped question stays
                    // skipped with no count change.
                    String prevStatus = AssessmentLeftFragment2.REVISE_QUESTIONS_LIST.get(qIndex).getQuestionStatus();
                    if (prevStatus.equals("answered")) {
                        AssessmentPlayerActivity2.answeredQuestionsCount -= 1;
                        AssessmentPlayerActivity2.skippedQuestionsCount += 1;
                    } else if (prevStatus.equals("not_visited")) {
                        AssessmentPlayerActivity2.unattemptedQuestionsCount -= 1;
                        AssessmentPlayerActivity2.skippedQuestionsCount += 1;
                    }
                    AssessmentLeftFragment2.REVISE_QUESTIONS_LIST.get(qIndex).setQuestionStatus("skipped");
                }
            }

            @JavascriptInterface
            public void openImageZoomer(String url) {
                Intent zoomerIntent = new Intent(context, ImageZoomerActivity.class);

                // Offline courses also pass the course id, assessment id and local course path so
                // the zoomer can find files on disk.
                if (mListener.isOfflineCourse()) {
                    zoomerIntent.putExtra("course_id", mListener.getCourseId());
                    zoomerIntent.putExtra("assessment_id", mListener.getAssessmentId());
                    zoomerIntent.putExtra("course_path", mListener.getOfflineCoursePath());
                }

                // Data URIs are passed on unchanged; other URLs are taken as relative to the
                // assessment base URL.
                if (url.startsWith("data:")) {
                    zoomerIntent.putExtra("URL", url);
                } else {
                    zoomerIntent.putExtra("URL", "https://learn.example/readerapi/assessments/" + mListener.getAssessmentId() + "/" + url);
                }
                zoomerIntent.putExtra("TABLE_HTML", "");
                context.startActivity(zoomerIntent);
            }

            @JavascriptInterface
            public void openTableZoomer(String tableHtml) {
                Intent zoomerIntent = new Intent(context, ImageZoomerActivity.class);

                if (mListener.isOfflineCourse()) {
                    zoomerIntent.putExtra("course_id", mListener.getCourseId());
                    zoomerIntent.putExtra("assessment_id", mListener.getAssessmentId());
                    zoomerIntent.putExtra("course_path", mListener.getOfflineCoursePath());
                }

                // The zoomer gets the assessment base URL so that relative images inside the table
                // HTML can resolve.
                zoomerIntent.putExtra("IMG_BASE_URL", "https://learn.example/readerapi/assessments/" + mListener.getAssessmentId() + "/");
                zoomerIntent.putExtra("URL", "");
                zoomerIntent.putExtra("TABLE_HTML", tableHtml);
                zoomerIntent.putExtra("IS_DOWNLOADED", "false");
                zoomerIntent.putExtra("BOOK_ID_EXIST", "");
                context.startActivity(zoomerIntent);
            }
        }
    }

    /**
     * Because getItemPosition returns POSITION_NONE, this recreates every page and rebuilds its
     * HTML from the current data.
     */
    public void refreshQuestion() {
        notifyDataSetChanged();
    }

    /**
     * Supplies mode flags, ids, the language key, offline resources and the file upload and remove
     * actions to the fragments and the bridge.
     */
    public interface dataProviderInterface {
        boolean isSolutionMode();
        boolean isOfflineCourse();
        String getOfflineCoursePath();
        String getAssessmentId();
        String getCourseId();
        String getLanguageKey();

        /**
         * Serves a WebView request for an offline course from local storage.
         */
        WebResourceResponse loadResourceByUrl(String url);

        void uploadSubjectiveQuestionFile(String qId);

        void removeSubjectiveQuestionFile(String qId);
    }

    /**
     * Returns the id as stored, without the trim the constructor applies before looking up
     * answers.
     */
    public String getQusetionId(int index) {
        QuestionEntity question;
        question = mDataManager.getQuestionByIndex(index);
        return question.getQuestionId();
    }

    @Override
    public int getItemPosition(Object object) {
        // Forces the pager to treat every existing page as stale whenever the data set changes.
        return POSITION_NONE;
    }
}
