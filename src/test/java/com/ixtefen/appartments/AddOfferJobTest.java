/*
 * Drives the add-offer form end to end under Robolectric. Each test opens the form from
 * MainActivity's sell or rent choice, fills it or picks photos, and then checks the toasts and
 * field errors shown or what the server stored. Stored offers are read back through the app's
 * lists and details screen and through direct posts. Photos come from temporary files returned to
 * the picker request, and their bytes are compared with what the server serves at the reported
 * photo paths.
 */
package com.ixtefen.appartments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.HashMap;

/** Adding an offer. */
public class AddOfferJobTest extends AppTestBase {

    /**
     * Kept so that later steps can open lists and details on the same main screen that started the
     * form.
     */
    private MainActivity main;

    /**
     * Stores user id 7 first, which buildOfferParams sends and the server check later expects. It
     * then taps add_offer_layout, picks sell or rent in the dialog that appears, and starts the
     * form from the intent MainActivity launched.
     */
    private AddOfferActivity openForm(int button) throws Exception {
        prefs().edit().putLong("user_id", 7).commit();
        main = launch(MainActivity.class);
        click(main.getWindow().getDecorView(), R.id.add_offer_layout);
        click(latestDialog().getWindow().getDecorView(), button);
        return follow(main);
    }

    /**
     * Fills every validated field with a passing value. Estate spinner position 2 is sent as
     * estate_type 1.
     */
    private static void fill(AddOfferActivity form, String title, String price) {
        View root = form.getWindow().getDecorView();
        type(root, R.id.title_et, title);
        type(root, R.id.address_et, "Nile street");
        type(root, R.id.city_et, "Khartoum");
        type(root, R.id.neighborhood_et, "Riyadh");
        ((Spinner) form.findViewById(R.id.estate_type_spinner)).setSelection(2);
        type(root, R.id.rooms_et, "3");
        type(root, R.id.floor_et, "2");
        type(root, R.id.price_et, price);
        type(root, R.id.description_et, "Near the river");
    }

    /**
     * Lays the photo grid out again so that the adapter binds its current tiles. Tests call this
     * after each change before they read a tile or the counter.
     */
    private static RecyclerView tiles(AddOfferActivity form) {
        return OfferJobsTest.layOut(form.findViewById(R.id.images_recycler_view), 400, 200);
    }

    /** Taps the add tile and answers the image picker with a new photo file. */
    private static byte[] pickPhoto(AddOfferActivity form, String content) throws Exception {
        // Child 0 is the add tile. Tapping it must start the ACTION_GET_CONTENT picker checked
        // below.
        tiles(form).getChildAt(0).findViewById(R.id.add_image_item).performClick();
        Intent picker = shadowOf(form).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        File photo = File.createTempFile("photo", ".jpg");
        Files.write(photo.toPath(), content.getBytes());
        // Answers the picker with a file URI, which the form keeps and reads through the content
        // resolver on submit.
        shadowOf(form).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        // The caller compares these bytes with what the server serves back for the photo.
        return content.getBytes();
    }

    /**
     * Fetches a stored photo from the path that the server reports.
     */
    private static byte[] get(String path) throws Exception {
        try (InputStream in = new URL(path).openStream()) {
            return in.readAllBytes();
        }
    }

    /**
     * Submits a sell offer with two photos and a rent offer with one photo, then finds both
     * through the app and through the server.
     */
    @Test
    public void sellAndRentOffersWithPhotosComeBackInListAndDetails() throws Exception {
        AddOfferActivity sell = openForm(R.id.sell_offer_btn);
        fill(sell, "Villa by the Nile", "1250000");
        // The watcher has grouped the digits typed into the price field.
        assertEquals("1,250,000", ((EditText) sell.findViewById(R.id.price_et)).getText().toString());
        byte[] first = pickPhoto(sell, "first photo");
        byte[] second = pickPhoto(sell, "second photo");
        tiles(sell);
        assertEquals("2/3", ((TextView) sell.findViewById(R.id.images_counter)).getText().toString());
        click(sell.getWindow().getDecorView(), R.id.add_offer_btn);
        // Submitting is asynchronous, and the form finishes only on a status-1 reply.
        waitUntil(sell::isFinishing);
        assertToast(R.string.add_product_success);

        AddOfferActivity rent = openForm(R.id.rent_offer_btn);
        fill(rent, "Flat for a month", "900");
        ((Spinner) rent.findViewById(R.id.rent_type_spinner)).setSelection(1);
        // Rent spinner position 1 was chosen above, so this offer carries the second RENT_TYPES
        // entry.
        pickPhoto(rent, "rent photo");
        click(rent.getWindow().getDecorView(), R.id.add_offer_btn);
        waitUntil(rent::isFinishing);

        // The sell list shows only the sell offer, so exactly one row is expected.
        click(main.getWindow().getDecorView(), R.id.show_sell_buy_layout);
        idle();
        RecyclerView list = main.findViewById(R.id.offers_recycler_view);
        waitUntil(() -> list.getAdapter().getItemCount() == 1);
        View row = OfferJobsTest.layOut(list, 320, 800).getChildAt(0);
        assertEquals("Villa by the Nile", ((TextView) row.findViewById(R.id.offer_title)).getText().toString());
        row.performClick();
        OfferDetailsActivity details = follow(main);
        waitUntil(() -> details.currentOffer != null);
        // The details screen prints the stored price as a number with a decimal part and no
        // separators.
        assertEquals("1250000.0", details.priceView.getText().toString());
        click(details.getWindow().getDecorView(), R.id.show_details);
        // tableRow5 is hidden for this sell offer.
        assertEquals(View.GONE, latestDialog().findViewById(R.id.tableRow5).getVisibility());
        assertEquals("3", ((TextView) latestDialog().findViewById(R.id.rooms)).getText().toString());

        // Checked directly against the server: user id 7 from openForm, estate_type 2 − 1 = 1, and
        // both photos in the order they were picked.
        JSONObject offer = post("get_offer_details.php", "offer_id", String.valueOf(details.offerId))
                .getJSONObject("offer_details");
        assertEquals(7, offer.getLong("user_id"));
        assertEquals(1, offer.getInt("estate_type"));
        assertEquals(new String(first), new String(get(offer.getJSONArray("photos").getJSONObject(0).getString("path"))));
        assertEquals(new String(second), new String(get(offer.getJSONArray("photos").getJSONObject(1).getString("path"))));

        click(main.getWindow().getDecorView(), R.id.show_rent_layout);
        idle();
        waitUntil(() -> ((RecyclerView) main.findViewById(R.id.offers_recycler_view)).getAdapter().getItemCount() == 1);
        JSONObject rentOffer = post("get_offers.php", "type", "2").getJSONArray("offers").getJSONObject(0);
        JSONObject rentDetails = post("get_offer_details.php", "offer_id", rentOffer.getString("id"))
                .getJSONObject("offer_details");
        // Matches RENT_TYPES[1], which is sent for spinner position 1.
        assertEquals("يومي", rentDetails.getString("rent_type"));
        assertEquals(1, rentDetails.getJSONArray("photos").length());
    }

    @Test
    public void emptyAndShortFieldsAreRefused() throws Exception {
        AddOfferActivity form = openForm(R.id.sell_offer_btn);
        View root = form.getWindow().getDecorView();
        type(root, R.id.title_et, "Vi");
        click(root, R.id.add_offer_btn);
        assertEquals(string(R.string.add_product_invalid_field),
                ((EditText) form.findViewById(R.id.title_et)).getError().toString());
        assertTrue(((EditText) form.findViewById(R.id.price_et)).getError().toString()
                .startsWith(string(R.string.add_product_empty_field)));
        assertToast(R.string.validation_failed_msg);

        fill(form, "Villa", "100");
        ((Spinner) form.findViewById(R.id.estate_type_spinner)).setSelection(0);
        click(root, R.id.add_offer_btn);
        assertToast(R.string.validation_failed_msg);
        assertFalse(form.isFinishing());
        // The server's get_offers reply for type -1 lists no offers, so nothing was sent.
        assertEquals(0, post("get_offers.php", "type", "-1").getJSONArray("offers").length());
    }

    /**
     * Calls buildOfferParams directly, without validation or the network.
     */
    @Test
    public void rentTypeIsSentOnlyForRentAndPriceWithoutSeparators() throws Exception {
        AddOfferActivity sell = openForm(R.id.sell_offer_btn);
        fill(sell, "Villa", "2500000.5");
        HashMap<String, String> params = sell.buildOfferParams();
        assertFalse(params.containsKey("rent_type"));
        assertEquals("2500000.5", params.get("price"));
        assertEquals("1", params.get("type"));

        AddOfferActivity rent = openForm(R.id.rent_offer_btn);
        fill(rent, "Flat", "700");
        // The rent spinner starts at position 0, which sends RENT_TYPES[0]. Each call builds a new
        // map.
        assertEquals("شهري", rent.buildOfferParams().get("rent_type"));
        assertEquals("2", rent.buildOfferParams().get("type"));
    }

    /**
     * Once three photos are picked, the add tile starts no picker and shows the maximum message
     * instead.
     */
    @Test
    public void clearButtonRemovesPhotoAndThreeIsTheMost() throws Exception {
        AddOfferActivity form = openForm(R.id.sell_offer_btn);
        pickPhoto(form, "one");
        pickPhoto(form, "two");
        pickPhoto(form, "three");
        tiles(form);
        TextView counter = form.findViewById(R.id.images_counter);
        assertEquals("3/3", counter.getText().toString());
        tiles(form).getChildAt(0).findViewById(R.id.add_image_item).performClick();
        assertEquals(null, shadowOf(form).getNextStartedActivity());
        assertEquals(string(R.string.add_image_max_msg), ShadowToast.getTextOfLatestToast());

        RecyclerView tiles = tiles(form);
        ImagePickerAdapter.ImageViewHolder addTile =
                (ImagePickerAdapter.ImageViewHolder) tiles.getChildViewHolder(tiles.getChildAt(0));
        // Binding the first holder at position 3, a photo position, shows its clear button.
        // Rebinding position 0 turns it back into the add tile before the real tiles are used.
        form.imageAdapter.onBindViewHolder(addTile, 3);
        assertEquals(View.VISIBLE, addTile.clearButton.getVisibility());
        form.imageAdapter.onBindViewHolder(addTile, 0);
        // Child 1 is the first photo tile. Its clear button must remove that photo from the
        // counter and from the view model's list.
        View clear = tiles.getChildAt(1).findViewById(R.id.ic_clear);
        assertEquals(View.VISIBLE, clear.getVisibility());
        clear.performClick();
        tiles(form);
        assertEquals("2/3", counter.getText().toString());
        assertEquals(2, form.imageListViewModel.getImages().size());
    }
}
