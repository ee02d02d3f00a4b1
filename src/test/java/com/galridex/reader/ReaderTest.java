/*
 * Exercises the book readers against the seeded test backend: fixed-format, reflowable and PDF
 * books are opened as samples from the store page or from the library, and their pages, contents
 * lists, sample buy buttons and annotations screen are checked. The static helpers read views
 * directly: webViews and pageHtml find the HTML a page's web view was given, tocRows and labels
 * render the contents list, and annotationRows lays out a RecyclerView so its rows exist. The
 * @Before step clears the static cart fragment so no test sees another's items. KeyAsked shadows
 * the native key lookup and records which books ask for a key.
 */
package com.galridex.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.galridex.reader.activity.AnnotationsActivity2;
import com.galridex.reader.activity.FixedFormatReaderActivity;
import com.galridex.reader.activity.HomeScreenActivity;
import com.galridex.reader.activity.PdfReaderActivity;
import com.galridex.reader.activity.ReaderScreenOverlayActivity;
import com.galridex.reader.activity.ReflowReaderActivity;
import com.galridex.reader.activity.StoreBookDetailActivity;
import com.galridex.reader.entities.ShoppingCartOrderEntity;
import com.galridex.reader.fragments.MyBooksFragment;
import com.galridex.reader.fragments.ShoppingCartFragment;
import com.galridex.reader.utility.BookDecryptManager;
import com.ziaias.courses.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ReaderTest {

    /** The cart is a process-wide single fragment; each test has a new Application, so a new cart. */
    @Before
    public void newCart() throws Exception {
        // Clearing the static field by reflection drops the previous test's cart, which would
        // otherwise still hold that test's items and Application.
        java.lang.reflect.Field cart = ShoppingCartFragment.class.getDeclaredField("mInstance");
        cart.setAccessible(true);
        cart.set(null, null);
    }

    /** Opens the store page of the book with this web URL id and its Preview: the reader it starts. */
    static Intent sample(HomeScreenActivity home, String webUrlId, Class<? extends Activity> reader) {
        // Starts the detail page directly with the web URL id extra instead of browsing the store
        // to it.
        Activity page = AppRun.start(new Intent(home, StoreBookDetailActivity.class).putExtra("BOOK_WEB_URL", webUrlId));
        View sample = page.findViewById(R.id.preview_sample_button);
        TextView title = page.findViewById(R.id.bs_book_detail_title);
        // Waits until the preview button is visible and the title is filled, i.e. the book details
        // have loaded, before clicking.
        assertTrue(AppRun.waitFor(() -> sample.getVisibility() == View.VISIBLE && title.length() > 0, 10000));
        sample.performClick();
        // The preview must start the expected kind of reader within 5 seconds; the intent is
        // returned unstarted so the caller controls its start.
        Intent open = AppRun.nextStarted(5000);
        assertEquals(reader.getName(), open.getComponent().getClassName());
        return open;
    }

    static List<WebView> webViews(View view, List<WebView> found) {
        // Depth-first walk that adds every WebView under the view to found, in child order; nested
        // web views are not searched, and the same list is returned for chaining.
        if (view instanceof WebView) {
            found.add((WebView) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                webViews(((ViewGroup) view).getChildAt(i), found);
            }
        }
        return found;
    }

    /** The HTML the page web view of the reader's current page was given. */
    static String pageHtml(View page) {
        List<WebView> views = webViews(page, new ArrayList<>());
        // Gives an empty string when there is no web view or nothing has been loaded with a base
        // URL yet, so callers can poll with contains.
        return views.isEmpty() || shadowOf(views.get(0)).getLastLoadDataWithBaseURL() == null ? ""
                : shadowOf(views.get(0)).getLastLoadDataWithBaseURL().data;
    }

    /** The rows of the reader's table of contents, as its list shows them. */
    static List<View> tocRows(Activity reader) {
        android.widget.ListView list = reader.findViewById(R.id.mainTreeView);
        // The contents are filled asynchronously; wait until the adapter has at least one row.
        assertTrue(AppRun.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0, 10000));
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Rows come from the adapter rather than from the list's children, so they exist
            // whether or not the list has been laid out; a null convert view asks for a new view
            // each time.
            rows.add(list.getAdapter().getView(i, null, list));
        }
        return rows;
    }

    static List<String> labels(List<View> rows) {
        List<String> labels = new ArrayList<>();
        for (View row : rows) {
            // The row's label is the headerTitle text.
            labels.add(((TextView) row.findViewById(R.id.headerTitle)).getText().toString());
        }
        return labels;
    }

    @Test
    public void fixedFormatSampleShowsItsSamplePagesAndEndsWithBuy() throws Exception {
        // Seeds the backend with the unchanged data and returns the home screen on My Books.
        HomeScreenActivity home = LibraryTest.myBooks(AppRun.data());
        Intent open = sample(home, "physics-motion-and-forces", FixedFormatReaderActivity.class);
        // The preview opens the reader in sample mode.
        assertTrue(open.getBooleanExtra("IS_SAMPLE", false));
        FixedFormatReaderActivity reader = (FixedFormatReaderActivity) AppRun.start(open);
        // The first reader opened shows the reader's two-page guide over it, once.
        Intent guide = AppRun.nextStarted(5000);
        assertEquals(ReaderScreenOverlayActivity.class.getName(), guide.getComponent().getClassName());
        Activity overlay = AppRun.start(guide);
        overlay.findViewById(R.id.guideLineGotItButton).performClick();
        // The first button flips to the second guide page, index 1; the second button closes the
        // overlay.
        assertEquals(1, ((android.widget.ViewFlipper) overlay.findViewById(R.id.readerGuidelineFlipper)).getDisplayedChild());
        overlay.findViewById(R.id.guideLineGotItButton2).performClick();
        assertTrue(overlay.isFinishing());

        ViewPager pager = reader.findViewById(R.id.reader_view_pager);
        // The pager's adapter is set only once the book has loaded.
        assertTrue(AppRun.waitFor(() -> pager.getAdapter() != null, 10000));
        // One sample section, then the end of the sample.
        assertEquals(2, pager.getAdapter().getCount());
        // The first page's HTML is loaded asynchronously; poll until it holds the section's
        // opening text.
        assertTrue(AppRun.waitFor(() -> pageHtml(pager).contains("A body is in motion"), 10000));
        String html = pageHtml(pager);
        // The reader's highlight script and style go before the head's end, MathJax before the body's end,
        // and relative assets point at the book's assets on the reader host.
        assertTrue(html.indexOf("function addHighlight") < html.indexOf("</head>"));
        assertTrue(html.indexOf("MathJax") > html.indexOf("A body is in motion") && html.indexOf("MathJax") < html.indexOf("</body>"));
        assertTrue(html.contains("src=\"https://learn.reader.example/readerapi/books/6a1c0c0ffee0000000000401/mob/assets/track.png\""));
        // The watermark shows the reader's phone and e-mail.
        assertTrue(AppRun.texts(reader).stream().anyMatch(text -> text.startsWith("9876543210\nasha@learn.example")));

        // Sections outside the sample are locked in the contents; choosing one leads to the end of the sample.
        List<View> toc = tocRows(reader);
        // Both sections are listed in the contents, sample or not.
        assertEquals(List.of("Describing Motion", "Forces"), labels(toc));
        // Index 0 of the compound drawables is the left one: none on the sample section, a lock
        // drawable on the one outside it.
        assertTrue(((TextView) toc.get(0).findViewById(R.id.headerTitle)).getCompoundDrawables()[0] == null);
        assertTrue(((TextView) toc.get(1).findViewById(R.id.headerTitle)).getCompoundDrawables()[0] != null);
        ((ViewGroup) toc.get(1)).getChildAt(((ViewGroup) toc.get(1)).getChildCount() - 1).performClick();
        // The condition never holds, so this gives the pager 300 ms to move.
        AppRun.waitFor(() -> false, 300);
        // Choosing a locked section moves the pager to index 1, the end-of-sample page.
        assertEquals(1, pager.getCurrentItem());
        Button buy = reader.findViewById(R.id.sample_buy_button);
        // The buy button exists only once the end-of-sample page has been built, so it is looked
        // up again after the wait.
        assertTrue(AppRun.waitFor(() -> reader.findViewById(R.id.sample_buy_button) != null, 5000));
        buy = reader.findViewById(R.id.sample_buy_button);
        // The label carries the book's price.
        assertEquals("Buy ₹ 299", buy.getText().toString());
        buy.performClick();
        AppRun.waitFor(() -> false, 300);
        // Buying from the sample puts the sample's book id in the cart.
        assertEquals(List.of("6a1c0c0ffee0000000000401"), cart());
        // The cart fragment is shown after the purchase click.
        assertTrue(ShoppingCartFragment.getInstance().isAdded());
    }

    /** The ids of the items in the cart. */
    static List<String> cart() {
        List<String> cart = new ArrayList<>();
        // Each cart entry is reduced to its item id, keeping the cart's order.
        for (ShoppingCartOrderEntity item : ShoppingCartFragment.getInstance().getCartItems()) {
            cart.add(item.getItemId());
        }
        return cart;
    }

    /** Clicks a row of the contents as a finger would: the row's own view. */
    static void clickToc(View row) {
        ((ViewGroup) row).getChildAt(((ViewGroup) row).getChildCount() - 1).performClick();
    }

    @Test
    public void reflowBookReadsOnlineByContentsAndMovesToAParagraph() throws Exception {
        HomeScreenActivity home = LibraryTest.myBooks(AppRun.data());
        ((ViewPager) home.findViewById(R.id.organizationLibraryViewPager)).setCurrentItem(2);
        // The All eBooks tab lists three books once loaded.
        MyBooksFragment all = LibraryTest.tab(home, "All eBooks");
        assertTrue(AppRun.waitFor(() -> LibraryTest.rows(all) == 3, 10000));
        LibraryTest.row(all, "Tales from the Hills").findViewById(R.id.library_button_read).performClick();
        Intent open = AppRun.nextStarted(5000);
        assertEquals(ReflowReaderActivity.class.getName(), open.getComponent().getClassName());
        // Opened from the library without a download, so the flag must be false; the default true
        // makes a missing extra fail.
        assertFalse(open.getBooleanExtra("BOOK_DOWNLOAD_FLAG", true));
        Activity reader = AppRun.start(open);

        // The reflow reader has a single web view for its page; the first one found is taken.
        WebView page = webViews(reader.getWindow().getDecorView(), new ArrayList<>()).get(0);
        // Pages load as on a device: the client hears when each has started and finished.
        shadowOf(page).performSuccessfulPageLoadClientCallbacks();
        // The first section's text is awaited before the contents are read.
        assertTrue(AppRun.waitFor(() -> pageHtml(page).contains("Every morning Tashi"), 10000));
        List<View> toc = tocRows(reader);
        assertEquals(List.of("The Shepherd's Flute", "Monsoon Night"), labels(toc));

        clickToc(toc.get(1));
        assertTrue(AppRun.waitFor(() -> pageHtml(page).contains("The rain came down"), 10000));
        // The reader's static current-section id follows the chosen entry, "th2" for the second
        // section.
        assertEquals("th2", ReflowReaderActivity.currentSectionId);

        // Back to the first section, then its paragraph entry: the page scrolls to that paragraph.
        clickToc(tocRows(reader).get(0));
        assertTrue(AppRun.waitFor(() -> pageHtml(page).contains("Every morning Tashi"), 10000));
        android.widget.ListView list = reader.findViewById(R.id.mainTreeView);
        // Clicking the first row as a list item expands it, inserting its paragraph entry below
        // it.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, list.getAdapter().getItemId(0));
        List<View> expanded = tocRows(reader);
        // The expanded contents put the paragraph entry between the two sections.
        assertEquals(List.of("The Shepherd's Flute", "At the river", "Monsoon Night"), labels(expanded));
        clickToc(expanded.get(1));
        // Going to a paragraph loads script that looks the element up by id in the page already
        // shown, rather than new HTML; the failure message shows the last loaded URL.
        assertTrue(shadowOf(page).getLastLoadedUrl(), shadowOf(page).getLastLoadedUrl().contains("getElementById(\"p2\")"));
    }

    @Test
    public void pdfSampleFetchesItsPagesThenOffersTheBook() throws Exception {
        HomeScreenActivity home = LibraryTest.myBooks(AppRun.data());
        Intent open = sample(home, "chemistry-workbook", PdfReaderActivity.class);
        Activity reader = AppRun.start(open);

        // The PDF reader has its own pager, set up once the sample is known.
        ViewPager pager = reader.findViewById(R.id.pdfViewPager);
        assertTrue(AppRun.waitFor(() -> pager.getAdapter() != null, 10000));
        // Two sample pages, then the end of the sample.
        assertEquals(3, pager.getAdapter().getCount());
        // Each page's PDF is fetched as bytes and handed to the PDF view; a page the replacement
        // did not serve would show the error.
        View first = reader.findViewById(R.id.progress_bar_layout);
        // The progress layout hides when the first page's load ends; the error toast must not have
        // been the outcome.
        assertTrue(AppRun.waitFor(() -> first.getVisibility() == View.GONE, 10000));
        assertFalse(home.getString(R.string.error_message).equals(ShadowToast.getTextOfLatestToast()));
        List<View> toc = tocRows(reader);
        // The contents list all three chapters, sample or not.
        assertEquals(List.of("Atoms", "Molecules", "Reactions"), labels(toc));
        // Reactions, outside the sample, carries a left drawable, the lock.
        assertTrue(((TextView) toc.get(2).findViewById(R.id.headerTitle)).getCompoundDrawables()[0] != null);

        clickToc(toc.get(2));
        // Choosing a locked chapter moves to the last item, index 2, the end-of-sample page.
        assertTrue(AppRun.waitFor(() -> pager.getCurrentItem() == 2, 5000));
        assertTrue(AppRun.waitFor(() -> reader.findViewById(R.id.sample_buy_button) != null, 5000));
        Button buy = reader.findViewById(R.id.sample_buy_button);
        assertEquals("Buy ₹199", buy.getText().toString());
        buy.performClick();
        AppRun.waitFor(() -> false, 300);
        // The PDF book's id is what goes into the cart.
        assertEquals(List.of("6a1c0c0ffee0000000000403"), cart());
    }

    /** A highlight, a note and a bookmark of the learner's in this book, as the replacement keeps them. */
    static JSONObject activity(String id, String type, String section, String text, String note) throws Exception {
        // Builds a bookActivities entry: private, tied to the fixed-format physics book, with the
        // section as documentId and the selected text.
        JSONObject activity = new JSONObject().put("_id", id).put("activity-type", type).put("privacy-level", "private")
                .put("bookId", "6a1c0c0ffee0000000000401").put("documentId", section).put("selected-text", text)
                .put("createdDate", new JSONObject().put("$date", "2026-12-01T10:00:00.000Z"));
        if (type.equals("highlight")) {
            // A highlight covers its whole selected text as one segment, e.g. 0 to 19 for "A body
            // is in motion".
            activity.put("segments", new JSONArray().put(new JSONObject().put("start", 0).put("end", text.length())))
                    .put("color", "fee087");
        }
        // The note text is added only when one is given.
        return note == null ? activity : activity.put("post-text", note);
    }

    /** The rows of an annotations list, laid out. */
    static List<View> annotationRows(Fragment tab) {
        RecyclerView list = tab.getView().findViewById(R.id.annotations_recycler_view);
        // Lays the list out at 1080 by 4000 pixels so the RecyclerView binds its rows; a list that
        // has not been laid out has no children to read.
        AppRun.layOut(list, 1080, 4000);
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(list.getChildAt(i));
        }
        return rows;
    }

    static List<String> annotationTexts(Fragment tab) {
        List<String> texts = new ArrayList<>();
        for (View row : annotationRows(tab)) {
            // Each row's annotation_text is what the list shows for it.
            texts.add(((TextView) row.findViewById(R.id.annotation_text)).getText().toString());
        }
        return texts;
    }

    /** The native key library's answer here (none), noting the books whose file-name key is asked for. */
    @Implements(BookDecryptManager.class)
    public static class KeyAsked {
        /**
         * Static, so the test can read what the shadow recorded without holding the shadow
         * instance.
         */
        static final List<String> books = new ArrayList<>();

        @Implementation
        protected String generateFilenameDecryptKeyFromJNI(String id) {
            books.add(id);
            return null;
        }
    }

    @Test
    @Config(shadows = KeyAsked.class)
    public void downloadedFixedBookStopsAtTheKeyStepAndItsAnnotationsAreListedAndDeleted() throws Exception {
        JSONObject data = AppRun.data();
        // Two highlights, one with a note, and one bookmark on the physics book are seeded for the
        // user.
        data.getJSONArray("users").getJSONObject(0).put("bookActivities", new JSONArray()
                .put(activity("a1", "highlight", "ph1", "A body is in motion", null))
                .put(activity("a2", "highlight", "ph2", "velocity also has a direction", "Vector, not scalar"))
                .put(activity("b1", "bookmark", "ph3", "page-3", null)));
        HomeScreenActivity home = LibraryTest.myBooks(data);
        ((ViewPager) home.findViewById(R.id.organizationLibraryViewPager)).setCurrentItem(2);
        MyBooksFragment all = LibraryTest.tab(home, "All eBooks");
        assertTrue(AppRun.waitFor(() -> LibraryTest.rows(all) == 3, 10000));
        LibraryTest.row(all, "Physics: Motion and Forces").findViewById(R.id.library_button_download).performClick();
        // The download is completed by the test rather than by a download service.
        LibraryTest.completeDownload(LibraryTest.pendingDownload());
        // The button reading Remove marks the book as downloaded.
        assertTrue(AppRun.waitFor(() -> LibraryTest.buttonText(all, "Physics: Motion and Forces").equals("Remove"), 10000));

        LibraryTest.row(all, "Physics: Motion and Forces").findViewById(R.id.library_button_read).performClick();
        Intent open = AppRun.nextStarted(5000);
        // Opening a downloaded book sets the download flag; the default false makes a missing
        // extra fail.
        assertTrue(open.getBooleanExtra("BOOK_DOWNLOAD_FLAG", false));
        FixedFormatReaderActivity reader = (FixedFormatReaderActivity) AppRun.start(open);
        // The guide overlay is started again in this fresh app but is not dismissed here.
        assertEquals(ReaderScreenOverlayActivity.class.getName(), AppRun.nextStarted(5000).getComponent().getClassName());
        // The unzipped book is read up to its key step: its keys come from the native key library, which is not
        // there, so no contents, no pages.
        assertTrue(AppRun.waitFor(() -> home.getString(R.string.error_message).equals(ShadowToast.getTextOfLatestToast()), 10000));
        // The key was asked for exactly once, for this book's id.
        assertEquals(List.of("6a1c0c0ffee0000000000401"), KeyAsked.books);
        // Without keys the pager never gets an adapter.
        assertTrue(((ViewPager) reader.findViewById(R.id.reader_view_pager)).getAdapter() == null);

        // Highlights, notes and bookmarks live on the replacement and are listed still.
        assertTrue(shadowOf(reader).clickMenuItem(R.id.reader_annotations));
        Intent list = AppRun.nextStarted(5000);
        assertEquals(AnnotationsActivity2.class.getName(), list.getComponent().getClassName());
        AnnotationsActivity2 annotations = (AnnotationsActivity2) AppRun.start(list);
        // The first fragment lists highlights and notes, the second bookmarks.
        Fragment highlights = annotations.getSupportFragmentManager().getFragments().get(0);
        Fragment bookmarks = annotations.getSupportFragmentManager().getFragments().get(1);
        assertTrue(AppRun.waitFor(() -> annotationTexts(highlights).size() == 2, 10000));
        // The highlight with a note is listed by its note text, and is listed first.
        assertEquals(List.of("Vector, not scalar", "A body is in motion"), annotationTexts(highlights));
        assertTrue(AppRun.waitFor(() -> annotationTexts(bookmarks).size() == 1, 10000));
        assertEquals(List.of("page-3"), annotationTexts(bookmarks));

        // Row 1 is the plain highlight, a1; the only bookmark, b1, is deleted after it.
        annotationRows(highlights).get(1).findViewById(R.id.annotation_delete_btn).performClick();
        assertTrue(AppRun.waitFor(() -> annotationTexts(highlights).size() == 1, 10000));
        annotationRows(bookmarks).get(0).findViewById(R.id.annotation_delete_btn).performClick();
        assertTrue(AppRun.waitFor(() -> annotationTexts(bookmarks).isEmpty(), 10000));
        // The backend keeps only a2 after the two deletions.
        JSONArray kept = LibraryTest.backend.state().user("asha@learn.example").getJSONArray("bookActivities");
        assertEquals(1, kept.length());
        assertEquals("a2", kept.getJSONObject(0).getString("_id"));

        // Back hands the deleted ids to the reader.
        annotations.onBackPressed();
        Intent result = shadowOf(annotations).getResultIntent();
        // The result code is 1, with the deleted ids as extras.
        assertEquals(1, shadowOf(annotations).getResultCode());
        assertEquals("a1", result.getStringExtra("DELETED_ANNOTATION_LIST"));
        assertEquals("b1", result.getStringExtra("DELETED_BOOKMARK_LIST"));

        // Choosing a note hands its section back to go to.
        AnnotationsActivity2 again = (AnnotationsActivity2) AppRun.start(list);
        // In a new start of the same intent only a2 is left, in the first fragment.
        Fragment notes = again.getSupportFragmentManager().getFragments().get(0);
        assertTrue(AppRun.waitFor(() -> annotationTexts(notes).size() == 1, 10000));
        // Choosing a note closes the screen and hands back its section, ph2, as GO_TO_PAGE.
        annotationRows(notes).get(0).performClick();
        assertTrue(again.isFinishing());
        assertEquals("ph2", shadowOf(again).getResultIntent().getStringExtra("GO_TO_PAGE"));
    }

    @Test
    public void fixedFormatSamplePageThatIsNotServedSaysSo() throws Exception {
        JSONObject data = AppRun.data();
        // Removing ph1 from the served sections leaves the sample's first page without content.
        data.getJSONObject("bookContents").getJSONObject("6a1c0c0ffee0000000000401").getJSONObject("sections").remove("ph1");
        HomeScreenActivity home = LibraryTest.myBooks(data);
        // Built with a controller rather than AppRun.start so the test can take it through pause,
        // stop and destroy.
        ActivityController<FixedFormatReaderActivity> reader = Robolectric.buildActivity(FixedFormatReaderActivity.class,
                sample(home, "physics-motion-and-forces", FixedFormatReaderActivity.class)).setup();
        ViewPager pager = reader.get().findViewById(R.id.reader_view_pager);
        assertTrue(AppRun.waitFor(() -> "Unable to load the page.".equals(ShadowToast.getTextOfLatestToast()), 10000));
        // The page's progress bar is hidden once the load has failed.
        assertEquals(View.GONE, pager.findViewById(R.id.reader_progress_bar).getVisibility());
        // Left, so that the next reader loads its own contents.
        reader.pause().stop().destroy();
    }

    @Test
    public void twoHighlightsDeletedOneAfterTheOtherAreBothRemoved() throws Exception {
        JSONObject data = AppRun.data();
        data.getJSONArray("users").getJSONObject(0).put("bookActivities", new JSONArray()
                .put(activity("a1", "highlight", "ph1", "A body is in motion", null))
                .put(activity("a2", "highlight", "ph2", "velocity also has a direction", null)));
        HomeScreenActivity home = LibraryTest.myBooks(data);
        // Starts the annotations screen directly with the title and book id extras, without any
        // reader.
        AnnotationsActivity2 annotations = (AnnotationsActivity2) AppRun.start(new Intent(home, AnnotationsActivity2.class)
                .putExtra("ITEM_TITLE", "Physics: Motion and Forces").putExtra("BOOK_ID_EXIST", "6a1c0c0ffee0000000000401"));
        Fragment highlights = annotations.getSupportFragmentManager().getFragments().get(0);
        assertTrue(AppRun.waitFor(() -> annotationTexts(highlights).size() == 2, 10000));
        // Both rows are taken before either delete, so the second click uses a row view obtained
        // while both highlights were listed.
        List<View> rows = annotationRows(highlights);
        rows.get(0).findViewById(R.id.annotation_delete_btn).performClick();
        rows.get(1).findViewById(R.id.annotation_delete_btn).performClick();
        assertTrue(AppRun.waitFor(() -> annotationTexts(highlights).isEmpty(), 10000));
        // Both deletions reach the backend, leaving no activities.
        assertEquals(0, LibraryTest.backend.state().user("asha@learn.example").getJSONArray("bookActivities").length());
    }
}
