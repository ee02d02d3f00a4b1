/*
 * Stand-in for PersistentSearch's SearchBox: a small working search bar. A row holds the menu
 * button, the text field, a clear button and (when speech recognition exists) a mic button;
 * below it, while the box is open, a list shows the added suggestions that contain the typed
 * text. Typing reports onSearchTermChanged, the keyboard's search action reports onSearch and a
 * tapped suggestion reports onResultClick.
 */
package com.quinny898.library.persistentsearch;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.speech.RecognizerIntent;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * The mOpen flag decides whether refreshResults fills the suggestion list, and openSearch and
 * closeSearch report onSearchOpened and onSearchClosed only when that flag actually flips. Text
 * set through setTextSilently, as by preSearch or a tapped suggestion, raises no
 * onSearchTermChanged, while populateEditText does, and every text change refilters the list.
 * Voice input only starts the recogniser on the activity given to enableVoiceRecognition, with
 * request code 1234; reading the spoken result back is left to that activity.
 */
public class SearchBox extends LinearLayout {
    /** The request code the hosting activity's onActivityResult expects for speech results. */
    private static final int VOICE_RECOGNITION_CODE = 1234;

    public interface MenuListener {
        void onMenuClick();
    }

    public interface SearchListener {
        void onSearchOpened();

        void onSearchClosed();

        void onSearchTermChanged(String term);

        void onSearch(String searchTerm);

        void onResultClick(SearchResult result);

        void onSearchCleared();
    }

    /** Suggestions may be added from a background thread; they are shown on the next refresh. */
    private final List<SearchResult> mSearchables = new ArrayList<>();
    private final List<SearchResult> mShownResults = new ArrayList<>();
    private final EditText mEditText;
    private final ImageButton mClearButton;
    private final ImageButton mMicButton;
    private final ListView mResultList;
    private final ResultAdapter mAdapter = new ResultAdapter();
    private MenuListener mMenuListener;
    private SearchListener mSearchListener;
    private Activity mVoiceActivity;
    private boolean mOpen;
    private boolean mSilentTextChange;

    public SearchBox(Context context) {
        this(context, null);
    }

    public SearchBox(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);

        LinearLayout bar = new LinearLayout(context);
        bar.setOrientation(HORIZONTAL);
        bar.setGravity(Gravity.CENTER_VERTICAL);
        addView(bar, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        ImageButton menuButton = new ImageButton(context);
        menuButton.setImageResource(android.R.drawable.ic_menu_revert);
        menuButton.setBackground(null);
        menuButton.setOnClickListener(v -> {
            if (mMenuListener != null) {
                mMenuListener.onMenuClick();
            }
        });
        bar.addView(menuButton, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        mEditText = new EditText(context);
        mEditText.setSingleLine(true);
        mEditText.setInputType(InputType.TYPE_CLASS_TEXT);
        mEditText.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        mEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                mClearButton.setVisibility(s.length() > 0 ? VISIBLE : GONE);
                refreshResults();
                if (!mSilentTextChange && mSearchListener != null) {
                    mSearchListener.onSearchTermChanged(s.toString());
                }
            }
        });
        mEditText.setOnEditorActionListener((v, actionId, event) -> {
            boolean enter = event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER
                    && event.getAction() == KeyEvent.ACTION_DOWN;
            if (actionId == EditorInfo.IME_ACTION_SEARCH || enter) {
                search();
                return true;
            }
            return false;
        });
        bar.addView(mEditText, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));

        mClearButton = new ImageButton(context);
        mClearButton.setImageResource(android.R.drawable.ic_menu_close_clear_cancel);
        mClearButton.setBackground(null);
        mClearButton.setVisibility(GONE);
        mClearButton.setOnClickListener(v -> {
            mEditText.setText("");
            if (mSearchListener != null) {
                mSearchListener.onSearchCleared();
            }
        });
        bar.addView(mClearButton, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        mMicButton = new ImageButton(context);
        mMicButton.setImageResource(android.R.drawable.ic_btn_speak_now);
        mMicButton.setBackground(null);
        mMicButton.setVisibility(GONE);
        mMicButton.setOnClickListener(v -> startVoiceRecognition());
        bar.addView(mMicButton, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        mResultList = new ListView(context);
        mResultList.setAdapter(mAdapter);
        mResultList.setVisibility(GONE);
        mResultList.setOnItemClickListener((parent, view, position, id) -> {
            SearchResult result = mShownResults.get(position);
            setTextSilently(result.title);
            closeSearch();
            if (mSearchListener != null) {
                mSearchListener.onResultClick(result);
            }
        });
        addView(mResultList, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    public void setMenuListener(MenuListener listener) {
        mMenuListener = listener;
    }

    public void setSearchListener(SearchListener listener) {
        mSearchListener = listener;
    }

    public void setHint(String hint) {
        mEditText.setHint(hint);
    }

    /** Shows the mic button when the device can recognise speech; results go to the activity. */
    public void enableVoiceRecognition(Activity activity) {
        mVoiceActivity = activity;
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        boolean available = !activity.getPackageManager().queryIntentActivities(intent, 0).isEmpty();
        mMicButton.setVisibility(available ? VISIBLE : GONE);
    }

    /** Adds a suggestion; safe to call from any thread. */
    public void addSearchable(SearchResult result) {
        synchronized (mSearchables) {
            mSearchables.add(result);
        }
    }

    /** Shows the suggestions matching the text, optionally with the keyboard. */
    public void openSearch(boolean openKeyboard) {
        boolean wasOpen = mOpen;
        mOpen = true;
        refreshResults();
        if (openKeyboard) {
            mEditText.requestFocus();
            InputMethodManager manager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (manager != null) {
                manager.showSoftInput(mEditText, InputMethodManager.SHOW_IMPLICIT);
            }
        }
        if (!wasOpen && mSearchListener != null) {
            mSearchListener.onSearchOpened();
        }
    }

    /** Puts a term in the box for a search the caller runs itself; no listener is told. */
    public void preSearch(String term) {
        setTextSilently(term);
        mOpen = false;
        refreshResults();
    }

    /** Fills the box as if the user had typed the text. */
    public void populateEditText(String text) {
        mEditText.setText(text);
        mEditText.setSelection(mEditText.getText().length());
    }

    private void setTextSilently(String text) {
        mSilentTextChange = true;
        try {
            mEditText.setText(text);
            mEditText.setSelection(mEditText.getText().length());
        } finally {
            mSilentTextChange = false;
        }
    }

    private void search() {
        String term = mEditText.getText().toString().trim();
        if (term.isEmpty()) {
            return;
        }
        closeSearch();
        if (mSearchListener != null) {
            mSearchListener.onSearch(term);
        }
    }

    private void closeSearch() {
        InputMethodManager manager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (manager != null) {
            manager.hideSoftInputFromWindow(mEditText.getWindowToken(), 0);
        }
        boolean wasOpen = mOpen;
        mOpen = false;
        refreshResults();
        if (wasOpen && mSearchListener != null) {
            mSearchListener.onSearchClosed();
        }
    }

    private void startVoiceRecognition() {
        if (mVoiceActivity == null) {
            return;
        }
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        mVoiceActivity.startActivityForResult(intent, VOICE_RECOGNITION_CODE);
    }

    /** The distinct suggestions containing the typed text, shown only while the box is open. */
    private void refreshResults() {
        mShownResults.clear();
        if (mOpen) {
            String typed = mEditText.getText().toString().trim().toLowerCase(Locale.getDefault());
            Set<String> seen = new HashSet<>();
            synchronized (mSearchables) {
                for (SearchResult result : mSearchables) {
                    if (result.title == null) {
                        continue;
                    }
                    String title = result.title.toLowerCase(Locale.getDefault());
                    if (title.contains(typed) && seen.add(title)) {
                        mShownResults.add(result);
                    }
                }
            }
        }
        mAdapter.notifyDataSetChanged();
        mResultList.setVisibility(mShownResults.isEmpty() ? GONE : VISIBLE);
    }

    private class ResultAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return mShownResults.size();
        }

        @Override
        public Object getItem(int position) {
            return mShownResults.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TextView row = convertView instanceof TextView ? (TextView) convertView : new TextView(parent.getContext());
            int padding = (int) (12 * parent.getResources().getDisplayMetrics().density);
            row.setPadding(padding, padding, padding, padding);
            row.setCompoundDrawablePadding(padding);
            SearchResult result = mShownResults.get(position);
            row.setText(result.title);
            row.setCompoundDrawablesWithIntrinsicBounds(result.icon, null, null, null);
            return row;
        }
    }
}
