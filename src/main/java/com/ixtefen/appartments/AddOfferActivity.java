/*
 * Collects a property offer, checks it with the Saripaar annotations on the fields, and posts it
 * as a form to add_offer.php with each picked photo inlined as Base64 text. onCreate wires the
 * views, hides the rent type row unless offer_type is 2, and makes the submit button run the
 * validator. onValidationSucceeded shows a wait dialog and calls submitOffer, which gets its
 * fields from buildOfferParams and queues a JsonPostRequest whose reply goes to
 * handleAddOfferResponse. Picked photo URIs are kept as strings in ImageListViewModel, shown by
 * ImagePickerAdapter, and read only at submit time. submitOffer dismisses the wait dialog on each
 * of its outcomes: a photo read failure, a reply, or a network error.
 */
package com.ixtefen.appartments;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ixtefen.appartments.widget.ApiUtils;
import com.ixtefen.appartments.widget.ThousandsSeparatorWatcher;
import com.mobsandgeeks.saripaar.ValidationError;
import com.mobsandgeeks.saripaar.Validator;
import com.mobsandgeeks.saripaar.annotation.Length;
import com.mobsandgeeks.saripaar.annotation.NotEmpty;
import com.mobsandgeeks.saripaar.annotation.Select;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Form for a new sell (offer_type 1) or rent (offer_type 2) offer with up to three photos.
 */
public class AddOfferActivity extends BaseActivity implements Validator.ValidationListener,
        ImagePickerAdapter.OnAddImageListener {

    /**
     * Request code that onActivityResult matches, so that only the image picker's result is taken
     * as a new photo.
     */
    private static final int PICK_IMAGE_REQUEST = 20;

    /** The server's rent type values, in the order of the rent type spinner. */
    private static final String[] RENT_TYPES = {"شهري", "يومي"};

    /**
     * A title such as "Vi" passes NotEmpty and then fails the three-character Length rule, which
     * gives the invalid-field error instead of the empty-field one.
     */
    @NotEmpty(messageResId = R.string.add_product_empty_field, sequence = 1)
    @Length(messageResId = R.string.add_product_invalid_field, min = 3, sequence = 2)
    EditText titleField;
    @NotEmpty(messageResId = R.string.add_product_empty_field, sequence = 1)
    @Length(messageResId = R.string.add_product_invalid_field, min = 3, sequence = 2)
    EditText addressField;
    @NotEmpty(messageResId = R.string.add_product_empty_field, sequence = 1)
    @Length(messageResId = R.string.add_product_invalid_field, min = 3, sequence = 2)
    EditText cityField;
    @NotEmpty(messageResId = R.string.add_product_empty_field, sequence = 1)
    @Length(messageResId = R.string.add_product_invalid_field, min = 3, sequence = 2)
    EditText neighborhoodField;
    @Select(messageResId = R.string.add_product_select_type)
    Spinner estateTypeSpinner;
    @NotEmpty(messageResId = R.string.add_product_empty_field)
    EditText roomsField;
    @NotEmpty(messageResId = R.string.add_product_empty_field)
    EditText floorField;
    @NotEmpty(messageResId = R.string.add_product_empty_field)
    EditText priceField;
    @NotEmpty(messageResId = R.string.add_product_empty_field, sequence = 1)
    @Length(messageResId = R.string.add_product_invalid_field, min = 3, sequence = 2)
    EditText descriptionField;
    CheckBox negotiableCheck;
    /**
     * Not validated. Its position is read only when offerType is 2.
     */
    Spinner rentTypeSpinner;

    /**
     * 1 for a sell offer and 2 for a rent offer, taken from the "offer_type" extra and 1 when the
     * extra is absent. It decides whether the rent row is visible and whether rent_type is sent.
     */
    int offerType;
    /**
     * Holds the picked photo URIs as strings. It comes from ViewModelProvider, so the list
     * outlives the activity being recreated, and onActivityResult and buildOfferParams both read
     * it.
     */
    ImageListViewModel imageListViewModel;
    ImagePickerAdapter imageAdapter;
    /**
     * Created again on each successful validation. It is dismissed by whichever submitOffer path
     * ends the attempt.
     */
    AlertDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_offer);

        offerType = getIntent().getIntExtra("offer_type", 1);

        titleField = findViewById(R.id.title_et);
        addressField = findViewById(R.id.address_et);
        cityField = findViewById(R.id.city_et);
        neighborhoodField = findViewById(R.id.neighborhood_et);
        roomsField = findViewById(R.id.rooms_et);
        floorField = findViewById(R.id.floor_et);
        priceField = findViewById(R.id.price_et);
        // Groups the digits as the user types, so 1250000 shows as 1,250,000. buildOfferParams
        // strips the commas again before sending.
        priceField.addTextChangedListener(new ThousandsSeparatorWatcher(priceField));
        descriptionField = findViewById(R.id.description_et);
        negotiableCheck = findViewById(R.id.negotiable_cb);

        // Loaded once from the assets and shared by both spinner adapters.
        Typeface boldTypeface = Typeface.createFromAsset(getAssets(), "sukar_bold.ttf");
        estateTypeSpinner = findViewById(R.id.estate_type_spinner);
        estateTypeSpinner.setAdapter(new FontArrayAdapter(this, R.layout.spinner_text_item,
                Arrays.asList(getResources().getStringArray(R.array.estate_types_search_array)),
                boldTypeface));
        rentTypeSpinner = findViewById(R.id.rent_type_spinner);
        rentTypeSpinner.setAdapter(new FontArrayAdapter(this, R.layout.spinner_text_item,
                Arrays.asList(getString(R.string.rent_type_monthly), getString(R.string.rent_type_daily)),
                boldTypeface));
        // Sell offers never show the rent type row. The spinner still exists, but its position is
        // ignored when the parameters are built.
        if (offerType != 2) {
            findViewById(R.id.rent_type_layout).setVisibility(View.GONE);
        }

        imageListViewModel = new ViewModelProvider(this).get(ImageListViewModel.class);
        RecyclerView imagesView = findViewById(R.id.images_recycler_view);
        // Four photo tiles to a row.
        imagesView.setLayoutManager(new GridLayoutManager(this, 4));
        // The adapter gets this activity as its add-tile listener, the view model's image list,
        // and the counter TextView that it updates.
        imageAdapter = new ImagePickerAdapter(this, this, imageListViewModel.getImages(),
                findViewById(R.id.images_counter));
        imagesView.setAdapter(imageAdapter);

        // The Validator scans this activity's annotated fields. It runs only on a submit tap and
        // reports to onValidationFailed or onValidationSucceeded.
        final Validator validator = new Validator(this);
        validator.setValidationListener(this);
        findViewById(R.id.add_offer_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                validator.validate();
            }
        });
    }

    @Override
    public void onAddImageClick(long position) {
        // The tile position is not used. Every add tap opens a generic content picker limited to
        // images.
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        startActivityForResult(intent, PICK_IMAGE_REQUEST);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick, or one that returns no data URI, leaves the list unchanged.
        if (requestCode == PICK_IMAGE_REQUEST && resultCode == RESULT_OK && data != null
                && data.getData() != null) {
            // Only the URI string is stored, and its content is read on submit, so it must still
            // be readable then. The list is handed to the adapter again so that the new tile and
            // the counter show.
            imageListViewModel.getImages().add(data.getData().toString());
            imageAdapter.setImages(imageListViewModel.getImages());
        }
    }

    @Override
    public void onValidationFailed(List<ValidationError> errors) {
        // Showing the errors is left to ApiUtils.showValidationErrors. No request is made.
        ApiUtils.showValidationErrors(errors, this);
    }

    @Override
    public void onValidationSucceeded() {
        // The dialog is shown before submitOffer because building the parameters reads every photo
        // on the main thread before the request is even queued.
        progressDialog = new AlertDialog.Builder(this)
                .setView(View.inflate(this, R.layout.progress_wait, null)).create();
        progressDialog.show();
        submitOffer();
    }

    private String readImageBase64(String uri) throws IOException {
        // try-with-resources closes the stream even when a read fails. The IOException goes up to
        // submitOffer, which stops the whole submission.
        try (InputStream in = getContentResolver().openInputStream(android.net.Uri.parse(uri))) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            // NO_WRAP keeps the Base64 text on one line, with no line breaks inserted into the
            // form value.
            return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
        }
    }

    /**
     * Builds the form fields from the current views. It is package-visible so that tests can
     * inspect the map. Text fields are trimmed, except price, which has its commas removed
     * instead: "1,250,000" becomes "1250000", and "2500000.5" is kept as it is.
     */
    HashMap<String, String> buildOfferParams() throws IOException {
        HashMap<String, String> params = new HashMap<>();
        params.put("type", String.valueOf(offerType));
        // The signed-in user's id from the default preferences, or -1 when none is stored.
        params.put("user_id", String.valueOf(PreferenceManager
                .getDefaultSharedPreferences(this).getLong("user_id", -1)));
        params.put("title", titleField.getText().toString().trim());
        params.put("address", addressField.getText().toString().trim());
        params.put("city", cityField.getText().toString().trim());
        params.put("neighborhood", neighborhoodField.getText().toString().trim());
        params.put("estate_type", String.valueOf(estateTypeSpinner.getSelectedItemPosition() - 1));
        params.put("rooms", roomsField.getText().toString().trim());
        params.put("floor", floorField.getText().toString().trim());
        params.put("price", priceField.getText().toString().replaceAll(",", ""));
        if (offerType == 2) {
            // Spinner position 0, the rent_type_monthly item, sends RENT_TYPES[0], and position 1
            // sends RENT_TYPES[1]. The array must match the spinner's order and length. The key is
            // left out for sell offers.
            params.put("rent_type", RENT_TYPES[rentTypeSpinner.getSelectedItemPosition()]);
        }
        params.put("negotiable", negotiableCheck.isChecked() ? "1" : "0");
        params.put("description", descriptionField.getText().toString().trim());
        // Sent with the same fixed value on every offer.
        params.put("version", "1");
        ArrayList<String> images = imageListViewModel.getImages();
        // Keys are one-based and follow the pick order: the first photo is image_1, the second is
        // image_2. Each photo is read in full, and one unreadable URI fails the whole map.
        for (int i = 0; i < images.size(); i++) {
            params.put("image_" + (i + 1), readImageBase64(images.get(i)));
        }
        return params;
    }

    private void submitOffer() {
        final byte[] body;
        try {
            // Everything is encoded before the request exists. A failed photo read therefore ends
            // here with the dialog dismissed and an image error toast, and nothing is sent.
            body = ApiUtils.encodeParams(buildOfferParams()).getBytes();
        } catch (IOException e) {
            progressDialog.dismiss();
            Toast.makeText(this, R.string.add_product_image_error, Toast.LENGTH_SHORT).show();
            return;
        }
        // No JSON body is passed. The getBody override below supplies the form bytes, and
        // JsonPostRequest labels them as form-encoded.
        JsonPostRequest request = new JsonPostRequest(Request.Method.POST,
                ApiUtils.buildApiUrl("add_offer.php", this), null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // Dismissed before the reply is handled, so the dialog is gone whether the
                        // status means success or failure.
                        progressDialog.dismiss();
                        handleAddOfferResponse(response);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Any Volley error ends in the connection error toast. The form stays open
                        // so the user can try again.
                        progressDialog.dismiss();
                        Toast.makeText(AddOfferActivity.this, R.string.connection_error,
                                Toast.LENGTH_SHORT).show();
                    }
                }) {
            @Override
            public byte[] getBody() {
                return body;
            }
        };
        RequestQueueProvider.getInstance(this).getRequestQueue().add(request);
    }

    private void handleAddOfferResponse(JSONObject response) {
        // Starts as the failure message, which any status other than 1 keeps. Status 1 switches it
        // to success and finishes the form. A reply without an integer status gives the server
        // error message. The toast is shown in every case, after finish has been requested.
        int message = R.string.add_product_failure;
        try {
            if (response.getInt("status") == 1) {
                message = R.string.add_product_success;
                finish();
            }
        } catch (JSONException e) {
            message = R.string.server_error_response;
        }
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }
}
