/*
 * Robolectric tests drive the "My eBooks" library of a publisher organisation: paging and subject
 * filters, empty tabs, downloads against a per-book device limit, removal, PDF books and clean-up
 * at the next sign-in. publisher edits the seed data and myBooks signs in with it. tab, list,
 * rows, row and titles then read one MyBooksFragment page of the library's ViewPager. For
 * downloads the app asks the platform DownloadManager, which Robolectric shadows. pendingDownload
 * reads the request id the app saved in its preferences, completeDownload does the platform's
 * part, and slotsOf reads the backend's record of which devices hold a book. The backend handle
 * and LibraryFragment.mDownloading are static and live past a single test, and the PdfKeyAsked
 * shadow records the native key lookups.
 */
package com.galridex.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.galridex.reader.activity.HomeScreenActivity;
import com.galridex.reader.activity.MainPdfReaderActivity;
import com.github.barteksc.pdfviewer.PDFView;
import com.galridex.reader.activity.RedeemCouponActivity;
import com.galridex.reader.adapters.MyBookListAdapter;
import com.galridex.reader.fragments.LibraryFragment;
import com.galridex.reader.fragments.MyBooksFragment;
import com.galridex.reader.utility.PdfFileDecryptManager;
import com.galridex.reader.utility.SessionUtility;
import com.galridex.reader.utility.Utility;
import com.ziaias.courses.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

import backend.BackendServer;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LibraryTest {

    /**
     * Assigned by every myBooks call; slotsOf and the sign-out test read and edit this server's
     * state, so they work only after myBooks has run in the same test.
     */
    static BackendServer backend;

    @After
    public void clearStaticFlags() {
        // The flag is static, so it is cleared here, and a download still pending when a test ends
        // does not carry into the next test.
        LibraryFragment.mDownloading = false;
    }

    /** A publisher organisation with eBooks in its store, one download device per book: the library is "My eBooks". */
    static JSONObject publisher(JSONObject data) throws Exception {
        JSONObject org = data.getJSONObject("organization");
        // downloadsPerBook is given as the string "1": each book may be downloaded on one device
        // only.
        org.put("type", "publisher-store").put("storeCourses", false).put("storeEbooks", true).put("downloadsPerBook", "1")
                .put("readSampleBookSupport", true);
        // Makes the library the first screen, which myBooks then waits for by title.
        org.getJSONObject("androidOptions").put("landingScreen", "My eBooks");
        return data;
    }

    /** Signs in to a publisher organisation with these data; the home screen opens on My eBooks. */
    static HomeScreenActivity myBooks(JSONObject data) throws Exception {
        // The permissions are granted before the home screen starts, so screens that check them
        // find them already granted.
        backend = AppRun.backend(publisher(data));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE",
                "android.permission.READ_PHONE_STATE");
        HomeScreenActivity home = AppRun.signIn();
        assertTrue(AppRun.waitFor(() -> "My eBooks".equals(home.getTitle().toString()), 10000));
        return home;
    }

    /** The page of My eBooks with this title. */
    static MyBooksFragment tab(HomeScreenActivity home, String title) {
        // The library fragment in the content frame keeps its tab pages as child fragments,
        // matched here by mCurrentTab. A ViewPager keeps only the pages near its current one, so
        // tests move the pager before asking for a tab two pages away.
        Fragment library = home.getSupportFragmentManager().findFragmentById(R.id.home_content_frame);
        for (Fragment page : library.getChildFragmentManager().getFragments()) {
            if (page instanceof MyBooksFragment && ((MyBooksFragment) page).mCurrentTab.equals(title)) {
                return (MyBooksFragment) page;
            }
        }
        throw new AssertionError("No tab " + title);
    }

    static RecyclerView list(MyBooksFragment tab) {
        // getView() is null until the page's view exists, so this throws for a page not yet
        // created.
        return tab.getView().findViewById(R.id.org_book_gridview);
    }

    static int rows(MyBooksFragment tab) {
        RecyclerView list = list(tab);
        // -1 means no adapter yet, which differs from an empty list (0).
        return list.getAdapter() == null ? -1 : list.getAdapter().getItemCount();
    }

    /** The row of the book with this title, laid out. */
    static View row(MyBooksFragment tab, String title) {
        RecyclerView list = list(tab);
        // A RecyclerView creates child views only for rows that fit its size, so a tall layout of
        // 20000 px gives every row a view and binds it, the last row included.
        AppRun.layOut(list, 1080, 20000);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // Returns the first row with that title; a later row with the same title is never
            // reached.
            if (((TextView) row.findViewById(R.id.library_book_title)).getText().toString().equals(title)) {
                return row;
            }
        }
        throw new AssertionError("No row " + title);
    }

    static List<String> titles(MyBooksFragment tab) {
        RecyclerView list = list(tab);
        AppRun.layOut(list, 1080, 20000);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(((TextView) list.getChildAt(i).findViewById(R.id.library_book_title)).getText().toString());
        }
        return titles;
    }

    @Test
    public void allEbooksPagesByTwelveAndFiltersBySubject() throws Exception {
        JSONObject data = AppRun.data();
        JSONArray catalogue = data.getJSONArray("catalogue");
        JSONArray library = data.getJSONArray("users").getJSONObject(0).getJSONArray("library");
        // The seed library has 3 books, so adding 21 gives 24: two full pages of 12, with a third
        // request at skip 24 returning nothing.
        for (int i = 1; i <= 21; i++) {
            // Formats i with two digits, giving 21 distinct ids with the same prefix.
            String id = String.format("7b1c0c0ffee00000000005%02d", i);
            // The first workbook's author list is an empty array.
            JSONObject authors = new JSONObject().put("galridex:author", i == 1 ? new JSONArray() : "Practice Team");
            catalogue.put(new JSONObject().put("_id", id).put("type", "books").put("title", "Workbook " + i)
                    .put("galridex:resource", new JSONObject().put("id", id).put("galridex:format", "reflow")
                            .put("galridex:title", "Workbook " + i).put("galridex:authors", authors)
                            .put("galridex:subject-category", "Practice")));
            library.put(id);
        }
        // The Chemistry Workbook has no authors.
        for (int i = 0; i < catalogue.length(); i++) {
            // Matches the Chemistry Workbook by its id and replaces its author list with an empty
            // object.
            if (catalogue.getJSONObject(i).getString("_id").equals("6a1c0c0ffee0000000000403")) {
                catalogue.getJSONObject(i).getJSONObject("galridex:resource").put("galridex:authors", new JSONObject());
            }
        }
        HomeScreenActivity home = myBooks(data);
        ((ViewPager) home.findViewById(R.id.organizationLibraryViewPager)).setCurrentItem(2);
        MyBooksFragment all = tab(home, "All eBooks");

        // The first page holds 12 books; showing the last row asks for the next 12 (skip=12).
        assertTrue(AppRun.waitFor(() -> rows(all) >= 12, 10000));
        titles(all);
        assertTrue(AppRun.waitFor(() -> rows(all) == 24, 10000));
        // After the second page the skip count stands at 12, the offset that page was requested
        // with.
        assertEquals(12, all.getSkipCount());
        assertTrue(titles(all).containsAll(List.of("Physics: Motion and Forces", "Workbook 12")));
        // The second page was full, so showing the last row again asks for a third, which is empty: the books stay,
        // with no empty notice over them.
        assertTrue(AppRun.waitFor(() -> all.getSkipCount() == 24 && !MyBookListAdapter.isLoading, 10000));
        assertEquals(24, rows(all));
        assertEquals(View.GONE, all.getView().findViewById(R.id.no_content_button).getVisibility());

        // Subject chips come from the user's books; a chip shows that subject's books only.
        RecyclerView chips = all.getView().findViewById(R.id.book_subject_category_list);
        // Four chips: "All eBooks" followed by the three subjects found among the user's books.
        assertTrue(AppRun.waitFor(() -> chips.getAdapter() != null && chips.getAdapter().getItemCount() == 4, 10000));
        // The chip list is laid out 2000 px wide so all four chips get views to read.
        AppRun.layOut(chips, 2000, 200);
        List<String> chipTitles = new ArrayList<>();
        View science = null;
        for (int i = 0; i < chips.getChildCount(); i++) {
            TextView chip = chips.getChildAt(i).findViewById(R.id.store_category_tag_text);
            chipTitles.add(chip.getText().toString());
            // The chip view is kept for clicking; the assertEquals on the titles below ensures it
            // was found before it is used.
            if (chip.getText().toString().equals("Science")) {
                science = chip;
            }
        }
        assertEquals(List.of("All eBooks", "Science", "Literature", "Practice"), chipTitles);
        science.performClick();
        assertTrue(AppRun.waitFor(() -> rows(all) == 2, 10000));
        // Of the 24 books only these two have the Science subject.
        assertEquals(List.of("Physics: Motion and Forces", "Chemistry Workbook"), titles(all));
        // Its row, bound before to a workbook with an author, shows none.
        assertEquals("", ((TextView) row(all, "Chemistry Workbook").findViewById(R.id.library_book_author)).getText().toString());
    }

    @Test
    public void emptyTabsOfferTheirWayOn() throws Exception {
        JSONObject data = AppRun.data();
        JSONArray library = data.getJSONArray("users").getJSONObject(0).getJSONArray("library");
        // The loop runs backwards so that remove(i) shifts only entries already checked. It drops
        // every library id with that prefix, which leaves the user with no books, as the 0 rows
        // below show.
        for (int i = library.length() - 1; i >= 0; i--) {
            if (library.getString(i).startsWith("6a1c0c0ffee00000000004")) {
                library.remove(i);
            }
        }
        HomeScreenActivity home = myBooks(data);
        ViewPager pager = home.findViewById(R.id.organizationLibraryViewPager);

        // Recent: nothing opened yet; its button leads to the access code screen.
        Button recent = tab(home, "Recent").getView().findViewById(R.id.no_content_button);
        assertTrue(AppRun.waitFor(() -> recent.getVisibility() == View.VISIBLE, 10000));
        assertEquals("Apply Access Code", recent.getText().toString());
        recent.performClick();
        // nextStarted returns the intent the app started; the activity itself is not run, only its
        // class is checked.
        Intent next = AppRun.nextStarted(5000);
        assertEquals(RedeemCouponActivity.class.getName(), next.getComponent().getClassName());

        // Downloaded: nothing downloaded; its button moves to All eBooks.
        Button downloaded = tab(home, "Downloaded").getView().findViewById(R.id.no_content_button);
        assertTrue(AppRun.waitFor(() -> downloaded.getVisibility() == View.VISIBLE, 10000));
        assertEquals("Download Now", downloaded.getText().toString());
        downloaded.performClick();
        // Index 2 is the "All eBooks" page, so the button only moves the pager.
        assertEquals(2, pager.getCurrentItem());

        // All eBooks: no books; its button opens the store.
        Button all = tab(home, "All eBooks").getView().findViewById(R.id.no_content_button);
        assertTrue(AppRun.waitFor(() -> all.getVisibility() == View.VISIBLE, 10000));
        assertEquals(0, rows(tab(home, "All eBooks")));
        all.performClick();
        assertTrue(AppRun.waitFor(() -> "Store".equals(home.getTitle().toString()), 10000));
    }

    /** The id of the download the app has pending (saved in its preferences when it asked the platform). */
    static long pendingDownload() {
        SessionUtility prefs = SessionUtility.getInstance(RuntimeEnvironment.getApplication());
        // An empty string means no download is pending, so the poll waits up to 5 s for the app to
        // save one.
        assertTrue(AppRun.waitFor(() -> !prefs.getPendingDownloadId().isEmpty(), 5000));
        try {
            // The saved value is a JSON object whose download_id is a string, parsed here to the
            // platform's long id.
            return Long.parseLong(new JSONObject(prefs.getPendingDownloadId()).getString("download_id"));
        } catch (org.json.JSONException e) {
            // JSONException is checked, so it is wrapped in an AssertionError so that callers need
            // not declare it.
            throw new AssertionError(e);
        }
    }

    /**
     * Completes a download as the platform would: the bytes at the request's URL written where the
     * request asked, the request marked successful and the completion broadcast sent.
     */
    static File completeDownload(long id) throws Exception {
        DownloadManager manager = (DownloadManager) RuntimeEnvironment.getApplication().getSystemService(Context.DOWNLOAD_SERVICE);
        DownloadManager.Request request = shadowOf(manager).getRequest(id);
        // The file is written where the app asked the platform to put it; mkdirs creates any
        // folder of that path not yet there.
        File file = new File(shadowOf(request).getDestination().getPath());
        file.getParentFile().mkdirs();
        // The bytes come from the request's own URL, as served by the backend, so the archive is
        // the one the app asked for.
        try (InputStream in = new URL(shadowOf(request).getUri().toString()).openStream()) {
            Files.write(file.toPath(), in.readAllBytes());
        }
        // The status is set before the broadcast, so the app's receiver finds the request already
        // successful when it queries it.
        shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        return file;
    }

    /** The devices holding a slot of this book on the replacement. */
    static JSONArray slotsOf(String bookId) throws Exception {
        // downloadedBooks holds objects of bookId and a deviceId array. A missing array or an
        // unknown book gives an empty array, and the first entry matching the book wins.
        JSONArray slots = backend.state().user("asha@learn.example").optJSONArray("downloadedBooks");
        for (int i = 0; slots != null && i < slots.length(); i++) {
            if (slots.getJSONObject(i).getString("bookId").equals(bookId)) {
                return slots.getJSONObject(i).getJSONArray("deviceId");
            }
        }
        return new JSONArray();
    }

    static String buttonText(MyBooksFragment tab, String title) {
        // Reads the download button's label (Download, Downloading or Remove), which shows the
        // book's download state.
        return ((Button) row(tab, title).findViewById(R.id.library_button_download)).getText().toString();
    }

    @Test
    public void downloadTakesADeviceSlotAndRemoveFreesItAndDeletesTheFiles() throws Exception {
        JSONObject data = AppRun.data();
        // A book whose id, 402, is part of the Tales' id.
        data.getJSONArray("catalogue").put(new JSONObject().put("_id", "402").put("type", "books").put("title", "Hill Walks")
                .put("galridex:resource", new JSONObject().put("id", "402").put("galridex:format", "reflow")
                        .put("galridex:title", "Hill Walks").put("galridex:authors", new JSONObject())
                        .put("galridex:subject-category", "Literature")));
        data.getJSONArray("users").getJSONObject(0).getJSONArray("library").put("402");
        // Hill Walks gets the Tales' contents as its own, so its download unpacks a real package
        // too.
        data.getJSONObject("bookContents").put("402", data.getJSONObject("bookContents").getJSONObject("6a1c0c0ffee0000000000402"));
        HomeScreenActivity home = myBooks(data);
        ((ViewPager) home.findViewById(R.id.organizationLibraryViewPager)).setCurrentItem(2);
        MyBooksFragment all = tab(home, "All eBooks");
        // The 3 seed books plus Hill Walks make 4 rows.
        assertTrue(AppRun.waitFor(() -> rows(all) == 4, 10000));

        row(all, "Tales from the Hills").findViewById(R.id.library_button_download).performClick();
        long id = pendingDownload();
        DownloadManager manager = (DownloadManager) home.getSystemService(Context.DOWNLOAD_SERVICE);
        String url = shadowOf(shadowOf(manager).getRequest(id)).getUri().toString();
        // The download URL carries the book's full id and this device's id as a query parameter.
        assertTrue(url, url.startsWith("https://learn.publisher.example/readerapi/v3/offline/book/6a1c0c0ffee0000000000402/download?deviceId="));
        // The row shows "Downloading" as soon as the request is made, before any bytes arrive.
        assertEquals("Downloading", buttonText(all, "Tales from the Hills"));

        File spk = completeDownload(id);
        assertTrue(AppRun.waitFor(() -> buttonText(all, "Tales from the Hills").equals("Remove"), 10000));
        // An unpacked book lives in a folder named like its package without ".spk", and the
        // package file is deleted once unpacked.
        File folder = new File(spk.getPath().replace(".spk", ""));
        assertFalse(spk.exists());
        assertTrue(new File(folder, "toc.json").exists());
        String device = Utility.getDeviceId(home);
        // The backend now records this device, and only this device, as holding the Tales' one
        // slot.
        assertEquals(new JSONArray().put(device).toString(), slotsOf("6a1c0c0ffee0000000000402").toString());

        // A second download of a book whose id is contained in the Tales' id must complete on its
        // own, without touching the Tales' row or slot.
        row(all, "Hill Walks").findViewById(R.id.library_button_download).performClick();
        completeDownload(pendingDownload());
        assertTrue(AppRun.waitFor(() -> buttonText(all, "Hill Walks").equals("Remove"), 10000));

        // The Downloaded tab now lists both books.
        ((ViewPager) home.findViewById(R.id.organizationLibraryViewPager)).setCurrentItem(1);
        MyBooksFragment downloaded = tab(home, "Downloaded");
        assertTrue(AppRun.waitFor(() -> rows(downloaded) == 2, 10000));
        // The Downloaded tab lists the books in the order they were downloaded.
        assertEquals(List.of("Tales from the Hills", "Hill Walks"), titles(downloaded));

        // Remove, confirmed: the slot is freed, the files are deleted and the row turns back to Download.
        row(downloaded, "Tales from the Hills").findViewById(R.id.library_button_download).performClick();
        // Remove asks for confirmation first; the neutral button of the latest dialog confirms it.
        android.app.AlertDialog confirm = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(android.content.DialogInterface.BUTTON_NEUTRAL).performClick();
        // The Downloaded list drops from 2 rows to 1, leaving Hill Walks.
        assertTrue(AppRun.waitFor(() -> rows(downloaded) == 1, 10000));
        assertEquals("Book removed from the device.", ShadowToast.getTextOfLatestToast());
        assertEquals("[]", slotsOf("6a1c0c0ffee0000000000402").toString());
        assertFalse(folder.exists());
        ((ViewPager) home.findViewById(R.id.organizationLibraryViewPager)).setCurrentItem(2);
        // Back on All eBooks, the Tales' row offers Download again.
        assertTrue(AppRun.waitFor(() -> buttonText(all, "Tales from the Hills").equals("Download"), 10000));

        // An archive that arrives corrupt fails the download: no slot is taken and the row offers Download again.
        row(all, "Tales from the Hills").findViewById(R.id.library_button_download).performClick();
        long brokenId = pendingDownload();
        DownloadManager.Request broken = shadowOf(manager).getRequest(brokenId);
        File brokenSpk = new File(shadowOf(broken).getDestination().getPath());
        brokenSpk.getParentFile().mkdirs();
        // The file is marked successful though its bytes are no archive, so the failure can come
        // only from unpacking.
        Files.write(brokenSpk.toPath(), "not an archive".getBytes(StandardCharsets.UTF_8));
        shadowOf(broken).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        home.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, brokenId));
        assertTrue(AppRun.waitFor(() -> buttonText(all, "Tales from the Hills").equals("Download"), 10000));
        // The failed unpack leaves the backend with no device for this book.
        assertEquals("[]", slotsOf("6a1c0c0ffee0000000000402").toString());
    }

    @Test
    public void downloadIsRefusedPastTheDeviceLimitAndWhileAnotherRuns() throws Exception {
        JSONObject data = AppRun.data();
        // The user already holds this book's one slot on a different device.
        data.getJSONArray("users").getJSONObject(0).put("downloadedBooks", new JSONArray().put(new JSONObject()
                .put("bookId", "6a1c0c0ffee0000000000401").put("deviceId", new JSONArray().put("another-device"))));
        HomeScreenActivity home = myBooks(data);
        ((ViewPager) home.findViewById(R.id.organizationLibraryViewPager)).setCurrentItem(2);
        MyBooksFragment all = tab(home, "All eBooks");
        // The 3 seed books are listed.
        assertTrue(AppRun.waitFor(() -> rows(all) == 3, 10000));

        // The one device this book may be on is another one.
        row(all, "Physics: Motion and Forces").findViewById(R.id.library_button_download).performClick();
        android.app.AlertDialog refused = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        // The refusal is shown in a dialog, and no request reaches the DownloadManager.
        assertEquals("Download failed", shadowOf(refused).getTitle().toString());
        assertTrue(shadowOf(refused).getMessage().toString().contains("You can download this book on 1 device only."));
        assertEquals("Download", buttonText(all, "Physics: Motion and Forces"));
        SessionUtility prefs = SessionUtility.getInstance(home);
        // An empty pending id means no request was saved for the refused book.
        assertTrue(prefs.getPendingDownloadId().isEmpty());

        // One download at a time.
        row(all, "Tales from the Hills").findViewById(R.id.library_button_download).performClick();
        long first = pendingDownload();
        row(all, "Chemistry Workbook").findViewById(R.id.library_button_download).performClick();
        // A second click while one download is pending only shows a toast.
        assertEquals(home.getString(R.string.download_in_progress_alert), ShadowToast.getTextOfLatestToast());
        // The pending id is still the first download's, so the second click queued nothing.
        assertEquals(first, pendingDownload());
        assertEquals("Download", buttonText(all, "Chemistry Workbook"));
    }

    @Test
    public void downloadedPdfBookStopsAtTheKeyStep() throws Exception {
        // A PDF book in the seed data is the Chemistry Workbook, downloaded here like any other
        // book.
        HomeScreenActivity home = myBooks(AppRun.data());
        ((ViewPager) home.findViewById(R.id.organizationLibraryViewPager)).setCurrentItem(2);
        MyBooksFragment all = tab(home, "All eBooks");
        assertTrue(AppRun.waitFor(() -> rows(all) == 3, 10000));
        // Not downloaded, a PDF book has no Read button.
        assertEquals(View.GONE, row(all, "Chemistry Workbook").findViewById(R.id.library_button_read).getVisibility());

        row(all, "Chemistry Workbook").findViewById(R.id.library_button_download).performClick();
        // The package is completed through the same platform path as the other downloads.
        File spk = completeDownload(pendingDownload());
        assertTrue(AppRun.waitFor(() -> buttonText(all, "Chemistry Workbook").equals("Remove"), 10000));
        // A PDF book stays in its package.
        assertTrue(spk.exists());

        row(all, "Chemistry Workbook").findViewById(R.id.library_button_read).performClick();
        Intent open = AppRun.nextStarted(5000);
        assertEquals(MainPdfReaderActivity.class.getName(), open.getComponent().getClassName());
        Activity reader = AppRun.start(open);
        // The package's keys come from the native key library, which is not there: the reader
        // shows its error and opens no document.
        assertTrue(AppRun.waitFor(() -> home.getString(R.string.error_message).equals(ShadowToast.getTextOfLatestToast()), 10000));
        PDFView pdf = reader.findViewById(R.id.pdfView);
        assertEquals(0, pdf.getPageCount());
    }

    /** The native key library's answer here (none), noting the PDF books whose file-name key is asked for. */
    @Implements(PdfFileDecryptManager.class)
    public static class PdfKeyAsked {
        /**
         * Static, and filled by every call while this shadow is active; the test that uses it
         * clears it before the step it checks.
         */
        static final List<String> books = new ArrayList<>();

        @Implementation
        protected String generateFilenameDecryptKeyFromJNI(String id) {
            books.add(id);
            return null;
        }
    }

    @Test
    @Config(shadows = PdfKeyAsked.class)
    public void downloadedPdfBookLeftAndOpenedAgainReadsItsPackageAgain() throws Exception {
        HomeScreenActivity home = myBooks(AppRun.data());
        ((ViewPager) home.findViewById(R.id.organizationLibraryViewPager)).setCurrentItem(2);
        MyBooksFragment all = tab(home, "All eBooks");
        assertTrue(AppRun.waitFor(() -> rows(all) == 3, 10000));
        row(all, "Chemistry Workbook").findViewById(R.id.library_button_download).performClick();
        completeDownload(pendingDownload());
        assertTrue(AppRun.waitFor(() -> buttonText(all, "Chemistry Workbook").equals("Remove"), 10000));

        // The book is opened, stops at its key step and is left.
        row(all, "Chemistry Workbook").findViewById(R.id.library_button_read).performClick();
        // Built through a controller so that this first reader can be taken down fully before the
        // book is opened again.
        ActivityController<MainPdfReaderActivity> first = Robolectric.buildActivity(MainPdfReaderActivity.class, AppRun.nextStarted(5000)).setup();
        assertTrue(AppRun.waitFor(() -> home.getString(R.string.error_message).equals(ShadowToast.getTextOfLatestToast()), 10000));
        // Pause, stop and destroy end the first reader, so the second open starts a new activity.
        first.pause().stop().destroy();

        // Opened again, its package is read again.
        PdfKeyAsked.books.clear();
        row(all, "Chemistry Workbook").findViewById(R.id.library_button_read).performClick();
        AppRun.start(AppRun.nextStarted(5000));
        assertTrue(AppRun.waitFor(() -> !PdfKeyAsked.books.isEmpty(), 10000));
        // Exactly one key request, for the Chemistry Workbook's id, shows the package was read
        // again.
        assertEquals(List.of("6a1c0c0ffee0000000000403"), PdfKeyAsked.books);
    }

    @Test
    public void bookRemovedFromThisDeviceWhileSignedOutIsDeletedAtTheNextSignIn() throws Exception {
        HomeScreenActivity home = myBooks(AppRun.data());
        ((ViewPager) home.findViewById(R.id.organizationLibraryViewPager)).setCurrentItem(2);
        MyBooksFragment all = tab(home, "All eBooks");
        assertTrue(AppRun.waitFor(() -> rows(all) == 3, 10000));
        row(all, "Tales from the Hills").findViewById(R.id.library_button_download).performClick();
        File spk = completeDownload(pendingDownload());
        assertTrue(AppRun.waitFor(() -> buttonText(all, "Tales from the Hills").equals("Remove"), 10000));
        File folder = new File(spk.getPath().replace(".spk", ""));
        assertTrue(new File(folder, "toc.json").exists());

        // Signed out, the book's slot on this device is freed; the next sign-in finds it gone.
        shadowOf(home).clickMenuItem(R.id.action_logout);
        // Logging out starts the login screen, which the test starts itself and fills in.
        Activity login = AppRun.start(AppRun.nextStarted(10000));
        // The backend's slots are emptied while the user is signed out, so the next sign-in finds
        // no slot for this device.
        backend.state().user("asha@learn.example").put("downloadedBooks", new JSONArray());
        ((EditText) login.findViewById(R.id.emailId)).setText("asha@learn.example");
        ((EditText) login.findViewById(R.id.password)).setText("asha-secret-1");
        login.findViewById(R.id.loginButton).performClick();
        AppRun.reach(login, HomeScreenActivity.class);

        // On that sign-in the app sees the book no longer held on this device and deletes its
        // unpacked folder.
        assertFalse(folder.exists());
    }
}
