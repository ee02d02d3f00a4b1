/*
 * Shows the signed-in user's profile: name, phone and email from the session, an avatar loaded
 * with Glide, and links to the other account screens. When the wallet is enabled, it also shows
 * the balance that LoadTransactionsTask fetches. onResume refreshes the text from the session and
 * fetches the balance again only when the static mRefreshWallet flag is set, clearing the flag
 * first. Tapping the avatar puts ProfileZoomFragment in the content frame.
 */
package com.galridex.reader.fragments;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;
import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.reader.activity.ChangePasswordActivity;
import com.galridex.reader.activity.MyWishListActivity;
import com.galridex.reader.activity.PurchaseHistoryActivity;
import com.galridex.reader.activity.RedeemCouponActivity;
import com.galridex.reader.activity.WalletTransactionsActivity;
import com.galridex.reader.network.ApiClient;
import com.galridex.reader.network.ServiceResponse;
import com.galridex.reader.utility.GlideApp;
import com.galridex.reader.utility.SessionUtility;
import com.galridex.reader.utility.Utility;
import com.ziaias.courses.R;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ProfileFragment extends Fragment {

    public final static String TAG = "ProfileActivity";

    /**
     * Static, so it can be set without holding this fragment; onResume reads it and clears it.
     */
    public static boolean mRefreshWallet = false;
    private TextView mProfileEmail;

    private TextView mProfileName;
    private TextView mProfilePhone;
    private TextView mWalletBalanceTextView;

    public ProgressDialog progressDialog;
    private SessionUtility session;

    /**
     * Written by LoadTransactionsTask on the background thread and read in its onPostExecute; it
     * keeps its last value when parsing fails.
     */
    private long mCredits = 0;

    private LoadTransactionsTask mLoadTransactionsTask;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View profileView = inflater.inflate(R.layout.profile_fragment, container, false);
        ApplicationLevel mApp = ApplicationLevel.getInstance();

        ImageView mProfilePic = profileView.findViewById(R.id.my_profile_pic);
        mProfileName = (TextView) profileView.findViewById(R.id.my_profile_name);
        mProfileEmail = (TextView) profileView.findViewById(R.id.my_profile_email);
        mProfilePhone = (TextView) profileView.findViewById(R.id.my_profile_phone);
        mWalletBalanceTextView = profileView.findViewById(R.id.my_wallet_balance);
        LinearLayout walletLayout = profileView.findViewById(R.id.my_wallet_view);
        LinearLayout changePasswordLayout = profileView.findViewById(R.id.profile_change_password_view);
        LinearLayout redeemCoupon = profileView.findViewById(R.id.redeem_coupon_view);
        LinearLayout purchaseHistory = profileView.findViewById(R.id.purchase_history_view);
        LinearLayout mMyWishlistContainer = (LinearLayout) profileView.findViewById(R.id.wishlist_container);



        TextView mVersionLabel = (TextView) profileView.findViewById(R.id.version_label);

        // getString and the version lookup need an attached activity.
        if(getActivity() != null) {
            mVersionLabel.setText(getString(R.string.version_label, Utility.getAppVersion(getActivity())));
        }


        session = SessionUtility.getInstance(getActivity());

        // An empty value hides its view. onResume later sets the text again but not the
        // visibility, so a field hidden here stays hidden.
        if (session.getUserInfoByStringKey("fname").length() > 0) {
            mProfileName.setText(session.getUserInfoByStringKey("fname"));
        } else {
            mProfileName.setVisibility(View.GONE);
        }
        if (session.getUserInfoByStringKey("phone").length() > 0) {
            mProfilePhone.setText(session.getUserInfoByStringKey("phone"));
        } else {
            mProfilePhone.setVisibility(View.GONE);
        }
        if (session.getUseremailWithoutAlias().length() > 0) {
            mProfileEmail.setText(session.getUseremailWithoutAlias());
        } else {
            mProfileEmail.setVisibility(View.GONE);
        }


        // The profilePicVersion value goes into the query string, so a new version gives a new URL
        // and Glide cannot serve the old picture from its URL-keyed cache.
        String imageUrl = "https://learn.platform.example/readerapi/profile/" +
                mApp.getUserId_2() + "/thumb?&v=" + session.getUserInfoByStringKey("profilePicVersion");

        if(getActivity() != null) {
            // The avatar is cropped to a circle and faded in; if loading fails, the bundled avatar
            // drawable is shown instead.
            GlideApp.with(getActivity())
                    .load(imageUrl)
                    .apply(RequestOptions.circleCropTransform())
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .error(R.drawable.avatar)
                    .into(mProfilePic);
        }

        redeemCoupon.setOnClickListener((view) -> startActivity(new Intent(getActivity(), RedeemCouponActivity.class)));

        walletLayout.setOnClickListener((View v) -> {

            Intent intent = new Intent(getActivity(), WalletTransactionsActivity.class);
            getActivity().startActivity(intent);

        });

        changePasswordLayout.setOnClickListener((View view) -> {
            Intent intent = new Intent(getActivity(), ChangePasswordActivity.class);
            getActivity().startActivity(intent);
        });

        purchaseHistory.setOnClickListener((View view) -> {
            Intent intent = new Intent(getActivity(), PurchaseHistoryActivity.class);
            getActivity().startActivity(intent);
        });


        mMyWishlistContainer.setOnClickListener((View v) -> {

            Intent intent = new Intent(getActivity(), MyWishListActivity.class);
            getActivity().startActivity(intent);

        });




        // The transaction is not added to the back stack, so Back does not return to this
        // fragment.
        mProfilePic.setOnClickListener((View v) -> {

            Fragment myZoomedProfileEditFragment = new ProfileZoomFragment();
            FragmentTransaction ft = getFragmentManager().beginTransaction();
            ft.replace(R.id.content_frame, myZoomedProfileEditFragment);
            ft.commit();
            getActivity().setTitle("Edit Profile");

        });

        // Any earlier balance task is cancelled before a new one starts, so only the latest result
        // updates the view.
        if(session.isWallet()) {

            if (mLoadTransactionsTask != null) {
                mLoadTransactionsTask.cancel(true);
            }

            mLoadTransactionsTask = new LoadTransactionsTask();
            mLoadTransactionsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        } else {
            // With the wallet off, both the wallet row and its separator are hidden, and no
            // balance is requested.
            walletLayout.setVisibility(View.GONE);
            profileView.findViewById(R.id.wallet_seperator).setVisibility(View.GONE);
        }

        return profileView;

    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }


    @Override
    public void onResume() {
        super.onResume();
        mProfileName.setText(session.getUserInfoByStringKey("fname"));
        mProfilePhone.setText(session.getUserInfoByStringKey("phone"));
        mProfileEmail.setText(session.getUseremailWithoutAlias());

        // The flag is cleared before the task starts, so one request for a refresh triggers
        // exactly one fetch.
        if(mRefreshWallet && session.isWallet()) {

            mRefreshWallet = false;
            if (mLoadTransactionsTask != null) {
                mLoadTransactionsTask.cancel(true);
            }

            mLoadTransactionsTask = new LoadTransactionsTask();
            mLoadTransactionsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        }

    }

    public class LoadTransactionsTask extends AsyncTask<Void, String, String> {

        @Override
        protected String doInBackground(Void... arg0) {

            ServiceResponse response = new ServiceResponse("", Utility.NULL_STATUS_CODE);

            Map<String, String> map = new HashMap<String,String>();
            // Asks for one transaction from the start; the balance is read from the first "data"
            // entry.
            map.put("limit", "1");
            map.put("skip", "0");

            try {

                response = ApiClient.doGetRequest("users/wallet/transactions/get", map);

            } catch (IllegalStateException | IOException e) {
                e.printStackTrace();
            }

            if (response.getStatusCode() == 200) {


                    try {
                        JSONObject object = new JSONObject(response.getResponse());

                        // An empty or missing "data" array throws here and is only logged; the
                        // status is still 200, so the task reports "true" and shows the unchanged
                        // mCredits.
                        JSONObject data = object.getJSONArray("data").getJSONObject(0);

                        // A missing "balance" key gives 0.
                        mCredits = data.optLong("balance", 0);

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

            }

            // Reports success only when the server answered, so the balance text is not shown
            // when the request failed.
            return response.getStatusCode() == 200 ? "true" : "false";
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // the fragment may have been detached while loading
            if(getActivity() == null) return;
            if (result.equals("true")) {
                // Formats the balance with the organisation's name for credits, for example 120
                // credits with the alias "points".
                mWalletBalanceTextView.setText(getString(R.string.my_credits_label, mCredits, session.getOrgCreditsAlias()));

                mWalletBalanceTextView.setVisibility(View.VISIBLE);
            }

        }
    }


}
