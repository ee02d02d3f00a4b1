/*
 * Drives the store part of the app end to end under Robolectric. Each test builds JSON seed data,
 * usually from storeData, hands it to AppRun.backend, signs in, then moves between screens by
 * clicking views found by their text and waiting until the expected texts appear. The private
 * helpers search the live view tree: find, findStarting and collect walk it depth first, rowList
 * and thumbnailOf climb from a found text up to its row or card, titles cuts screen texts down to
 * known catalogue titles, and menuItem and sharedLink work through toolbar menus. Checks on data
 * that loads later are wrapped in AppRun.waitFor with a time limit.
 */
package com.galridex.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.galridex.reader.activity.HomeScreenActivity;
import com.galridex.reader.activity.MyWishListActivity;
import com.galridex.reader.activity.ProfileActivity;
import com.galridex.reader.activity.ReviewDetailActivity;
import com.galridex.reader.activity.SearchActivity;
import com.galridex.reader.activity.StoreAssessmentDetailActivity;
import com.galridex.reader.activity.StoreBookDetailActivity;
import com.galridex.reader.activity.StoreCategoryActivity;
import com.galridex.reader.activity.StoreEndLevelItemListActivity;
import com.galridex.reader.activity.StoreCourseDetailActivity;
import com.galridex.reader.activity.StorePackageDetailActivity;
import com.galridex.reader.activity.StoreVideoDetailActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.galridex.reader.fragments.AddReviewBottomSheet;
import com.galridex.reader.fragments.ShoppingCartFragment;
import com.galridex.reader.utility.SessionUtility;
import com.google.android.material.tabs.TabLayout;
import com.ziaias.courses.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * Runs on the Robolectric runner, so activities, toasts, started intents and the main looper are
 * shadows that the tests and helpers inspect directly through shadowOf.
 */
@RunWith(RobolectricTestRunner.class)
public class StoreTest {

    /** The seeded data with every store type switched on and a row or two for each. */
    private static JSONObject storeData() throws Exception {
        // The seed object is changed in place; the catalogue, reviews, users and affiliateCodes
        // arrays that later tests extend all belong to it.
        JSONObject data = AppRun.data();
        JSONObject org = data.getJSONObject("organization");
        // With these set, the store home is expected to show five tabs, Courses through Packages;
        // the search tests turn storeCourses off and then expect four.
        org.put("storeEbooks", true).put("storeAssessments", true).put("storePackages", true)
                .put("storeVideos", true).put("courseRatings", true);
        // Each entry pairs the heading shown on a row with the path the row loads from; eBooks
        // gets two rows so the tests can tell cards apart by category, e.g. Calculus Workbook is
        // expected under Mathematics only.
        org.put("storeEbooksCategories", new JSONArray()
                .put(row("Languages", "/store/content/eBooks/Languages"))
                .put(row("Mathematics", "/store/content/eBooks/Mathematics")));
        org.put("storeAssessmentsCategories", new JSONArray().put(row("Mock tests", "/store/content/assessments")));
        org.put("storePackagesCategories", new JSONArray().put(row("Bundles", "/store/content/packages")));
        org.put("storeVideosCategories", new JSONArray().put(row("Short videos", "/store/content/videos")));
        return data;
    }

    /**
     * Builds one category entry with just the two keys these category arrays use.
     */
    private static JSONObject row(String title, String url) throws Exception {
        return new JSONObject().put("title", title).put("url", url);
    }

    /** Signs in and opens the store section of the home screen, once its rows have loaded. */
    private static HomeScreenActivity openStore() throws Exception {
        return openStore(storeData());
    }

    /** The store section as above, with the backend seeded from these data. */
    private static HomeScreenActivity openStore(JSONObject data) throws Exception {
        // Seeding comes before signIn so the screens opened afterwards load from these data.
        AppRun.backend(data);
        HomeScreenActivity home = AppRun.signIn();
        home.selectItemWithInvalidateOptionsMenu("Store");
        // The package title is taken as the sign that the rows have loaded; if it does not show
        // within the limit the assertion fails and the caller gets no screen.
        assertTrue(AppRun.waitFor(() -> AppRun.texts(home).contains("Language Starter Pack"), 15000));
        return home;
    }

    @Test
    public void storeHomeShowsTheTabsAndRowsOfTheOrganisation() throws Exception {
        HomeScreenActivity home = openStore();

        TabLayout tabs = home.findViewById(R.id.tabs);
        // Tabs are added once the data arrive, so their count is waited for rather than read at
        // once.
        assertTrue(AppRun.waitFor(() -> tabs.getTabCount() == 5, 10000));
        assertEquals(Arrays.asList("Courses", "eBooks", "Assessments", "Videos", "Packages"), tabTitles(tabs));
        assertTrue(AppRun.waitFor(() -> AppRun.texts(home).containsAll(Arrays.asList(
                "English Grammar Handbook", "Calculus Workbook", "Algebra Mock Test", "Java Collections Tour",
                "Language Starter Pack")), 15000));
        // Each eBooks row holds the items of its category, newest first; the tags are the categories.
        assertEquals(Arrays.asList("Hindi First Reader", "English Grammar Handbook"), titles(rowList(home, "Languages")));
        assertEquals(Arrays.asList("Calculus Workbook"), titles(rowList(home, "Mathematics")));
        List<String> texts = AppRun.texts(home);
        assertTrue(texts.containsAll(Arrays.asList("Languages", "Mathematics", "Computing", "Mock tests", "Short videos", "Bundles")));
        // Discounted items show the struck MRP and the price, free ones FREE, others the MRP alone.
        int paid = texts.lastIndexOf("English Grammar Handbook");
        assertEquals(Arrays.asList("₹299", "₹199"), texts.subList(paid + 1, paid + 3));
        assertEquals("FREE", texts.get(texts.lastIndexOf("Hindi First Reader") + 1));
        int undiscounted = texts.lastIndexOf("Calculus Workbook");
        assertEquals("₹649", texts.get(undiscounted + 1));
        // An undiscounted item has one price text only, so the text that follows must not be
        // another rupee amount.
        assertFalse(texts.get(undiscounted + 2).startsWith("₹"));
    }

    /** The titles shown under a view, in order, each once. */
    private static List<String> titles(View view) {
        List<String> texts = new ArrayList<>();
        collectTexts(view, texts);
        // Both overloads of titles end here, so a view subtree and a whole screen are filtered by
        // the same list of known titles.
        return titles(texts);
    }

    /**
     * Walks the subtree depth first in child order and keeps the text of visible TextViews only;
     * the visibility of parent groups is not checked, so a visible TextView inside a hidden group
     * is still collected.
     */
    private static void collectTexts(View view, List<String> texts) {
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
            texts.add(((TextView) view).getText().toString());
        }
        // The instanceof test sits in the loop condition, so views that are not groups run no
        // iterations.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            collectTexts(((ViewGroup) view).getChildAt(i), texts);
        }
    }

    @Test
    public void cardsOpenTheItemPagesOfEachType() throws Exception {
        HomeScreenActivity home = openStore();

        // The cover is the part of the card that opens the page; reach then picks up the activity
        // the click started.
        thumbnailOf(home, "English Grammar Handbook").performClick();
        Activity book = AppRun.reach(home, StoreBookDetailActivity.class);
        // The first five entries of the contents are shown, and the other books of its category.
        assertTrue(AppRun.waitFor(() -> AppRun.texts(book).containsAll(Arrays.asList("Hindi First Reader",
                "Nouns and Pronouns\nVerbs and Tenses\nAdjectives and Adverbs\nPrepositions\nClauses")), 10000));
        // These fixed fields are read at once, after the wait above has seen the contents and
        // similar books.
        assertTrue(AppRun.texts(book).containsAll(Arrays.asList("By: Meera Iyer", "Type: Reflowable", "BUY ₹199",
                "Every rule of English grammar with worked examples and exercises.")));

        // Each card is opened from the same home screen, which stays behind the detail pages, so
        // thumbnailOf can still find the next title there.
        thumbnailOf(home, "Language Starter Pack").performClick();
        Activity bundle = AppRun.reach(home, StorePackageDetailActivity.class);
        assertTrue(AppRun.waitFor(() -> AppRun.texts(bundle).containsAll(Arrays.asList("English Placement Quiz",
                "English Grammar Handbook", "Hindi First Reader")), 10000));
        // The package summary counts its contents by type, and this page writes Buy with a space
        // before the amount, unlike BUY on the book page.
        assertTrue(AppRun.texts(bundle).containsAll(Arrays.asList("2 eBook(s) ,1 Assessment(s)", "Buy ₹ 499",
                "eBooks", "Assessments", "Description")));

        thumbnailOf(home, "Java Collections Tour").performClick();
        Activity video = AppRun.reach(home, StoreVideoDetailActivity.class);
        assertTrue(AppRun.waitFor(() -> AppRun.texts(video).contains("Lists, sets and maps in Java, shown in code."), 10000));
        assertTrue(AppRun.texts(video).containsAll(Arrays.asList("Kiran Rao", "BUY ₹149")));

        thumbnailOf(home, "Algebra Mock Test").performClick();
        Activity test = AppRun.reach(home, StoreAssessmentDetailActivity.class);
        // The assessment page shows its title in the toolbar, so it is read from there.
        assertEquals("Algebra Mock Test", toolbarTitle(test));
        assertTrue(AppRun.texts(test).containsAll(Arrays.asList("Rahul Sen", "25 Questions", "Buy ₹ 99")));

        thumbnailOf(home, "Spoken English in 30 Days").performClick();
        Activity course = AppRun.reach(home, StoreCourseDetailActivity.class);
        assertTrue(AppRun.waitFor(() -> AppRun.texts(course).contains("Clear lessons and good speaking drills."), 10000));
        // The ratings text joins the average to the count, e.g. 4.0 from one rating.
        assertTrue(AppRun.texts(course).containsAll(Arrays.asList("Meera Iyer", "4.0 (1 ratings)", "Buy ₹ 499")));
    }

    @Test
    public void paidItemsGoToTheCartOnceAndFreeItemsOfferToBeAdded() throws Exception {
        // The counts checked below start from an empty cart, so the shared cart instance is
        // cleared before anything is bought.
        ShoppingCartFragment.getInstance().clearCart();
        HomeScreenActivity home = openStore();

        // A paid course's card button puts it in the cart.
        View courseCard = find(home.getWindow().getDecorView(), "Buy ₹ 499");
        courseCard.performClick();
        ShoppingCartFragment cart = ShoppingCartFragment.getInstance();
        assertTrue(AppRun.waitFor(cart::isAdded, 5000));
        assertEquals(1, cart.getCartItems().size());
        assertEquals("Spoken English in 30 Days", cart.getCartItems().get(0).getItemName());
        // Dismissing and waiting until the sheet is gone makes the next isAdded wait react to the
        // sheet being shown again, not to the one already up.
        cart.dismiss();
        AppRun.waitFor(() -> !cart.isAdded(), 5000);

        // A paid book is added from its page once, however often it is bought; a free item's page offers to add it.
        thumbnailOf(home, "English Grammar Handbook").performClick();
        Activity book = AppRun.reach(home, StoreBookDetailActivity.class);
        assertTrue(AppRun.waitFor(() -> AppRun.texts(book).contains("BUY ₹199"), 10000));
        book.findViewById(R.id.bs_book_buy).performClick();
        assertTrue(AppRun.waitFor(cart::isAdded, 5000));
        assertEquals(2, cart.getCartItems().size());
        cart.dismiss();
        AppRun.waitFor(() -> !cart.isAdded(), 5000);
        // Buying the same book a second time shows the cart again, but the count stays at 2 and
        // the book stays the second entry, after the course.
        book.findViewById(R.id.bs_book_buy).performClick();
        assertTrue(AppRun.waitFor(cart::isAdded, 5000));
        assertEquals(2, cart.getCartItems().size());
        assertEquals("English Grammar Handbook", cart.getCartItems().get(1).getItemName());

        thumbnailOf(home, "Hindi First Reader").performClick();
        Activity free = AppRun.reach(home, StoreBookDetailActivity.class);
        assertTrue(AppRun.waitFor(() -> AppRun.texts(free).contains("ADD"), 10000));
        assertTrue(AppRun.texts(free).contains("FREE"));
        // The cart is still up from the second purchase of the book, so it is dismissed at the
        // end.
        cart.dismiss();
    }

    @Test
    public void linksOpenItemPagesByTheirLastPathSegment() throws Exception {
        AppRun.backend(storeData());
        HomeScreenActivity home = AppRun.signIn();

        // The last path segment here joins an id and the slug with a double dash, and the query
        // adds an affCode; the page must still show that course's review and toolbar title.
        Activity course = AppRun.start(new Intent(Intent.ACTION_VIEW, Uri.parse(
                "https://learn.example/s/store/courses/description/6a1c0c0ffee0000000000203--python-for-beginners?affCode=ASHA10"),
                home, StoreCourseDetailActivity.class));
        assertTrue(AppRun.waitFor(() -> AppRun.texts(course).contains("The best start in Python I have found."), 10000));
        assertEquals("Python for Beginners", toolbarTitle(course));
        // The affiliate code of the link is kept for checkout.
        assertTrue(SessionUtility.getInstance(home).getAffiliateJson().contains("ASHA10"));

        // A plain slug as the last segment opens the book without any id in front.
        Activity book = AppRun.start(new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://learn.example/store/eBooks/description/calculus-workbook"), home, StoreBookDetailActivity.class));
        assertTrue(AppRun.waitFor(() -> AppRun.texts(book).contains("By: Rahul Sen"), 10000));
        assertTrue(AppRun.texts(book).contains("Type: PDF"));

        // A link to no item ends in the page's error message.
        AppRun.start(new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://learn.example/store/packages/description/no-such-pack"), home, StorePackageDetailActivity.class));
        // The error shows only as a toast, so the latest toast text is polled; String.valueOf
        // turns a missing toast into the text null, so equals never throws.
        assertTrue(AppRun.waitFor(() -> "Something went wrong. Please try again.".equals(String.valueOf(ShadowToast.getTextOfLatestToast())), 10000));
    }

    @Test
    public void webLinksResolveToTheirItemPagesAndOpenFromOutside() throws Exception {
        AppRun.backend(storeData());
        // The package manager resolves links from the intent filters the app declares, so this
        // checks the declared link patterns, not any activity code.
        PackageManager packages = RuntimeEnvironment.getApplication().getPackageManager();
        String[][] links = {
                {"https://learn.example/store/eBooks/description/calculus-workbook", StoreBookDetailActivity.class.getName()},
                {"https://learn.example/store/courses/description/python-for-beginners", StoreCourseDetailActivity.class.getName()},
                {"https://learn.example/s/store/courses/description/6a1c0c0ffee0000000000203--python-for-beginners?affCode=ASHA10",
                        StoreCourseDetailActivity.class.getName()},
                {"https://learn.example/store/packages/description/language-starter-pack", StorePackageDetailActivity.class.getName()},
                {"https://learn.example/store/assessments/description/algebra-mock-test", StoreAssessmentDetailActivity.class.getName()},
                {"https://learn.example/store/videos/description/java-collections-tour", StoreVideoDetailActivity.class.getName()}};
        for (String[] link : links) {
            // CATEGORY_BROWSABLE is added as a browser would add it, and exactly one activity of
            // the app must match each link; each assertion's message is the link, so a failure
            // names it.
            List<ResolveInfo> found = packages.queryIntentActivities(
                    new Intent(Intent.ACTION_VIEW, Uri.parse(link[0])).addCategory(Intent.CATEGORY_BROWSABLE), 0);
            assertEquals(link[0], 1, found.size());
            assertEquals(link[1], found.get(0).activityInfo.name);
        }
        // Other pages of the site are left to the browser.
        assertTrue(packages.queryIntentActivities(new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://learn.example/termsofuse")).addCategory(Intent.CATEGORY_BROWSABLE), 0).isEmpty());

        // A browser opens the assessment's link: the page the system picks shows the assessment.
        Intent outside = new Intent(Intent.ACTION_VIEW, Uri.parse(links[4][0]))
                .addCategory(Intent.CATEGORY_BROWSABLE).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // resolveActivity picks the target the way the system would for this intent; it must be
        // exported, because an activity started from another app requires that.
        ActivityInfo target = packages.resolveActivity(outside, 0).activityInfo;
        assertTrue(target.exported);
        // Starting by explicit class name with the browser's category and NEW_TASK flag mirrors
        // the launch from outside; links[4] is the assessment link.
        Activity test = AppRun.start(outside.setClassName(target.packageName, target.name));
        assertTrue(AppRun.waitFor(() -> "Algebra Mock Test".equals(toolbarTitle(test)), 10000));
        assertTrue(AppRun.texts(test).containsAll(Arrays.asList("Rahul Sen", "25 Questions", "Buy ₹ 99")));
    }

    @Test
    public void categoryTagsDrillDownToTheEndLevelList() throws Exception {
        HomeScreenActivity home = openStore();

        // The eBooks tags are the first-level categories; a tag lists its sub-categories and items.
        find(home.getWindow().getDecorView(), "Languages").performClick();
        Activity category = AppRun.reach(home, StoreCategoryActivity.class);
        // Sub-category labels carry their item counts in parentheses, so they are clicked below by
        // the full label.
        assertTrue(AppRun.waitFor(() -> AppRun.texts(category).containsAll(Arrays.asList("Hindi (1)", "English (1)")), 10000));
        assertEquals(Arrays.asList("Hindi First Reader", "English Grammar Handbook"), titles(category));

        // A sub-category without further levels ends in the list of its items.
        find(category.getWindow().getDecorView(), "English (1)").performClick();
        Activity english = AppRun.reach(category, StoreEndLevelItemListActivity.class);
        assertTrue(AppRun.waitFor(() -> titles(english).size() == 1, 10000));
        assertEquals("English Grammar Handbook", titles(english).get(0));
        // The end-level list is titled with the sub-category name alone, without the count.
        assertEquals("English", toolbarTitle(english));
    }

    @Test
    public void rowsAndListsLoadTwelveItemsAPage() throws Exception {
        JSONObject data = storeData();
        // Adds fourteen Mathematics books, i from 10 to 23, each created later than the one
        // before, so with Calculus Workbook the row has fifteen items, more than one page of
        // twelve.
        for (int i = 10; i < 24; i++) {
            data.getJSONArray("catalogue").put(new JSONObject().put("_id", "workbook-" + i).put("type", "eBooks")
                    .put("price", 50).put("mrp", 50).put("createdDate", "2026-03-" + i + "T10:00:00.000Z")
                    .put("galridex:resource", new JSONObject().put("galridex:title", "Practice Set " + i)
                            .put("galridex:filter1", "Mathematics")));
        }
        AppRun.backend(data);
        HomeScreenActivity home = AppRun.signIn();
        home.selectItemWithInvalidateOptionsMenu("Store");
        // Practice Set 23 is the newest, so it is on the first page and its showing means the row
        // has loaded.
        assertTrue(AppRun.waitFor(() -> AppRun.texts(home).contains("Practice Set 23"), 15000));

        // The row shows the first page, newest first, and asks for the next one at its last card.
        RecyclerView row = rowList(home, "Mathematics");
        assertEquals(12, row.getAdapter().getItemCount());
        // scrollToEnd makes the row bind its last card, which asks for the next page: 12 already
        // shown plus the remaining 3 gives 15.
        scrollToEnd(row);
        assertTrue(AppRun.waitFor(() -> row.getAdapter().getItemCount() == 15, 10000));
        scrollToEnd(row);
        // The condition never holds, so this only lets up to 500 of time pass for any further
        // request to complete; its result is ignored and the count must still be 15.
        AppRun.waitFor(() -> false, 500);
        assertEquals(15, row.getAdapter().getItemCount());

        // Climbs from the list to the first ancestor that contains the row's More button.
        View rowView = row;
        while (rowView.findViewById(R.id.store_category_view_more_btn) == null) {
            rowView = (View) rowView.getParent();
        }
        rowView.findViewById(R.id.store_category_view_more_btn).performClick();
        Activity list = AppRun.reach(home, StoreEndLevelItemListActivity.class);
        RecyclerView items = list.findViewById(R.id.store_items_list);
        // The full list pages the same way as the row, 12 and then 15.
        assertTrue(AppRun.waitFor(() -> items.getAdapter().getItemCount() == 12, 10000));
        scrollToEnd(items);
        assertTrue(AppRun.waitFor(() -> items.getAdapter().getItemCount() == 15, 10000));
        scrollToEnd(items);
        // Scrolling to the end again brings the last card into view; Calculus Workbook is among
        // the three oldest books, which is why it was not on the first page.
        assertTrue(AppRun.waitFor(() -> AppRun.texts(list).contains("Calculus Workbook"), 5000));
    }

    /** The horizontal list of the store row with this title. */
    private static RecyclerView rowList(Activity screen, String title) {
        // Collects every row heading in the window and climbs from the one with exactly this title
        // to its nearest ancestor holding a horizontal list; a title that no heading has fails the
        // test with that title in the message.
        List<View> found = new ArrayList<>();
        collect(screen.getWindow().getDecorView(), R.id.store_category_title, found);
        for (View view : found) {
            if (title.equals(((TextView) view).getText().toString())) {
                View row = view;
                while (row.findViewById(R.id.item_horizontal_list) == null) {
                    row = (View) row.getParent();
                }
                return row.findViewById(R.id.item_horizontal_list);
            }
        }
        throw new AssertionError("No row " + title);
    }

    /**
     * Depth first, parent before children; unlike collectTexts it ignores visibility, so hidden
     * views with the id are collected too.
     */
    private static void collect(View view, int id, List<View> found) {
        if (view.getId() == id) {
            found.add(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            collect(((ViewGroup) view).getChildAt(i), id, found);
        }
    }

    private static void scrollToEnd(RecyclerView list) {
        // scrollToPosition only asks for a layout; measuring and laying the list out again at its
        // own current size carries that out right away, so the adapter binds the last position
        // within this call.
        list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
        list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
    }

    @Test
    public void moreOpensTheRowListWithItsSortAndFilters() throws Exception {
        HomeScreenActivity home = openStore();

        // find returns the first visible More in depth-first order, which the toolbar title
        // checked next shows to be the Languages row's.
        find(home.getWindow().getDecorView(), "More").performClick();
        Activity list = AppRun.reach(home, StoreEndLevelItemListActivity.class);
        assertTrue(AppRun.waitFor(() -> titles(list).size() == 2, 10000));
        assertEquals("Languages", toolbarTitle(list));
        assertEquals(Arrays.asList("Hindi First Reader", "English Grammar Handbook"), titles(list));

        // The item is passed straight to onOptionsItemSelected, which must report it handled;
        // menuItem also looks in sub-menus, so the sort entry is found whether or not it is
        // nested.
        assertTrue(list.onOptionsItemSelected(menuItem(list, "Price: high to low")));
        // Sorting by price high to low puts the paid handbook before the free reader.
        assertTrue(AppRun.waitFor(() -> titles(list).equals(Arrays.asList("English Grammar Handbook", "Hindi First Reader")), 10000));

        // The filter screen returns the query with the languages checked; the list reloads with it.
        assertTrue(list.onOptionsItemSelected(menuItem(list, "Filter")));
        // Robolectric records the filter screen's intent instead of starting it, so the intent is
        // taken and started by hand, keeping it for the result handed back below.
        Intent open = AppRun.nextStarted(5000);
        Activity filters = AppRun.start(open);
        filters.findViewById(R.id.language_label).performClick();
        // The condition never holds, so this is a short pause for the language section to open
        // before its entries are searched.
        AppRun.waitFor(() -> false, 200);
        // findStarting matches by prefix, since the checkbox label need not be the language name
        // alone.
        findStarting(filters.getWindow().getDecorView(), "Hindi").performClick();
        filters.findViewById(R.id.apply_filter_button).performClick();
        assertTrue(filters.isFinishing());
        // Robolectric does not carry results between activities by itself, so the filter screen's
        // result code and intent are delivered to the list through its shadow, with the intent
        // that opened it.
        shadowOf(list).receiveResult(open, shadowOf(filters).getResultCode(), shadowOf(filters).getResultIntent());
        assertTrue(AppRun.waitFor(() -> titles(list).equals(Arrays.asList("Hindi First Reader")), 10000));
        assertTrue(AppRun.texts(list).contains("Filtered by: Lang"));
    }

    private static String toolbarTitle(Activity screen) {
        // String.valueOf keeps a missing title from throwing; it then gives the text null, which
        // no check expects.
        return String.valueOf(((Toolbar) screen.findViewById(R.id.toolbar)).getTitle());
    }

    @Test
    public void searchSuggestsTitlesAndListsResultsByType() throws Exception {
        JSONObject data = storeData();
        // Makes the organisation a store without courses, so search shows four tabs and no Courses
        // tab.
        data.getJSONObject("organization").put("type", "publisher-store").put("storeCourses", false);
        AppRun.backend(data);
        HomeScreenActivity home = AppRun.signIn();
        home.selectItemWithInvalidateOptionsMenu("Store");

        assertTrue(shadowOf(home).clickMenuItem(R.id.action_search));
        Activity search = AppRun.reach(home, SearchActivity.class);
        // The search box holds its EditText somewhere inside; AppRun.first finds it by class.
        EditText box = AppRun.first(search.findViewById(R.id.searchbox), EditText.class);
        // Setting the text without a search action is enough for suggestions; gram is part of the
        // handbook's title.
        box.setText("gram");
        assertTrue(AppRun.waitFor(() -> AppRun.texts(search).contains("English Grammar Handbook"), 10000));

        box.setText("english");
        // The search action runs the full search, whose results are split into tabs by type.
        box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        TabLayout tabs = search.findViewById(R.id.tabs);
        assertTrue(AppRun.waitFor(() -> titles(search).containsAll(Arrays.asList("English Grammar Handbook",
                "English Placement Quiz")), 10000));
        assertEquals(Arrays.asList("eBooks", "Assessments", "Videos", "Packages"), tabTitles(tabs));
        // Hindi First Reader does not contain the word, so it must not show in the results.
        assertFalse(titles(search).contains("Hindi First Reader"));

        // A word that matches nothing leaves no known titles and shows the empty notice.
        box.setText("zebra");
        box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertTrue(AppRun.waitFor(() -> titles(search).isEmpty()
                && AppRun.texts(search).contains("No data found."), 10000));
    }

    @Test
    public void learnerWritesListsAndDeletesACourseReview() throws Exception {
        JSONObject data = storeData();
        // Adds three 3-star reviews by three different learners, created in order 1 to 3; with the
        // one 4-star rating the course already has, the average is (3+3+3+4)/4 = 3.25, shown as
        // 3.3 over 4 ratings.
        for (int i = 1; i <= 3; i++) {
            data.getJSONArray("reviews").put(new JSONObject().put("_id", "review-" + i)
                    .put("courseId", "6a1c0c0ffee0000000000201").put("userId", "learner-" + i).put("rating", 3)
                    .put("review", "Review number " + i).put("createdDate", "2026-01-0" + i + "T08:00:00.000Z"));
        }
        AppRun.backend(data);
        HomeScreenActivity home = AppRun.signIn();
        home.selectItemWithInvalidateOptionsMenu("Store");
        assertTrue(AppRun.waitFor(() -> AppRun.texts(home).contains("Spoken English in 30 Days"), 10000));
        thumbnailOf(home, "Spoken English in 30 Days").performClick();
        StoreCourseDetailActivity course = AppRun.reach(home, StoreCourseDetailActivity.class);
        assertTrue(AppRun.waitFor(() -> AppRun.texts(course).contains("Write a review"), 10000));
        // Three reviews are shown on the page, newest first; the rest are behind "All reviews".
        assertTrue(AppRun.texts(course).containsAll(Arrays.asList("3.3 (4 ratings)", "Clear lessons and good speaking drills.",
                "Review number 3", "Review number 2", "All reviews")));
        // Only three reviews fit on the page, the seeded one and numbers 3 and 2, so number 1, the
        // oldest added, is left to the full list.
        assertFalse(AppRun.texts(course).contains("Review number 1"));

        find(course.getWindow().getDecorView(), "Write a review").performClick();
        // The condition never holds, so this only gives the bottom sheet time to attach before it
        // is looked up by tag.
        AppRun.waitFor(() -> false, 300);
        // The lookup depends on the page showing the sheet under exactly this tag; any other tag
        // gives null and the next line fails.
        AddReviewBottomSheet sheet = (AddReviewBottomSheet) course.getSupportFragmentManager().findFragmentByTag("Add Review Bottom Sheet");
        View sheetView = sheet.getView();
        ((RatingBar) sheetView.findViewById(R.id.add_user_rating_bar)).setRating(5);
        ((EditText) sheetView.findViewById(R.id.add_review_edit_text)).setText("Loved the daily practice.");
        sheetView.findViewById(R.id.post_review_button).performClick();
        // The learner's own review comes first, marked as theirs and as a verified purchase.
        assertTrue(AppRun.waitFor(() -> AppRun.texts(course).contains("Loved the daily practice."), 10000));
        List<String> texts = AppRun.texts(course);
        assertTrue(texts.containsAll(Arrays.asList("My review", "Verified")));
        assertTrue(texts.indexOf("Loved the daily practice.") < texts.indexOf("Clear lessons and good speaking drills."));
        // Once the learner has reviewed, Write a review is no longer offered.
        assertFalse(texts.contains("Write a review"));

        find(course.getWindow().getDecorView(), "All reviews").performClick();
        Activity all = AppRun.reach(course, ReviewDetailActivity.class);
        RecyclerView reviews = all.findViewById(R.id.discussion_vertical_list);
        // The full list holds all five: the four earlier reviews and the learner's new one.
        assertTrue(AppRun.waitFor(() -> reviews.getAdapter().getItemCount() == 5, 10000));
        assertTrue(AppRun.texts(all).containsAll(Arrays.asList("Loved the daily practice.", "Review number 3")));

        // The delete button sits in the review card two levels above the My review label.
        View own = find(course.getWindow().getDecorView(), "My review");
        ((View) own.getParent().getParent()).findViewById(R.id.delete_btn).performClick();
        // Deleting brings Write a review back and takes the learner's text away.
        assertTrue(AppRun.waitFor(() -> AppRun.texts(course).contains("Write a review"), 10000));
        assertFalse(AppRun.texts(course).contains("Loved the daily practice."));
    }

    @Test
    public void wishlistFromTheProfileIsChangedOnCoursePages() throws Exception {
        AppRun.backend(storeData());
        HomeScreenActivity home = AppRun.signIn();
        assertTrue(shadowOf(home).clickMenuItem(R.id.action_profile));
        Activity profile = AppRun.reach(home, ProfileActivity.class);
        profile.findViewById(R.id.wishlist_container).performClick();
        // The wishlist intent is taken and the activity built through a controller, so the test
        // can pause and resume it like a screen left and returned to.
        Intent open = AppRun.nextStarted(10000);
        assertEquals(MyWishListActivity.class.getName(), open.getComponent().getClassName());
        ActivityController<MyWishListActivity> controller = Robolectric.buildActivity(MyWishListActivity.class, open).setup();
        MyWishListActivity wishlist = controller.get();
        assertTrue(AppRun.waitFor(() -> AppRun.texts(wishlist).contains("Python for Beginners"), 10000));
        assertEquals(Arrays.asList("Python for Beginners"), titles(wishlist));

        // The course page offers to remove a wished course; the list reloads when shown again.
        thumbnailOf(wishlist, "Python for Beginners").performClick();
        StoreCourseDetailActivity course = AppRun.reach(wishlist, StoreCourseDetailActivity.class);
        assertTrue(AppRun.waitFor(() -> AppRun.texts(course).contains("Python for Beginners"), 10000));
        // The list is paused while the course page changes the wishlist and resumed afterwards, so
        // the check after resume sees what it loads on being shown again.
        controller.pause();
        assertTrue(course.onOptionsItemSelected(menuItem(course, "Remove from wishlist")));
        assertTrue(AppRun.waitFor(() -> "Removed from your wishlist.".equals(String.valueOf(ShadowToast.getTextOfLatestToast())), 10000));
        controller.resume();
        assertTrue(AppRun.waitFor(() -> AppRun.texts(wishlist).contains("No courses found."), 10000));

        // COURSE_WEB_URL takes the slug alone and opens a course that is not on the wishlist.
        Activity other = AppRun.start(new Intent(home, StoreCourseDetailActivity.class).putExtra("COURSE_WEB_URL", "data-structures-in-java"));
        assertTrue(AppRun.waitFor(() -> AppRun.texts(other).contains("Data Structures in Java"), 10000));
        controller.pause();
        assertTrue(other.onOptionsItemSelected(menuItem(other, "Add to wishlist")));
        assertTrue(AppRun.waitFor(() -> "Added to your wishlist.".equals(String.valueOf(ShadowToast.getTextOfLatestToast())), 10000));
        controller.resume();
        assertTrue(AppRun.waitFor(() -> titles(wishlist).equals(Arrays.asList("Data Structures in Java")), 10000));
    }

    @Test
    public void shareSendsTheLinkThatOpensTheItemAgain() throws Exception {
        AppRun.backend(storeData());
        HomeScreenActivity home = AppRun.signIn();

        Activity book = AppRun.start(new Intent(home, StoreBookDetailActivity.class).putExtra("BOOK_WEB_URL", "calculus-workbook"));
        assertTrue(AppRun.waitFor(() -> AppRun.texts(book).contains("By: Rahul Sen"), 10000));
        // sharedLink reads the last line of the shared text; that link must open the same book
        // again through the link filters.
        String link = sharedLink(book);
        assertEquals("https://learn.example/store/eBooks/description/calculus-workbook", link);
        Activity opened = AppRun.start(new Intent(Intent.ACTION_VIEW, Uri.parse(link), home, StoreBookDetailActivity.class));
        assertTrue(AppRun.waitFor(() -> AppRun.texts(opened).contains("By: Rahul Sen"), 10000));

        Activity course = AppRun.start(new Intent(home, StoreCourseDetailActivity.class).putExtra("COURSE_WEB_URL", "python-for-beginners"));
        assertTrue(AppRun.waitFor(() -> AppRun.texts(course).contains("Python for Beginners"), 10000));
        // The course page shares the plain link, with no id and no affiliate code in it.
        assertEquals("https://learn.example/store/courses/description/python-for-beginners", sharedLink(course));
    }

    @Test
    public void offersAndAffiliateSectionsFollowTheOrganisationSettings() throws Exception {
        JSONObject data = storeData();
        JSONObject org = data.getJSONObject("organization");
        // The referral settings give the referee 25, which the invite text repeats; the affiliate
        // rate of 10 is applied as a percentage to sales.
        org.put("referralMarketing", true).put("referEarnSettings", new JSONObject().put("maxReferralCount", 10)
                .put("newSignup", new JSONObject().put("referrer", "50").put("referee", "25")));
        org.put("affiliateSettings", new JSONObject().put("allowLearnerAsAffiliate", true).put("affiliateRate", "10"));
        data.getJSONArray("users").getJSONObject(0).put("referCode", "ASHA10");
        AppRun.backend(data);
        HomeScreenActivity home = AppRun.signIn();

        assertTrue(shadowOf(home).clickMenuItem(R.id.action_offers));
        assertTrue(AppRun.waitFor(() -> AppRun.texts(home).contains("ASHA10"), 10000));
        // Drains the intents started so far so that the next one read is the invite sent from the
        // more-options button.
        while (shadowOf(home).getNextStartedActivity() != null) {
            // drops what was started before
        }
        home.findViewById(R.id.more_options_button).performClick();
        String invite = shadowOf(home).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(invite, invite.startsWith("Hi! Use my refer code ASHA10 "));
        assertTrue(invite, invite.contains("You will get 25 "));

        // Links: one per store course, carrying the learner's code; it opens that course.
        assertTrue(shadowOf(home).clickMenuItem(R.id.action_affiliate_links));
        String link = "https://learn.example/s/store/courses/description/6a1c0c0ffee0000000000203--python-for-beginners?affCode=ASHA10";
        assertTrue(AppRun.waitFor(() -> AppRun.texts(home).contains(link), 10000));
        // The list is looked up inside the home content frame, so a list with the same id
        // elsewhere is not picked.
        RecyclerView links = home.findViewById(R.id.home_content_frame).findViewById(R.id.course_items_list);
        assertEquals(4, links.getAdapter().getItemCount());

        assertTrue(shadowOf(home).clickMenuItem(R.id.action_affiliate_codes));
        assertTrue(AppRun.waitFor(() -> AppRun.texts(home).containsAll(Arrays.asList("ASHA10",
                "Python for Beginners, Data Structures in Java")), 10000));

        // Sales made with the code: both listed, the successful one counted with its commission.
        assertTrue(shadowOf(home).clickMenuItem(R.id.action_affiliate_sales));
        // The sales view is created when its section opens, so the view can still be null at
        // first; checking for null keeps the wait from throwing.
        assertTrue(AppRun.waitFor(() -> home.findViewById(R.id.total_transactions_text_view) != null
                && "2".equals(((TextView) home.findViewById(R.id.total_transactions_text_view)).getText().toString()), 10000));
        assertEquals("1", ((TextView) home.findViewById(R.id.successful_transactions_text_view)).getText().toString());
        assertEquals("₹799.0", ((TextView) home.findViewById(R.id.transaction_amount_text_view)).getText().toString());
        // Commission is 10% of the successful sale: 799.0 × 10 / 100 = 79.9.
        assertEquals("₹79.9", ((TextView) home.findViewById(R.id.affiliate_commission_text_view)).getText().toString());
    }

    /** Chooses Share on an item page and returns the link the shared text ends with. */
    private static String sharedLink(Activity page) {
        MenuItem share = ((Toolbar) page.findViewById(R.id.toolbar)).getMenu().findItem(R.id.share);
        // Drains earlier started intents so the next one is the chooser opened by Share.
        while (shadowOf(page).getNextStartedActivity() != null) {
            // drops what was started before
        }
        assertTrue(page.onOptionsItemSelected(share));
        Intent chooser = shadowOf(page).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the ACTION_SEND intent in EXTRA_INTENT; the link is all text after the
        // last newline, or the whole text when there is none, since lastIndexOf then gives -1 and
        // substring starts at 0.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        String text = send.getStringExtra(Intent.EXTRA_TEXT);
        return text.substring(text.lastIndexOf('\n') + 1);
    }

    /** The menu item of a screen's toolbar (or of one of its sub-menus) with this title. */
    private static MenuItem menuItem(Activity screen, String title) {
        // Checks each top-level item and then that item's sub-menu, so an earlier match wins over
        // a later one with the same title; only one level of sub-menus is searched, and no match
        // fails the test.
        Menu menu = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu();
        for (int i = 0; i < menu.size(); i++) {
            if (title.equals(String.valueOf(menu.getItem(i).getTitle()))) {
                return menu.getItem(i);
            }
            SubMenu sub = menu.getItem(i).getSubMenu();
            for (int j = 0; sub != null && j < sub.size(); j++) {
                if (title.equals(String.valueOf(sub.getItem(j).getTitle()))) {
                    return sub.getItem(j);
                }
            }
        }
        throw new AssertionError("No menu item " + title);
    }

    /** The titles of the catalogue items a screen shows, in order, each once. */
    private static List<String> titles(Activity screen) {
        return titles(AppRun.texts(screen));
    }

    /**
     * Keeps only texts equal to a known catalogue title, each at its first occurrence, so a title
     * shown in several rows counts once and order follows first sighting; other texts, such as the
     * Practice Set titles, are dropped.
     */
    private static List<String> titles(List<String> texts) {
        List<String> known = Arrays.asList("English Grammar Handbook", "Hindi First Reader", "Calculus Workbook",
                "Language Starter Pack", "Fractions Explained", "Java Collections Tour", "Algebra Mock Test",
                "English Placement Quiz", "Spoken English in 30 Days", "Algebra Foundations", "Python for Beginners",
                "Data Structures in Java");
        List<String> titles = new ArrayList<>();
        for (String text : texts) {
            if (known.contains(text) && !titles.contains(text)) {
                titles.add(text);
            }
        }
        return titles;
    }

    /** The part of the store card showing this title that opens its page: its cover, or the whole course card. */
    private static View thumbnailOf(Activity screen, String title) {
        // Climbs from the title to the child of the enclosing RecyclerView, the card itself; a
        // card with a cover returns the cover, a course card without one returns the whole card.
        View view = find(screen.getWindow().getDecorView(), title);
        assertNotNull(title, view);
        while (!(view.getParent() instanceof RecyclerView)) {
            view = (View) view.getParent();
        }
        return view.findViewById(R.id.img_store_item) != null ? view.findViewById(R.id.img_store_item) : view;
    }

    private static List<String> tabTitles(TabLayout tabs) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < tabs.getTabCount(); i++) {
            titles.add(String.valueOf(tabs.getTabAt(i).getText()));
        }
        return titles;
    }

    /**
     * Depth first, and the first match wins; unlike find it does not skip hidden views.
     */
    private static TextView findStarting(View view, String start) {
        if (view instanceof TextView && ((TextView) view).getText().toString().startsWith(start)) {
            return (TextView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            TextView found = findStarting(((ViewGroup) view).getChildAt(i), start);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The first visible text view under the view whose text is this. */
    private static TextView find(View view, String text) {
        // A hidden view ends the search for its whole subtree, so text inside a hidden group is
        // never found; with no match the result is null, which thumbnailOf turns into a failed
        // assertion.
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void aBookLinkToNoItemShowsTheErrorAndTakesTheLoadingOverlayAway() throws Exception {
        AppRun.backend(storeData());
        HomeScreenActivity home = AppRun.signIn();
        Activity book = AppRun.start(new Intent(home, StoreBookDetailActivity.class).putExtra("BOOK_WEB_URL", "no-such-book"));
        assertTrue(AppRun.waitFor(() -> "Something went wrong. Please try again.".equals(String.valueOf(ShadowToast.getTextOfLatestToast())), 10000));
        // Besides the toast, the loading overlay must be GONE once the request has failed.
        assertEquals(View.GONE, book.findViewById(R.id.book_description_progress_bar).getVisibility());
    }

    @Test
    public void aDescriptionThatArrivesAfterItsPageWasLeftIsDropped() throws Exception {
        // The test has no description, so the page would show its "no data" text.
        JSONObject data = storeData();
        JSONArray catalogue = data.getJSONArray("catalogue");
        for (int i = 0; i < catalogue.length(); i++) {
            catalogue.getJSONObject(i).getJSONObject("galridex:resource").remove("galridex:description");
        }
        HomeScreenActivity home = openStore(data);
        thumbnailOf(home, "Algebra Mock Test").performClick();
        // The page's intent is taken rather than reached, so the activity can be built by hand
        // while the gate holds its request.
        Intent page = AppRun.nextStarted(10000);
        // The description's request waits behind this gate until the page is gone.
        CountDownLatch gate = AppRun.holdSerialTasks();
        // The page goes through its whole lifecycle to destroy while its request waits, and only
        // then does the gate open, so the answer arrives for a page that is gone.
        Robolectric.buildActivity(StoreAssessmentDetailActivity.class, page).setup().pause().stop().destroy();
        gate.countDown();
        // Waits until no AsyncTask pool thread is busy and then runs the main looper, so any
        // callback posted for the gone page runs here; the test passes if that raises nothing.
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        assertTrue(AppRun.waitFor(() -> pool.getActiveCount() == 0, 10000));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void similarBooksLoadPageAfterPageAsTheListIsScrolled() throws Exception {
        JSONObject data = storeData();
        // Adds twenty-five Mathematics books, i from 10 to 34, each with its own creation time so
        // their order is fixed.
        for (int i = 10; i < 35; i++) {
            data.getJSONArray("catalogue").put(new JSONObject().put("_id", "workbook-" + i).put("type", "eBooks")
                    .put("price", 50).put("mrp", 50).put("createdDate", "2026-03-01T10:" + i + ":00.000Z")
                    .put("galridex:resource", new JSONObject().put("galridex:title", "Practice Set " + i)
                            .put("galridex:filter1", "Mathematics")));
        }
        AppRun.backend(data);
        HomeScreenActivity home = AppRun.signIn();
        Activity book = AppRun.start(new Intent(home, StoreBookDetailActivity.class).putExtra("BOOK_WEB_URL", "calculus-workbook"));
        RecyclerView similar = book.findViewById(R.id.similar_books_horizontal_list);
        // The 25 other Mathematics books come twelve a page, so the third page holds the last one.
        assertTrue(AppRun.waitFor(() -> similar.getAdapter().getItemCount() == 12, 10000));
        scrollToEnd(similar);
        // Pages add up as 12, 12 + 12 = 24, then 24 + 1 = 25.
        assertTrue(AppRun.waitFor(() -> similar.getAdapter().getItemCount() == 24, 10000));
        scrollToEnd(similar);
        assertTrue(AppRun.waitFor(() -> similar.getAdapter().getItemCount() == 25, 10000));
    }

    @Test
    public void aSecondPackagePageListsItsOwnAssessmentsAndVideos() throws Exception {
        JSONObject data = storeData();
        JSONArray catalogue = data.getJSONArray("catalogue");
        for (int i = 0; i < catalogue.length(); i++) {
            // Gives the existing package a video so both packages have one and the second page's
            // list can be told apart from the first's.
            if ("language-starter-pack".equals(catalogue.getJSONObject(i).optString("webUrlId"))) {
                catalogue.getJSONObject(i).put("galridex:videos", new JSONArray().put("6a1c0c0ffee0000000000721"));
            }
        }
        // A second package with an assessment and a video of its own, opened by its slug below.
        catalogue.put(new JSONObject().put("_id", "6a1c0c0ffee0000000000712").put("type", "packages")
                .put("webUrlId", "maths-pack").put("price", 299).put("mrp", 299).put("createdDate", "2026-02-06T10:00:00.000Z")
                .put("galridex:resource", new JSONObject().put("galridex:title", "Maths Pack")
                        .put("galridex:publisher", "Ziaias Press").put("galridex:description", "<p>Maths.</p>"))
                .put("galridex:assessments", new JSONArray().put("6a1c0c0ffee0000000000731"))
                .put("galridex:videos", new JSONArray().put("6a1c0c0ffee0000000000722")));
        AppRun.backend(data);
        HomeScreenActivity home = AppRun.signIn();
        Activity first = AppRun.start(new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://learn.example/store/packages/description/language-starter-pack"), home, StorePackageDetailActivity.class));
        assertTrue(AppRun.waitFor(() -> AppRun.texts(first).contains("English Placement Quiz"), 10000));
        ((ViewPager) first.findViewById(R.id.bookStoreBookDetailViewPager)).setCurrentItem(2);
        assertTrue(AppRun.waitFor(() -> AppRun.texts(first).contains("Fractions Explained"), 10000));

        // Another package's link, opened while the first package's page is still there.
        Activity second = AppRun.start(new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://learn.example/store/packages/description/maths-pack"), home, StorePackageDetailActivity.class));
        assertTrue(AppRun.waitFor(() -> AppRun.texts(second).containsAll(Arrays.asList("Algebra Mock Test", "Java Collections Tour")), 10000));
        // Neither the first package's assessment nor its video may show on the second page.
        assertFalse(AppRun.texts(second).contains("English Placement Quiz"));
        assertFalse(AppRun.texts(second).contains("Fractions Explained"));
    }

    @Test
    public void twelveSearchResultsShowNoEmptyNoticeAfterTheLastPage() throws Exception {
        JSONObject data = storeData();
        data.getJSONObject("organization").put("type", "publisher-store").put("storeCourses", false);
        // Eleven English readers, i from 10 to 20; with English Grammar Handbook they make 12
        // eBooks matching english, exactly one page, so the next page request finds nothing.
        for (int i = 10; i < 21; i++) {
            data.getJSONArray("catalogue").put(new JSONObject().put("_id", "reader-" + i).put("type", "eBooks")
                    .put("price", 50).put("mrp", 50).put("createdDate", "2026-03-" + i + "T10:00:00.000Z")
                    .put("galridex:resource", new JSONObject().put("galridex:title", "English Reader " + i)));
        }
        AppRun.backend(data);
        HomeScreenActivity home = AppRun.signIn();
        home.selectItemWithInvalidateOptionsMenu("Store");
        assertTrue(shadowOf(home).clickMenuItem(R.id.action_search));
        Activity search = AppRun.reach(home, SearchActivity.class);
        EditText box = AppRun.first(search.findViewById(R.id.searchbox), EditText.class);
        box.setText("english");
        box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        List<View> grids = new ArrayList<>();
        // Each poll collects the result grids again, as the tabs build them while results load,
        // and keeps only those holding exactly twelve items.
        assertTrue(AppRun.waitFor(() -> {
            grids.clear();
            collect(search.getWindow().getDecorView(), R.id.store_items_list, grids);
            grids.removeIf(v -> ((RecyclerView) v).getAdapter() == null || ((RecyclerView) v).getAdapter().getItemCount() != 12);
            return !grids.isEmpty();
        }, 10000));
        RecyclerView grid = (RecyclerView) grids.get(0);
        // The no-data notice is looked up under the grid's parent, next to the grid.
        View noData = ((View) grid.getParent()).findViewById(R.id.no_data_text);

        // The last card asks for the next page, which comes back empty: the twelve stay, with no notice.
        scrollToEnd(AppRun.layOut(grid, 320, 480));
        // Gives the notice time to appear if it were going to; the result is ignored, and the next
        // line checks that it stayed GONE.
        AppRun.waitFor(() -> noData.getVisibility() == View.VISIBLE, 3000);
        assertEquals(View.GONE, noData.getVisibility());
        assertEquals(12, grid.getAdapter().getItemCount());
    }

    @Test
    public void affiliateSalesWithoutAnAffiliateRateEarnNoCommissionAndFilterByTheItemShown() throws Exception {
        JSONObject data = storeData();
        // The affiliate settings have no affiliateRate, so the same ₹799.0 of sales earns ₹0.0
        // commission.
        data.getJSONObject("organization").put("affiliateSettings", new JSONObject().put("allowLearnerAsAffiliate", true));
        AppRun.backend(data);
        HomeScreenActivity home = AppRun.signIn();

        assertTrue(shadowOf(home).clickMenuItem(R.id.action_affiliate_sales));
        assertTrue(AppRun.waitFor(() -> home.findViewById(R.id.total_transactions_text_view) != null, 10000));
        TextView total = home.findViewById(R.id.total_transactions_text_view);
        assertTrue(AppRun.waitFor(() -> "2".equals(total.getText().toString()), 10000));
        assertEquals("₹799.0", ((TextView) home.findViewById(R.id.transaction_amount_text_view)).getText().toString());
        assertEquals("₹0.0", ((TextView) home.findViewById(R.id.affiliate_commission_text_view)).getText().toString());

        // A course picked from the suggestions keeps its sales only. The list shows the suggestions that arrived for
        // the text typed before the last letter.
        AutoCompleteTextView item = filterItem(home);
        item.setText("pytho");
        // Advancing the main looper by 400 ms lets any delay the field uses before fetching
        // suggestions run out.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertTrue(AppRun.waitFor(item::isPopupShowing, 10000));
        item.setText("python");
        // A count of one is waited for together with the popup being shown, so the list below
        // holds the python match.
        assertTrue(AppRun.waitFor(() -> item.getAdapter().getCount() == 1 && item.isPopupShowing(), 10000));
        ListView suggestions = AppRun.first(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(), ListView.class);
        // The suggestion is clicked in the ListView of the latest popup window, with a row view
        // built for position 0, the way a tap selects it.
        suggestions.performItemClick(suggestions.getAdapter().getView(0, null, suggestions), 0, 0);
        assertEquals("Python for Beginners", item.getText().toString());
        item.getRootView().findViewById(R.id.apply_filter_button).performClick();
        // After Apply only that course's sale remains, so the total drops from 2 to 1.
        assertTrue(AppRun.waitFor(() -> "1".equals(total.getText().toString()), 10000));
        // Once the field no longer shows it, Apply filters by no item.
        AutoCompleteTextView again = filterItem(home);
        // Typing and then clearing leaves the field empty, so the earlier pick no longer applies.
        again.setText("py");
        again.setText("");
        again.getRootView().findViewById(R.id.apply_filter_button).performClick();
        assertTrue(AppRun.waitFor(() -> "2".equals(total.getText().toString()), 10000));
    }

    /** Opens the filters of the affiliate sales and returns their item field. */
    private static AutoCompleteTextView filterItem(HomeScreenActivity home) {
        // The filters open as a fragment, so the main looper is idled before the fragment is
        // looked up by its tag.
        home.findViewById(R.id.filter_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return home.getSupportFragmentManager().findFragmentByTag("TransactionFiltersBottomSheet").getView().findViewById(R.id.item_title);
    }

    @Test
    public void affiliateCodeOfACourseNoLongerInTheStoreIsStillListed() throws Exception {
        JSONObject data = storeData();
        data.getJSONObject("organization").put("affiliateSettings", new JSONObject().put("allowLearnerAsAffiliate", true).put("affiliateRate", "10"));
        // Adds a second code, ASHA20, with a content id of its own, for the learner id given here;
        // both codes are then expected in the list.
        data.getJSONArray("affiliateCodes").put(new JSONObject().put("_id", "6a1c0c0ffee0000000000752")
                .put("userId", "5f1a0c0ffee0000000000101").put("code", "ASHA20").put("contentId", "6a1c0c0ffee0000000000299"));
        AppRun.backend(data);
        HomeScreenActivity home = AppRun.signIn();

        assertTrue(shadowOf(home).clickMenuItem(R.id.action_affiliate_codes));
        assertTrue(AppRun.waitFor(() -> AppRun.texts(home).containsAll(Arrays.asList("ASHA10", "ASHA20")), 10000));
    }
}
