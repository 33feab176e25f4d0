/*
 * Tests the main screen's offer lists, drawer filters and sort dialogs, the details screen with
 * its spec dialog, fullscreen photos and favorite dialog, and the e-payment dialog, all under
 * Robolectric. addOffer puts offers on the server directly, and openMain opens the main screen as
 * a signed-in user. Rows are read after the list is laid out at a fixed size. Failure paths use
 * fixedReply, so the app sees a status 0, a reply with missing fields, or text that is not JSON.
 */
package com.ixtefen.appartments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** Offer lists, filter and sort, details, favorite and e-payment. */
public class OfferJobsTest extends AppTestBase {

    /**
     * Posts the offer straight to add_offer.php as user 1 and returns its offer_id. Asserts rely
     * on the fixed parts: floor 3, negotiable 1, address title + " street", description "About " +
     * title, and two photos. rent_type has a value only for type "2".
     */
    static long addOffer(String type, String title, String city, String neighborhood, String estateType,
                         String rooms, String price) throws Exception {
        return post("add_offer.php", "type", type, "user_id", "1", "title", title, "address", title + " street",
                "city", city, "neighborhood", neighborhood, "estate_type", estateType, "rooms", rooms,
                "floor", "3", "price", price, "rent_type", type.equals("2") ? "شهري" : "", "negotiable", "1",
                "description", "About " + title, "image_1", "cGhvdG8x", "image_2", "cGhvdG8y")
                .getLong("offer_id");
    }

    /** Lays the view out at the given size, so that its rows are there to read and tap. */
    static <T extends View> T layOut(T view, int width, int height) {
        // EXACTLY specs fix the size whatever the parent is. The layout call then makes a
        // RecyclerView create and bind the rows that fit.
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, width, height);
        return view;
    }

    private static RecyclerView list(MainActivity main) {
        // A tall list, so that the few offers these tests add are all laid out as children.
        return layOut(main.findViewById(R.id.offers_recycler_view), 320, 2000);
    }

    /** The titles the list shows, once it has loaded. */
    private static List<String> titles(MainActivity main) {
        // The rows are read only after the progress bar stops showing, so they reflect a finished
        // load. Titles come in row order.
        waitUntil(() -> main.findViewById(R.id.offers_fragment_progress_bar).getVisibility() != View.VISIBLE);
        RecyclerView list = list(main);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(((TextView) list.getChildAt(i).findViewById(R.id.offer_title)).getText().toString());
        }
        return titles;
    }

    private static MainActivity openMain() {
        // User 7 with a saved name and phone: a signed-in state, and the values the favorite
        // dialog fills in.
        prefs().edit().putLong("user_id", 7).putString("user_name", "Nadia")
                .putString("user_phone", "249917777777").commit();
        MainActivity main = launch(MainActivity.class);
        idle();
        return main;
    }

    /**
     * Checks the all-offers list and its row contents, then the sell tab and the rent tab.
     */
    @Test
    public void listsShowAllThenSellThenRentOffers() throws Exception {
        addOffer("1", "Sunny flat", "Khartoum", "Riyadh", "0", "2", "1250000");
        addOffer("2", "Small studio", "Khartoum", "Amarat", "0", "0", "300");
        MainActivity main = openMain();
        // Newest first: the studio, added second, comes first when all offers are shown.
        assertEquals(List.of("Small studio", "Sunny flat"), titles(main));
        View row = list(main).getChildAt(1);
        assertEquals(string(R.string.offer_sell_type_to_show),
                ((TextView) row.findViewById(R.id.offer_item_type)).getText().toString());
        // The list shows the price with grouping separators, unlike the details screen.
        assertEquals("1,250,000", ((TextView) row.findViewById(R.id.offer_item_price)).getText().toString());
        assertEquals("About Sunny flat", ((TextView) row.findViewById(R.id.offer_item_desc)).getText().toString());
        // The creation date is shown as year-month-day digits.
        assertTrue(((TextView) row.findViewById(R.id.offer_created_at)).getText().toString()
                .matches("\\d{4}-\\d{2}-\\d{2}"));
        assertTrue(((android.widget.ImageView) row.findViewById(R.id.offer_item_image)).getDrawable() != null);

        // The sell tab keeps only the type 1 offer, and the rent tab only the type 2 offer.
        click(main.getWindow().getDecorView(), R.id.show_sell_buy_layout);
        idle();
        assertEquals(List.of("Sunny flat"), titles(main));
        click(main.getWindow().getDecorView(), R.id.show_rent_layout);
        idle();
        assertEquals(List.of("Small studio"), titles(main));
        assertEquals(string(R.string.offer_rent_type_to_show), ((TextView) list(main).getChildAt(0)
                .findViewById(R.id.offer_item_type)).getText().toString());
    }

    /**
     * Starts with no offers, then adds one on the server and refreshes.
     */
    @Test
    public void swipeRefreshShowsNewOffersAndEmptyViewWhenNone() throws Exception {
        MainActivity main = openMain();
        assertEquals(List.of(), titles(main));
        assertEquals(View.VISIBLE, main.findViewById(R.id.empty_view).getVisibility());

        addOffer("1", "Fresh house", "Omdurman", "Mulazmin", "1", "4", "5000");
        SwipeRefreshLayout swipe = main.findViewById(R.id.swipe_container);
        // There is no swipe gesture here, so the refresh listener is read from
        // SwipeRefreshLayout's private mListener field and called directly. This depends on that
        // field's name.
        java.lang.reflect.Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        assertEquals(List.of("Fresh house"), titles(main));
        // Once offers arrive, the empty view is INVISIBLE rather than GONE.
        assertEquals(View.INVISIBLE, main.findViewById(R.id.empty_view).getVisibility());
    }

    @Test
    public void bottomPanelSlidesAwayScrollingDownAndBackScrollingUp() throws Exception {
        // Twelve offers give the list room to scroll.
        for (int i = 0; i < 12; i++) {
            addOffer("1", "Offer " + i, "Khartoum", "Riyadh", "0", "2", "100" + i);
        }
        MainActivity main = openMain();
        RecyclerView list = main.findViewById(R.id.offers_recycler_view);
        waitUntil(() -> list.getAdapter().getItemCount() == 12);
        idle();
        View panel = main.findViewById(R.id.bottom_panel);
        // The panel must be taller than the first 30 px scroll, or the partial slide below could
        // not be seen.
        assertTrue(panel.getHeight() > 30);
        list.scrollBy(0, 30);
        // The panel moves down by the distance scrolled. 30 px down gives translationY 30, a
        // further 200 px is clamped to the panel's own height, and 300 px back up returns it to 0.
        assertEquals(30, panel.getTranslationY(), 0.1);
        list.scrollBy(0, 200);
        assertEquals(panel.getHeight(), panel.getTranslationY(), 0.1);
        list.scrollBy(0, -300);
        assertEquals(0, panel.getTranslationY(), 0.1);
    }

    @Test
    public void failureStatusAndBrokenReplyShowTheirToasts() throws Exception {
        // Each block opens a new main screen while the fixed reply is up. Status 0 gives the
        // get_offers_failure toast. Status 1 with an offer that holds only an id gives
        // server_error_response.
        try (AutoCloseable ignored = fixedReply("{\"status\":0}")) {
            MainActivity main = openMain();
            waitUntil(() -> string(R.string.get_offers_failure).equals(ShadowToast.getTextOfLatestToast()));
        }
        try (AutoCloseable ignored = fixedReply("{\"status\":1,\"offers\":[{\"id\":1}]}")) {
            MainActivity main = openMain();
            waitUntil(() -> string(R.string.server_error_response).equals(ShadowToast.getTextOfLatestToast()));
        }
    }

    private static void openFilters(MainActivity main) {
        ((DrawerLayout) main.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START);
        idle();
    }

    /**
     * Taps a sort button, which opens a dialog, then taps a choice in that dialog. The choice
     * reloads the list.
     */
    private static void sort(MainActivity main, int button, int choice) {
        click(main.getWindow().getDecorView(), button);
        click(latestDialog().getWindow().getDecorView(), choice);
    }

    @Test
    public void filtersAndSortReloadTheList() throws Exception {
        addOffer("1", "Sunny flat", "Khartoum", "Riyadh", "0", "2", "1000");
        addOffer("1", "Big house", "Omdurman", "Mulazmin", "1", "4", "5000");
        addOffer("2", "Sunny studio", "Khartoum", "Amarat", "0", "0", "300");
        MainActivity main = openMain();
        // Prices are 1000, 5000 and 300. Newest first lists the studio, the house and the flat, in
        // that order.
        assertEquals(List.of("Sunny studio", "Big house", "Sunny flat"), titles(main));

        openFilters(main);
        // Choosing a sort closes the drawer. Lowest price first gives the studio (300), the flat
        // (1000), then the house (5000).
        sort(main, R.id.filter_by_price_btn, R.id.from_lowest);
        assertFalse(((DrawerLayout) main.findViewById(R.id.drawer_layout)).isDrawerOpen(GravityCompat.START));
        assertEquals(List.of("Sunny studio", "Sunny flat", "Big house"), titles(main));
        sort(main, R.id.filter_by_price_btn, R.id.from_highest);
        assertEquals(List.of("Big house", "Sunny flat", "Sunny studio"), titles(main));
        sort(main, R.id.filter_by_date_btn, R.id.from_oldest);
        // Oldest first gives back the order in which the offers were added.
        assertEquals(List.of("Sunny flat", "Big house", "Sunny studio"), titles(main));

        View root = main.getWindow().getDecorView();
        // The title filter "sunny" keeps both "Sunny" offers, so the match ignores case. Amarat
        // then narrows the list to the studio.
        type(root, R.id.filter_title_et, "sunny");
        sort(main, R.id.filter_by_date_btn, R.id.from_newest);
        assertEquals(List.of("Sunny studio", "Sunny flat"), titles(main));
        type(root, R.id.neighborhood_et, "amarat");
        sort(main, R.id.filter_by_date_btn, R.id.from_newest);
        assertEquals(List.of("Sunny studio"), titles(main));

        // KHARTOUM in the neighborhood field still keeps the flat, whose neighborhood is Riyadh
        // and whose city is Khartoum. With the title filter still set, estate position 1 and rooms
        // position 3 leave the 2-room flat. Rooms position 1 leaves the 0-room studio instead.
        type(root, R.id.neighborhood_et, "KHARTOUM");
        ((Spinner) main.findViewById(R.id.estate_type_spinner)).setSelection(1);
        ((Spinner) main.findViewById(R.id.rooms_spinner)).setSelection(3);
        sort(main, R.id.filter_by_date_btn, R.id.from_newest);
        assertEquals(List.of("Sunny flat"), titles(main));

        ((Spinner) main.findViewById(R.id.rooms_spinner)).setSelection(1);
        sort(main, R.id.filter_by_date_btn, R.id.from_newest);
        assertEquals(List.of("Sunny studio"), titles(main));

        // With every filter cleared except a price range of 500 to 2000, only the flat at 1000
        // remains.
        click(root, R.id.clear_rooms);
        click(root, R.id.clear_title);
        click(root, R.id.clear_neighborhood);
        click(root, R.id.clear_estate_type);
        type(root, R.id.price_from_et, "500");
        type(root, R.id.price_to_et, "2000");
        sort(main, R.id.filter_by_price_btn, R.id.from_lowest);
        assertEquals(List.of("Sunny flat"), titles(main));
    }

    @Test
    public void clearButtonsEmptyTheirFields() {
        MainActivity main = openMain();
        View root = main.getWindow().getDecorView();
        View clearTitle = root.findViewById(R.id.clear_title);
        // Each clear button is invisible while its field is empty and appears once the field has
        // text.
        assertEquals(View.INVISIBLE, clearTitle.getVisibility());
        type(root, R.id.filter_title_et, "flat");
        assertEquals(View.VISIBLE, clearTitle.getVisibility());
        clearTitle.performClick();
        assertEquals("", ((EditText) root.findViewById(R.id.filter_title_et)).getText().toString());
        assertEquals(View.INVISIBLE, clearTitle.getVisibility());

        // A rooms choice other than position 0 shows clear_rooms, and clear_rooms resets the
        // spinner to 0.
        Spinner rooms = main.findViewById(R.id.rooms_spinner);
        rooms.setSelection(2);
        idle();
        assertEquals(View.VISIBLE, root.findViewById(R.id.clear_rooms).getVisibility());
        click(root, R.id.clear_rooms);
        assertEquals(0, rooms.getSelectedItemPosition());
    }

    @Test
    public void oneMissingPriceIsRefusedWithoutReload() throws Exception {
        MainActivity main = openMain();
        titles(main);
        // The last dialog shown before the taps. If it is still the latest afterwards, no sort
        // dialog opened.
        Dialog before = latestDialog();
        View root = main.getWindow().getDecorView();
        // Only the lower price bound is set, so the error goes on the upper field and a toast
        // explains it.
        type(root, R.id.price_from_et, "500");
        click(root, R.id.filter_by_date_btn);
        assertEquals(string(R.string.price_domain_to_invalid),
                ((EditText) root.findViewById(R.id.price_to_et)).getError().toString());
        assertToast(R.string.price_domain_invalid_input);
        assertTrue(latestDialog() == before);

        // The reverse case puts the error on the lower bound field.
        type(root, R.id.price_from_et, "");
        type(root, R.id.price_to_et, "500");
        click(root, R.id.filter_by_price_btn);
        assertEquals(string(R.string.price_domain_from_invalid),
                ((EditText) root.findViewById(R.id.price_from_et)).getError().toString());
        assertTrue(latestDialog() == before);
    }

    /**
     * Taps the given row, starts the details activity from the launched intent, and waits until
     * its offer has loaded.
     */
    private OfferDetailsActivity openDetails(MainActivity main, int row) throws Exception {
        titles(main);
        list(main).getChildAt(row).performClick();
        OfferDetailsActivity details = follow(main);
        waitUntil(() -> details.currentOffer != null);
        return details;
    }

    @Test
    public void detailsShowOfferSpecsAndFullscreenPhotos() throws Exception {
        long id = addOffer("2", "Sunny studio", "Khartoum", "Amarat", "0", "1", "300");
        MainActivity main = openMain();
        OfferDetailsActivity details = openDetails(main, 0);
        assertEquals(id, details.getIntent().getLongExtra("offer_id", -1));
        assertEquals("Sunny studio", details.titleView.getText().toString());
        assertEquals("Sunny studio street", details.addressView.getText().toString());
        assertEquals(string(R.string.offer_rent_type_to_show), details.typeView.getText().toString());
        // The details screen shows the raw stored price, 300 as "300.0", with no separators.
        assertEquals("300.0", details.priceView.getText().toString());
        assertEquals("About Sunny studio", details.descView.getText().toString());
        ViewPager pager = details.findViewById(R.id.pager);
        // One pager page for each of the two photos that addOffer sends.
        assertEquals(2, pager.getAdapter().getCount());

        click(details.getWindow().getDecorView(), R.id.show_details);
        Dialog specs = latestDialog();
        assertEquals("3", ((TextView) specs.findViewById(R.id.floor)).getText().toString());
        assertEquals("1", ((TextView) specs.findViewById(R.id.rooms)).getText().toString());
        // The rent_type value that addOffer sends for rent offers is shown as the monthly label.
        assertEquals(string(R.string.rent_type_monthly), ((TextView) specs.findViewById(R.id.rent_type)).getText().toString());
        assertEquals(string(R.string.negotiable_yes), ((TextView) specs.findViewById(R.id.negotiable)).getText().toString());
        assertTrue(((TextView) specs.findViewById(R.id.add_date)).getText().length() > 0);
        // tableRow5 stays visible for this rent offer. saleOfferHidesRentRow checks the sell case.
        assertEquals(View.VISIBLE, specs.findViewById(R.id.tableRow5).getVisibility());
        // The close control is found by position, as the seventh child of tableRow5's parent, so a
        // change in the order of the dialog layout breaks this lookup.
        View close = ((android.view.ViewGroup) specs.findViewById(R.id.tableRow5).getParent())
                .getChildAt(6);
        close.performClick();
        idle();
        assertFalse(specs.isShowing());

        // A tap on the first slide starts FullscreenActivity with every photo path, in the
        // server's order.
        layOut(pager, 320, 200).findViewById(R.id.slide_image).performClick();
        FullscreenActivity fullscreen = follow(details);
        org.json.JSONArray photos = post("get_offer_details.php", "offer_id", String.valueOf(id))
                .getJSONObject("offer_details").getJSONArray("photos");
        assertEquals(List.of(photos.getJSONObject(0).getString("path"), photos.getJSONObject(1).getString("path")),
                fullscreen.getIntent().getStringArrayListExtra("product_images_param"));
        assertEquals(2, ((ViewPager) fullscreen.findViewById(R.id.pager)).getAdapter().getCount());
    }

    @Test
    public void saleOfferHidesRentRow() throws Exception {
        addOffer("1", "Big house", "Omdurman", "Mulazmin", "1", "4", "5000");
        OfferDetailsActivity details = openDetails(openMain(), 0);
        click(details.getWindow().getDecorView(), R.id.show_details);
        assertEquals(View.GONE, latestDialog().findViewById(R.id.tableRow5).getVisibility());
    }

    @Test
    public void detailsFailureAndBrokenReplyShowTheirToasts() throws Exception {
        // No offer was added, so the server knows no id 42. The details screen then shows the same
        // get_offers_failure text as the list does.
        OfferDetailsActivity details = launchDetails(42);
        waitUntil(() -> string(R.string.get_offers_failure).equals(ShadowToast.getTextOfLatestToast()));
        // Offer details with only an id and an empty photos array count as a broken reply.
        try (AutoCloseable ignored = fixedReply("{\"status\":1,\"offer_details\":{\"id\":1,\"photos\":[]}}")) {
            launchDetails(1);
            waitUntil(() -> string(R.string.server_error_response).equals(ShadowToast.getTextOfLatestToast()));
        }
    }

    /**
     * Builds a details activity for the given offer_id extra without starting it.
     */
    private static ActivityController<OfferDetailsActivity> details(long offerId) {
        return org.robolectric.Robolectric.buildActivity(OfferDetailsActivity.class,
                new android.content.Intent(org.robolectric.RuntimeEnvironment.getApplication(),
                        OfferDetailsActivity.class).putExtra("offer_id", offerId));
    }

    private static OfferDetailsActivity launchDetails(long offerId) {
        return details(offerId).setup().get();
    }

    @Test
    public void detailsLeftBeforeTheirReplyLoadOnReturn() throws Exception {
        long id = addOffer("1", "Big house", "Omdurman", "Mulazmin", "1", "4", "5000");
        ActivityController<OfferDetailsActivity> details = details(id);
        // setup, pause and stop all run while the test holds the server object's monitor. After
        // restart and resume, the details must still load.
        synchronized (server) {
            details.setup().pause().stop();
        }
        details.restart().resume();
        waitUntil(() -> details.get().currentOffer != null);
        assertEquals("Big house", details.get().titleView.getText().toString());
    }

    /**
     * The favorite control is taken as the view right after show_details in the same parent, so
     * its position in the layout matters.
     */
    private static View favoriteButton(OfferDetailsActivity details) {
        View show = details.findViewById(R.id.show_details);
        android.view.ViewGroup parent = (android.view.ViewGroup) show.getParent();
        return parent.getChildAt(parent.indexOfChild(show) + 1);
    }

    @Test
    public void addToFavoriteChecksFieldsSavesThemAndRefusesTwice() throws Exception {
        long id = addOffer("1", "Big house", "Omdurman", "Mulazmin", "1", "4", "5000");
        OfferDetailsActivity details = openDetails(openMain(), 0);
        favoriteButton(details).performClick();
        idle();
        View dialog = latestDialog().getWindow().getDecorView();
        // The dialog is filled from the user_name and user_phone preferences that openMain set.
        assertEquals("Nadia", ((EditText) dialog.findViewById(R.id.user_name_et)).getText().toString());
        assertEquals("249917777777", ((EditText) dialog.findViewById(R.id.phone_value)).getText().toString());

        // Three refusals in turn: an empty name, a two-character name and a two-digit phone each
        // put an error on their field.
        type(dialog, R.id.user_name_et, "");
        click(dialog, R.id.continue_add_to_favorite);
        assertEquals(string(R.string.add_product_empty_field),
                ((EditText) dialog.findViewById(R.id.user_name_et)).getError().toString());
        type(dialog, R.id.user_name_et, "Na");
        click(dialog, R.id.continue_add_to_favorite);
        assertEquals(string(R.string.add_product_invalid_field),
                ((EditText) dialog.findViewById(R.id.user_name_et)).getError().toString());
        type(dialog, R.id.user_name_et, "Nadia S");
        type(dialog, R.id.phone_value, "24");
        click(dialog, R.id.continue_add_to_favorite);
        assertEquals(string(R.string.add_product_invalid_field),
                ((EditText) dialog.findViewById(R.id.phone_value)).getError().toString());

        // A valid phone sends the request. On success the dialog closes, and the edited name and
        // phone are saved to preferences.
        type(dialog, R.id.phone_value, "249918888888");
        click(dialog, R.id.continue_add_to_favorite);
        Dialog first = latestDialog();
        waitUntil(() -> string(R.string.add_to_favorite_success).equals(ShadowToast.getTextOfLatestToast()));
        idle();
        assertFalse(first.isShowing());
        assertEquals("Nadia S", prefs().getString("user_name", ""));
        assertEquals("249918888888", prefs().getString("user_phone", ""));

        // Adding the same offer again gets the failure toast, and the dialog stays open with its
        // button usable.
        favoriteButton(details).performClick();
        idle();
        Dialog second = latestDialog();
        click(second.getWindow().getDecorView(), R.id.continue_add_to_favorite);
        waitUntil(() -> string(R.string.add_to_favorite_failure).equals(ShadowToast.getTextOfLatestToast()));
        idle();
        assertTrue(second.isShowing());
        assertEquals(View.VISIBLE, second.findViewById(R.id.continue_add_to_favorite).getVisibility());

        // A reply that is not JSON ends in the connection error toast. Afterwards the button is
        // shown again and the progress bar is hidden.
        try (AutoCloseable offline = fixedReply("offline")) {
            click(second.getWindow().getDecorView(), R.id.continue_add_to_favorite);
            waitUntil(() -> string(R.string.connection_error).equals(ShadowToast.getTextOfLatestToast()));
        }
        assertEquals(View.VISIBLE, second.findViewById(R.id.continue_add_to_favorite).getVisibility());
        assertEquals(View.INVISIBLE, second.findViewById(R.id.fav_progress_bar).getVisibility());
    }

    @Test
    public void addToFavoriteWhenSignedOutShowsToast() throws Exception {
        addOffer("1", "Big house", "Omdurman", "Mulazmin", "1", "4", "5000");
        OfferDetailsActivity details = openDetails(openMain(), 0);
        // A user_id of -1 counts as signed out, so the favorite tap only shows a toast.
        prefs().edit().putLong("user_id", -1).commit();
        favoriteButton(details).performClick();
        assertToast(R.string.msg_not_logged);
    }

    @Test
    public void ePaymentDialogOpensAndCloses() {
        MainActivity main = openMain();
        click(main.getWindow().getDecorView(), R.id.e_payment_btn);
        Dialog info = latestDialog();
        // The dialog's text sits in an AlertDialog's standard message view.
        assertEquals(string(R.string.e_payment_dialog_msg),
                ((TextView) info.findViewById(android.R.id.message)).getText().toString());
        // The neutral button dismisses the dialog.
        press(info, AlertDialog.BUTTON_NEUTRAL);
        assertFalse(info.isShowing());
    }
}
