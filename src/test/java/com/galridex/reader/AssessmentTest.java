/*
 * End-to-end Robolectric tests of the assessment features. Each test seeds the BackendServer
 * through backend or myAssessments, which first switch on store assessments for the organisation.
 * It then signs in through AppRun, clicks through real activities, fragments and dialogs, and
 * checks the text that AppRun.texts collects from visible views. Seed data is read with
 * AppRun.data, edited as JSON and passed back, so a test changes only the field it is about. The
 * static server field holds whichever backend the latest seeding returned, and savedAnswers reads
 * from it. Lists, reports and alerts are filled by background loads that finish on the main
 * looper, so most checks poll with AppRun.waitFor instead of asserting at once.
 */
package com.galridex.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.test.platform.app.InstrumentationRegistry;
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
import com.galridex.reader.entities.AssessmentReportEntity;
import com.galridex.reader.fragments.AssessmentReportFragment;
import com.galridex.reader.fragments.MyAssessmentsFragment;
import com.galridex.reader.utility.AssessmentDataManager;
import com.galridex.reader.utility.SessionUtility;
import com.ziaias.courses.R;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import backend.BackendServer;

/**
 * Each test gets a fresh Application under this runner, and AppRun.backend drops the app's
 * singletons to match before every seeding.
 */
@RunWith(RobolectricTestRunner.class)
public class AssessmentTest {

    /**
     * These are ids of seeded records. PRACTICE is the test whose unsubmitted answers savedAnswers
     * fetches. COURSE_QUIZ and ALGEBRA_COURSE are passed as ITEM_ID and COURSE_ID when the course
     * quiz is opened, and they also name the folder and file of the card copy. ASHA is the sample
     * learner's userId, used in savedAnswers and in attempts added to the seed.
     */
    private static final String PRACTICE = "6a1c0c0ffee9000000000401";
    private static final String COURSE_QUIZ = "6a1c0c0ffee9000000000405";
    private static final String ASHA = "5f1a0c0ffee0000000000101";
    private static final String ALGEBRA_COURSE = "6a1c0c0ffee0000000000202";

    /**
     * Reassigned by every call to backend(JSONObject), so it always refers to the server of the
     * current test's latest seeding. savedAnswers takes the learner's auth token from its state.
     */
    static BackendServer server;

    @Test
    public void myAssessmentsListSubjectsUpcomingAndRecentAttempts() throws Exception {
        HomeScreenActivity home = myAssessments(null);

        // The subjects list is filled by a background load, so its text is polled until
        // Mathematics appears before the exact row order is compared.
        assertTrue(AppRun.waitFor(() -> texts(tab(home, "All Assessments")).contains("Mathematics"), 10000));
        List<String> subjects = texts(tab(home, "All Assessments"));
        // Mathematics: two tests, three goals, all taken; English: one live test not taken yet.
        assertEquals(List.of("Mathematics", "2 Chapter(s)", "2 Test(s)", "100 %", "3 Goal(s)"), subjects.subList(0, 5));
        assertTrue(subjects.containsAll(List.of("English", "1 Goal(s)", "0 %", "1 Test(s)")));

        // The live test that has started can be taken; the one that has not shows its start.
        assertTrue(AppRun.waitFor(() -> texts(tab(home, "Upcoming")).contains("Algebra Weekly Live Test"), 10000));
        List<String> upcoming = texts(tab(home, "Upcoming"));
        // The first seven texts span two rows. The started test shows a Take Test button; the one
        // not yet live shows none. Its eighth text, the start time, is checked by its date prefix
        // only.
        assertEquals(List.of("Algebra Weekly Live Test", "Mathematics", "5 minutes", "Take Test",
                "English Olympiad Live", "English", "30 minutes"), upcoming.subList(0, 7));
        assertTrue(upcoming.get(7).startsWith("Jan 01,2100"));

        // Recent attempts, newest first, scored by the replacement: 5 of 12 and 3 of 12.
        assertTrue(AppRun.waitFor(() -> texts(tab(home, "Recent")).size() > 0, 10000));
        List<String> recent = texts(tab(home, "Recent"));
        // Worked: 5/12 = 0.41666… shows as 41.67%, and 3/12 = 0.25 shows as 25.00%. The whole list
        // is the failure message, so a missing row can be seen.
        assertTrue(recent.toString(), recent.containsAll(List.of("Your Score : 5.00/12", "Percentage : 41.67%",
                "Your Score : 3.00/12", "Percentage : 25.00%")));
    }

    @Test
    public void chapterTestIsTakenInTwoLanguagesAndScoredOnSubmit() throws Exception {
        HomeScreenActivity home = myAssessments(null);
        assertTrue(AppRun.waitFor(() -> texts(tab(home, "All Assessments")).contains("Mathematics"), 10000));
        RecyclerView subjects = list(tab(home, "All Assessments"));
        // Position 0 is Mathematics, the first subject. The click records an intent that
        // AppRun.reach then builds into the chapters activity.
        subjects.findViewHolderForAdapterPosition(0).itemView.performClick();
        AssessmentChaptersActivity chapters = AppRun.reach(home, AssessmentChaptersActivity.class);
        ListView chapterList = chapters.findViewById(R.id.assessment_chapters_listview);
        // The chapter adapter is set only after a load, so the test waits for both chapters before
        // it taps the first, Linear Equations.
        assertTrue(AppRun.waitFor(() -> chapterList.getAdapter() != null && chapterList.getAdapter().getCount() == 2, 10000));
        assertTrue(AppRun.texts(chapters).containsAll(List.of("Linear Equations", "Quadratics")));
        // performItemClick with the first row view and position 0 fires the list's item listener
        // as a tap would.
        chapterList.performItemClick(chapterList.getChildAt(0), 0, 0);

        AssessmentDetailActivity detail = AppRun.reach(chapters, AssessmentDetailActivity.class);
        // Latest practice attempt: "Solving for x" lost a mark, so it shows 0 %.
        assertTrue(AppRun.waitFor(() -> AppRun.texts(detail).contains("Needs improvement, keep practising."), 10000));
        List<String> shown = AppRun.texts(detail);
        assertTrue(shown.toString(), shown.containsAll(List.of("Solving for x", "Algebra Practice Test 1",
                "Retake Test", "View report", "Algebra Weekly Live Test", "Take Test")));
        // The first take-test button on the detail screen is the practice test's retake, which
        // opens the player.
        detail.findViewById(R.id.asmt_take_test_button).performClick();

        AssessmentPlayerActivity2 player = AppRun.reach(detail, AssessmentPlayerActivity2.class);
        // Each question page is loaded from an HTML string with a base URL, so the shadow's last
        // loaded data is the page itself. It must hold the question, the TestJsInterface bridge
        // name and MathJax.
        WebView page = currentPage(player);
        String html = shadowOf(page).getLastLoadDataWithBaseURL().data;
        assertTrue(html.contains("Solve 2x + 3 = 11.") && html.contains("TestJsInterface") && html.contains("MathJax"));
        player.findViewById(R.id.change_language_icon).performClick();
        // Changing language reloads the current page with its Hindi text. The reload runs on the
        // looper, hence the poll.
        assertTrue(AppRun.waitFor(() -> shadowOf(currentPage(player)).getLastLoadDataWithBaseURL().data.contains("2x + 3 = 11 को हल करें।"), 5000));

        // One answer per question type goes through the page bridge. Per the comment below, the
        // multichoice answer scores only part of its marks.
        answer(player, 0, "q401-1", "objective", "[\"b\"]");
        answer(player, 1, "q401-2", "multichoice", "[\"a\"]");
        answer(player, 2, "q401-3", "numerical", "[\"3\"]");
        player.findViewById(R.id.submit_button_main).performClick();
        // The latest dialog is the submit summary the button just opened. After three answers, its
        // answered count reads 3.
        Dialog submit = ShadowDialog.getLatestDialog();
        assertEquals("3", ((TextView) submit.findViewById(R.id.answered_text_count)).getText().toString());
        submit.findViewById(R.id.submit_test).performClick();

        // Correct 4 + partly right 2 + correct 4 of 12: the report opens on the practice tab beside the live one.
        AssessmentAnalyticsActivity report = AppRun.reach(player, AssessmentAnalyticsActivity.class);
        ViewPager pager = report.findViewById(R.id.report_pager);
        // Worked: 4 + 2 + 4 = 10 of 12 marks, shown as 10.0/12.00.
        assertTrue(AppRun.waitFor(() -> pager.getAdapter() != null && AppRun.texts(report).contains("10.0/12.00"), 10000));
        // The report has two pages, live at 0 and practice at 1. Opening on item 1 means it opens
        // on the test just taken, and the tab strip shows because there is more than one page.
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals(1, pager.getCurrentItem());
        assertEquals(View.VISIBLE, report.findViewById(R.id.tabs).getVisibility());
    }

    @Test
    public void refusedTestOpensNoPlayerAndSolutionsColourTheLatestAttempt() throws Exception {
        // A newer attempt at a test no longer in the library: retaking it is refused.
        JSONObject data = AppRun.data();
        // The added attempt names an assessment id absent from the seeded library, uses the
        // practice report and has a later createdDate than the seeded attempts, so Recent lists it
        // first.
        data.getJSONArray("assessmentAttempts").put(new JSONObject().put("_id", "6a1c0c0ffee9000000000599")
                .put("userId", ASHA).put("fname", "Asha Verma").put("assessmentId", "6a1c0c0ffee9000000000404")
                .put("report", "practiceReport").put("selectedOptions", new JSONObject()).put("totalTime", 1000)
                .put("createdDate", 1769000000000L));
        HomeScreenActivity home = myAssessments(data);
        assertTrue(AppRun.waitFor(() -> texts(tab(home, "Recent")).contains("Grammar Basics Test"), 10000));
        RecyclerView recent = list(tab(home, "Recent"));
        // Row 0 is that newest attempt. Loading its test fails, so the app shows only the error
        // toast.
        recent.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.asmt_take_test_button).performClick();
        assertTrue(AppRun.waitFor(() -> "Something went wrong. Please try again.".equals(ShadowToast.getTextOfLatestToast()), 10000));
        // A short nextStarted returning null shows that the app started none of its own
        // activities, so no player opened.
        assertNull(AppRun.nextStarted(500));

        // With the added attempt at row 0, row 1 is the seeded practice attempt scored 5 of 12.
        recent.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.asmt_show_report_button).performClick();
        AssessmentAnalyticsActivity report = AppRun.reach(home, AssessmentAnalyticsActivity.class);
        ViewPager pager = report.findViewById(R.id.report_pager);
        assertTrue(AppRun.waitFor(() -> AppRun.texts(report).contains("5.0/12.00"), 10000));
        // The practice page sits at index 1, leaving index 0 for the live page.
        assertEquals("Practice Test Report", pager.getAdapter().getPageTitle(1).toString());
        // The live tab's solutions: its attempt had one right, one wrong and one skipped answer.
        pager.setCurrentItem(0);
        // reportPage finds the page by the title in its fragment's REPORT_ENTITY argument, not by
        // pager position, so the setCurrentItem above only brings the live page on screen.
        reportPage(report, "Live").findViewById(R.id.view_solution_label).performClick();

        AssessmentPlayerActivity2 solution = AppRun.reach(report, AssessmentPlayerActivity2.class);
        // AssessmentDataManager is the singleton the player fills, so the solution run's questions
        // and their colours are read from it directly.
        AssessmentDataManager answers = AssessmentDataManager.getInstance();
        assertTrue(answers.isSolutionMode());
        int green = solution.getResources().getColor(R.color.green_button);
        int red = solution.getResources().getColor(R.color.red);
        QuestionEntity right = answers.getQuestionByIndex(0);
        assertEquals("Right", right.getSolutionRemark());
        // The option at index 1 of the question answered right is coloured green.
        assertEquals(green, right.getOptions().get(1).getColor());
        QuestionEntity wrong = answers.getQuestionByIndex(1);
        // Worked for the partly wrong multichoice: A was chosen and correct (green), B was chosen
        // but wrong (red), and C was correct but not chosen (green), giving options 0 to 2.
        assertEquals("Correct Options:A,C | Your Answers:A,B", wrong.getSolutionRemark());
        assertEquals(List.of(green, red, green), List.of(wrong.getOptions().get(0).getColor(),
                wrong.getOptions().get(1).getColor(), wrong.getOptions().get(2).getColor()));
        assertEquals("Skipped", answers.getQuestionByIndex(2).getSolutionRemark());
        String html = shadowOf(currentPage(solution)).getLastLoadDataWithBaseURL().data;
        assertTrue(html.contains("solution_text") && html.contains("Subtract 3 and divide by 2: x = 4."));
        // In solution mode the main submit button is gone.
        assertEquals(View.GONE, solution.findViewById(R.id.submit_button_main).getVisibility());
    }

    @Test
    public void aQuestionWithoutItsMarkOpensNoPlayer() throws Exception {
        JSONObject data = AppRun.data();
        // Removes the mark from the second question of the first seeded assessment, the practice
        // test. Loading it must then fail with only a toast.
        data.getJSONArray("assessments").getJSONObject(0).getJSONObject("galridex:resource").getJSONObject("galridex:questions")
                .getJSONArray("question").getJSONObject(1).remove("mark");
        HomeScreenActivity home = myAssessments(data);
        assertTrue(AppRun.waitFor(() -> texts(tab(home, "Recent")).contains("Algebra Practice Test 1"), 10000));
        // Row 0 of Recent is the practice test's latest attempt, and its take-test button tries to
        // open the edited test.
        list(tab(home, "Recent")).findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.asmt_take_test_button)
                .performClick();
        assertTrue(AppRun.waitFor(() -> "Something went wrong. Please try again.".equals(ShadowToast.getTextOfLatestToast()), 10000));
        assertNull(AppRun.nextStarted(500));
    }

    @Test
    public void liveTestsOpenOnlyInTheirWindowAndOnce() throws Exception {
        HomeScreenActivity home = myAssessments(null);
        assertTrue(AppRun.waitFor(() -> texts(tab(home, "Upcoming")).contains("English Olympiad Live"), 10000));
        RecyclerView upcoming = list(tab(home, "Upcoming"));
        // Row 1 is the live test whose start lies ahead. Tapping the row shows an alert instead of
        // starting the player.
        upcoming.findViewHolderForAdapterPosition(1).itemView.performClick();
        boolean preLive = AppRun.waitFor(() -> message().startsWith("This test will be live from "), 10000);
        // On failure, both the alert message and the last toast text are reported, showing which
        // one the app used.
        assertTrue(message() + ShadowToast.getTextOfLatestToast(), preLive);
        assertNull(AppRun.nextStarted(300));

        // Row 0's take-test button opens the live test that has already started.
        upcoming.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.take_test_button).performClick();
        AssessmentPlayerActivity2 player = AppRun.reach(home, AssessmentPlayerActivity2.class);
        // The success alert is kept so that the later check can tell it apart from a new alert
        // with the same message.
        AlertDialog submitted = submitWithMessage(player, "q402-1", "[\"b\"]", "Results will be declared on Sunday.");

        // Once submitted, the live test shows its message instead of opening again.
        upcoming.findViewHolderForAdapterPosition(0).itemView.performClick();
        // Requiring a different alert than the one kept rules out passing on the old success
        // alert, which carries the same text.
        assertTrue(AppRun.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != submitted
                && "Results will be declared on Sunday.".equals(message()), 10000));
        assertNull(AppRun.nextStarted(300));
    }

    @Test
    public void courseQuizSubmitsOnlyAfterItsMinimumTime() throws Exception {
        // The course quiz as a practice quiz: a minute before submitting, then none.
        JSONObject data = AppRun.data();
        // Index 4 of the seeded assessments is the course quiz. The same object is edited again
        // below and reseeded.
        JSONObject quiz = data.getJSONArray("assessments").getJSONObject(4).getJSONObject("galridex:resource");
        quiz.put("galridex:type", "practice");
        // backend writes this data to a temp file and seeds from that, so later edits to quiz take
        // effect only through another backend call.
        backend(data);
        AppRun.signIn();
        AssessmentPlayerActivity2 player = openCourseQuiz();
        player.findViewById(R.id.submit_button_main).performClick();
        Dialog early = ShadowDialog.getLatestDialog();
        // While the minimum time has not passed, the submit dialog hides its submit button and
        // shows the wait. Continue closes it.
        assertEquals(View.GONE, early.findViewById(R.id.submit_test).getVisibility());
        assertEquals("You can submit this test only after 1 minutes.",
                ((TextView) early.findViewById(R.id.submit_msg)).getText().toString());
        early.findViewById(R.id.continue_test).performClick();
        // The first player is finished so the reseeded run starts from a new instructions screen.
        player.finish();

        // The replacement starts anew: the app signs in again by itself.
        quiz.put("galridex:minTime", 0);
        // With minTime 0 there is no wait, so the next submit dialog offers submit.
        backend(data);
        AssessmentPlayerActivity2 again = openCourseQuiz();
        // Both objective answers are a; the report below shows the resulting 5 of 10.
        answer(again, 0, "q405-1", "objective", "[\"a\"]");
        answer(again, 1, "q405-2", "objective", "[\"a\"]");
        again.findViewById(R.id.submit_button_main).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.submit_test).performClick();
        CourseAssessmentAnalyticsActivity report = AppRun.reach(again, CourseAssessmentAnalyticsActivity.class);
        // 5 of 10 is the passing half of the post-course quiz: the certificate card shows.
        assertTrue(AppRun.waitFor(() -> AppRun.texts(report).contains("5.00/10.00"), 10000));
        // Worked: 5/10 = 50%, which the comment above calls the passing half, so the certificate
        // card is visible.
        assertEquals(View.VISIBLE, report.findViewById(R.id.course_certificate_card).getVisibility());
    }

    @Test
    public void declaredLiveCourseQuizReportLeadsToThePagedLeaderboard() throws Exception {
        // A pass mark of 6 of 10: the learner's 5 fails, so no certificate is offered.
        JSONObject data = AppRun.data();
        // A passingPercentage of 60 needs 6 of 10 marks; 5/10 = 50% falls short.
        data.getJSONArray("assessments").getJSONObject(4).getJSONObject("galridex:resource")
                .put("galridex:passingPercentage", 60);
        backend(data);
        AppRun.signIn();
        // The instructions are started straight from an intent, with the normal course type and
        // not downloaded, as the course contents would open them.
        AssessmentInstructionActivity instructions = startCourseQuiz("normal", false);
        instructions.findViewById(R.id.assessment_instruction_diaog_button).performClick();
        // For this quiz the instruction button shows the declared-result alert instead of a
        // player. Its positive button leads to the course report.
        assertTrue(AppRun.waitFor(() -> message().startsWith("The result of this test has been declared"), 10000));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        CourseAssessmentAnalyticsActivity report = AppRun.reach(instructions, CourseAssessmentAnalyticsActivity.class);
        assertTrue(AppRun.waitFor(() -> AppRun.texts(report).contains("5.00/10.00"), 10000));
        // A failed quiz labels the solution button Re Attempt, and the certificate card stays
        // hidden.
        assertEquals("Re Attempt", ((TextView) report.findViewById(R.id.view_solution_label)).getText().toString());
        assertEquals(View.GONE, report.findViewById(R.id.course_certificate_card).getVisibility());
        // Five learners scored 10; Asha shares the next rank with six others.
        TextView rank = report.findViewById(R.id.rank_textview);
        // Worked: five learners at 10 rank ahead, so everyone on 5 ranks 5 + 1 = 6. The rank is
        // set after its own load, hence the poll.
        assertTrue(AppRun.waitFor(() -> "6".equals(rank.getText().toString()), 5000));
        RecyclerView preview = report.findViewById(R.id.leader_board_recycler_view);
        assertTrue(preview.getAdapter().getItemCount() >= 5);
        report.findViewById(R.id.view_leaderboard_button).performClick();

        LeaderBoardActivity board = AppRun.reach(report, LeaderBoardActivity.class);
        RecyclerView rows = board.findViewById(R.id.discussion_vertical_list);
        assertTrue(AppRun.waitFor(() -> AppRun.texts(board).contains("Arjun Das"), 10000));
        // The first page's row count is read before scrolling, so the growth after the next page
        // loads can be measured against it.
        int firstPage = rows.getAdapter().getItemCount();
        // Showing the last row of the first page makes the list ask for the next page.
        rows.scrollToPosition(firstPage - 1);
        // The last row of the first 12 asks for the next page: all 14 learners then.
        assertTrue(AppRun.waitFor(() -> rows.getAdapter().getItemCount() > firstPage, 10000));
        List<String> shown = AppRun.texts(rows);
        // The full row texts are the failure message, so a missing learner can be found.
        assertTrue(shown.toString(), shown.contains("Asha Verma"));
    }

    @Test
    public void freeStoreAssessmentIsAddedToTheLibraryAndTaken() throws Exception {
        // Passing null seeds from the data file with store assessments switched on.
        backend(null);
        HomeScreenActivity home = AppRun.signIn();
        // The store page is started from an intent with a data Uri, as a link would open it. Its
        // last path segment picks the free grammar test.
        Activity page = AppRun.start(new Intent(home, StoreAssessmentDetailActivity.class)
                .setData(Uri.parse("https://learn.example/store/assessments/grammar-basics-test")));
        assertTrue(AppRun.waitFor(() -> AppRun.texts(page).contains("Grammar Basics Test"), 10000));
        assertTrue(AppRun.texts(page).containsAll(List.of("FREE", "ADD")));
        page.findViewById(R.id.assessment_buy).performClick();
        // Tapping ADD on a free item adds it and confirms in an alert, whose OK button returns to
        // the home screen's My Assessments.
        assertTrue(AppRun.waitFor(() -> "The Assessment has been added to your library.".equals(message()), 10000));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        HomeScreenActivity library = AppRun.reach(page, HomeScreenActivity.class);
        assertTrue(AppRun.waitFor(() -> "My Assessments".equals(library.getTitle().toString())
                && texts(tab(library, "All Assessments")).contains("English"), 10000));
        // English now counts two tests: the one seeded and the one just added.
        assertTrue(texts(tab(library, "All Assessments")).contains("2 Test(s)"));
        RecyclerView subjects = list(tab(library, "All Assessments"));
        // Position 1 is English, listed after Mathematics.
        subjects.findViewHolderForAdapterPosition(1).itemView.performClick();
        AssessmentChaptersActivity chapters = AppRun.reach(library, AssessmentChaptersActivity.class);
        ListView chapterList = chapters.findViewById(R.id.assessment_chapters_listview);
        assertTrue(AppRun.waitFor(() -> AppRun.texts(chapters).contains("Tenses"), 10000));
        // The chapter at position 1, Tenses, holds the added test.
        chapterList.performItemClick(chapterList.getChildAt(1), 1, 1);
        AssessmentDetailActivity detail = AppRun.reach(chapters, AssessmentDetailActivity.class);
        assertTrue(AppRun.waitFor(() -> AppRun.texts(detail).contains("Grammar Basics Test"), 10000));
        detail.findViewById(R.id.asmt_take_test_button).performClick();
        AssessmentPlayerActivity2 player = AppRun.reach(detail, AssessmentPlayerActivity2.class);
        assertTrue(shadowOf(currentPage(player)).getLastLoadDataWithBaseURL().data.contains("Yesterday I ___ to school."));
    }

    @Test
    public void cancelledTestKeepsItsAnswersForTheNextAttempt() throws Exception {
        HomeScreenActivity home = myAssessments(null);
        assertTrue(AppRun.waitFor(() -> texts(tab(home, "Recent")).contains("Algebra Practice Test 1"), 10000));
        // The same button view is clicked again after the player closes, to reopen the test from
        // the same row.
        View retake = list(tab(home, "Recent")).findViewHolderForAdapterPosition(0).itemView
                .findViewById(R.id.asmt_take_test_button);
        retake.performClick();
        AssessmentPlayerActivity2 player = AppRun.reach(home, AssessmentPlayerActivity2.class);
        answer(player, 0, "q401-1", "objective", "[\"b\"]");
        answer(player, 2, "q401-3", "numerical", "[\"3\"]");
        // Back opens a leave prompt; its negative button is the one that closes the player here.
        player.onBackPressed();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertTrue(AppRun.waitFor(player::isFinishing, 5000));

        // The saved answers come back with the test, as answered questions.
        AppRun.waitFor(() -> false, 500);
        // Half a second of looper time first lets the closing player's work settle before the
        // retake.
        retake.performClick();
        AssessmentPlayerActivity2 again = AppRun.reach(home, AssessmentPlayerActivity2.class);
        again.findViewById(R.id.submit_button_main).performClick();
        Dialog submit = ShadowDialog.getLatestDialog();
        // Worked: q401-1 and q401-3 were answered, giving 2; q401-2 was never reached, giving 1
        // unattempted.
        assertEquals("2", ((TextView) submit.findViewById(R.id.answered_text_count)).getText().toString());
        assertEquals("1", ((TextView) submit.findViewById(R.id.unattempted_text_count)).getText().toString());
    }

    @Test
    public void timeRunningOutLeavesOnlySubmit() throws Exception {
        // A total time of 0.05 on the practice test is meant to run out within the four seconds
        // idled below.
        AssessmentPlayerActivity2 player = retakePractice("galridex:totaltime", 0.05);
        answer(player, 0, "q401-1", "objective", "[\"b\"]");
        // idleFor advances the main looper's clock, so the timer's posted ticks run without any
        // real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));

        Dialog timeUp = ShadowDialog.getLatestDialog();
        assertTrue(timeUp.isShowing());
        assertEquals("00:00:00", ((TextView) player.findViewById(R.id.assessment_timer)).getText().toString());
        // Once time is up, continue is ignored and the dialog stays open, leaving submit as the
        // only way out.
        timeUp.findViewById(R.id.continue_test).performClick();
        assertTrue(timeUp.isShowing());
        timeUp.findViewById(R.id.submit_test).performClick();
        AssessmentAnalyticsActivity report = AppRun.reach(player, AssessmentAnalyticsActivity.class);
        // Only the first answer counts, and the report shows its 4.0 of 12.
        assertTrue(AppRun.waitFor(() -> AppRun.texts(report).contains("4.0/12.00"), 10000));
    }

    @Test
    public void paletteShowsAnsweredAndSkippedQuestionsAndAnswersAreSavedEveryHalfMinute() throws Exception {
        // A minimum time on a test outside a course: the rule holds for course quizzes only.
        AssessmentPlayerActivity2 player = retakePractice("galridex:minTime", 5);
        ViewPager pager = player.findViewById(R.id.questionViewPager);
        answer(player, 0, "q401-1", "objective", "[\"b\"]");
        // Paging on past the second question leaves it skipped.
        pager.setCurrentItem(1);
        pager.setCurrentItem(2);
        // The revise icon opens the question palette.
        player.findViewById(R.id.assessment_revise_icon).performClick();
        RecyclerView palette = player.findViewById(R.id.left_fragment_recycler_view);
        // Green marks an answered question, red one viewed but left unanswered, and the plain
        // border one never shown.
        assertEquals(List.of(R.drawable.bg_circular_green, R.drawable.bg_circular_red, R.drawable.bg_cicular_border),
                cells(palette));

        // A cell opens its question, leaving the third skipped; answering the second there turns it green.
        palette.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.question_number_label).performClick();
        // The palette cell moved the pager to index 1.
        assertEquals(1, pager.getCurrentItem());
        answer(player, 1, "q401-2", "multichoice", "[\"a\",\"c\"]");
        player.findViewById(R.id.assessment_revise_icon).performClick();
        assertEquals(List.of(R.drawable.bg_circular_green, R.drawable.bg_circular_green, R.drawable.bg_circular_red),
                cells(palette));
        // This test uses submit_button, not the submit_button_main the other tests use.
        player.findViewById(R.id.submit_button).performClick();
        Dialog submit = ShadowDialog.getLatestDialog();
        // Worked: answered 2 (first and second), skipped 1 (the third, left after viewing) and
        // unattempted 0.
        assertEquals(List.of("2", "1", "0"), List.of(((TextView) submit.findViewById(R.id.answered_text_count)).getText()
                .toString(), ((TextView) submit.findViewById(R.id.skipped_text_count)).getText().toString(),
                ((TextView) submit.findViewById(R.id.unattempted_text_count)).getText().toString()));
        assertEquals(View.VISIBLE, submit.findViewById(R.id.submit_test).getVisibility());
        submit.findViewById(R.id.continue_test).performClick();
        assertTrue(!submit.isShowing());

        // Half a minute in, the answers so far are saved with the replacement, still unsubmitted.
        assertTrue(AppRun.waitFor(() -> savedAnswers(PRACTICE).has("q401-2"), 40000));
        JSONObject saved = savedAnswers(PRACTICE);
        // The backend keeps each answer as the JSON array string given to the bridge.
        assertEquals(List.of("[\"b\"]", "[\"a\",\"c\"]"), List.of(saved.getJSONArray("q401-1").toString(),
                saved.getJSONArray("q401-2").toString()));
    }

    @Test
    public void submittedLiveTestsShowTheirPostSubmitMessage() throws Exception {
        // The weekly live test reports at once; the course quiz is live now, not yet taken, with no message of its own.
        JSONObject data = AppRun.data();
        JSONArray tests = data.getJSONArray("assessments");
        // Index 1 is the weekly live test, set to report instantly after submit.
        tests.getJSONObject(1).getJSONObject("galridex:resource").put("galridex:generateResultsInstantly", true);
        // The course quiz gets an end time and no minimum time, so it can be taken and submitted
        // at once.
        tests.getJSONObject(4).getJSONObject("galridex:resource").put("galridex:endTime", 4102444800000L)
                .put("galridex:minTime", 0);
        // Removes the seeded attempt at index 3, leaving the course quiz untaken.
        data.getJSONArray("assessmentAttempts").remove(3);
        HomeScreenActivity home = myAssessments(data);
        assertTrue(AppRun.waitFor(() -> texts(tab(home, "Upcoming")).contains("Algebra Weekly Live Test"), 10000));
        list(tab(home, "Upcoming")).findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.take_test_button)
                .performClick();
        AssessmentPlayerActivity2 player = AppRun.reach(home, AssessmentPlayerActivity2.class);
        answer(player, 0, "q402-1", "objective", "[\"b\"]");
        player.findViewById(R.id.submit_button_main).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.submit_test).performClick();

        // The instant report shows the message over the live page, without a rank.
        AssessmentAnalyticsActivity report = AppRun.reach(player, AssessmentAnalyticsActivity.class);
        // Even with the instant report, the post-submit message still appears as an alert.
        assertTrue(AppRun.waitFor(() -> "Results will be declared on Sunday.".equals(message()), 10000));
        View live = reportPage(report, "Live");
        // Both the rank and the bottom container of the live page are hidden.
        assertEquals(View.GONE, live.findViewById(R.id.rank_container).getVisibility());
        assertEquals(View.GONE, live.findViewById(R.id.bottom_container).getVisibility());

        // The course quiz has one language, and ends with the default message.
        AssessmentPlayerActivity2 quiz = openCourseQuiz();
        quiz.findViewById(R.id.change_language_icon).performClick();
        // With only one language, the language icon shows a toast instead of reloading.
        assertEquals("This test is available in one language only.", ShadowToast.getTextOfLatestToast());
        submitWithMessage(quiz, "q405-1", "[\"a\"]", "Your test has been submitted successfully.");
        // No activity starts after the quiz's submit alert closes the player.
        assertNull(AppRun.nextStarted(300));
    }

    @Test
    public void testButtonsFollowAttemptAndTypeAndChangeOnceTaken() throws Exception {
        HomeScreenActivity home = myAssessments(null);
        assertTrue(AppRun.waitFor(() -> texts(tab(home, "All Assessments")).contains("Mathematics"), 10000));
        list(tab(home, "All Assessments")).findViewHolderForAdapterPosition(0).itemView.performClick();
        AssessmentChaptersActivity chapters = AppRun.reach(home, AssessmentChaptersActivity.class);
        ListView chapterList = chapters.findViewById(R.id.assessment_chapters_listview);
        assertTrue(AppRun.waitFor(() -> chapterList.getAdapter() != null && chapterList.getAdapter().getCount() == 2, 10000));
        chapterList.performItemClick(chapterList.getChildAt(0), 0, 0);
        AssessmentDetailActivity detail = AppRun.reach(chapters, AssessmentDetailActivity.class);
        RecyclerView grid = detail.findViewById(R.id.assessment_detail_gridview);
        assertTrue(AppRun.waitFor(() -> AppRun.texts(grid).contains("Algebra Weekly Live Test"), 10000));
        // A practice test taken: retake and report; a live test not taken: take only.
        assertEquals(List.of("Retake Test", "View report"), buttons(grid, "Algebra Practice Test 1"));
        assertEquals(List.of("Take Test"), buttons(grid, "Algebra Weekly Live Test"));

        row(grid, "Algebra Weekly Live Test").findViewById(R.id.asmt_take_test_button).performClick();
        submitWithMessage(AppRun.reach(detail, AssessmentPlayerActivity2.class), "q402-1", "[\"b\"]",
                "Results will be declared on Sunday.");

        // Back on the chapter, the live test just taken can be reported on but not taken again.
        InstrumentationRegistry.getInstrumentation().callActivityOnRestart(detail);
        // The live test just submitted now offers only its report.
        assertTrue(AppRun.waitFor(() -> buttons(grid, "Algebra Weekly Live Test").equals(List.of("View report")), 5000));

        // So too in Recent, once My Assessments is opened anew.
        home.selectItemWithInvalidateOptionsMenu("My Assessments");
        assertTrue(AppRun.waitFor(() -> texts(tab(home, "Recent")).contains("Algebra Weekly Live Test"), 10000));
        // subList(1, 4) skips the title at 0. Worked: 2/4 = 50.00%.
        assertEquals(List.of("Your Score : 2.00/4", "Percentage : 50.00%", "View report"),
                AppRun.texts(row(list(tab(home, "Recent")), "Algebra Weekly Live Test")).subList(1, 4));
    }

    @Test
    public void sdCardCourseQuizStopsAtTheKeyStepAndOpensNoPlayer() throws Exception {
        // The quiz as an sd-card course keeps it: encrypted, with its key in the native library that is not there.
        backend(null);
        HomeScreenActivity home = AppRun.signIn();
        // A temp directory serves as the card. The quiz file sits under a folder named by the
        // course id and is named by the quiz id.
        Path card = Files.createTempDirectory("sdcard");
        Files.createDirectories(card.resolve(ALGEBRA_COURSE));
        // The file holds a short fixed byte array; the test only needs the app to stop before a
        // player opens.
        Files.write(card.resolve(ALGEBRA_COURSE).resolve(COURSE_QUIZ + ".json"), new byte[]{0x3a, 0x11, 0x7f, 0x42, 0x05, 0x6e});
        // Points the app's downloaded-books base path at the temp directory, with the sdcard type.
        SessionUtility.getInstance(home).setDownloadedBooksBasePath(card.toString(), "sdcard");

        // The sdcard course type and the downloaded flag make the app read the quiz from the card.
        AssessmentInstructionActivity instructions = startCourseQuiz("sdcard", true);
        instructions.findViewById(R.id.assessment_instruction_diaog_button).performClick();
        assertTrue(AppRun.waitFor(() -> "Something went wrong. Please try again.".equals(ShadowToast.getTextOfLatestToast()), 10000));
        assertNull(AppRun.nextStarted(500));
        // The temp card is removed only after the asserts pass.
        FileUtils.deleteDirectory(card.toFile());
    }

    // ---------------------------------------------------------------------------------------------

    /**
     * Answers the first question, submits the test, and confirms the "Successfully Submitted" alert with this message,
     * which closes the player; gives that alert.
     */
    private static AlertDialog submitWithMessage(AssessmentPlayerActivity2 player, String id, String answer, String text) {
        // The caller's answer always goes to question 0 as an objective answer.
        answer(player, 0, id, "objective", answer);
        player.findViewById(R.id.submit_button_main).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.submit_test).performClick();
        // The success alert comes after the submit reaches the backend, so its message is polled.
        assertTrue(AppRun.waitFor(() -> text.equals(message()), 10000));
        AlertDialog submitted = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Successfully Submitted", shadowOf(submitted).getTitle().toString());
        submitted.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The positive button must close the player. The alert is returned so callers can tell it
        // from later alerts.
        assertTrue(AppRun.waitFor(player::isFinishing, 5000));
        return submitted;
    }

    /** The message of the alert dialog shown last, or "". */
    private static String message() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // A missing dialog and a missing message both give an empty string, so startsWith and
        // equals checks inside waits never throw.
        return dialog == null || shadowOf(dialog).getMessage() == null ? "" : shadowOf(dialog).getMessage().toString();
    }

    /** The page of the report whose title holds this. */
    private static View reportPage(AssessmentAnalyticsActivity report, String title) {
        // Pages are matched with contains, so Live or Practice finds a title holding that word.
        // Only attached fragments are searched, and the method throws if none matches.
        for (Fragment fragment : report.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof AssessmentReportFragment && ((AssessmentReportEntity) fragment.getArguments()
                    .getSerializable("REPORT_ENTITY")).getReportTitle().contains(title)) {
                return fragment.getView();
            }
        }
        throw new AssertionError("No report page " + title);
    }

    /** The background of each cell of the question palette, as its drawable resource. */
    private static List<Integer> cells(RecyclerView palette) {
        // A short looper run first lets the palette bind its rows;
        // findViewHolderForAdapterPosition would be null for an unbound row.
        AppRun.waitFor(() -> false, 100);
        List<Integer> cells = new ArrayList<>();
        for (int i = 0; i < palette.getAdapter().getItemCount(); i++) {
            View cell = palette.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.question_number_label);
            // The drawable shadow reports the resource the background was created from, which the
            // tests compare with drawable ids.
            cells.add(shadowOf(cell.getBackground()).getCreatedFromResId());
        }
        return cells;
    }

    /** The row of a list holding this text. */
    private static View row(RecyclerView list, String text) {
        // Only the list's current child views are searched, so rows not laid out are missed, and
        // the first row holding the text wins.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (AppRun.texts(list.getChildAt(i)).contains(text)) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("No row " + text);
    }

    /** The buttons a test's row of a chapter shows. */
    private static List<String> buttons(RecyclerView grid, String title) {
        View row = row(grid, title);
        // The take-test button's parent holds all of a row's buttons. texts skips views that are
        // not visible, so only shown buttons are listed.
        return AppRun.texts((View) row.findViewById(R.id.asmt_take_test_button).getParent());
    }

    /** The answers the replacement keeps for Asha's attempt at a test not yet submitted, or none. */
    private static JSONObject savedAnswers(String testId) {
        // Fetches the test from the backend as the sample learner, with the auth token read from
        // the server's state by email.
        try (InputStream in = new URL("https://learn.example/readerapi/v1/assessments/" + testId + "?userId=" + ASHA
                + "&authToken=" + server.state().user("asha@learn.example").getString("authToken")).openStream()) {
            JSONObject attempt = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8))
                    .optJSONObject("incompleteAttempt");
            // With no incompleteAttempt it returns an empty object, so has() stays false until the
            // first periodic save.
            return attempt == null ? new JSONObject() : attempt.getJSONObject("selectedOptions");
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** The course quiz's instructions as the course contents open them. */
    private static AssessmentInstructionActivity startCourseQuiz(String courseType, boolean downloaded) {
        // The extras mirror what course contents pass, including the controlled flow, INDEX last
        // and an empty instruction text.
        return (AssessmentInstructionActivity) AppRun.start(new Intent(RuntimeEnvironment.getApplication(),
                AssessmentInstructionActivity.class).putExtra("TITLE", "Algebra Foundations Final Quiz")
                .putExtra("ITEM_ID", COURSE_QUIZ).putExtra("COURSE_ID", ALGEBRA_COURSE).putExtra("COURSE_TYPE", courseType)
                .putExtra("IS_DOWNLOADED", downloaded).putExtra("SOLUTION_MODE", false).putExtra("IS_CONTROLLED_FLOW", true)
                .putExtra("INDEX", "last").putExtra("ASSESSMENT_INSTRUCTION", ""));
    }

    private static AssessmentPlayerActivity2 openCourseQuiz() {
        // The instruction button starts the player when the quiz may be taken.
        AssessmentInstructionActivity instructions = startCourseQuiz("normal", false);
        instructions.findViewById(R.id.assessment_instruction_diaog_button).performClick();
        return AppRun.reach(instructions, AssessmentPlayerActivity2.class);
    }

    /** The backend seeded with the organisation selling assessments, changed further by the caller. */
    static BackendServer backend(JSONObject data) throws Exception {
        // For null it seeds from the data file; otherwise it edits the caller's object in place,
        // so the caller's copy also gains storeAssessments.
        JSONObject seed = data == null ? AppRun.data() : data;
        seed.getJSONObject("organization").put("storeAssessments", true);
        server = AppRun.backend(seed);
        return server;
    }

    /** Seeds the backend, signs in and opens the "My Assessments" section of the home screen. */
    static HomeScreenActivity myAssessments(JSONObject data) throws Exception {
        backend(data);
        HomeScreenActivity home = AppRun.signIn();
        home.selectItemWithInvalidateOptionsMenu("My Assessments");
        // A short looper run lets the section's tabs attach before callers look them up.
        AppRun.waitFor(() -> false, 300);
        return home;
    }

    /** Opens My Assessments with one field of the practice test set, and retakes that test from Recent. */
    private static AssessmentPlayerActivity2 retakePractice(String field, Object value) throws Exception {
        JSONObject data = AppRun.data();
        // Sets the field on assessments[0], the practice test, before seeding; Recent row 0 is
        // then that test's latest attempt.
        data.getJSONArray("assessments").getJSONObject(0).getJSONObject("galridex:resource").put(field, value);
        HomeScreenActivity home = myAssessments(data);
        assertTrue(AppRun.waitFor(() -> texts(tab(home, "Recent")).contains("Algebra Practice Test 1"), 10000));
        list(tab(home, "Recent")).findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.asmt_take_test_button)
                .performClick();
        return AppRun.reach(home, AssessmentPlayerActivity2.class);
    }

    /** The tab of My Assessments with this title. */
    static MyAssessmentsFragment tab(HomeScreenActivity home, String title) {
        // The section's fragment in home_content_frame holds one MyAssessmentsFragment per tab,
        // told apart by mCurrentTab; the method throws if none matches.
        Fragment library = home.getSupportFragmentManager().findFragmentById(R.id.home_content_frame);
        for (Fragment fragment : library.getChildFragmentManager().getFragments()) {
            if (fragment instanceof MyAssessmentsFragment && ((MyAssessmentsFragment) fragment).mCurrentTab.equals(title)) {
                return (MyAssessmentsFragment) fragment;
            }
        }
        throw new AssertionError("No tab " + title);
    }

    static RecyclerView list(Fragment tab) {
        // Every tab uses the same list id, so the view is looked up within the given tab's own
        // view.
        return tab.getView().findViewById(R.id.org_assessments_category_gridview);
    }

    static List<String> texts(Fragment tab) {
        return AppRun.texts(list(tab));
    }

    /** The question page the player shows. */
    static WebView currentPage(AssessmentPlayerActivity2 player) {
        // The pager may keep several question fragments attached. The shown one has a num argument
        // equal to the current item, and the -1 default matches none.
        ViewPager pager = player.findViewById(R.id.questionViewPager);
        for (Fragment fragment : player.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof AssessmentQuestionsViewPagerAdapter.AssessmentQuestionFragment && fragment.getView() != null
                    && fragment.getArguments().getInt("num", -1) == pager.getCurrentItem()) {
                return AppRun.first(fragment.getView(), WebView.class);
            }
        }
        throw new AssertionError("No page shown");
    }

    /** Answers a question as the page's script does: through the bridge the page is given. */
    private static void answer(AssessmentPlayerActivity2 player, int index, String id, String type, String answer) {
        ViewPager pager = player.findViewById(R.id.questionViewPager);
        // The page for the index must exist before its bridge is looked up, hence the page change
        // and the short looper run.
        pager.setCurrentItem(index);
        AppRun.waitFor(() -> false, 100);
        AssessmentQuestionsViewPagerAdapter.AssessmentQuestionFragment.AssessmentJSHandler bridge =
                (AssessmentQuestionsViewPagerAdapter.AssessmentQuestionFragment.AssessmentJSHandler)
                        shadowOf(currentPage(player)).getJavascriptInterface("TestJsInterface");
        // Calls the bridge method the page's script would call, with the index passed as a string.
        bridge.updateUserSelectedOptions(String.valueOf(index), id, type, answer);
    }

    @Test
    public void practiceReportShowsAccuracyToTwoDecimals() throws Exception {
        // Asha's practice attempt: one right and two wrong of the three answered.
        HomeScreenActivity home = myAssessments(null);
        assertTrue(AppRun.waitFor(() -> texts(tab(home, "Recent")).contains("Algebra Practice Test 1"), 10000));
        row(list(tab(home, "Recent")), "Algebra Practice Test 1").findViewById(R.id.asmt_show_report_button).performClick();
        AssessmentAnalyticsActivity report = AppRun.reach(home, AssessmentAnalyticsActivity.class);
        assertTrue(AppRun.waitFor(() -> AppRun.texts(report).contains("5.0/12.00"), 10000));
        // Worked: one right of three answered is 1/3 = 33.33 %, to two decimals.
        assertEquals("33.33 %", ((TextView) reportPage(report, "Practice").findViewById(R.id.accuracy_textview)).getText().toString());
    }

    @Test
    public void questionsWithOneOptionOrNoSecondLanguageAreAllLoaded() throws Exception {
        // The first question has one option only, in both languages; the second has no Hindi version.
        JSONObject questions = AppRun.data().getJSONArray("assessments").getJSONObject(0)
                .getJSONObject("galridex:resource").getJSONObject("galridex:questions");
        JSONObject first = questions.getJSONArray("question").getJSONObject(0);
        // The option list is replaced by a single object, in both languages, to check that one
        // bare option still parses.
        first.getJSONObject("options").put("option", new JSONObject().put("id", "b").put("content", "4"));
        first.getJSONObject("langData").getJSONObject("hi").getJSONObject("options")
                .put("option", new JSONObject().put("id", "b").put("content", "4"));
        // Removing lang and langData leaves the second question with its default language only.
        questions.getJSONArray("question").getJSONObject(1).remove("lang");
        questions.getJSONArray("question").getJSONObject(1).remove("langData");
        // The whole edited questions object replaces the practice test's questions field through
        // retakePractice.
        AssessmentPlayerActivity2 player = retakePractice("galridex:questions", questions);

        AssessmentDataManager loaded = AssessmentDataManager.getInstance();
        // All three questions load: the first with its one option and Hindi content, and the third
        // still with its Hindi text.
        assertEquals(3, loaded.getTotalQuestionCount());
        assertEquals(1, loaded.getQuestionByIndex(0).getOptions().size());
        assertEquals("4", loaded.getQuestionByIndex(0).getOptions().get(0).getContent().get("hi"));
        assertEquals("x^2 - 5x + 6 = 0. बड़ा मूल क्या है?", loaded.getQuestionByIndex(2).getQuestionText().get("hi"));
        // Pausing keeps the half-minute save from running on after this test.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(player);
    }

    @Test
    public void emptyAnswerOnANewQuestionMovesItFromUnattemptedToSkipped() throws Exception {
        // minTime 0 keeps the submit dialog free of any wait.
        AssessmentPlayerActivity2 player = retakePractice("galridex:minTime", 0);
        // Paging to the third question skips the first; OK on the third's empty box skips it too.
        answer(player, 2, "q401-3", "numerical", "[]");
        player.findViewById(R.id.submit_button_main).performClick();
        Dialog submit = ShadowDialog.getLatestDialog();
        // Worked: answered 0; skipped 2 (the first paged past and the third emptied); unattempted
        // 1 (the second, never shown).
        assertEquals(List.of("0", "2", "1"), List.of(((TextView) submit.findViewById(R.id.answered_text_count)).getText()
                .toString(), ((TextView) submit.findViewById(R.id.skipped_text_count)).getText().toString(),
                ((TextView) submit.findViewById(R.id.unattempted_text_count)).getText().toString()));
        // Paused, so that its half-minute save stops with this test.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(player);
    }
}
