package com.galridex.reader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.util.Base64;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.widget.ViewFlipper;

import androidx.recyclerview.widget.RecyclerView;

import com.galridex.reader.activity.AssessmentPlayerActivity2;
import com.galridex.reader.activity.CourseGuideActivity;
import com.galridex.reader.activity.CourseTocActivity2;
import com.galridex.reader.activity.HomeScreenActivity;
import com.galridex.reader.activity.ImageZoomerActivity;
import com.galridex.reader.adapters.AssessmentQuestionsViewPagerAdapter.AssessmentQuestionFragment.AssessmentJSHandler;
import com.ziaias.courses.R;

import org.apache.commons.io.IOUtils;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

import java.util.Map;

/** The zoomer and fonts of question pages, and the course guide, as the app reaches them. */
@RunWith(RobolectricTestRunner.class)
public class LibraryScreensTest {

    private static final String PRACTICE = "6a1c0c0ffee9000000000401";

    /** The first question of the practice test in the seed data, to change for one test. */
    private static JSONObject firstQuestion(JSONObject data) throws Exception {
        return data.getJSONArray("assessments").getJSONObject(0).getJSONObject("galridex:resource")
                .getJSONObject("galridex:questions").getJSONArray("question").getJSONObject(0);
    }

    /** Signs in and retakes the practice test from the recent attempts of My Assessments. */
    private static AssessmentPlayerActivity2 practiceTest(JSONObject data) throws Exception {
        HomeScreenActivity home = AssessmentTest.myAssessments(data);
        assertTrue(AppRun.waitFor(() -> AssessmentTest.texts(AssessmentTest.tab(home, "Recent"))
                .contains("Algebra Practice Test 1"), 10000));
        AssessmentTest.list(AssessmentTest.tab(home, "Recent")).findViewHolderForAdapterPosition(0).itemView
                .findViewById(R.id.asmt_take_test_button).performClick();
        return AppRun.reach(home, AssessmentPlayerActivity2.class);
    }

    @Test
    public void questionImageAndTableOpenInTheZoomer() throws Exception {
        JSONObject data = AppRun.data();
        String table = "<table><tr><td>x</td><td><img src=\"images/y.png\"/></td></tr></table>";
        firstQuestion(data).put("text", "Read the graph. <img src=\"images/line-graph.png\"/>" + table);
        AssessmentPlayerActivity2 player = practiceTest(data);
        WebView page = AssessmentTest.currentPage(player);
        assertTrue(shadowOf(page).getLastLoadDataWithBaseURL().data.contains("<img src=\"images/line-graph.png\"/>"));

        // The page's script hands a tapped image's source to its bridge; the zoomer shows it from the test's folder.
        AssessmentJSHandler bridge = (AssessmentJSHandler) shadowOf(page).getJavascriptInterface("TestJsInterface");
        bridge.openImageZoomer("images/line-graph.png");
        Intent image = AppRun.nextStarted(5000);
        assertEquals(ImageZoomerActivity.class.getName(), image.getComponent().getClassName());
        ShadowWebView.LoadDataWithBaseURL shown = zoomed(AppRun.start(image));
        assertTrue(shown.data, shown.data.contains("<img style='display:block;margin:0 auto;' src='https://learn.example/readerapi/assessments/"
                + PRACTICE + "/images/line-graph.png'/>"));

        // A tapped table is shown whole, its own images found from the test's folder.
        bridge.openTableZoomer(table);
        shown = zoomed(AppRun.start(AppRun.nextStarted(5000)));
        assertTrue(shown.data, shown.data.contains(table));
        assertEquals("https://learn.example/readerapi/assessments/" + PRACTICE + "/", shown.baseUrl);
    }

    private static ShadowWebView.LoadDataWithBaseURL zoomed(Activity zoomer) {
        return shadowOf((WebView) zoomer.findViewById(R.id.image_zoomer_webview)).getLastLoadDataWithBaseURL();
    }

    @Test
    public void questionFontOfAnEncodedLanguageIsFetchedAndServedWhole() throws Exception {
        JSONObject data = AppRun.data();
        firstQuestion(data).getJSONObject("lang").getJSONObject("hi").put("encoding", "krutidev010");
        AssessmentPlayerActivity2 player = practiceTest(data);
        player.findViewById(R.id.change_language_icon).performClick();
        assertTrue(AppRun.waitFor(() -> shadowOf(AssessmentTest.currentPage(player)).getLastLoadDataWithBaseURL().data
                .contains("src: url('/font/krutidev010.ttf')"), 5000));

        // The page asks for its font as a web view does; the app fetches it from the font host into its
        // font folder and hands it on.
        WebView page = AssessmentTest.currentPage(player);
        // A fetch that fails keeps no part of the font, so the next request fetches it again.
        AssessmentTest.server.state().setMaintenance(true);
        shadowOf(page).getWebViewClient().shouldInterceptRequest(page, request("https://learn.example/font/krutidev010.ttf"));
        AssessmentTest.server.state().setMaintenance(false);
        WebResourceResponse font = shadowOf(page).getWebViewClient().shouldInterceptRequest(page,
                request("https://learn.example/font/krutidev010.ttf"));
        byte[] served = Base64.decode(data.getJSONObject("readerFonts").getString("krutidev010"), Base64.DEFAULT);
        assertArrayEquals(served, IOUtils.toByteArray(font.getData()));
    }

    /** A GET of the page's main frame for this URL, as the web view hands it to its client. */
    private static WebResourceRequest request(String url) {
        return new WebResourceRequest() {
            public Uri getUrl() {
                return Uri.parse(url);
            }

            public boolean isForMainFrame() {
                return false;
            }

            public boolean isRedirect() {
                return false;
            }

            public boolean hasGesture() {
                return false;
            }

            public String getMethod() {
                return "GET";
            }

            public Map<String, String> getRequestHeaders() {
                return Map.of();
            }
        };
    }

    @Test
    public void courseGuideShowsOverTheFirstCourseOpenedOnly() throws Exception {
        AppRun.backend();
        HomeScreenActivity home = AppRun.signIn();
        RecyclerView list = home.findViewById(R.id.course_items_list);
        assertTrue(AppRun.waitFor(() -> CourseTest.count(list) == 2, 10000));
        CourseTest.row(list, "Algebra Foundations").performClick();
        CourseTocActivity2 course = AppRun.reach(home, CourseTocActivity2.class);
        Intent guide = AppRun.nextStarted(5000);
        assertEquals(CourseGuideActivity.class.getName(), guide.getComponent().getClassName());
        Activity shown = AppRun.start(guide);
        shown.findViewById(R.id.course_guide_got_it_button_1).performClick();
        assertEquals(1, ((ViewFlipper) shown.findViewById(R.id.course_guide_flipper)).getDisplayedChild());
        shown.findViewById(R.id.course_guide_got_it_button_2).performClick();
        assertTrue(shown.isFinishing());

        course.finish();
        CourseTest.row(list, "Spoken English in 30 Days").performClick();
        AppRun.reach(home, CourseTocActivity2.class);
        assertNull(AppRun.nextStarted(500));
    }
}
