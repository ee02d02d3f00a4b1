/*
 * A bottom-sheet dialog for filtering transactions by status, channel and item. Arguments set the
 * starting values. The two spinners and the item field update the held values, and Apply or Clear
 * passes the result to the listener. Typing in the item field starts a delayed message on a
 * Handler. That message starts a background AsyncTask, which fetches matching item suggestions and
 * fills the dropdown on the main thread. setListener must be called before either button is
 * pressed, because both click handlers call mListener directly.
 */
package com.galridex.reader.fragments;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.Spinner;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.galridex.reader.entities.AutoSuggestEntity;
import com.galridex.reader.network.ApiClient;
import com.galridex.reader.network.ServiceResponse;
import com.galridex.reader.utility.Utility;
import com.ziaias.courses.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class TransactionFiltersBottomSheet extends BottomSheetDialogFragment {
    private TransactionFiltersListener mListener;
    private AutoCompleteTextView mItemTitleTextView;
    private Spinner mStatusSpinner, mChannelSpinner;
    private Button mClearFiltersButton, mApplyFilterButton;
    /**
     * The message code and delay used to debounce suggestion requests: the handler posts one
     * message and waits 300 ms after the last keystroke.
     */
    private static final int TRIGGER_AUTO_COMPLETE = 100;
    private static final long AUTO_COMPLETE_DELAY = 300;
    private LoadAutoSuggestData mLoadAutoSuggestData;
    private ArrayAdapter mAdapter;
    /**
     * The backing list of mAdapter, which holds the last suggestions that loaded successfully.
     */
    private List<AutoSuggestEntity> items = new ArrayList<>();
    Map<String, String> inputMap = new HashMap<>();
    ServiceResponse response = new ServiceResponse("", Utility.NULL_STATUS_CODE);
    /**
     * These four values are exactly what Apply hands to the listener. They start as "All", "All"
     * and empty, and arguments replace them when given.
     */
    private String mCurrentStatus = "All";
    private String mCurrentChannel = "All";
    private String mCurrentItemId = "";
    private String mCurrentItemTitle = "";

    /**
     * The callback that receives the user's choice; Apply passes all four current values and Clear
     * passes none.
     */
    public interface TransactionFiltersListener {
        void clearFilters();

        void applyFilters(String mCurrentStatus, String mCurrentChannel, String mCurrentItemId, String itemTitle);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.transactions_bottom_sheet, container, false);
        mItemTitleTextView = v.findViewById(R.id.item_title);
        mStatusSpinner = v.findViewById(R.id.status_spinner);
        mChannelSpinner = v.findViewById(R.id.channel_spinner);
        mClearFiltersButton = v.findViewById(R.id.clear_filter_button);
        mApplyFilterButton = v.findViewById(R.id.apply_filter_button);
        // A missing key leaves the field null. For status and channel this is harmless, since
        // getPosition then returns -1 and the spinner falls back to the first entry.
        Bundle args = getArguments();
        if (args != null) {
            mCurrentItemId = args.getString("ITEM_ID");
            mCurrentStatus = args.getString("STATUS");
            mCurrentChannel = args.getString("CHANNEL");
            mCurrentItemTitle = args.getString("ITEM_TITLE");
        }
        // Both buttons close the sheet right after calling the listener, so the listener sees each
        // choice once.
        mApplyFilterButton.setOnClickListener(v1 -> {
            mListener.applyFilters(mCurrentStatus, mCurrentChannel, mCurrentItemId, mCurrentItemTitle);
            dismiss();
        });
        mClearFiltersButton.setOnClickListener(v1 -> {
            mListener.clearFilters();
            dismiss();
        });
        ArrayAdapter<CharSequence> channelAdapter = ArrayAdapter.createFromResource(getContext(), R.array.transaction_channel_list, android.R.layout.simple_spinner_item);
        channelAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mChannelSpinner.setAdapter(channelAdapter);
        // For example, a channel not in the array gives getPosition -1, and Math.max turns it into
        // position 0.
        mChannelSpinner.setSelection(Math.max(0, channelAdapter.getPosition(mCurrentChannel)));
        // The spinner reports the position set above once it is laid out, so mCurrentChannel
        // taken from the arguments is kept; the same applies to status below.
        mChannelSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                mCurrentChannel = (String) parent.getItemAtPosition(pos);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        ArrayAdapter<CharSequence> statusAdapter = ArrayAdapter.createFromResource(getContext(), R.array.transaction_status_list, android.R.layout.simple_spinner_item);
        statusAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mStatusSpinner.setAdapter(statusAdapter);
        mStatusSpinner.setSelection(Math.max(0, statusAdapter.getPosition(mCurrentStatus)));
        mStatusSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                mCurrentStatus = (String) parent.getItemAtPosition(pos);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        mAdapter = new ArrayAdapter<AutoSuggestEntity>
                (getContext(), android.R.layout.simple_dropdown_item_1line, items);
        // The dropdown only filters and shows once at least two characters are typed. A request is
        // still started for any non-empty text.
        mItemTitleTextView.setThreshold(2);
        mItemTitleTextView.setAdapter(mAdapter);
        // Picking a suggestion sets the item id and title; editing or clearing the text afterwards
        // drops them (see the text watcher), so Apply sends only the item the field shows.
        mItemTitleTextView.setOnItemClickListener((parent, arg1, pos, id) -> {
            AutoSuggestEntity autoSuggestEntity = (AutoSuggestEntity) parent.getItemAtPosition(pos);
            mCurrentItemId = autoSuggestEntity.getId();
            mCurrentItemTitle = autoSuggestEntity.getFname();
        });
        mItemTitleTextView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Editing the text so it differs from the chosen title drops the chosen item. An
                // item id passed in the arguments therefore survives until the field is first
                // edited.
                if (!s.toString().equals(mCurrentItemTitle)) {
                    mCurrentItemId = "";
                    mCurrentItemTitle = "";
                }
                // Debounce typing so suggestions load only once the input settles
                handler.removeMessages(TRIGGER_AUTO_COMPLETE);
                handler.sendEmptyMessageDelayed(TRIGGER_AUTO_COMPLETE, AUTO_COMPLETE_DELAY);

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        return v;
    }

    /**
     * The handler is created with the fragment, so its messages run on that thread's looper, which
     * is where the text field is read. Returning false only lets Handler's own no-op handleMessage
     * run as well.
     */
    Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if (msg.what == TRIGGER_AUTO_COMPLETE) {


                // Clearing the field still posts a message, but this check keeps an empty query
                // from reaching the server.
                if (!TextUtils.isEmpty(mItemTitleTextView.getText())) {
                    loadAutoSuggestData(mItemTitleTextView.getText().toString());
                }
            }
            return false;
        }
    });

    /**
     * Fetches suggestions off the main thread. doInBackground fills mResult, and onPostExecute
     * copies it into the shared list on the main thread.
     */
    private class LoadAutoSuggestData extends AsyncTask<String, Void, Boolean> {
        private List<AutoSuggestEntity> mResult;
        @Override
        protected Boolean doInBackground(String... strings) {

            // Each task run builds its own request map, response and item list, so overlapping
            // tasks do not share them; cancel(true) in loadAutoSuggestData only interrupts,
            // it does not stop this method.
            Map<String, String> inputMap = new HashMap<>();
            // The query is lowercased with the default locale before sending. The other two
            // parameters are fixed for every request.
            inputMap.put("name", strings[0].toLowerCase());
            inputMap.put("onlyPublished", "true");
            inputMap.put("packages", "true");
            ServiceResponse response;
            try {
                response = ApiClient.doGetRequest("courses/suggestions", inputMap);
            } catch (IllegalStateException e) {
                e.printStackTrace();
                return false;
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }
            // A failed request returns false above; any non-200 code still returns true and shows
            // the last loaded items.
            if (response.getStatusCode() == 200) {
                try {
                    JSONObject data = new JSONObject(response.getResponse());
                    JSONArray courses = data.getJSONArray("data");
                    // A fresh list is built only after the JSON parses, so a malformed reply keeps
                    // the previous suggestions; a parse error partway through the loop returns
                    // false, so the adapter is not refreshed.
                    List<AutoSuggestEntity> items = new ArrayList<>();
                    for (int i = 0; i < courses.length(); i++) {
                        AutoSuggestEntity entity = new AutoSuggestEntity();
                        // Each array entry needs both "galridex:resource" with "galridex:title" and
                        // "_id"; one missing key throws and drops the whole batch.
                        entity.setFname(courses.getJSONObject(i).getJSONObject("galridex:resource").getString("galridex:title"));
                        entity.setId(courses.getJSONObject(i).getString("_id"));
                        items.add(entity);
                    }
                    mResult = items;
                } catch (Exception e) {
                    return false;
                }
            }
            // True with mResult still null means the server answered but not with 200.
            return true;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);
            // A task cancelled in loadAutoSuggestData gets onCancelled instead of this method, so
            // only the newest task refreshes the list.
            if (aBoolean) {
                // The window token check skips a task that finishes after the sheet is dismissed,
                // so showDropDown is not called on the detached text field.
                if (mAdapter != null && mItemTitleTextView.getWindowToken() != null) {
                    // When mResult is null, items is left as it was, and the earlier suggestions
                    // are shown again.
                    if (mResult != null) {
                        items.clear();
                        items.addAll(mResult);
                    }
                    // mAdapter was built over items itself, so clear() empties items as well.
                    // Copying first keeps the entries to add back.
                    List<AutoSuggestEntity> shown = new ArrayList<>(items);
                    mAdapter.clear();
                    mAdapter.addAll(shown);
                    mAdapter.notifyDataSetChanged();
                    mItemTitleTextView.showDropDown();
                }
            }
        }
    }

    /**
     * Cancels the previous task before starting a new one. On THREAD_POOL_EXECUTOR, tasks can run
     * in parallel rather than one after another.
     */
    private void loadAutoSuggestData(String query) {
        if (mLoadAutoSuggestData != null) {
            mLoadAutoSuggestData.cancel(true);
        }
        mLoadAutoSuggestData = new LoadAutoSuggestData();
        mLoadAutoSuggestData.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, query);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The listener is never removed, so every layout pass forces the sheet back to expanded.
        view.getViewTreeObserver().addOnGlobalLayoutListener(() -> {
            FrameLayout bottomSheet = (FrameLayout) ((BottomSheetDialog) getDialog()).findViewById(R.id.design_bottom_sheet);
            BottomSheetBehavior behavior = BottomSheetBehavior.from(bottomSheet);
            behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
            // A peek height of 0 leaves no partly visible collapsed position.
            behavior.setPeekHeight(0);
        });
    }

    /**
     * Replaces any earlier listener; only the last one set receives Apply and Clear.
     */
    public void setListener(TransactionFiltersListener listener) {
        mListener = listener;
    }
}
