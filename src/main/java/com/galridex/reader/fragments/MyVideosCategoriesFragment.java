/*
 * Shows a vertical list of categories passed in through fragment arguments and, when one is
 * tapped, replaces the host activity with LibraryVideoCategoryActivity carrying that category's
 * title. onCreateView builds the list and keeps the arguments bundle. onActivityCreated then reads
 * the categories, breadcrumb, query, type and level from that bundle and binds the adapter, so the
 * view must exist before the arguments are read. Type, level, query and breadcrumb pass to the
 * next screen unchanged.
 */
package com.galridex.reader.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.galridex.reader.activity.LibraryVideoCategoryActivity;
import com.galridex.reader.adapters.StoreItemVerticalListAdapter;
import com.galridex.reader.entities.StoreCategoryEntity;
import com.ziaias.courses.R;

import java.util.ArrayList;

public class MyVideosCategoriesFragment extends Fragment implements StoreItemVerticalListAdapter.OnItemClickListener {
	private ArrayList<StoreCategoryEntity> mCategories;
	private RecyclerView mCategoriesList;
	private ArrayList<String> mBreadCrum = new ArrayList<String>();
	Bundle args;
	private String mType = "";
	private int mLevel = 1;
	private String mQueryData = "";

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.store_categories_fragment, container, false);

		mCategoriesList = (RecyclerView) view.findViewById(R.id.store_categories_list);
		mCategoriesList.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));

		args = getArguments();

		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		if (args != null) {
			// A missing ITEM_VRT_LIST key leaves this field null, and that null is what the
			// adapter receives.
			mCategories = (ArrayList<StoreCategoryEntity>) args.getSerializable("ITEM_VRT_LIST");
			mBreadCrum = args.getStringArrayList("BREAD_CRUM");
			mQueryData = args.getString("QUERY_DATA");
			mType = args.getString("ITEM_TYPE");
			// getInt returns 0 when ITEM_LEVEL is absent, so the default of 1 is replaced by 0
			// whenever a bundle exists.
			mLevel = args.getInt("ITEM_LEVEL");

		}

		StoreItemVerticalListAdapter adapter = new StoreItemVerticalListAdapter(getActivity(), mCategories, this);
		mCategoriesList.setAdapter(adapter);
	}

	@Override
	public void onItemClick(StoreCategoryEntity item) {
		Intent intent = new Intent(getActivity(), LibraryVideoCategoryActivity.class);
		intent.putExtra("ITEM_TYPE", mType);
		intent.putExtra("ITEM_LEVEL", mLevel);
		intent.putExtra("ITEM_TITLE", item.getTitle());
		intent.putExtra("QUERY_DATA", mQueryData);
		intent.putStringArrayListExtra("BREAD_CRUM", mBreadCrum);
		// The host activity is finished before the new one starts, so Back from the category
		// screen does not come back here.
		getActivity().finish();
		getActivity().startActivity(intent);
	}
}
