package com.galridex.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galridex.reader.activity.HomeScreenActivity;
import com.galridex.reader.activity.StoreAssessmentDetailActivity;
import com.galridex.reader.activity.StoreBookDetailActivity;
import com.galridex.reader.activity.StoreCategoryActivity;
import com.galridex.reader.activity.StoreEndLevelItemListActivity;
import com.galridex.reader.activity.StoreCourseDetailActivity;
import com.galridex.reader.activity.StorePackageDetailActivity;
import com.galridex.reader.activity.StoreVideoDetailActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.ziaias.courses.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StoreTest {

    /** The seeded data with every store type switched on and a row or two for each. */
    private static JSONObject storeData() throws Exception {
        JSONObject data = AppRun.data();
        JSONObject org = data.getJSONObject("organization");
        org.put("storeEbooks", true).put("storeAssessments", true).put("storePackages", true)
                .put("storeVideos", true).put("courseRatings", true);
        org.put("storeEbooksCategories", new JSONArray()
                .put(row("Languages", "/store/content/eBooks/Languages"))
                .put(row("Mathematics", "/store/content/eBooks/Mathematics")));
        org.put("storeAssessmentsCategories", new JSONArray().put(row("Mock tests", "/store/content/assessments")));
        org.put("storePackagesCategories", new JSONArray().put(row("Bundles", "/store/content/packages")));
        org.put("storeVideosCategories", new JSONArray().put(row("Short videos", "/store/content/videos")));
        return data;
    }

    private static JSONObject row(String title, String url) throws Exception {
        return new JSONObject().put("title", title).put("url", url);
    }

    private static HomeScreenActivity openStore() throws Exception {
        AppRun.backend(storeData());
        HomeScreenActivity home = AppRun.signIn();
        home.selectItemWithInvalidateOptionsMenu("Store");
        return home;
    }

    @Test
    public void storeHomeShowsTheTabsAndRowsOfTheOrganisation() throws Exception {
        HomeScreenActivity home = openStore();

        TabLayout tabs = home.findViewById(R.id.tabs);
        assertTrue(AppRun.waitFor(() -> tabs.getTabCount() == 5, 10000));
        assertEquals(Arrays.asList("Courses", "eBooks", "Assessments", "Videos", "Packages"), tabTitles(tabs));
        assertTrue(AppRun.waitFor(() -> AppRun.texts(home).containsAll(Arrays.asList(
                "English Grammar Handbook", "Calculus Workbook", "Algebra Mock Test", "Java Collections Tour",
                "Language Starter Pack")), 15000));
        System.out.println(AppRun.texts(home));
    }

    @Test
    public void cardsOpenTheItemPagesOfEachType() throws Exception {
        HomeScreenActivity home = openStore();
        assertTrue(AppRun.waitFor(() -> AppRun.texts(home).contains("Language Starter Pack"), 15000));

        thumbnailOf(home, "English Grammar Handbook").performClick();
        Activity book = AppRun.reach(home, StoreBookDetailActivity.class);
        assertTrue(AppRun.waitFor(() -> AppRun.texts(book).contains("Hindi First Reader"), 10000));
        System.out.println(AppRun.texts(book));

        thumbnailOf(home, "Language Starter Pack").performClick();
        Activity bundle = AppRun.reach(home, StorePackageDetailActivity.class);
        AppRun.waitFor(() -> false, 3000);
        System.out.println(AppRun.texts(bundle));

        thumbnailOf(home, "Java Collections Tour").performClick();
        Activity video = AppRun.reach(home, StoreVideoDetailActivity.class);
        AppRun.waitFor(() -> false, 3000);
        System.out.println(AppRun.texts(video));

        thumbnailOf(home, "Algebra Mock Test").performClick();
        Activity test = AppRun.reach(home, StoreAssessmentDetailActivity.class);
        AppRun.waitFor(() -> false, 3000);
        System.out.println(AppRun.texts(test));

        thumbnailOf(home, "Spoken English in 30 Days").performClick();
        Activity course = AppRun.reach(home, StoreCourseDetailActivity.class);
        AppRun.waitFor(() -> false, 3000);
        System.out.println(AppRun.texts(course));
    }

    @Test
    public void categoryTagsDrillDownToTheEndLevelList() throws Exception {
        HomeScreenActivity home = openStore();
        assertTrue(AppRun.waitFor(() -> AppRun.texts(home).contains("Language Starter Pack"), 15000));

        // The eBooks tags are the first-level categories; a tag lists its sub-categories and items.
        find(home.getWindow().getDecorView(), "Languages").performClick();
        Activity category = AppRun.reach(home, StoreCategoryActivity.class);
        assertTrue(AppRun.waitFor(() -> AppRun.texts(category).containsAll(Arrays.asList("Hindi (1)", "English (1)")), 10000));
        assertEquals(Arrays.asList("Hindi First Reader", "English Grammar Handbook"), titles(category));

        // A sub-category without further levels ends in the list of its items.
        find(category.getWindow().getDecorView(), "English (1)").performClick();
        Activity english = AppRun.reach(category, StoreEndLevelItemListActivity.class);
        assertTrue(AppRun.waitFor(() -> titles(english).size() == 1, 10000));
        assertEquals("English Grammar Handbook", titles(english).get(0));
        assertEquals("English", toolbarTitle(english));
    }

    @Test
    public void moreOpensTheRowListWithItsSortAndFilters() throws Exception {
        HomeScreenActivity home = openStore();
        assertTrue(AppRun.waitFor(() -> AppRun.texts(home).contains("Language Starter Pack"), 15000));

        find(home.getWindow().getDecorView(), "More").performClick();
        Activity list = AppRun.reach(home, StoreEndLevelItemListActivity.class);
        assertTrue(AppRun.waitFor(() -> titles(list).size() == 2, 10000));
        assertEquals("Languages", toolbarTitle(list));
        assertEquals(Arrays.asList("Hindi First Reader", "English Grammar Handbook"), titles(list));

        assertTrue(list.onOptionsItemSelected(menuItem(list, "Price: high to low")));
        assertTrue(AppRun.waitFor(() -> titles(list).equals(Arrays.asList("English Grammar Handbook", "Hindi First Reader")), 10000));

        // The filter screen returns the query with the languages checked; the list reloads with it.
        assertTrue(list.onOptionsItemSelected(menuItem(list, "Filter")));
        Intent open = AppRun.nextStarted(5000);
        Activity filters = AppRun.start(open);
        filters.findViewById(R.id.language_label).performClick();
        AppRun.waitFor(() -> false, 200);
        findStarting(filters.getWindow().getDecorView(), "Hindi").performClick();
        filters.findViewById(R.id.apply_filter_button).performClick();
        assertTrue(filters.isFinishing());
        shadowOf(list).receiveResult(open, shadowOf(filters).getResultCode(), shadowOf(filters).getResultIntent());
        assertTrue(AppRun.waitFor(() -> titles(list).equals(Arrays.asList("Hindi First Reader")), 10000));
        assertTrue(AppRun.texts(list).contains("Filtered by: Lang"));
    }

    private static String toolbarTitle(Activity screen) {
        return String.valueOf(((Toolbar) screen.findViewById(R.id.toolbar)).getTitle());
    }

    /** The menu item of a screen's toolbar (or of one of its sub-menus) with this title. */
    private static MenuItem menuItem(Activity screen, String title) {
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
        List<String> known = Arrays.asList("English Grammar Handbook", "Hindi First Reader", "Calculus Workbook",
                "Language Starter Pack", "Fractions Explained", "Java Collections Tour", "Algebra Mock Test",
                "English Placement Quiz", "Spoken English in 30 Days", "Algebra Foundations", "Python for Beginners",
                "Data Structures in Java");
        List<String> titles = new ArrayList<>();
        for (String text : AppRun.texts(screen)) {
            if (known.contains(text) && !titles.contains(text)) {
                titles.add(text);
            }
        }
        return titles;
    }

    /** The part of the store card showing this title that opens its page: its cover, or the whole course card. */
    private static View thumbnailOf(Activity screen, String title) {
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
}
