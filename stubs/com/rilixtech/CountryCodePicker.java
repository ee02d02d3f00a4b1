/*
 * Stand-in for the rilixtech CountryCodePicker widget: a spinner of countries shown as
 * "IN +91", holding the selected dial code. A phone field registered with it hands a typed or
 * pasted "+<dial code>" prefix over to the picker: the matching country is selected and the
 * prefix removed, so the field keeps the national number only.
 */
package com.rilixtech;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class CountryCodePicker extends LinearLayout {

    /**
     * Name code and dial code pairs.
     */
    private static final String[][] COUNTRIES = {
            {"IN", "91"}, {"US", "1"}, {"GB", "44"}, {"AE", "971"}, {"SA", "966"}, {"QA", "974"},
            {"KW", "965"}, {"OM", "968"}, {"BH", "973"}, {"SG", "65"}, {"MY", "60"}, {"AU", "61"},
            {"NZ", "64"}, {"CA", "1"}, {"DE", "49"}, {"FR", "33"}, {"IT", "39"}, {"ES", "34"},
            {"NL", "31"}, {"IE", "353"}, {"ZA", "27"}, {"NG", "234"}, {"KE", "254"}, {"EG", "20"},
            {"PK", "92"}, {"BD", "880"}, {"LK", "94"}, {"NP", "977"}, {"BT", "975"}, {"MV", "960"},
            {"CN", "86"}, {"JP", "81"}, {"KR", "82"}, {"ID", "62"}, {"TH", "66"}, {"PH", "63"},
            {"VN", "84"}, {"HK", "852"}, {"RU", "7"}, {"BR", "55"}, {"MX", "52"}
    };

    private final Spinner mSpinner;

    public CountryCodePicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        List<String> labels = new ArrayList<>();
        for (String[] country : COUNTRIES) {
            labels.add(country[0] + " +" + country[1]);
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_item, labels);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mSpinner = new Spinner(context);
        mSpinner.setAdapter(adapter);
        addView(mSpinner, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        // Until a default is set, the device's country is shown when it is listed.
        setDefaultCountryUsingNameCode(Locale.getDefault().getCountry());
    }

    /**
     * Selects the country with this ISO name code, e.g. "IN"; unknown codes change nothing.
     */
    public void setDefaultCountryUsingNameCode(String nameCode) {
        for (int i = 0; i < COUNTRIES.length; i++) {
            if (COUNTRIES[i][0].equalsIgnoreCase(nameCode)) {
                mSpinner.setSelection(i);
                return;
            }
        }
    }

    public String getSelectedCountryCodeWithPlus() {
        return "+" + COUNTRIES[mSpinner.getSelectedItemPosition()][1];
    }

    public void registerPhoneNumberTextView(final EditText phoneField) {
        phoneField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                String text = s.toString().trim();
                if (!text.startsWith("+")) {
                    return;
                }
                // The longest dial code that prefixes the number wins; the current country is
                // kept when it shares that code (US and CA both use +1).
                int selected = mSpinner.getSelectedItemPosition();
                int best = -1;
                for (int i = 0; i < COUNTRIES.length; i++) {
                    String dialCode = COUNTRIES[i][1];
                    if (!text.startsWith("+" + dialCode)) {
                        continue;
                    }
                    if (best < 0 || dialCode.length() > COUNTRIES[best][1].length()
                            || (dialCode.length() == COUNTRIES[best][1].length() && i == selected)) {
                        best = i;
                    }
                }
                if (best < 0) {
                    return;
                }
                mSpinner.setSelection(best);
                s.replace(0, s.length(), text.substring(COUNTRIES[best][1].length() + 1).trim());
            }
        });
    }
}
