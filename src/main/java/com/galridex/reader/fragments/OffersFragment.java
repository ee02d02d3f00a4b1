/*
 * Refer-and-earn screen that shows the user's refer code, offers a share action that builds a text
 * message, and renders terms as HTML in a WebView. Both the message and the terms come from the
 * referEarnSettings object in the organisation JSON held by SessionUtility, with the
 * organisation's credit alias as the unit. onCreateView only finds the views. onActivityCreated
 * fills in the code, wires the share button and loads the terms.
 */
package com.galridex.reader.fragments;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.galridex.reader.utility.SessionUtility;
import com.ziaias.courses.R;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Refer & earn offers fragment
 */
public class OffersFragment extends Fragment {

	private Button mShareButton;
	private TextView mReferalCodeTextView;
	private WebView mWebView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.refer_n_earn_fragment, container, false);

		mReferalCodeTextView = (TextView) view.findViewById(R.id.refral_code);
		mWebView = view.findViewById(R.id.webview);
		mWebView.getSettings().setDefaultTextEncodingName("UTF-8");

		int sdkVersion = Build.VERSION.SDK_INT;

		mShareButton = (Button) view.findViewById(R.id.more_options_button);

		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		getActivity().setTitle("Refer & Earn");

		SessionUtility mSession = SessionUtility.getInstance(getActivity());
		// The code shown and shared is read from session user info under referCode.
		mReferalCodeTextView.setText(mSession.getUserInfoByStringKey("referCode"));
		String orgCreditsAlias = mSession.getOrgCreditsAlias();

		/**
		 * Button click listener
		 */
		mShareButton.setOnClickListener(clickedView -> {
			StringBuilder sb = new StringBuilder();

			// The code is read back from the TextView, so the shared text matches what is on
			// screen.
			sb.append("Hi! Use my refer code ").append(mReferalCodeTextView.getText()).append(" to download ").append(getString(R.string.app_name)).append(" app. ");

			try {
				JSONObject resJson = mSession.getOrgResponseJson();
				// A missing referEarnSettings throws JSONException, which skips the reward
				// sentence, but the download link is still added and the message is still shared.
				JSONObject json = resJson.getJSONObject("referEarnSettings");

				// Only the referee amounts go into the share text; the referrer amounts appear
				// only in the terms.
				int newSignupCreditsReferee = 0, firstTransactionCreditsReferee = 0;

				if (json.has("newSignup")) {
					JSONObject obj = json.getJSONObject("newSignup");
					// An empty referee string counts as 0, which leaves that reward out of the
					// message.
					newSignupCreditsReferee = obj.getString("referee").isEmpty() ? 0 : Integer.parseInt(obj.getString("referee"));
				}

				if (json.has("firstTransaction")) {
					JSONObject obj = json.getJSONObject("firstTransaction");
					firstTransactionCreditsReferee = obj.getString("referee").isEmpty() ? 0 : Integer.parseInt(obj.getString("referee"));
				}

				// Example: a newSignup referee of 50 and a firstTransaction referee of 0 take the
				// second branch, giving "You will get 50 <alias> on sign-up."; with both at 0 no
				// reward sentence is added.
				if (newSignupCreditsReferee > 0 && firstTransactionCreditsReferee > 0) {
					sb.append("You will get ").append(newSignupCreditsReferee).append(" ").append(orgCreditsAlias).append(" on sign-up and ").append(firstTransactionCreditsReferee).append(" ").append(orgCreditsAlias).append(" on first successful purchase. ");
				} else if (newSignupCreditsReferee > 0) {
					sb.append("You will get ").append(newSignupCreditsReferee).append(" ").append(orgCreditsAlias).append(" on sign-up. ");
				} else if (firstTransactionCreditsReferee > 0) {
					sb.append("You will get ").append(firstTransactionCreditsReferee).append(" ").append(orgCreditsAlias).append(" on first successful purchase. ");
				}

			} catch (JSONException e4) {
				e4.printStackTrace();
			}

			// The store link is built from the packageName string resource, not from the running
			// app's package.
			String link = "https://play.google.com/store/apps/details?id=" + getResources().getString(R.string.packageName);
			sb.append("App download link - " + link);
			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_TEXT, sb.toString());
			getActivity().startActivity(shareIntent);

		});

		try {
			JSONObject resJson = mSession.getOrgResponseJson();
			JSONObject json = resJson.getJSONObject("referEarnSettings");

			StringBuilder tcBuilder = new StringBuilder();
			// json.getInt throws if maxReferralCount is missing, and then the catch below is
			// reached and no terms are loaded at all.
			tcBuilder.append("<html><body><p><b class=" + "").append(">Terms &amp; Conditions</b></p><ul ><li style=" + "").append("\"margin-top: 15px;\"").append(">").append("You can refer <b>MAXIMUM ").append(json.getInt("maxReferralCount")).append("</b> friends.").append("</li><li style=").append("\"margin-top: 15px;\"").append(">Each friend has to signup from a unique device/browser.</li>");

			// New signup
			if (json.has("newSignup")) {
				JSONObject obj = json.getJSONObject("newSignup");

				// optInt falls back to 0, so a missing or non-numeric amount hides its line, and
				// the header appears when either amount is positive.
				if (obj.optInt("referrer", 0) > 0 || obj.optInt("referee", 0) > 0) {
					tcBuilder.append("<li style=" + "").append("\"margin-top: 15px;\"").append("><b>Once your friend sign-up:</b>");
				}

				if (obj.optInt("referrer", 0) > 0)
					tcBuilder.append("You get <b>").append(obj.getInt("referrer")).append("</b> ").append(orgCreditsAlias).append(".");

				// Example: referrer 20 and referee 10 give the header, then "You get 20 <alias>."
				// and "Your friend gets 10 <alias>.".
				if (obj.optInt("referee", 0) > 0)
					tcBuilder.append("Your friend gets <b>").append(obj.getInt("referee")).append("</b> ").append(orgCreditsAlias).append(".").append("</li>");

			}

			// First transaction
			if (json.has("firstTransaction")) {
				JSONObject obj = json.getJSONObject("firstTransaction");

				if (obj.optInt("referrer", 0) > 0 || obj.optInt("referee", 0) > 0) {
					tcBuilder.append("<li style=" + "").append("\"margin-top: 15px;\"").append("><b>Once your friend makes first transaction:</b>");
				}

				if (obj.optInt("referrer", 0) > 0)
					tcBuilder.append("You get <b>").append(obj.getInt("referrer")).append("</b> ").append(orgCreditsAlias).append(".");

				if (obj.optInt("referee", 0) > 0)
					tcBuilder.append("Your friend gets <b>").append(obj.getInt("referee")).append("</b> ").append(orgCreditsAlias).append(".").append("</li>");

			}

			// Loading with a base URL lets relative links in the HTML resolve against it, and the
			// UTF-8 encoding matches the default set in onCreateView.
			mWebView.loadDataWithBaseURL("https://learn.courses-platform.example/readerapi/", tcBuilder.toString(), "text/html", "UTF-8", null);

		} catch (JSONException e) {
			e.printStackTrace();
		}

	}
}
