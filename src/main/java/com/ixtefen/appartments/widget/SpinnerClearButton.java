/*
 * Pairs a spinner with an image button, treating position 0 as no choice. Selecting any later item
 * shows the button. A click resets the spinner to position 0 and hides the button.
 */
package com.ixtefen.appartments.widget;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.Spinner;

/**
 * A class for adding "clear" functionality to a combo box
 * Usage:
 *   SpinnerClearButton clearButton =
 *       new SpinnerClearButton(
 *           (Spinner) findViewById(R.id.someComboBox),
 *           (ImageButton) findViewById(R.id.someClearButton));
 */
public class SpinnerClearButton implements View.OnClickListener {

    private Spinner spinner;

    private ImageButton clearButton;

    public SpinnerClearButton(Spinner spinner, ImageButton button) {
        this.spinner = spinner;
        this.clearButton = button;
        this.clearButton.setOnClickListener(this);
        // setOnItemSelectedListener replaces any listener already on the spinner.
        this.bindSpinnerListener();
    }

    private void bindSpinnerListener() {
        this.spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Selecting position 2 shows the button; position 0 hides it.
                clearButton.setVisibility(position == 0 ? View.INVISIBLE : View.VISIBLE);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

    @Override
    public void onClick(View v) {
        spinner.setSelection(0);
        // Hidden at once rather than left to the selection callback, which may not fire when
        // position 0 is already selected.
        clearButton.setVisibility(View.INVISIBLE);
    }
}
