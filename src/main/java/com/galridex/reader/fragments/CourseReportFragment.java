/*
 * Shows a course report: the completion percentage in a circular progress view, the time spent, a
 * pre-course and post-course level chart, and a completion card with a certificate download
 * button. onCreateView reads every value from the fragment arguments. It then decides which card
 * and button to show, using an org-level setting, the issued flag or, for certificate courses when
 * online, a background status request. GetCertificateStatusTask fetches the certificate details
 * off the main thread, and its onPostExecute changes the same card, text and button views that
 * onCreateView found, so the task is started only after those views exist and is cancelled in
 * onDestroyView. The download button opens one of two certificate URLs in an external viewer.
 */
package com.galridex.reader.fragments;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.reader.customviews.CircleProgressView;
import com.galridex.reader.network.ApiClient;
import com.galridex.reader.network.ServiceResponse;
import com.galridex.reader.utility.SessionUtility;
import com.galridex.reader.utility.Utility;
import com.ziaias.courses.R;

import java.io.IOException;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class CourseReportFragment extends Fragment {

    private LinearLayout mCourseCompleteCard, mBloomTriangleCard;
    private CircleProgressView mCircleProgressView;
    private TextView mTimeSpentView, courseSuccessTextView;
    private Button mDownloadCertificateButton;
    private String mTimeSpent;
    /**
     * Starts empty, but args.getString returns null when the bundle has no "COURSE_ID" key.
     */
    private String mCourseID = "";
    /**
     * This default only survives when there is no arguments bundle; a bundle without
     * "COURSE_CREDITS" makes it null.
     */
    private String courseCredits = "0.5";
    /**
     * completePercentage drives the circle and the 100 threshold for the card and download; the
     * pre and post values pick the chart levels, and 0 means no level.
     */
    int completePercentage = 0, preCoursePercentage, postCoursePercentage;
    Bundle args;
    /**
     * When true, the course goes through the certificate-details request and the button uses the
     * mobile certificate URL.
     */
    private boolean isCertificate = false;
    private boolean isCertificateIssued = false;
    /**
     * Kept so that a new request or the destruction of the view can cancel the running task.
     */
    private GetCertificateStatusTask mGetCertificateStatusTask;
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.course_report_fragment, container, false);

        mTimeSpentView = view.findViewById(R.id.time_spent_view);
        courseSuccessTextView = view.findViewById(R.id.course_success_message);
        mCircleProgressView = view.findViewById(R.id.circleView);
        mBloomTriangleCard = view.findViewById(R.id.bloom_triangle_card);
        mCourseCompleteCard = view.findViewById(R.id.course_complete_card);
        mDownloadCertificateButton = view.findViewById(R.id.download_certificate_button);

        args = getArguments();
        if (args != null) {
            mCourseID = args.getString("COURSE_ID");
            mTimeSpent = args.getString("TOTAL_TIME_SPENT");
            courseCredits = args.getString("COURSE_CREDITS");
            completePercentage = args.getInt("COURSE_PROGRESS");
            preCoursePercentage = args.getInt("PRE_COURSE_PERCENTAGE");
            postCoursePercentage = args.getInt("POST_COURSE_PERCENTAGE");
            isCertificate = args.getBoolean("IS_CERTIFICATE");
            isCertificateIssued = args.getBoolean("IS_CERTIFICATE_ISSUED");
        }

        // The org setting wins over both certificate flags: the button is always shown, but the
        // card appears only at full progress, so 99 hides it and 100 shows it with the credits.
        if (SessionUtility.getInstance(getActivity()).getBooleanFromOrgByTag("course-completion-certificate")) {
            mDownloadCertificateButton.setVisibility(View.VISIBLE);

            if (completePercentage < 100) {
                mCourseCompleteCard.setVisibility(View.GONE);
            } else {
                mCourseCompleteCard.setVisibility(View.VISIBLE);
                courseSuccessTextView.setText(getString(R.string.course_completion_remark2, courseCredits));
            }
        } else if(isCertificateIssued){
            mDownloadCertificateButton.setVisibility(View.VISIBLE);
            mCourseCompleteCard.setVisibility(View.VISIBLE);
            courseSuccessTextView.setText(getString(R.string.course_completion_remark));
        } else if(isCertificate){
            if(Utility.isInternetConnected(getActivity())) {
                getCertificateStatus();
            }
         }else {
            mDownloadCertificateButton.setVisibility(View.GONE);
            mCourseCompleteCard.setVisibility(View.GONE);
        }
        // For example, 75 fills the circle to 75 and shows "75%".
        mCircleProgressView.setValueAnimated(completePercentage);
        mCircleProgressView.setText(completePercentage + "%");
        mCircleProgressView.setTextSize(45);
        mTimeSpentView.setText(mTimeSpent);

        // The chart card is hidden only when both values are 0; one positive value keeps it.
        if (preCoursePercentage == 0 && postCoursePercentage == 0) {
            mBloomTriangleCard.setVisibility(View.GONE);
        }

        // Pre-course has two bands: 1 to 49 shows level 1, 50 and above shows level 2.
        if (preCoursePercentage > 0) {
            if (preCoursePercentage >= 50) {
                view.findViewById(R.id.pre_level_2).setVisibility(View.VISIBLE);
            } else {
                view.findViewById(R.id.pre_level_1).setVisibility(View.VISIBLE);
            }
        }

        // Post-course uses 20-point bands checked from the top down: 85 gives level 5, 65 gives
        // level 4, 15 gives level 1.
        if (postCoursePercentage > 0) {
            if (postCoursePercentage >= 80) {
                view.findViewById(R.id.post_level_5).setVisibility(View.VISIBLE);
            } else if (postCoursePercentage >= 60) {
                view.findViewById(R.id.post_level_4).setVisibility(View.VISIBLE);
            } else if (postCoursePercentage >= 40) {
                view.findViewById(R.id.post_level_3).setVisibility(View.VISIBLE);
            } else if (postCoursePercentage >= 20) {
                view.findViewById(R.id.post_level_2).setVisibility(View.VISIBLE);
            } else {
                view.findViewById(R.id.post_level_1).setVisibility(View.VISIBLE);
            }
        }

        // isCertificate is checked first, so certificate courses always open the mobile
        // certificate page. Other courses download only at exactly 100, and otherwise a click does
        // nothing.
        mDownloadCertificateButton.setOnClickListener(v -> {
            if(isCertificate){
                ApplicationLevel app = ApplicationLevel.getInstance();
                String url = new StringBuilder()
                        .append("https://learn.platform.example/readerapi/courses/")
                        .append(mCourseID)
                        .append("/certificate?mobile=mobile")
                        .append("&authToken=")
                        .append(app.getSessionId())
                        .append("&userId=")
                        .append(app.getUserId_2())
                        .append("&orgId=")
                        .append(app.getOrgId()).toString();
                // ACTION_VIEW lets the system choose a browser or viewer for the URL.
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(url));
                startActivity(intent);
            } else if (completePercentage == 100) {
                ApplicationLevel app = ApplicationLevel.getInstance();
                String url = new StringBuilder()
                        .append("https://learn.platform.example/readerapi/courses/")
                        .append(mCourseID)
                        .append("/certificate/download")
                        .append("?authToken=")
                        .append(app.getSessionId())
                        .append("&userId=")
                        .append(app.getUserId_2())
                        .append("&orgId=")
                        .append(app.getOrgId()).toString();
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(url));
                startActivity(intent);
            }
        });
        return view;
    }


    // Fetches the certificate status of the course in the background
    private void getCertificateStatus() {

        // Cancels any earlier request so that only the latest result updates the views.
        if (mGetCertificateStatusTask != null) {
            mGetCertificateStatusTask.cancel(true);
        }
        mGetCertificateStatusTask = new GetCertificateStatusTask();
        mGetCertificateStatusTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void onDestroyView() {
        // AsyncTask.cancel makes the task call onCancelled instead of onPostExecute, so the views
        // are not touched after they are released.
        if (mGetCertificateStatusTask != null) {
            mGetCertificateStatusTask.cancel(true);
            mGetCertificateStatusTask = null;
        }
        super.onDestroyView();
    }

    // Loads the certificate details and updates the completion card and download button

    private class GetCertificateStatusTask extends AsyncTask<Void, Void, String> {

        /**
         * Both are written in doInBackground and read in onPostExecute: flag is the
         * "certificateDetails" value and msg is the server message.
         */
        boolean flag = false;
        String msg;
        @Override
        protected String doInBackground(Void... voids) {
            // The default carries NULL_STATUS_CODE, so when the request throws, the status is not
            // 200 and the task returns "false".
            ServiceResponse serviceResponse = new ServiceResponse("", Utility.NULL_STATUS_CODE);
            HashMap<String, String> getParam = new HashMap<>();
            try {
                serviceResponse = ApiClient.doGetRequest("v1/courses/" + mCourseID + "/certificate/details", getParam, true);
            } catch (IllegalStateException | IOException e) {
                e.printStackTrace();
            }
            if (serviceResponse.getStatusCode() == 200) {
                try {
                    JSONObject statusObj = new JSONObject(serviceResponse.getResponse());
                    // Only the string "true" counts. A missing "response" key throws
                    // JSONException, which is swallowed, and the method falls through to "false".
                    if (statusObj.getString("response").equals("true")) {
                        msg = statusObj.optString("message","");
                        // A missing "certificateDetails" value gives false, which leads to the
                        // disabled-button branch.
                        flag = statusObj.optBoolean("certificateDetails",false);
                        return "true";
                    } else {
                        return "false";
                    }
                } catch (JSONException ignored) {
                }
            }
            return "false";
        }

        @Override
        protected void onPostExecute(String aResponse) {
            super.onPostExecute(aResponse);
            // A "true" result with an empty message is handled like a failure, and both views are
            // hidden.
            if (aResponse.equals("true") && !msg.isEmpty()) {
                mCourseCompleteCard.setVisibility(View.VISIBLE);
                mDownloadCertificateButton.setVisibility(View.VISIBLE);
                // When flag is true, the standard remark is shown and the button is enabled.
                // Otherwise the server message is shown and the button is disabled and dimmed to
                // 0.7 alpha.
                if(flag){
                    courseSuccessTextView.setText(getString(R.string.course_completion_remark));
                    mDownloadCertificateButton.setEnabled(true);
                    mDownloadCertificateButton.setAlpha(1f);
                } else {
                    courseSuccessTextView.setText(msg);
                    mDownloadCertificateButton.setEnabled(false);
                    mDownloadCertificateButton.setAlpha(0.7f);
                }
            } else {
                mDownloadCertificateButton.setVisibility(View.GONE);
                mCourseCompleteCard.setVisibility(View.GONE);
            }

        }
    }

}
