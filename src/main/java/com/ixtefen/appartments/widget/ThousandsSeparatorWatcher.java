package com.ixtefen.appartments.widget;

import android.text.Editable;
import android.text.InputFilter;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.method.DigitsKeyListener;
import android.widget.EditText;

import java.util.StringTokenizer;

/**
 * Bind this class to any EditText field that needs to accept currency values so one can see
 * it in much more readable format that is, format currency to 1,000,000.00
 * This TextWatcher implementation only works for floating value fields
 * Usage:
 *     // initialize and bind EditText to this class
 *     EditText yourEditText = findViewById(R.id.yourEditText);
 *     yourEditText.addTextChangedListener(new ThousandsSeparatorWatcher(yourEditText));
 */
public class ThousandsSeparatorWatcher implements TextWatcher {

    private EditText editText;

    public ThousandsSeparatorWatcher(EditText editText) {
        this.editText = editText;
    }
    /**
     * Convert string "10000000.16" to "10,000,000.16"
     * @param price The value to convert
     * @return Formatted string with thousand separators e.g "1,000,000.50"
     */
    public static String addThousandsSeparators(String price) {
        if (price == null || price.equalsIgnoreCase("")) return "";
        StringTokenizer priceTokens = new StringTokenizer(price, ".");
        String integerPart = price;
        String decimalPart = "";
        if (priceTokens.countTokens() > 1) {
            integerPart = priceTokens.nextToken();
            decimalPart = priceTokens.nextToken();
        }

        int len = integerPart.length() - 1;
        String fullStr = "";
        if (integerPart.charAt(integerPart.length() - 1) == '.') {
            len = len - 1;
            fullStr = ".";
        }
        int count = 0;
        for (int i = len; i >= 0; i--) {
            if (count == 3) {
                fullStr = "," + fullStr;
                count = 0;
            }
            fullStr = integerPart.charAt(i) + fullStr;
            count += 1;
        }
        if (decimalPart.length() > 0)
            fullStr += "." + decimalPart;
        return fullStr;
    }

    class DecimalDigitsFilter extends DigitsKeyListener {
        private int maxDecimals;

        public DecimalDigitsFilter(int maxDecimals) {
            super(false, true);
            this.maxDecimals = maxDecimals;
        }

        @Override
        public CharSequence filter(CharSequence source, int start, int end,
                                   Spanned dest, int dstart, int dend) {

            CharSequence retSource = super.filter(source, start, end, dest, dstart, dend);

            if (retSource != null) { // Use the text returned by the digits filter
                source = retSource;
                start = 0;
                end = retSource.length();
            }

            final int sourceLen = end - start;
            if (sourceLen == 0) // deleting a character
                return source;

            final int destLen = dest.length();
            int dotPos = -1;
            for (int i = 0; i < dstart; i++) { // find if there is a dot
                char c = dest.charAt(i);

                if (c == '.') { // there is a dot
                    dotPos = i;
                    break;
                }
            }

            if (dotPos >= 0) {
                // The text already has a dot: reject input exceeding the allowed decimals
                return addThousandsSeparators(destLen - (dend - dstart) - (dotPos + 1) + sourceLen <= maxDecimals
                        ? String.valueOf(new SpannableStringBuilder(source, start, end)) : "");
            }

            for (int i = start; i < end; i++) { // find if there is a dot
                char c = source.charAt(i);

                if (c == '.') { // there is a dot
                    if (destLen - dend + (end - (i + 1)) > maxDecimals)
                        return ""; // Here we reject the whole part
                    break;
                }
            }

            return addThousandsSeparators(String.valueOf(new SpannableStringBuilder(source, start, end)));
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
       
    }

    @Override
    public void afterTextChanged(Editable s) {
        int length = editText.getSelectionEnd();
        String str = editText.getText().toString();
        editText.setFilters(new InputFilter[] { new DecimalDigitsFilter(2) });

        try {
            editText.removeTextChangedListener(this);

            String value = editText.getText().toString();

            if (value != null && !value.equals("")) {

                if (value.startsWith(".")) {
                    editText.setText("0" + value);
                }
                if (value.startsWith("0") && !value.startsWith("0.")) {
                    editText.setText("");

                }

                // Remove comma
                String grouplessValue = editText.getText().toString().replaceAll(",", "");
                if (!value.equals("")) {
                    editText.setText(addThousandsSeparators(grouplessValue));
                }
                editText.setSelection(length + (editText.getText().toString().length() - str.length()));
            }
            editText.addTextChangedListener(this);
        } catch (Exception ex) {
            ex.printStackTrace();
            editText.addTextChangedListener(this);
        }
    }
}
