/*
 * Pairs a text field with an image button. Each text change shows the button when the field has
 * text and hides it when empty. A click empties the field, which fires the same watcher and so
 * hides the button.
 */
package com.ixtefen.appartments.widget;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;

/**
 * A class for adding "clear text" functionality to a text field.
 * Usage:
 *   EditTextClearButton clearButton =
 *       new EditTextClearButton(
 *           (EditText) findViewById(R.id.someEditText),
 *           (ImageButton) findViewById(R.id.someClearButton));
 */
public class EditTextClearButton implements View.OnClickListener {

    private EditText editText;

    private ImageButton clearButton;

    public EditTextClearButton(EditText editText, ImageButton button) {
        this.editText = editText;
        this.clearButton = button;
        // The button's visibility is not set here, so it keeps its layout value until the first
        // text change.
        this.clearButton.setOnClickListener(this);
        this.bindTextWatcher();
    }

    private void bindTextWatcher() {
        this.editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Typing "a" makes the length 1 and shows the button; clearing makes it 0 and
                // hides it.
                clearButton.setVisibility(s.length() != 0 ? View.VISIBLE : View.INVISIBLE);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    @Override
    public void onClick(View v) {
        editText.setText("");
    }
}
