package com.galridex.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.galridex.reader.activity.AssessmentAnalyticsActivity;
import com.galridex.reader.activity.AssessmentChaptersActivity;
import com.galridex.reader.activity.AssessmentDetailActivity;
import com.galridex.reader.activity.AssessmentInstructionActivity;
import com.galridex.reader.activity.AssessmentPlayerActivity2;
import com.galridex.reader.activity.CourseAssessmentAnalyticsActivity;
import com.galridex.reader.activity.HomeScreenActivity;
import com.galridex.reader.activity.LeaderBoardActivity;
import com.galridex.reader.activity.StoreAssessmentDetailActivity;
import com.galridex.reader.adapters.AssessmentQuestionsViewPagerAdapter;
import com.galridex.reader.entities.QuestionEntity;
import com.galridex.reader.fragments.MyAssessmentsFragment;
import com.galridex.reader.utility.AssessmentDataManager;
import com.ziaias.courses.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class AssessmentTest {

    private static final String PRACTICE = "6a1c0c0ffee0000000000401";
    private static final String COURSE_QUIZ = "6a1c0c0ffee0000000000405";
    private static final String ALGEBRA_COURSE = "6a1c0c0ffee0000000000202";

    @Test
    public void myAssessmentsListSubjectsUpcomingAndRecentAttempts() throws Exception {
        HomeScreenActivity home = myAssessments(backend(null));

        assertTrue(AppRun.waitFor(() -> texts(tab(home, "All Assessments")).contains("Mathematics"), 10000));
        List<String> subjects = texts(tab(home, "All Assessments"));
        // Mathematics: two tests, three goals, all taken; English: one live test not taken yet.
        assertEquals(List.of("Mathematics", "2 Chapter(s)", "2 Test(s)", "100 %", "3 Goal(s)"), subjects.subList(0, 5));
        assertTrue(subjects.containsAll(List.of("English", "1 Goal(s)", "0 %", "1 Test(s)")));

        // The live test that has started can be taken; the one that has not shows its start.
        assertTrue(AppRun.waitFor(() -> texts(tab(home, "Upcoming")).contains("Algebra Weekly Live Test"), 10000));
        List<String> upcoming = texts(tab(home, "Upcoming"));
        assertEquals(List.of("Algebra Weekly Live Test", "Mathematics", "5 minutes", "Take Test",
                "English Olympiad Live", "English", "30 minutes"), upcoming.subList(0, 7));
        assertTrue(upcoming.get(7).startsWith("Jan 01,2100"));

        // Recent attempts, newest first, scored by the replacement: 5 of 12 and 3 of 12.
        assertTrue(AppRun.waitFor(() -> texts(tab(home, "Recent")).size() > 0, 10000));
        List<String> recent = texts(tab(home, "Recent"));
        assertTrue(recent.toString(), recent.containsAll(List.of("Your Score : 5.00/12", "Percentage : 41.67%",
                "Your Score : 3.00/12", "Percentage : 25.00%")));
    }

    @Test
    public void chapterTestIsTakenInTwoLanguagesAndScoredOnSubmit() throws Exception {
        BackendServer server = backend(null);
        HomeScreenActivity home = myAssessments(server);
        assertTrue(AppRun.waitFor(() -> texts(tab(home, "All Assessments")).contains("Mathematics"), 10000));
        RecyclerView subjects = list(tab(home, "All Assessments"));
        subjects.findViewHolderForAdapterPosition(0).itemView.performClick();
        AssessmentChaptersActivity chapters = AppRun.reach(home, AssessmentChaptersActivity.class);
        ListView chapterList = chapters.findViewById(R.id.assessment_chapters_listview);
        assertTrue(AppRun.waitFor(() -> chapterList.getAdapter() != null && chapterList.getAdapter().getCount() == 2, 10000));
        assertTrue(AppRun.texts(chapters).containsAll(List.of("Linear Equations", "Quadratics")));
        chapterList.performItemClick(chapterList.getChildAt(0), 0, 0);

        AssessmentDetailActivity detail = AppRun.reach(chapters, AssessmentDetailActivity.class);
        // Latest practice attempt: "Solving for x" lost a mark, so it shows 0 %.
        assertTrue(AppRun.waitFor(() -> AppRun.texts(detail).contains("Needs improvement, keep practising."), 10000));
        List<String> shown = AppRun.texts(detail);
        assertTrue(shown.toString(), shown.containsAll(List.of("Solving for x", "Algebra Practice Test 1",
                "Retake Test", "View report", "Algebra Weekly Live Test", "Take Test")));
        detail.findViewById(R.id.asmt_take_test_button).performClick();

        AssessmentPlayerActivity2 player = AppRun.reach(detail, AssessmentPlayerActivity2.class);
        WebView page = currentPage(player);
        String html = shadowOf(page).getLastLoadDataWithBaseURL().data;
        assertTrue(html.contains("Solve 2x + 3 = 11.") && html.contains("TestJsInterface") && html.contains("MathJax"));
        player.findViewById(R.id.change_language_icon).performClick();
        assertTrue(AppRun.waitFor(() -> shadowOf(currentPage(player)).getLastLoadDataWithBaseURL().data.contains("2x + 3 = 11 को हल करें।"), 5000));

        answer(player, 0, "q401-1", "objective", "[\"b\"]");
        answer(player, 1, "q401-2", "multichoice", "[\"a\"]");
        answer(player, 2, "q401-3", "numerical", "[\"3\"]");
        player.findViewById(R.id.submit_button_main).performClick();
        Dialog submit = ShadowDialog.getLatestDialog();
        assertEquals("3", ((TextView) submit.findViewById(R.id.answered_text_count)).getText().toString());
        submit.findViewById(R.id.submit_test).performClick();

        // Correct 4 + partly right 2 + correct 4 of 12: the report opens on the practice tab beside the live one.
        AssessmentAnalyticsActivity report = AppRun.reach(player, AssessmentAnalyticsActivity.class);
        ViewPager pager = report.findViewById(R.id.report_pager);
        assertTrue(AppRun.waitFor(() -> pager.getAdapter() != null && AppRun.texts(report).contains("10.0/12.00"), 10000));
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals(1, pager.getCurrentItem());
        assertEquals(View.VISIBLE, report.findViewById(R.id.tabs).getVisibility());
    }

    // ---------------------------------------------------------------------------------------------

    /** The backend seeded with the organisation selling assessments, changed further by the caller. */
    private static BackendServer backend(JSONObject data) throws Exception {
        JSONObject seed = data == null ? AppRun.data() : data;
        seed.getJSONObject("organization").put("storeAssessments", true);
        return AppRun.backend(seed);
    }

    /** Signs in and opens the "My Assessments" section of the home screen. */
    private static HomeScreenActivity myAssessments(BackendServer server) {
        HomeScreenActivity home = AppRun.signIn();
        home.selectItemWithInvalidateOptionsMenu("My Assessments");
        AppRun.waitFor(() -> false, 300);
        return home;
    }

    /** The tab of My Assessments with this title. */
    private static MyAssessmentsFragment tab(HomeScreenActivity home, String title) {
        Fragment library = home.getSupportFragmentManager().findFragmentById(R.id.home_content_frame);
        for (Fragment fragment : library.getChildFragmentManager().getFragments()) {
            if (fragment instanceof MyAssessmentsFragment && ((MyAssessmentsFragment) fragment).mCurrentTab.equals(title)) {
                return (MyAssessmentsFragment) fragment;
            }
        }
        throw new AssertionError("No tab " + title);
    }

    private static RecyclerView list(Fragment tab) {
        return tab.getView().findViewById(R.id.org_assessments_category_gridview);
    }

    private static List<String> texts(Fragment tab) {
        List<String> texts = new ArrayList<>();
        collect(list(tab), texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    /** The question page the player shows. */
    private static WebView currentPage(AssessmentPlayerActivity2 player) {
        ViewPager pager = player.findViewById(R.id.questionViewPager);
        for (Fragment fragment : player.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof AssessmentQuestionsViewPagerAdapter.AssessmentQuestionFragment && fragment.getView() != null
                    && fragment.getArguments().getInt("num", -1) == pager.getCurrentItem()) {
                return findWebView(fragment.getView());
            }
        }
        throw new AssertionError("No page shown");
    }

    private static WebView findWebView(View view) {
        if (view instanceof WebView) {
            return (WebView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                WebView found = findWebView(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Answers a question as the page's script does: through the bridge the page is given. */
    private static void answer(AssessmentPlayerActivity2 player, int index, String id, String type, String answer) {
        ViewPager pager = player.findViewById(R.id.questionViewPager);
        pager.setCurrentItem(index);
        AppRun.waitFor(() -> false, 100);
        AssessmentQuestionsViewPagerAdapter.AssessmentQuestionFragment.AssessmentJSHandler bridge =
                (AssessmentQuestionsViewPagerAdapter.AssessmentQuestionFragment.AssessmentJSHandler)
                        shadowOf(currentPage(player)).getJavascriptInterface("TestJsInterface");
        bridge.updateUserSelectedOptions(String.valueOf(index), id, type, answer);
    }
}
