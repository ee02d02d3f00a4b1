/*
 * Shows a vertical list of store categories handed in through the fragment arguments, and on a tap
 * replaces the host activity with a new StoreCategoryActivity for the chosen category. The
 * arguments are captured in onCreateView but applied only in onActivityCreated, after the
 * RecyclerView and its layout manager exist. The type, level, query data and breadcrumb pass to
 * the next screen unchanged; only the tapped item's title varies per tap.
 */
package com.galridex.reader.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.galridex.reader.activity.StoreCategoryActivity;
import com.galridex.reader.adapters.StoreItemVerticalListAdapter;
import com.galridex.reader.entities.StoreCategoryEntity;
import com.ziaias.courses.R;

import java.util.ArrayList;

public class StoreCategoriesFragment extends Fragment implements StoreItemVerticalListAdapter.OnItemClickListener {

    /**
     * Captured in onCreateView and read in onActivityCreated; null when the fragment was created
     * without arguments, in which case the field defaults below remain.
     */
    Bundle args;
    private RecyclerView mCategoriesList;
    private ArrayList<StoreCategoryEntity> mCategories;
    private ArrayList<String> mBreadCrum = new ArrayList<>();
    private String mType = "";
    private int mLevel = 1;
    private String mQueryData = "";

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.store_categories_fragment, container, false);
        mCategoriesList = (RecyclerView) view.findViewById(R.id.store_categories_list);
        mCategoriesList.setLayoutManager(new LinearLayoutManager(getActivity(), RecyclerView.VERTICAL, false));
        args = getArguments();
        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (args != null) {
            mCategories = (ArrayList<StoreCategoryEntity>) args.getSerializable("ITEM_VRT_LIST");
            mBreadCrum = args.getStringArrayList("BREAD_CRUM");
            mQueryData = args.getString("QUERY_DATA");
            mType = args.getString("ITEM_TYPE");
            // Bundle getters return null or 0 for a missing key, so once arguments exist, an
            // absent key replaces the defaults of an empty string and level 1.
            mLevel = args.getInt("ITEM_LEVEL");
        }

        StoreItemVerticalListAdapter adapter = new StoreItemVerticalListAdapter(getActivity(), mCategories, this);
        mCategoriesList.setAdapter(adapter);
    }

    @Override
    public void onItemClick(StoreCategoryEntity obj) {
        Intent hIntent = new Intent(getActivity(), StoreCategoryActivity.class);

        hIntent.putExtra("ITEM_TYPE", mType);
        hIntent.putExtra("ITEM_LEVEL", mLevel);

        hIntent.putExtra("ITEM_TITLE", obj.getTitle());
        hIntent.putExtra("QUERY_DATA", mQueryData);
        hIntent.putStringArrayListExtra("BREAD_CRUM", mBreadCrum);


        (getActivity()).finish();
        // The host activity is finished just before the new one starts, so back navigation from
        // the next category screen does not return to this list.
        getActivity().startActivity(hIntent);
    }

}
