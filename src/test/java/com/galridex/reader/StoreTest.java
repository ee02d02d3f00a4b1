package com.galridex.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galridex.reader.activity.HomeScreenActivity;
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

    private static List<String> tabTitles(TabLayout tabs) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < tabs.getTabCount(); i++) {
            titles.add(String.valueOf(tabs.getTabAt(i).getText()));
        }
        return titles;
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
