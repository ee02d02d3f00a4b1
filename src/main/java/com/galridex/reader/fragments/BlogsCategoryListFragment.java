/*
 * Shows the categories passed under BLOG_CATEGORIES_LIST as a vertical list. When that list is
 * empty, it shows a no-data message and icon instead. Tapping a category opens the category
 * activity for that title.
 */
package com.galridex.reader.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.galridex.reader.activity.BlogsCategoryListActivity;
import com.galridex.reader.adapters.StoreItemVerticalListAdapter;
import com.galridex.reader.entities.StoreCategoryEntity;
import com.ziaias.courses.R;

import java.util.ArrayList;

public class BlogsCategoryListFragment extends Fragment implements StoreItemVerticalListAdapter.OnItemClickListener {

    private RecyclerView mCategoriesList;
    private TextView noNewsTextView;
    private ImageView mNoContentIcon;

    /**
     * Starts empty, so the size check below shows the empty state when no arguments were given.
     */
    private ArrayList<StoreCategoryEntity> mCategories = new ArrayList<>();
    private Bundle args;
    private StoreItemVerticalListAdapter mAdapter;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.rss_item_list, container, false);
        mCategoriesList = (RecyclerView) rootView.findViewById(R.id.rss_item_list);
        noNewsTextView = (TextView) rootView.findViewById(R.id.rss_no_news);
        mNoContentIcon = (ImageView) rootView.findViewById(R.id.empty_list_icon);
        return rootView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        args = getArguments();
        // Without arguments, no adapter is attached and the empty-state message and icon are
        // shown.
        if (args != null) {
            mCategories = (ArrayList<StoreCategoryEntity>) args.getSerializable("BLOG_CATEGORIES_LIST");
            mAdapter = new StoreItemVerticalListAdapter(getActivity(), mCategories, this);
            mCategoriesList.setLayoutManager(new LinearLayoutManager(getActivity(), RecyclerView.VERTICAL, false));
            mCategoriesList.setAdapter(mAdapter);

        }
        // The empty state is decided once here, from the list as it was received.
        if (mCategories.size() > 0) {
            noNewsTextView.setVisibility(View.GONE);
            mNoContentIcon.setVisibility(View.GONE);
        } else {
            noNewsTextView.setText(getActivity().getString(R.string.no_data_message));
            noNewsTextView.setVisibility(View.VISIBLE);
            mNoContentIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_no_data_large));
            mNoContentIcon.setVisibility(View.VISIBLE);
        }

    }

    @Override
    public void onItemClick(StoreCategoryEntity category) {
        Intent newsIntent = new Intent(getActivity(), BlogsCategoryListActivity.class);
        // Only the category title is passed on, under the "category" key.
        newsIntent.putExtra("category", category.getTitle().toString());
        startActivity(newsIntent);
    }
}
