/*
 * Adds one catalogue item to the signed-in user's library on the server and reports the outcome to
 * the user. The caller sets the static itemId and itemLabel, then executes the task. onPreExecute
 * shows a blocking progress dialog on the main thread. doInBackground may first repeat the login
 * for deep-link launches, then posts the add request and returns "true" or "false". onPostExecute
 * closes the dialog and shows either a success dialog that can jump to the matching library tab,
 * or an error toast.
 */
package com.galridex.reader.utility;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.widget.Toast;

import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.reader.activity.HomeScreenActivity;
import com.galridex.reader.network.ApiClient;
import com.galridex.reader.network.ServiceResponse;
import com.ziaias.courses.R;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AddProductToLibrary extends AsyncTask<Void, Void, String> {

	private WeakReference<Context> contextRef;
	private ProgressDialog progressDialog;
	/**
	 * Both statics are shared by every instance and must be set before execute(); a task reads
	 * whatever values were set last, so two tasks started close together can send the same item.
	 */
	public static String itemId = "";
	public static String itemLabel = "";
	private ApplicationLevel mApp;
	private SessionUtility session;
	/**
	 * When true and the session is logged in, doInBackground logs in again before adding the item,
	 * so the org id, user id and auth token in ApplicationLevel are restored.
	 */
	private boolean deepLinkFlag;
	/**
	 * Word after the "add" prefix of itemLabel, filled in onPreExecute and reused in the failure
	 * toast.
	 */
	private String item = "";
	
	public AddProductToLibrary(Context context,boolean deepLinkFlag) {
		contextRef = new WeakReference<Context>(context);
		this.deepLinkFlag = deepLinkFlag;
		mApp = ApplicationLevel.getInstance();
		session = SessionUtility.getInstance(context);
	}

	// this is called on the main thread
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		// Drops the first three characters, so "addCourse" becomes "Course"; itemLabel must
		// therefore be at least three characters long or substring throws.
		item = itemLabel.substring(3, itemLabel.length());
		// The dialog is built once and then reused; onPostExecute sets it back to null.
		if(progressDialog == null) {
			progressDialog = new ProgressDialog(contextRef.get());
			progressDialog.setCancelable(false);
			progressDialog.setCanceledOnTouchOutside(false);
		}
		// The match ignores case, so "Course" from "addCourse" uses the localized course label
		// instead of the raw word.
		if(item.equalsIgnoreCase("course"))
			progressDialog.setMessage(contextRef.get().getString(R.string.adding_item_to_library, contextRef.get().getString(R.string.course_label)));
		else
			progressDialog.setMessage(contextRef.get().getString(R.string.adding_item_to_library, item));		
		if(!progressDialog.isShowing())
			progressDialog.show();
	}

	// this is called on a background thread
	@Override
	protected String doInBackground(Void... params) {
		// A failed JSON parse during the re-login is only logged, and the add request still runs
		// with whatever ids are already set.
		if(deepLinkFlag && session.isLoggedIn())
		{
			try {
				doLoginInBackground();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return addItemToUserLibrary();
	}

	/**
	 * Posts the stored credentials and device details to /login. It applies the returned ids and
	 * token only when the returned "_id" equals the stored organisation id. If the cached
	 * profile's email differs from the stored one, it also fetches the user record and caches it
	 * again.
	 */
	private void doLoginInBackground() throws JSONException
	{
		Utility.offLineMode = false;
		mApp.setOrgId(session.getOrgId());
		HashMap<String, String> userDetails = session.getUserDetails();
		// Placeholder response, so a request that throws leaves a status that fails the 200 check
		// below instead of a null.
		ServiceResponse serviceResponse = new ServiceResponse("",Utility.NULL_STATUS_CODE);
		Map<String, String> params = new HashMap<String, String>();
		mApp.setOrgId(userDetails.get("organisation_id"));
		mApp.setUserId(userDetails.get("user_id"));
		params.put("email", userDetails.get("email"));
		params.put("password", userDetails.get("password"));
		params.put("app", "android");
		String deviceId = Utility.getDeviceId(mApp.getApplicationContext());
		params.put("deviceId", deviceId);
		params.put("model", mApp.getDeviceName());
		params.put("osversion", mApp.getOsVersion());
		// pubId is sent only when an institute login pub id is stored (non-empty).
		if(session.getInstituteLoginPubId().length() > 0)
			params.put("pubId",  session.getInstituteLoginPubId());

		try {
			serviceResponse = ApiClient.doPostRequest("/login",params);
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		if(serviceResponse.getStatusCode() == 200){
			JSONObject root = new JSONObject(serviceResponse.getResponse());
			if(root.getString("_id").equals(userDetails.get("organisation_id")))
			{
				mApp.setOrgId(root.getString("_id"));
				mApp.setUserId(root.getString("userId"));
				mApp.setSessionId(root.getString("authToken"));
				// The user record is fetched again only when the cached email differs, so a
				// matching profile costs no extra request.
				if(!session.getUserInfoByStringKey("email").equalsIgnoreCase(userDetails.get("email"))){
					params.clear();
					serviceResponse = new ServiceResponse("",Utility.NULL_STATUS_CODE);
					params.put("email", userDetails.get("email"));
					try {
						serviceResponse = ApiClient.doGetRequest("/user/get",params);
					} catch (IllegalStateException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
					if(serviceResponse.getStatusCode() == 200){
						JSONObject Jobject = new JSONObject(serviceResponse.getResponse());
						session.saveUserInPrefs(Jobject.toString());
					}
				}
			}
		}
	}
	// this is called on main thread when the task is over    
	@Override
	protected void onPostExecute(String result) {
		// dismiss() can throw IllegalArgumentException when the dialog's window is no longer
		// attached; that case is ignored so the result is still handled.
		try {
			if(progressDialog != null && progressDialog.isShowing())
				progressDialog.dismiss();
		}
		catch (IllegalArgumentException e) {
		}
		// release the dialog
		finally {
			// Cleared in finally so a later run of onPreExecute on this instance builds a new
			// dialog.
			progressDialog = null;
		}
		// The result is compared as a string; any value other than "true" takes the toast branch.
		if(result.equals("true")) {
			String alertMessage = "";
			if(itemLabel.equals("addBook"))
				alertMessage = "";
			else if(itemLabel.equals("addVideo"))
				alertMessage = contextRef.get().getString(R.string.adding_item_to_library_msg, "Book");
			else if(itemLabel.equals("addAssessment"))
				alertMessage = contextRef.get().getString(R.string.adding_item_to_library_msg, "Assessment");
			else if(itemLabel.equals("addCourse"))
				alertMessage = contextRef.get().getString(R.string.adding_item_to_library_msg, contextRef.get().getString(R.string.course_label));
			else
				alertMessage = contextRef.get().getString(R.string.adding_item_to_library_msg, "Package");

			new AlertDialog.Builder(contextRef.get())
			.setTitle(contextRef.get().getString(R.string.success))
			.setMessage(alertMessage)
			.setCancelable(true)
			.setPositiveButton(contextRef.get().getString(R.string.go_to_library), new DialogInterface.OnClickListener() {
				// Finishes the current activity, then starts HomeScreenActivity. CLEAR_TASK
				// together with NEW_TASK makes it the only activity in a new task. GO_TO_TAB is
				// picked from itemLabel, and any label not listed opens the eBooks tab with its
				// "All eBooks" sub tab.
				public void onClick(DialogInterface dialog, int id) {
					((Activity) contextRef.get()).finish();
					dialog.dismiss();
					Intent intent = new Intent(contextRef.get(), HomeScreenActivity.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					if(itemLabel.equals("addVideo")) {
						intent.putExtra("GO_TO_TAB", "My Videos");
					}
					else if(itemLabel.equals("addAssessment")) {
						intent.putExtra("GO_TO_TAB", "My Assessments");
					}
					else if(itemLabel.equals("addCourse")) {
						intent.putExtra("GO_TO_TAB", "My Courses");
					}
					else {
						intent.putExtra("GO_TO_TAB", "My eBooks");
						intent.putExtra("GO_TO_SUB_TAB", "All eBooks");
					}
					contextRef.get().startActivity(intent);
				}
			})
			.setNegativeButton(contextRef.get().getString(R.string.later), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {      
					dialog.dismiss();

				}
			}).show();
		} else {
			// This is the only branch that checks whether the weakly held context is still
			// available.
			Context context = contextRef.get();
			if (context != null) {
				Toast.makeText(context,
						context.getString(R.string.network_error_while_adding_item, item), Toast.LENGTH_LONG)
				.show();
			}
		}
	}

	/**
	 * Builds the request body from itemLabel: userId always, plus one id key matching the label.
	 * An unrecognised label sends only userId. Returns "true" only for a 200 response; a thrown
	 * request keeps the placeholder status and yields "false".
	 */
	private String addItemToUserLibrary() {	

		ServiceResponse serviceResponse = new ServiceResponse("",Utility.NULL_STATUS_CODE);		
		Map<String, String> params = new HashMap<String, String>();
		params.put("userId",mApp.getUserId_2());
		if(itemLabel.equals("addBook")){
			params.put("bookId",itemId);
		}
		else if(itemLabel.equals("addAssessment")){
			params.put("assessmentId", itemId);
		}
		else if(itemLabel.equals("addVideo")){
			params.put("videoId", itemId);
		}
		else if(itemLabel.equals("addPackage")){
			params.put("packageId", itemId);
		}
		else if(itemLabel.equals("addCourse")){
			params.put("courseId", itemId);
			// Country is added only for courses, and only when the session requires it and has one
			// stored.
			if(session.isCountryCodeRequired() && session.getCountryCode() != null)
				params.put("country",session.getCountryCode());
		}
		try {
			// The label is also the path, e.g. "addCourse" posts to "/bs/users/addCourse".
			serviceResponse = ApiClient.doPostRequest("/bs/users/"+itemLabel , params);
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		if(serviceResponse.getStatusCode() == 200) {
			return "true";
		}
		else
			return "false";
	}
}
