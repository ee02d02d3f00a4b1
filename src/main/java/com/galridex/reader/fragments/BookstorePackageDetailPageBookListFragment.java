/*
 * Shows, in a grid, the courses or e-books of the package whose id is read from
 * StorePackageDetailActivity.packageId when this fragment is constructed. The "ITEM_TYPE"
 * argument, compared case-insensitively with "courses" or "eBooks", chooses the request path,
 * where the item id comes from, which field fills the publisher, and the cover URL.
 * onActivityCreated binds the adapter to mBookList and, if that list is empty, starts
 * LoadPackageBooks. The task builds entities into its own list in the background, and
 * onPostExecute appends them to the adapter's list on the main thread. Request and JSON errors are
 * only logged.
 */
package com.galridex.reader.fragments;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.galridex.reader.activity.StorePackageDetailActivity;
import com.galridex.reader.adapters.StorePackageDetailPageBookListAdapter;
import com.galridex.reader.entities.BookEntity;
import com.galridex.reader.network.ApiClient;
import com.galridex.reader.network.ServiceResponse;
import com.galridex.reader.utility.Utility;
import com.ziaias.courses.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BookstorePackageDetailPageBookListFragment extends Fragment {

    public RecyclerView bsBooksGridView;
    /**
     * Set in onAttach and passed to the adapter as its context.
     */
    public Activity mActivity;
    private StorePackageDetailPageBookListAdapter mAdapter;
    public ProgressBar mProgressBar;
    /**
     * Taken from the "ITEM_TYPE" argument; the task compares it with "courses" and "eBooks", so it
     * must be set before the task runs.
     */
    private String mType;

    LoadPackageBooks mLoadPackageBooks;
    /**
     * Copied from the activity's static field at construction; later changes to that field do not
     * reach this instance.
     */
    String packageId = StorePackageDetailActivity.packageId;
    /**
     * Shared with the adapter; being final, the adapter's reference to it stays the list this
     * fragment fills.
     */
    private final ArrayList<BookEntity> mBookList = new ArrayList<BookEntity>();

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mActivity = activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.bookstore_books_fragment, container, false);
        bsBooksGridView = (RecyclerView) root.findViewById(R.id.bs_books_gridview);
        mProgressBar = (ProgressBar) root.findViewById(R.id.bookstore_progress_bar);
        bsBooksGridView.setLayoutManager(new GridLayoutManager(getActivity(), getResources().getInteger(R.integer.assessment_catagory_columns)));

        return root;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The type is read before the adapter is created because the adapter is given it too.
        Bundle bundle = this.getArguments();
        if (bundle != null) {
            if (bundle.containsKey("ITEM_TYPE")) {
                mType = bundle.getString("ITEM_TYPE");
            }
        }

        mAdapter = new StorePackageDetailPageBookListAdapter(mActivity, mBookList, mType);
        bsBooksGridView.setAdapter(mAdapter);

        if (mBookList.size() == 0) {
            mLoadPackageBooks = new LoadPackageBooks();
            mLoadPackageBooks.execute(packageId);
        } else {
            mProgressBar.setVisibility(View.GONE);

        }
    }

    @Override
    public void onDestroyView() {
        bsBooksGridView = null;
        // Clearing the list makes the next view fetch again.
        mBookList.clear();
        // Cancelling with AsyncTask means onPostExecute is not called, so nothing is added to the
        // list after the view is destroyed.
        if (mLoadPackageBooks != null) {
            mLoadPackageBooks.cancel(true);
        }
        super.onDestroyView();
    }

    private class LoadPackageBooks extends AsyncTask<String, Void, String> {

        private final ArrayList<BookEntity> mLoaded = new ArrayList<BookEntity>();

        @Override
        protected String doInBackground(String... params) {
            // This default remains when the request throws, and the status check below then
            // decides whether anything is parsed.
            ServiceResponse serviceResponse = new ServiceResponse("", Utility.NULL_STATUS_CODE);

            String uri = null;

            HashMap<String, String> postValues = new HashMap<String, String>();
            // For "courses" the path is /packages/<id>/courses; for "eBooks" it is
            // /packages/<id>/books.
            if (mType.equalsIgnoreCase("courses")) {
                uri = "/packages/" + params[0] + "/courses";
            } else if (mType.equalsIgnoreCase("eBooks")) {
                uri = "/packages/" + params[0] + "/books";
            }

            try {
                serviceResponse = ApiClient.doGetRequest(uri, postValues);
            } catch (IllegalStateException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (serviceResponse.getStatusCode() == 200) {
                try {
                    JSONObject jsonObject = new JSONObject(serviceResponse.getResponse());
                    JSONArray jsonArray = jsonObject.getJSONArray("data");

                    for (int i = 0; i < jsonArray.length(); i++) {

                        BookEntity entity = new BookEntity();
                        JSONObject dataObject = jsonArray.getJSONObject(i);
                        JSONObject resourceObj = dataObject.getJSONObject("galridex:resource");
                        entity.setTitle(resourceObj.getString("galridex:title"));
                        // For example, a course whose "_id" is "c7" gets book id "c7" and a cover
                        // URL ending in courses/c7/cover, while an e-book takes its id from the
                        // resource's "id".
                        if (mType.equalsIgnoreCase("courses")) {
                            entity.setBookId(dataObject.getString("_id"));
                            entity.setPublisher(resourceObj.optString("galridex:subject-category", ""));
                            entity.setThumbnailUrl(new StringBuilder()
                                    .append("https://learn.platform.example/readerapi/")
                                    .append("courses").append("/")
                                    .append(dataObject.getString("_id"))
                                    .append("/").append("cover").toString());
                        } else if (mType.equalsIgnoreCase("eBooks")) {
                            entity.setBookId(resourceObj.getString("id"));
                            entity.setAuthor(resourceObj.optString("galridex:authors",""));
                            entity.setPublisher(resourceObj.optString("galridex:publisher",""));
                            entity.setThumbnailUrl(new StringBuilder().append("https://learn.platform.example/readerapi/").append("books").append("/").append(resourceObj.getString("id")).append("/").append("cover").toString());
                        }
                        // Every item is given a price of "0".
                        entity.setPrice("0");
                        mLoaded.add(entity);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            // The return value is unused; results reach the main thread through mLoaded.
            return null;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            // The progress bar is hidden whatever the result, including when nothing was loaded.
            mProgressBar.setVisibility(View.GONE);
            // Appends rather than replaces, which relies on the list having been empty when the
            // task started, as onActivityCreated checks and onDestroyView restores.
            mBookList.addAll(mLoaded);
            // The adapter is refreshed only when rows were loaded.
            if (mBookList != null && mBookList.size() > 0) {
                mAdapter.upDateEntries(mBookList);
            }
        }
    }
}
