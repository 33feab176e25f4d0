/*
 * Shows one offer, whose id comes from the offer_id intent extra. When that id is present,
 * onCreate shows a progress dialog and posts a details request tagged for cancellation. The JSON
 * reply is parsed into an Offer and a list of photo paths, which fill the text views and the image
 * pager. currentOffer then enables the specs dialog. onStop cancels the tagged request, and
 * onRestart resends it while the progress dialog is still up. Adding to favourites opens
 * AddToFavoriteDialog, whose result comes back through onResult.
 */
package com.ixtefen.appartments;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.viewpager.widget.ViewPager;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ixtefen.appartments.widget.ApiUtils;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OfferDetailsActivity
        extends BaseActivity
        implements AddToFavoriteDialog.FavoriteListener {

    /**
     * Tag for error logging from the request callbacks.
     */
    final String logTag = OfferDetailsActivity.class.getSimpleName();

    /**
     * Created each time the details link is tapped. showOffer and dismiss(View) close it.
     */
    AlertDialog specsDialog;

    TextView titleView, addressView, typeView, priceView, descView;

    ImagePagerAdapter imageAdapter;
    ViewPager imagePager;
    /**
     * Stays -1 when the intent has no offer_id, and then no request is sent.
     */
    long offerId;
    /**
     * Kept showing across onStop on purpose. onRestart treats a dialog still showing as a request
     * that never completed.
     */
    AlertDialog progressDialog;
    AddToFavoriteDialog favoriteDialog;
    /**
     * Starts empty and is replaced by the loaded list. The pager's click handler reads this field,
     * so fullscreen always gets the latest paths.
     */
    private ArrayList<String> imagePaths = new ArrayList<>();
    /**
     * Null until a details reply has been parsed; the specs dialog needs it set.
     */
    Offer currentOffer  = null;

    /**
     * Copies the offer fields from the JSON object. Every key except path is required: a missing
     * one throws JSONException, which handleDetailsResponse reports as a server error.
     */
    private Offer parseOffer(JSONObject jsonOffer) throws JSONException {
        Offer offer = new Offer();

        offer.setId(jsonOffer.getLong("id"));
        offer.setType(jsonOffer.getInt("type"));
        offer.setUserId(jsonOffer.getLong("user_id"));
        offer.setTitle(jsonOffer.getString("title"));
        offer.setAddress(jsonOffer.getString("address"));
        offer.setLat(jsonOffer.getLong("lat"));
        offer.setLng(jsonOffer.getLong("lng"));
        offer.setEstateType(jsonOffer.getInt("estate_type"));
        offer.setFloor(jsonOffer.getInt("floor"));
        offer.setRooms(jsonOffer.getInt("rooms"));
        offer.setPrice(jsonOffer.getDouble("price"));
        offer.setRentType(jsonOffer.getString("rent_type"));
        offer.setDescription(jsonOffer.getString("description"));
        offer.setNegotiable(jsonOffer.getInt("negotiable"));
        offer.setCreatedAt(jsonOffer.getString("created_at"));
        offer.setCity(jsonOffer.getString("city"));
        offer.setNeighborhood(jsonOffer.getString("neighborhood"));

        // isNull is true both for an absent key and for a JSON null, so either one leaves the
        // image path unset.
        if(!jsonOffer.isNull("path")){
            offer.setImagePath(jsonOffer.getString("path"));
        }


        return offer;
    }

    /**
     * Reads each element's path field in order. An empty array gives an empty list, and an element
     * without path throws.
     */
    private ArrayList<String> parsePhotoPaths(
            JSONArray jsonPhotos
    ) throws JSONException {

        ArrayList<String> photoPaths = new ArrayList<>();

        for (int i = 0; i < jsonPhotos.length(); i++) {
            JSONObject photo = jsonPhotos.getJSONObject(i);

            photoPaths.add(photo.getString("path"));
        }

        return photoPaths;

    }

    /**
     * Fills the views and the pager from a parsed offer. Afterwards currentOffer is set, so the
     * details link can build the specs dialog.
     */
    private void showOffer(Offer offer, ArrayList<String> paths) {

        if(offer != null) {

            currentOffer = offer;

            titleView.setText(offer.getTitle());

            addressView.setText(offer.getAddress());

            // Example: type 1 shows the sell label, 2 the rent label, and any other value, such as
            // 3, the generic label.
            int typeResId = R.string.offer_random_type_to_show;
            int offerType = offer.getType();
            if (offerType == 1)
                typeResId = R.string.offer_sell_type_to_show;
            else if (offerType == 2)
                typeResId = R.string.offer_rent_type_to_show;

            typeView.setText(typeResId);
            priceView.setText(String.valueOf(offer.getPrice()));
            descView.setText(offer.getDescription());

            imageAdapter.setImages(paths);

            // Closes a specs dialog built from an earlier result, for example after onRestart
            // loads the details again.
            if (specsDialog != null)
                specsDialog.dismiss();

        } else {
            Toast.makeText(this, R.string.no_available_details, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Status 1 parses and shows the offer, then toasts success. Any other status toasts the
     * failure text. A parse error toasts the server-error text. One toast is shown in every case.
     */
    private void handleDetailsResponse(JSONObject jsonResponse) {
        int msg;
        try {
            int status = jsonResponse.getInt("status");
            msg = R.string.get_offers_failure;
            if (status == 1) {
                JSONObject jsonOffer = jsonResponse.getJSONObject("offer_details");
                JSONArray jsonPhotos = jsonOffer.getJSONArray("photos");

                Offer offer = parseOffer(jsonOffer);
                ArrayList<String> paths = parsePhotoPaths(jsonPhotos);

                showOffer(offer, paths);
                // Set after showOffer, so the pager shows the new paths and the fullscreen click
                // now passes them on.
                imagePaths = paths;

                msg = R.string.get_offers_success;
            }
        } catch (JSONException e) {
            e.printStackTrace();
            msg = R.string.server_error_response;
        }
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }

    private AlertDialog createProgressDialog() {
        AlertDialog.Builder builder =
                new AlertDialog.Builder(this);
        View pbProgress = View.inflate(this, R.layout.progress_wait, null);
        builder.setView(pbProgress);

        return builder.create();
    }

    /**
     * Posts offer_id and a fixed version "1" as a form-encoded body. Both callbacks close the
     * progress dialog first. The tag lets onStop cancel the request.
     */
    private void requestOfferDetails() {
        String url = ApiUtils.buildApiUrl("get_offer_details.php", this);

        JsonPostRequest request = new JsonPostRequest(
                Request.Method.POST,
                url,
                null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        if (progressDialog != null)
                            progressDialog.dismiss();
                        handleDetailsResponse(response);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.e(logTag, "error=" + error.getMessage());
                        if (progressDialog != null)
                            progressDialog.dismiss();
                        Toast.makeText(
                                OfferDetailsActivity.this,
                                R.string.connection_error,
                                Toast.LENGTH_SHORT
                        ).show();
                    }
                }
        ) {
            @Override
            public byte[] getBody() {
                HashMap<String, String> params = new HashMap<>();
                params.put("offer_id", String.valueOf(offerId));
                params.put("version", "1");

                String postParams = ApiUtils.encodeParams(params);

                // Encoded with the platform default charset.
                return postParams.getBytes();
            }
        };

        request.setTag("request_offer_details_tag");

        RequestQueueProvider.getInstance(this)
                .getRequestQueue()
                .add(request);
    }

    /**
     * Gives the dialog the result to show. The dialog closes only on success, so after a failure
     * it stays open.
     */
    @Override
    public void onResult(boolean success) {
        if (favoriteDialog != null) {
            favoriteDialog.handleResult(success);
            if (success)
                favoriteDialog.dismiss();
        }
    }

    /**
     * Reads the offer id again from the intent, which shadows the field of the same name. A
     * user_id of -1, the value sign-out writes, means not logged in, and only a toast is shown.
     */
    public void addToFavorite(View view) {
        long offerId = getIntent().getLongExtra("offer_id", -1);

        SharedPreferences sharedPref =
                PreferenceManager.getDefaultSharedPreferences(this);

        // Missing profile values default to empty strings.
        String name = sharedPref.getString("user_name", "");
        String phone = sharedPref.getString("user_phone", "");
        String email = sharedPref.getString("user_email", "");
        long userId = sharedPref.getLong("user_id", -1);

        if (userId != -1) {
            favoriteDialog = AddToFavoriteDialog
                    .newInstance(name, phone, email, offerId, userId);
            favoriteDialog.show(getFragmentManager(), "add_to_fav_dialog");
        } else {
            Toast.makeText(this, R.string.msg_not_logged, Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Assumes specsDialog has been built by the details link.
     */
    public void dismiss(View view) {
        specsDialog.dismiss();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The views must be bound before the request is sent, because the reply handler writes
        // into them.
        setContentView(R.layout.activity_offer_details);

        titleView = findViewById(R.id.title);
        addressView = findViewById(R.id.address);
        typeView = findViewById(R.id.offer_type);
        priceView = findViewById(R.id.offer_price);
        descView = findViewById(R.id.desc);

        Intent intent = getIntent();
        offerId = intent.getLongExtra("offer_id", -1);
        if (offerId != -1) {
            progressDialog = createProgressDialog();
            progressDialog.show();
            // The reply is delivered on the main thread after onCreate returns, so imageAdapter
            // below exists by the time showOffer uses it.
            requestOfferDetails();
        }

        // Passed to the adapter, which gets it for when there are no images.
        View emptyView = findViewById(R.id.empty_view);

        imagePager = findViewById(R.id.pager);

        // The adapter starts with the empty list. Loaded paths arrive later through setImages.
        imageAdapter = new ImagePagerAdapter(this, imagePaths, new ImagePagerAdapter.ImageClickListener() {
            @Override
            public void onImageClick() {
                Intent intent = new Intent(OfferDetailsActivity.this, FullscreenActivity.class);
                intent.putStringArrayListExtra("product_images_param", imagePaths);
                startActivity(intent);
            }
        },false, emptyView);

        imagePager.setAdapter(imageAdapter);

        TextView showDetails = findViewById(R.id.show_details);
        showDetails.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Before any details have loaded, only a toast is shown.
                        if (currentOffer != null) {
                            specsDialog = createSpecsDialog();
                            specsDialog.show();
                        } else {
                            Toast.makeText(
                                    OfferDetailsActivity.this,
                                    R.string.no_available_details,
                                    Toast.LENGTH_LONG
                            )
                                    .show();
                        }
                    }
                }
        );
    }

    /**
     * A details request dropped by onStop is sent again when the user comes back.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (progressDialog != null && progressDialog.isShowing())
            requestOfferDetails();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // The progress dialog is left showing, which is the signal onRestart checks before
        // resending.
        RequestQueueProvider
                .getInstance(OfferDetailsActivity.this)
                .getRequestQueue()
                .cancelAll("request_offer_details_tag");
    }

    /**
     * Builds a read-only specs view from currentOffer, which must not be null; the only caller
     * checks for that.
     */
    public AlertDialog createSpecsDialog(){

        AlertDialog.Builder builder = new AlertDialog.Builder(OfferDetailsActivity.this);
        View offerSpecifications = View.inflate(
                OfferDetailsActivity.this,
                R.layout.offer_specifications,
                null
        );

        builder.setView(offerSpecifications);

        TextView floorView = offerSpecifications.findViewById(R.id.floor);
        floorView.setText(String.valueOf(currentOffer.getFloor()));

        TextView roomsView = offerSpecifications.findViewById(R.id.rooms);
        roomsView.setText(String.valueOf(currentOffer.getRooms()));

        TextView priceView = offerSpecifications.findViewById(R.id.price);
        priceView.setText(String.valueOf(currentOffer.getPrice()));

        // A rent type equal to either fixed string gets its localized label. Any other value
        // leaves the layout's default text in place.
        String type = currentOffer.getRentType();
        if (type.equalsIgnoreCase("شهري")) {
            TextView typeView = offerSpecifications.findViewById(R.id.rent_type);
            typeView.setText(getString(R.string.rent_type_monthly));
        } else if (type.equalsIgnoreCase("يومي")) {
            TextView typeView = offerSpecifications.findViewById(R.id.rent_type);
            typeView.setText(getString(R.string.rent_type_daily));
        }

        View row = offerSpecifications.findViewById(R.id.tableRow5);

        // The tableRow5 row is hidden for type 1 offers, the sell code.
        if (currentOffer.getType() == 1) {
            row.setVisibility(View.GONE);
        }

        TextView negotiableView = offerSpecifications.findViewById(R.id.negotiable);
        int nego = currentOffer.getNegotiable();
        String val = getString(R.string.negotiable_no);
        // Only 1 shows "yes"; 0 or any other value shows "no".
        if (nego == 1) {
            val = getString(R.string.negotiable_yes);
        }

        negotiableView.setText(val);

        TextView addDateView = offerSpecifications.findViewById(R.id.add_date);
        addDateView.setText(currentOffer.getCreatedAt());

        return builder.create();
    }


}
