/*
 * Shows one of three assessment lists in a single grid RecyclerView: subject categories, upcoming
 * assessments or recent results. The "TAB_TITLE" argument picks the list. onActivityCreated
 * attaches the matching adapter and, if that tab's list is still empty, starts one AsyncTask for
 * it. Each task fetches JSON through ApiClient on a worker thread, refills the shared list field
 * and returns a status string. Its onPostExecute maps that string to a login redirect, a
 * no-connection view, an error toast, or an adapter update or empty-state view. onResume re-checks
 * empty-state visibility, onDestroyView cancels running tasks, and item clicks open chapters or
 * start an assessment load.
 */
package com.galridex.reader.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.galridex.reader.activity.AssessmentChaptersActivity;
import com.galridex.reader.adapters.AssessmentRecentAdapter;
import com.galridex.reader.adapters.LibraryAssessmentCategoryAdapter2;
import com.galridex.reader.adapters.UpcomingAssessmentAdapter;
import com.galridex.reader.entities.AssessmentCategoryEntity;
import com.galridex.reader.entities.AssessmentEntity;
import com.galridex.reader.entities.AssessmentRecentEntity;
import com.galridex.reader.network.ApiClient;
import com.galridex.reader.network.ServiceResponse;
import com.galridex.reader.utility.LoadAssessmentTask;
import com.galridex.reader.utility.SessionUtility;
import com.galridex.reader.utility.Utility;
import com.ziaias.courses.R;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyAssessmentsFragment extends Fragment implements
		LibraryAssessmentCategoryAdapter2.OnItemClickListener,UpcomingAssessmentAdapter.OnItemClickListener {

	/**
	 * The three tab titles are matched exactly against the "TAB_TITLE" argument; any other value
	 * attaches no adapter and starts no task.
	 */
	public static final String ALL_ASSESSMENTS = "All Assessments";
	public static final String RECENT_ASSESSMENTS = "Recent";
	public static final String UPCOMING_ASSESSMENTS="Upcoming";
	/**
	 * Starts empty, which matches none of the titles, so without arguments nothing is loaded and
	 * onResume leaves the empty-state views as they are.
	 */
	public String mCurrentTab = "";

	private TextView mNoContentMessage;
	private ImageView mNoContentIcon;
	private ProgressBar mProgressBar;
	/**
	 * Set only when the attached context is an Activity; the tasks, click handlers and login
	 * redirect all use it.
	 */
	private Activity mActivity;
	private LibraryAssessmentCategoryAdapter2 mAdapter;
	private UpcomingAssessmentAdapter mUpcomingListAdapter;
	private AssessmentRecentAdapter mRecentAssessmentAdapter;
	/**
	 * One reference per task type is kept so a running task can be cancelled before it is
	 * replaced, and again in onDestroyView.
	 */
	private LoadAssessmentCategoryTask mLoadAssessmentDataTask;
	private LoadUpcomingListTask mLoadUpcomingListTask;
	private LoadRecentAssessmentTask mLoadRecentAssessmentTask;



	/**
	 * Shared by all three tabs; the adapter attached to it decides which list is shown.
	 */
	RecyclerView orgAssessmentCategoryGridView;	
	/**
	 * These lists are handed to the adapters by reference and are cleared and refilled in
	 * doInBackground on a worker thread.
	 */
	private ArrayList<AssessmentEntity> mUpcomingList = new ArrayList<>();
	private ArrayList<AssessmentCategoryEntity> ASSESSMENT_CATEGORY_LIST = new ArrayList<>();	
	private ArrayList<AssessmentRecentEntity> ASSESSMENT_RECENT_LIST = new ArrayList<>();


	public MyAssessmentsFragment() {
	}

	@Override
	public void onAttach(Context activity) {
		super.onAttach(activity);
		if (activity instanceof Activity) {
			// A non-Activity context leaves mActivity null.
			mActivity = (Activity) activity;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The empty-state icon and message start hidden and are shown only by onResume or by a
		// task result.
		View contentView = inflater.inflate(
				R.layout.library_assessment_category_fragment, container, false);
		orgAssessmentCategoryGridView=contentView.findViewById(R.id.org_assessments_category_gridview);
		mProgressBar = (ProgressBar) contentView
				.findViewById(R.id.assessment_progress_bar);
		mNoContentMessage = (TextView) contentView
				.findViewById(R.id.library_no_assessment_message);
		mNoContentIcon = (ImageView) contentView.findViewById(R.id.empty_list_icon);
		// The column count comes from an integer resource, so it can differ per device
		// configuration.
		orgAssessmentCategoryGridView
				.setLayoutManager(new GridLayoutManager(
						getActivity(),
						getResources()
								.getInteger(R.integer.assessment_catagory_columns)));
		mNoContentIcon.setVisibility(View.GONE);
		mNoContentMessage.setVisibility(View.GONE);
		return contentView;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Only visibility is set here, from the current tab's list size; the icon and text stay as
		// the last task result left them.
		if (this.mCurrentTab.equals(ALL_ASSESSMENTS)) {
			if (ASSESSMENT_CATEGORY_LIST.size() <= 0) {
				mNoContentIcon.setVisibility(View.VISIBLE);
				mNoContentMessage.setVisibility(View.VISIBLE);
			} else {
				mNoContentIcon.setVisibility(View.GONE);
				mNoContentMessage.setVisibility(View.GONE);
			}
		} else if (this.mCurrentTab.equals(UPCOMING_ASSESSMENTS)) {
			if (mUpcomingList.size() <= 0) {
				mNoContentIcon.setVisibility(View.VISIBLE);
				mNoContentMessage.setVisibility(View.VISIBLE);
			} else {
				mNoContentIcon.setVisibility(View.GONE);
				mNoContentMessage.setVisibility(View.GONE);
			}
		} else if (this.mCurrentTab.equals(RECENT_ASSESSMENTS)) {
			if (ASSESSMENT_RECENT_LIST.size() <= 0) {
				mNoContentIcon.setVisibility(View.VISIBLE);
				mNoContentMessage.setVisibility(View.VISIBLE);
			} else {
				mNoContentIcon.setVisibility(View.GONE);
				mNoContentMessage.setVisibility(View.GONE);
			}
		}
	}


	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		Bundle bundle = this.getArguments();
		if (bundle != null) {
			// Overwrites the empty default with the argument value before any tab comparison.
			this.mCurrentTab = bundle.getString("TAB_TITLE");
		}
		if (this.mCurrentTab.equals(ALL_ASSESSMENTS)) {
			// The adapter gets the same list object the task fills, and the task later calls
			// updateEntries with it.
			mAdapter = new LibraryAssessmentCategoryAdapter2(getActivity(),
					ASSESSMENT_CATEGORY_LIST,this);
			orgAssessmentCategoryGridView.setAdapter(mAdapter);
			// A list that already holds entries is shown as it is, without a new request.
			if (ASSESSMENT_CATEGORY_LIST.size() == 0) {
				// Cancelling any earlier task first keeps at most one load of this list running.
				if (mLoadAssessmentDataTask != null) {
					mLoadAssessmentDataTask.cancel(true);
				}
				mLoadAssessmentDataTask = new LoadAssessmentCategoryTask();
				mLoadAssessmentDataTask.execute();
			}
		} else if (mCurrentTab.equals(UPCOMING_ASSESSMENTS)) {
			mUpcomingListAdapter = new UpcomingAssessmentAdapter(mActivity,mUpcomingList,this);
			orgAssessmentCategoryGridView.setAdapter(mUpcomingListAdapter);
			if (mUpcomingList.size() == 0) {
				if (mLoadUpcomingListTask != null) {
					mLoadUpcomingListTask.cancel(true);
				}
				mLoadUpcomingListTask = new LoadUpcomingListTask();
				mLoadUpcomingListTask.execute();
			}
		} else if (mCurrentTab.equals(RECENT_ASSESSMENTS)) {
			mRecentAssessmentAdapter = new AssessmentRecentAdapter(mActivity, ASSESSMENT_RECENT_LIST);
			orgAssessmentCategoryGridView.setAdapter(mRecentAssessmentAdapter);
			if (ASSESSMENT_RECENT_LIST.size() == 0) {
				if (mLoadRecentAssessmentTask != null) {
					mLoadRecentAssessmentTask.cancel(true);
				}
				mLoadRecentAssessmentTask = new LoadRecentAssessmentTask();
				mLoadRecentAssessmentTask.execute();
			}
		}
		// Runs for every tab, after any load has been started.
		Utility.showEmailVerificationPopUp(mActivity);
	}


	@Override
	public void onDestroyView() {
		// Cancelling with interruption stops the background work, and AsyncTask then skips
		// onPostExecute, so no result touches views that are gone.
		if (mLoadAssessmentDataTask != null)
			mLoadAssessmentDataTask.cancel(true);
		if (mLoadUpcomingListTask != null)
			mLoadUpcomingListTask.cancel(true);
		if (mLoadRecentAssessmentTask != null)
			mLoadRecentAssessmentTask.cancel(true);

		super.onDestroyView();
	}

	@Override
	public void onItemClick(AssessmentCategoryEntity assessmentCategoryEntity) {
		Intent intent = new Intent(mActivity,AssessmentChaptersActivity.class);
		// The chapters screen gets only the subject name under the "SUBJECT_NAME" extra.
		intent.putExtra("SUBJECT_NAME", assessmentCategoryEntity.getSubjectName());
		startActivity(intent);
	}

	@Override
	public void onItemClick(AssessmentEntity assessmentEntity) {
		// Runs on the thread pool executor, so it does not wait behind other AsyncTasks on the
		// default serial executor.
		new LoadAssessmentTask(getActivity(), assessmentEntity.getTitle(),assessmentEntity.getAssessmentId(), 
				false ,"").executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}


	/**
	 *  LoadAssessmentCategoryTask
	 *
	 */
	private class LoadAssessmentCategoryTask extends AsyncTask<Void, Void, String> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Every result path in onPostExecute hides the bar again.
			mProgressBar.setVisibility(View.VISIBLE);
		}

		@Override
		protected String doInBackground(Void... param) {
			// With no connection, no request is made and onPostExecute shows the no-connection
			// view.
			if (!Utility.isInternetConnected(mActivity)) {
				return "no_internet";
			}

			// The default status code makes a request that throws fall through to the "false"
			// result below.
			ServiceResponse resp = new ServiceResponse("",Utility.NULL_STATUS_CODE);
			HashMap<String, String> params = new HashMap<String, String>();

			try {
				resp = ApiClient.doGetRequest("v1/users/assessments/subjects", params, true);

			} catch (IllegalStateException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}

			if (resp.getStatusCode() == 200) {

				JSONArray parentArray;
				String response = resp.getResponse();

				// The server can answer 200 with this plain text. The text is returned unchanged
				// so onPostExecute can recognise it and send the user to login.
				if(response.trim().equals("Auth token do not match"))
					return response;

				try {
					// The body must be a top-level JSON array; anything else throws JSONException
					// and yields "false".
					parentArray = new JSONArray(response);
					// The list is cleared only after the array parses, but a failure inside the
					// loop leaves the entries added so far.
					ASSESSMENT_CATEGORY_LIST.clear();
					for (int i = 0; i < parentArray.length(); i++) {
						JSONObject assessmentData = parentArray.getJSONObject(i);
						AssessmentCategoryEntity assessmentCategoryEntity = new AssessmentCategoryEntity();
						assessmentCategoryEntity.setSubjectName(assessmentData.getJSONObject("_id").getString("subject"));
						assessmentCategoryEntity.setAssessmentCount(assessmentData.getString("assessment-count"));
						assessmentCategoryEntity.setGoalsCount(assessmentData.getString("total-goals"));
						int goalsCompleted = assessmentData.getInt("goals-completed");
						int totalGoals = assessmentData.getInt("total-goals");				
						// Integer percentage of goals completed, e.g. 3 of 8 gives 300/8 = 37; a
						// total of 0 gives "0", which avoids dividing by zero.
						assessmentCategoryEntity.setCompletedCount(totalGoals == 0 ? "0" : String.valueOf((goalsCompleted*100)/totalGoals));

						// a nested list of chapters counts each of its entries
						JSONArray chapters = assessmentData.getJSONArray("chapter-names");
						int count = 0;
						if (chapters.length() > 0) {
							// For example, ["a", ["b","c"], "d"] counts 1 + 2 + 1 = 4 chapters.
							for (int j = 0; j < chapters.length(); j++) {				
								if (chapters.get(j) instanceof JSONArray) {
									count += chapters.getJSONArray(j).length();
								} else {
									count = count + 1;
								}
							}
						}

						assessmentCategoryEntity.setChapterCount(count+"");
						ASSESSMENT_CATEGORY_LIST.add(assessmentCategoryEntity);					
					}
					return "true";

				} catch (JSONException e) {
					e.printStackTrace();
					return "false";
				}

			}else {
				return "false";
			}

		}


		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);

			mProgressBar.setVisibility(View.GONE);
			// The session is no longer valid, so the task cancels itself, opens login and finishes
			// the host activity.
			if (result.equals("Auth token do not match")) {
				cancel(true);
				Utility.startLoginActivity(mActivity);
				mActivity.finish();
			} else if (result.equals("no_internet")) {
				// The no-connection icon and text replace the normal empty-state content.
				mNoContentIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_no_connection_large));
				mNoContentIcon.setVisibility(View.VISIBLE);
				mNoContentMessage.setVisibility(View.VISIBLE);
				mNoContentMessage.setText(getString(R.string.no_internet_connection2));
			} else if (!result.equals("true") || ASSESSMENT_CATEGORY_LIST == null) {
				Toast.makeText(mActivity,mActivity.getResources().getString(R.string.error_message),
						Toast.LENGTH_LONG).show();
			} else {
				// An empty list after a successful load shows the no-data icon and a message that
				// depends on the store type.
				if (ASSESSMENT_CATEGORY_LIST.size() > 0) {
					mAdapter.updateEntries(ASSESSMENT_CATEGORY_LIST);
				} else {
					mNoContentIcon.setImageDrawable(getResources()
							.getDrawable(R.drawable.ic_no_data_large));
					if(SessionUtility.getInstance(mActivity).isPublisherStore()){
						mNoContentMessage.setText(getResources().getString(R.string.no_assessment_message));
					}
					else{
						// This message is built as HTML with LinkMovementMethod set, so any links
						// in it can be tapped.
						mNoContentMessage.setText(Html.fromHtml(getResources().getString(R.string.no_book_message)));
						mNoContentMessage.setMovementMethod(LinkMovementMethod.getInstance());
					}
					mNoContentMessage.setVisibility(View.VISIBLE);
					mNoContentIcon.setVisibility(View.VISIBLE);
				}
			}
		}
	}

	/**
	 *  Load Upcoming List Task
	 */
	private class LoadUpcomingListTask extends AsyncTask<Void, Void, String> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			mProgressBar.setVisibility(View.VISIBLE);
		}

		@Override
		protected String doInBackground(Void... param) {
			if (!Utility.isInternetConnected(mActivity))
				return "no_internet";
			ServiceResponse resp = new ServiceResponse("", Utility.NULL_STATUS_CODE);
			Map<String, String> params = new HashMap<String, String>();
			// Only the first 100 upcoming assessments are requested; no later page is fetched.
			params.put("limit", "100");
			params.put("skip", "0");
			try {
				resp = ApiClient.doGetRequest("users/assessments/upcoming", params, true);
			}
			catch (IllegalStateException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}

			if (resp.getStatusCode() == 200) {

				JSONArray parentArray;
				String response = resp.getResponse();

				if(response.trim().equals("Auth token do not match"))
					return response;

				try {
					// Unlike the subjects endpoint, this response is an object whose "data" field
					// holds the array.
					JSONObject jsonObject = new JSONObject(response);
					parentArray = jsonObject.getJSONArray("data");
					mUpcomingList.clear();
					// The pattern is applied in the device's default locale and time zone.
					SimpleDateFormat mFormat = new SimpleDateFormat("MMM dd,yyyy HH:mm");
					for (int i = 0; i < parentArray.length(); i++) {
						JSONObject assessmentData = parentArray.getJSONObject(i)
								.getJSONObject("galridex:resource");
						AssessmentEntity mAssessmentEntity=new AssessmentEntity();
						// The id comes from the outer array element, while the other fields come
						// from its nested "galridex:resource" object.
						mAssessmentEntity.setAssessmentId(parentArray.getJSONObject(i).getString("_id"));
						mAssessmentEntity.setTitle(assessmentData.getString("galridex:title"));
						mAssessmentEntity.setSubject(assessmentData
								.getString("galridex:subject-category"));
						// The total time is stored as display text, e.g. "30" becomes "30
						// minutes".
						mAssessmentEntity.setTotalTime(assessmentData
								.getString("galridex:totaltime")+" minutes");
						// "galridex:startTime" is used as epoch milliseconds. Tests already started
						// show "Take Test" in place of a date.
						long assessmentTime=assessmentData.getLong("galridex:startTime");
						// Only a start time later than now is formatted as a date.
						if(assessmentTime> System.currentTimeMillis()){
							mAssessmentEntity.setStartTime(mFormat.format(new Date(assessmentTime)));

						}else{
							mAssessmentEntity.setStartTime("Take Test");

						}
						mUpcomingList.add(mAssessmentEntity);					
					}
					return "true";

				} catch (JSONException e) {
					e.printStackTrace();
					return "false";
				}

			} else {
				return "false";
			}

		}


		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);

			mProgressBar.setVisibility(View.GONE);
			// Same result handling as the category task, but the empty case always shows the
			// upcoming-specific message.
			if (result.equals("Auth token do not match")) {
				cancel(true);
				Utility.startLoginActivity(mActivity);
				mActivity.finish();
			} else if (result.equals("no_internet")) {
				mNoContentIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_no_connection_large));
				mNoContentMessage.setVisibility(View.VISIBLE);
				mNoContentIcon.setVisibility(View.VISIBLE);
				mNoContentMessage.setText(getString(R.string.no_internet_connection2));
			} else if (!result.equals("true") || mUpcomingList == null) {
				Toast.makeText(mActivity,mActivity.getResources().getString(R.string.error_message),
						Toast.LENGTH_LONG).show();
			} else {
				if (mUpcomingList.size() > 0) {
					// The adapter is refreshed with the same list object it already holds.
					mUpcomingListAdapter.updateEntries(mUpcomingList);
				} else {
					mNoContentIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_no_data_large));		
					mNoContentMessage.setText(getString(R.string.no_upcoming_assessments));
					mNoContentMessage.setVisibility(View.VISIBLE);
					mNoContentIcon.setVisibility(View.VISIBLE);
				}
			}
		}
	}

	/**
	 *  Load Recent Assessment Task
	 */
	private class LoadRecentAssessmentTask extends AsyncTask<Void, Void, String> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			mProgressBar.setVisibility(View.VISIBLE);

		}

		@Override
		protected String doInBackground(Void... param) {
			if (!Utility.isInternetConnected(mActivity)) {
				return "no_internet";
			}

			ServiceResponse resp = new ServiceResponse("", Utility.NULL_STATUS_CODE);
			Map<String, String> params = new HashMap<String, String>();			
			params.put("skip", "0");
			// Only the ten most recent attempts are requested.
			params.put("limit", "10");

			try {
				resp = ApiClient.doGetRequest("assessments/users/recent", params, true);
			}catch (IllegalStateException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}

			if (resp.getStatusCode() == 200) {
				JSONArray parentArray;
				String response = resp.getResponse();
				if(response.trim().equals("Auth token do not match"))
					return response;
				try {
					// The attempts sit in the "data" array of a wrapping object.
					JSONObject jsonObject = new JSONObject(response);
					parentArray = jsonObject.getJSONArray("data");
					ASSESSMENT_RECENT_LIST.clear();
					for (int i = 0; i < parentArray.length(); i++) {
						JSONObject assessmentData = parentArray.getJSONObject(i);
						
					    AssessmentRecentEntity mAssessmentEntity=new AssessmentRecentEntity();
						// "_id" identifies the attempt, while "assessmentId" identifies the
						// assessment it belongs to.
						mAssessmentEntity.setId(assessmentData.getString("_id"));
						mAssessmentEntity
								.setAssessmentId(assessmentData.getString("assessmentId"));
						mAssessmentEntity.setAssessmentTitle(assessmentData
								.getString("assessmentTitle"));
						mAssessmentEntity.setTotalQuestions(assessmentData
								.getInt("totalQuestions"));
						mAssessmentEntity.setAssessmentTotalMarks(assessmentData
								.getInt("assessmentTotalMarks"));
						// Marks obtained are read as a double, while question count and total
						// marks are ints; a missing or non-numeric field throws and yields
						// "false".
						mAssessmentEntity.setMarksObtained(assessmentData.getDouble("marksObtained"));
						mAssessmentEntity.setAssessmentType(assessmentData.getString("assessmentType"));						
						ASSESSMENT_RECENT_LIST.add(mAssessmentEntity);
					}
					return "true";

				} catch (JSONException e) {
					e.printStackTrace();
					return "false";
				}

			}else {
				return "false";
			}

		}
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			mProgressBar.setVisibility(View.GONE);
			// Same status handling as the other two tasks.
			if (result.equals("Auth token do not match")) {
				cancel(true);
				Utility.startLoginActivity(mActivity);
				mActivity.finish();
			} else if (result.equals("no_internet")) {
				mNoContentIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_no_connection_large));
				mNoContentIcon.setVisibility(View.VISIBLE);
				mNoContentMessage.setVisibility(View.VISIBLE);
				mNoContentMessage.setText(getString(R.string.no_internet_connection2));
			} else if (!result.equals("true") || ASSESSMENT_RECENT_LIST == null) {
				Toast.makeText(mActivity,mActivity.getResources().getString(R.string.error_message),
						Toast.LENGTH_LONG).show();
			} else {
				if (ASSESSMENT_RECENT_LIST.size() > 0) {
					// A non-empty list refreshes the recent adapter.
					mRecentAssessmentAdapter.updateEntries(ASSESSMENT_RECENT_LIST);
				} else {
					// The recent tab uses its own icon and the generic no-data message when no
					// attempts come back.
					mNoContentIcon.setImageDrawable(getResources()
							.getDrawable(R.drawable.ic_recent_large));
					mNoContentMessage.setText(getString(R.string.no_data_message));
					mNoContentMessage.setVisibility(View.VISIBLE);
					mNoContentIcon.setVisibility(View.VISIBLE);
				}
			}
		}
	}

}
