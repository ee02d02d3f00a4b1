/*
 * Shows one PDF section in a PDFView. onCreateView reads the page id and book id from the fragment
 * arguments and starts PageLoaderTask. For full books the task gets the section's bytes from
 * PdfReaderActivity.getSection. For samples it downloads them. It then renders them vertically,
 * and a tap toggles the activity's action bar. The task is cancelled when the view is destroyed.
 */
package com.galridex.reader.fragments;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.github.barteksc.pdfviewer.PDFView;
import com.github.barteksc.pdfviewer.listener.OnTapListener;
import com.galridex.reader.activity.PdfReaderActivity;
import com.galridex.reader.network.ApiClient;
import com.ziaias.courses.R;

import java.io.IOException;
import java.util.HashMap;

public class PdfViewerFragment extends Fragment {

    private PdfReaderActivity mActivity;
    private PDFView pdfView;
    private LinearLayout mProgressbarLayout;

    private String mBookIdExist = "";

    private PageLoaderTask pageLoadertask;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host must be a PdfReaderActivity; the tap handler calls toggleActionBar on it.
        mActivity = (PdfReaderActivity)activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.pdf_viewer_fragment, container, false);
        this.pdfView = rootView.findViewById(R.id.pdfView);
        mProgressbarLayout = (LinearLayout)rootView.findViewById(R.id.progress_bar_layout);

        // Without arguments the task runs with an empty page id and position -1.
        String pageId = "";
        int pos = -1;
        Bundle args = getArguments();
        if(args != null) {
            pageId  = args.getString("PAGE_ID");
            // The book id is only used by the sample download URL.
            mBookIdExist  = args.getString("BOOK_ID_EXIST");
            pos = args.getInt("POSITION");
        }

        // A new task starts every time the view is created, so a recreated view loads its section
        // again.
        pageLoadertask = new PageLoaderTask(pos);
        pageLoadertask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, pageId);

        return rootView;
    }

    @Override
    public void onDestroyView() {
        if (pageLoadertask != null){
            pageLoadertask.cancel(true);
        }
        super.onDestroyView();
    }

    private class PageLoaderTask extends AsyncTask<String, Void, byte[]> {

        int pos;

        public PageLoaderTask(int pos){
            this.pos = pos;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mProgressbarLayout.setVisibility(View.VISIBLE);
        }

        @Override
        protected byte[] doInBackground(String... params) {

            // Stays null when there is no data or the download throws; onPostExecute then shows
            // the error toast.
            byte[] section = null;

            if (!PdfReaderActivity.isSample) {
                section = PdfReaderActivity.getSection(params[0]);
            } else {

                HashMap<String, String> map = new HashMap<String, String>();

                try {
                    // Sample sections are fetched as raw bytes, with the book id and page id as
                    // URL path segments.
                    section = ApiClient.doGetByteRequest("free/pdf/books/" + mBookIdExist + "/" + params[0], map);

                } catch (IllegalStateException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }

            }

            return section;
        }

        @Override
        protected void onPostExecute(final byte[] section) {
            super.onPostExecute(section);

            // Null bytes skip rendering; in every outcome the progress layout is hidden at the
            // end.
            if(section != null){
                try {

                    // Renders from memory, starting at the first page of the bytes passed in.
                    pdfView.fromBytes(section)  // all pages are displayed by default
                            .enableSwipe(false) // allows to block changing pages using swipe
                            .swipeHorizontal(false)
                            .enableDoubletap(true)
                            .pageSnap(false) // snap pages to screen boundaries
                            .autoSpacing(true) // add dynamic spacing to fit each page on its own on the screen
                            .pageFling(false) // make a fling change only a single page like ViewPager
                            .defaultPage(0)
                            .enableDoubletap(true)
                            .onTap(new OnTapListener() {
                                @Override
                                public boolean onTap(MotionEvent e) {
                                    mActivity.toggleActionBar();
                                    // Returning false means the tap is not reported as handled to
                                    // the viewer.
                                    return false;
                                }
                            })
                            .load();
                } catch (Exception ex){
                    // Any exception while setting up rendering shows the same short error toast as
                    // missing data.
                    Toast.makeText(mActivity, mActivity.getResources().getString(R.string.error_message), Toast.LENGTH_SHORT).show();

                }


            }else {
                Toast.makeText(mActivity, mActivity.getResources().getString(R.string.error_message), Toast.LENGTH_SHORT).show();
            }
            mProgressbarLayout.setVisibility(View.GONE);
        }
    }
}
