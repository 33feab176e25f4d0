// Stand-in for the country-code picker library (not served): shows the selected country's
// calling code; the phone field it is registered with takes the number without it.
package com.rilixtech;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;
import android.widget.TextView;

public class CountryCodePicker extends TextView {

    private String selectedCountryCode = "249";

    public CountryCodePicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        setText("+" + selectedCountryCode);
    }

    public String getSelectedCountryCode() {
        return selectedCountryCode;
    }

    public void registerPhoneNumberTextView(EditText editText) {
        // The field keeps the number as typed: callers put the selected code before it.
    }
}
