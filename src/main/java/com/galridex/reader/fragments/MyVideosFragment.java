/*
 * Shows a grid of video items passed in through fragment arguments and opens the one that is
 * tapped. onAttach keeps the host activity, and onCreateView builds the grid with a column count
 * taken from resources and hides the progress bar. onActivityCreated binds a VideoListAdapter only
 * when the arguments hold ITEM_LIST. A tap sends a URL containing the youtube.com string to a web
 * view screen. Every other URL goes to VideoPlayerActivity2 with session, user and organisation
 * ids added as query parameters.
 */
package com.galridex.reader.fragments;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.reader.activity.SecondaryWebViewActivity;
import com.galridex.reader.activity.VideoPlayerActivity2;
import com.galridex.reader.adapters.VideoListAdapter;
import com.galridex.reader.entities.BookEntity;
import com.ziaias.courses.R;

import java.util.ArrayList;

/**
 * Fragment capable of showing videos
 */
public class MyVideosFragment extends Fragment implements VideoListAdapter.OnItemClickListener {

	private RecyclerView bsVideosGridView;
	/**
	 * Kept from onAttach and used as the Context for the adapter and for both intents.
	 */
	private Activity mActivity;
	private ArrayList<BookEntity> mItemsList = new ArrayList<>();
	private VideoListAdapter mAdapter;
	private Bundle args;
	private String mQueryData = "";
	private String mLevel = "";
	private String mType = "";
	private ProgressBar mProgressBar;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		this.mActivity = activity;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The fragment object survives configuration changes, so fields such as mItemsList keep
		// their values, while onCreateView still inflates fresh views each time.
		setRetainInstance(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.store_videos_grid_layout, container, false);
		bsVideosGridView = (RecyclerView) view.findViewById(R.id.videos_gridview);
		mProgressBar = (ProgressBar) view.findViewById(R.id.video_progress_bar);
		mProgressBar.setVisibility(View.GONE);

		bsVideosGridView.setLayoutManager(new GridLayoutManager(getActivity(), getResources().getInteger(R.integer.video_columns_count_extra)));

		args = getArguments();

		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Without ITEM_LIST no adapter is set and the grid stays empty; the type, query and level
		// fields keep their empty defaults.
		if (args != null && args.containsKey("ITEM_LIST")) {
			mItemsList = (ArrayList<BookEntity>) args.getSerializable("ITEM_LIST");
			mType = args.getString("ITEM_TYPE");
			mQueryData = args.getString("OUERY_DATA");
			mLevel = args.getString("ITEM_LEVEL");
			mAdapter = new VideoListAdapter(mActivity, mItemsList, this);
			bsVideosGridView.setAdapter(mAdapter);
		}

	}

	@Override
	public void onItemClick(BookEntity item) {

		// contains is called on the URL directly, so every item reaching this method must carry a
		// non-null video URL.
		if (item.getVideoUrl().contains("youtube.com")) {
			Intent i = new Intent(mActivity, SecondaryWebViewActivity.class);
			i.putExtra("url_extra", item.getVideoUrl());
			// The web view screen gets the id, title and type as separate extras, because its URL
			// is passed without the session parameters.
			i.putExtra("video_id", item.getBookId());
			i.putExtra("video_title", item.getTitle());
			i.putExtra("video_type", item.getBookType());
			startActivity(i);

		} else {
			// The ids are read at tap time from the shared ApplicationLevel instance, so the
			// values current at the tap are the ones sent.
			ApplicationLevel appLevel = ApplicationLevel.getInstance();
			// The parameters are appended to any existing query string, and the values are URL-encoded.
			startActivity(new Intent(mActivity, VideoPlayerActivity2.class)
					.setData(Uri.parse(item.getVideoUrl()).buildUpon()
							.appendQueryParameter("authToken", String.valueOf(appLevel.getSessionId()))
							.appendQueryParameter("userId", String.valueOf(appLevel.getUserId_2()))
							.appendQueryParameter("orgId", String.valueOf(appLevel.getOrgId()))
							.appendQueryParameter("mobile", "mobile").build())
					.putExtra("ITEM_ID", item.getBookId()).putExtra("ITEM_TITLE", item.getTitle()).putExtra("ITEM_TYPE", item.getBookType())
					.setAction("com.google.android.exoplayer.demo.action.VIEW"));

		}
	}

}
