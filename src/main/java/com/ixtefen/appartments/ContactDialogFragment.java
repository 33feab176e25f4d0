/*
 * Builds a contact dialog from the contact_us layout, where each of three phone TextViews opens
 * the dialer. A tap copies that view's text into the shared phoneNumber field and then calls
 * dialPhoneNumber, which reads the field, so the copy has to happen first. The OK button only
 * dismisses the dialog.
 */
package com.ixtefen.appartments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

public class ContactDialogFragment extends DialogFragment {

    /**
     * Holds the text of whichever phone view was tapped last; null until the first tap.
     */
    private String phoneNumber = null;

    /**
     * ACTION_DIAL opens the dialer with the number filled in but does not place the call. For the
     * text 0123456 the data URI becomes tel:0123456.
     */
    private void dialPhoneNumber() {

        Intent dialIntent = new Intent(Intent.ACTION_DIAL);

        dialIntent.setData(Uri.parse("tel:" + phoneNumber));

        // If no app handles the dial intent, resolveActivity returns null and the tap does
        // nothing, so startActivity never throws ActivityNotFoundException.
        if (dialIntent.resolveActivity(getActivity().getPackageManager()) != null) {

            startActivity(dialIntent);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        View root = View.inflate(getActivity(), R.layout.contact_us, null);
        builder.setView(root);

        final TextView phone1 = root.findViewById(R.id.phone_1);
        final TextView phone2 = root.findViewById(R.id.phone_2);
        final TextView phone3 = root.findViewById(R.id.phone_3);

        phone1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                phoneNumber = phone1.getText().toString();
                dialPhoneNumber();
            }
        });

        phone2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                phoneNumber = phone2.getText().toString();
                dialPhoneNumber();
            }
        });

        phone3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                phoneNumber = phone3.getText().toString();
                dialPhoneNumber();
            }
        });

        builder.setPositiveButton(R.string.ok_msg, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dismiss();
            }
        });

        return builder.create();
    }
}
