/*
 * Runs the offers list screen and its side drawer. onCreate puts an OffersFragment in the fragment
 * container, sets up the start-side drawer, and wires the drawer's menu entries and filter views.
 * It also posts a version check and slides a bottom panel out of view as the list scrolls. The two
 * sort buttons copy the filter inputs into the current fragment, then ask it to show a date or
 * price sort dialog. The fragment reports back through onSortChanged, which closes the drawer, and
 * through onScrolled, which moves the bottom panel.
 */
package com.ixtefen.appartments;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ixtefen.appartments.signin.SignInActivity;
import com.ixtefen.appartments.widget.ApiUtils;
import com.ixtefen.appartments.widget.EditTextClearButton;
import com.ixtefen.appartments.widget.SpinnerClearButton;

import java.util.Arrays;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives sort and scroll callbacks from OffersFragment.
 */
public class MainActivity extends BaseActivity implements OffersFragment.SortListener,
        OffersFragment.ScrollListener {

    private final String logTag = MainActivity.class.getSimpleName();
    /**
     * Package-private because the anonymous listeners built in onCreate open it, and onSortChanged
     * and onBackPressed close it.
     */
    DrawerLayout drawerLayout;
    private ActionBarDrawerToggle drawerToggle;
    /**
     * Held in a field so the sell and rent buttons inside the dialog can dismiss it. Each tap on
     * the add-offer entry builds a new one and replaces it.
     */
    private android.app.AlertDialog addOfferDialog;
    /**
     * Assigned in setupFilterViews and read on every filter click. A click before setupFilterViews
     * has run would find them null.
     */
    private EditText titleInput, neighborhoodInput, priceFromInput, priceToInput;
    private Typeface boldTypeface;
    private Spinner estateTypeSpinner, roomsSpinner;
    /**
     * Assigned at the very end of onCreate; onScrolled shifts it vertically through its
     * translation.
     */
    private View bottomPanel;

    /**
     * Shared by both sort buttons. It pushes the current filter state into the displayed fragment,
     * then opens the sort dialog that matches the clicked button's id.
     */
    View.OnClickListener filterClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View clickedView) {
        // The fragment is looked up on each click, so filters always go to the one most recently
        // put in place by showOffersFragment. If none is attached yet, the click does nothing.
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        if (fragment != null) {
            OffersFragment offersFragment = ((OffersFragment) fragment);

            // Text filters are passed as typed, including empty strings, with no trimming.
            offersFragment.setAddressFilter(titleInput.getText().toString());

            offersFragment.setCityFilter(neighborhoodInput.getText().toString());

            // spinner position 0 means "no filter", the rest are shifted by one
            if (estateTypeSpinner.getSelectedItemPosition() != 0) {
                // Example: position 3 becomes the filter value "2". Position 0 clears the filter
                // with null.
                offersFragment.setEstateTypeFilter(
                        String.valueOf(estateTypeSpinner.getSelectedItemPosition() -
                           1));
            } else {
                offersFragment.setEstateTypeFilter(null);
            }

            if (roomsSpinner.getSelectedItemPosition() != 0) {
                offersFragment.setRoomsFilter(
                        String.valueOf(roomsSpinner.getSelectedItemPosition() -
                           1));
            } else {
                offersFragment.setRoomsFilter(null);
            }

            // These are character counts, not prices. Only whether each field is filled in is
            // checked here; the values themselves are passed on as raw strings.
            int from = priceFromInput.length();
            int to = priceToInput.length();

            // When both fields are empty, the price filters are cleared below instead of
            // validated.
            if (from > 0 || to > 0) {
                // validatePriceRange marks the empty field with an error. The address, city, type
                // and rooms filters set above stay on the fragment even when this branch returns
                // early.
                if (validatePriceRange(from, to)) {
                    offersFragment
                            .setPriceFromFilter(
                                   priceFromInput
                                            .getText()
                                            .toString()
                            );

                    offersFragment
                            .setPriceToFilter(
                                   priceToInput
                                            .getText()
                                            .toString()
                            );
                } else {
                    Toast.makeText(MainActivity.this, R.string.price_domain_invalid_input,
                    Toast.LENGTH_SHORT)
                         .show();
                    // Returning here skips the sort dialog, so a half-filled price range never
                    // reaches sorting.
                    return;
                }
            } else {
                offersFragment.setPriceFromFilter(null);
                offersFragment.setPriceToFilter(null);
            }

            // Any other clicked view gets the filters applied but opens no dialog.
            if (clickedView.getId() == R.id.filter_by_date_btn) {
                offersFragment.showDateSortDialog();
            } else if (clickedView.getId() == R.id.filter_by_price_btn) {
                offersFragment.showPriceSortDialog();
            }
        }
    }
    };

    @Override
    public void onScrolled(int dy) {
        // Slides the panel down by the scroll distance, never past its own height, and back up
        // never above zero. Example: height 120, translation 100, dy 50 gives min(150, 120) = 120,
        // fully hidden. Then dy -30 gives max(0, 90) = 90. A dy of 0 takes the else branch and
        // adds nothing.
        float panelY = bottomPanel.getTranslationY();
        if (dy > 0) {
            if (panelY < bottomPanel.getHeight()) {
                bottomPanel
                        .setTranslationY(
                                                Math.min(
                                                            bottomPanel.getTranslationY() +
                                                               dy,
                                                            bottomPanel.getHeight()
                                                        )
                                        );
            }
        } else {
            // The panel moves back only while some of it is still shifted.
            if (panelY > 0) {
                bottomPanel
                        .setTranslationY(Math.max(0, bottomPanel.getTranslationY() + dy));
            }
        }
    }

    @Override
    public void onSortChanged() {
        // Picking a sort in the fragment closes the drawer, if it is open, so the list is visible
        // again.
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawers();
        }
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open drawer; only a second press leaves the activity.
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawers();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Keeps the toggle's state in line with the new configuration.
        drawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Sent before any view setup; its reply arrives later and may open the update dialog.
        checkAppVersion();

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // The toolbar is the action bar, but its title text is hidden.
        if (toolbar != null && getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }

        drawerLayout = findViewById(R.id.drawer_layout);
        // The two overridden callbacks only call super and add no behaviour.
        drawerToggle =
                new ActionBarDrawerToggle(
                                                         this,
                                                         drawerLayout,
                                                         toolbar,
                                                         R.string.navigation_drawer_open,
                                                         R.string.navigation_drawer_close
                                                 ) {
                    @Override
                    public void onDrawerClosed(View drawerView) {
                        super.onDrawerClosed(drawerView);
                    }

                    @Override
                    public void onDrawerOpened(View drawerView) {
                        super.onDrawerOpened(drawerView);
                    }
                };

        // With the stock drawer indicator turned off, the toolbar shows the icon set by
        // applyFilterToggleIcon. The toggle then no longer opens the drawer on its own, so the
        // click listener below opens it.
        drawerToggle.setDrawerIndicatorEnabled(false);
        drawerToggle.setToolbarNavigationClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        drawerLayout.openDrawer(GravityCompat.START);
                    }
                }
                      );
        // Must come after drawerToggle is created, because it sets the icon on the toggle.
        applyFilterToggleIcon();
        // Registering the toggle as a listener keeps its state tied to drawer slides.
        drawerLayout.addDrawerListener(drawerToggle);

        findViewById(R.id.add_offer_layout).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // Shows a chooser dialog whose two buttons each open AddOfferActivity with
                        // a different offer_type extra.
                        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(MainActivity.this);
                        View dialogView = View.inflate(MainActivity.this, R.layout.choose_add_offer_dialog, null);
                        builder.setView(dialogView);

                        addOfferDialog = builder.create();
                        Button sell = dialogView.findViewById(R.id.sell_offer_btn);
                        sell.setOnClickListener(
                                new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        Intent intent = new Intent(
                                                MainActivity.this, AddOfferActivity.class
                                        );

                                        // Sell is passed as 1. The drawer's sell entry and
                                        // OfferDetailsActivity use the same code.
                                        intent.putExtra("offer_type", 1);

                                        addOfferDialog.dismiss();
                                        startActivity(intent);
                                    }
                                }
                        );

                        Button rent = dialogView.findViewById(R.id.rent_offer_btn);
                        rent.setOnClickListener(
                                new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        Intent intent = new Intent(
                                                MainActivity.this, AddOfferActivity.class
                                        );

                                        // Rent is passed as 2.
                                        intent.putExtra("offer_type", 2);

                                        addOfferDialog.dismiss();
                                        startActivity(intent);
                                    }
                                }
                        );


                        // Shown only after both button listeners are attached, so the dialog field
                        // is set before either button can be tapped.
                        addOfferDialog.show();


                    }
                }
                                         );

        findViewById(R.id.e_payment_btn)
                .setOnClickListener(
                                                   new View.OnClickListener() {
                                                       @Override
                                                       public void onClick(View v) {

                                                           // Shows an information dialog only. Its single
                                                           // button has an empty handler and only dismisses the
                                                           // dialog.
                                                           android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(MainActivity.this);
                                                           builder.setTitle(R.string.e_payment_dialog_title);
                                                           builder.setMessage(R.string.e_payment_dialog_msg);
                                                           builder.setNeutralButton(R.string.ok_button, new DialogInterface.OnClickListener() {
                                                               @Override
                                                               public void onClick(DialogInterface dialog, int which) {

                                                               }
                                                           });
                                                           builder.show();

                                                       }
                                                   }
                                                          );

        findViewById(R.id.sign_out_layout).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Asks for confirmation before signing out. The negative button only
                        // dismisses the dialog.
                        android.app.AlertDialog.Builder dialog = new android.app.AlertDialog.Builder(MainActivity.this);
                        dialog.setTitle(R.string.sign_out_title);
                        dialog.setMessage(R.string.sign_out_msg);
                        dialog.setPositiveButton(
                                R.string.confirm_sign_out_btn,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(
                                    DialogInterface dialog,
                                    int which
                                    ) {
                                        SharedPreferences sharedPref = PreferenceManager
                                                .getDefaultSharedPreferences(
                                                MainActivity.this);

                                        // Writing -1 as user_id marks the user as signed out.
                                        // OfferDetailsActivity.addToFavorite treats that same
                                        // value as not logged in. The stored name, phone and email
                                        // are left in place.
                                        sharedPref
                                                .edit()
                                                .putLong("user_id", -1)
                                                .apply();

                                        Intent intent = new Intent(
                                                MainActivity.this, SignInActivity.class
                                        );
                                        startActivity(intent);
                                        // Finishing removes this screen from the back stack, so
                                        // Back from sign-in does not return here.
                                        finish();

                                    }
                                }
                                );

                        dialog.setNegativeButton(
                                R.string.cancel_sign_out_btn,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(
                                    DialogInterface dialog,
                                    int which
                                    ) {
                                    }
                                }
                                );

                        android.app.AlertDialog alertDialog = dialog.create();
                        alertDialog.show();
                    }
                }
                                                  );

        findViewById(R.id.contact_layout).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Shown through the platform fragment manager, not the support one used
                        // for the offers list.
                        new ContactDialogFragment().show(getFragmentManager(), "contact_dialog");
                    }
                }
                                                );

        // The first list is built with -1. The drawer entries below rebuild it with 1 or 2,
        // matching the offer_type codes used when adding offers.
        showOffersFragment(-1);

        View sellBuy = findViewById(R.id.show_sell_buy_layout);
        View rent = findViewById(R.id.show_rent_layout);

        // Each tap creates a new fragment, so filters set on the previous one are not carried
        // over.
        sellBuy.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showOffersFragment(1);
                    }
                }
                                  );

        rent.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showOffersFragment(2);
                    }
                }
                               );

        setupFilterViews();

        // Found only after everything else is set up; onScrolled depends on this field.
        bottomPanel = findViewById(R.id.bottom_panel);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Run after the activity's state is restored, so the toggle shows the drawer's actual open
        // or closed state.
        drawerToggle.syncState();
    }

    private void showOffersFragment(int offersType) {
        // Builds a new fragment for the given type and swaps it into the container, replacing
        // whatever was there.
        OffersFragment offersFragment = OffersFragment.newInstance(offersType);
        FragmentTransaction fragmentTransaction =
                getSupportFragmentManager().beginTransaction();

        // The tag lets other code look the fragment up with findFragmentByTag. filterClickListener
        // finds it by container id instead.
        fragmentTransaction.replace(
                                     R.id.fragment_container,
                                     offersFragment,
                                     "offers_fragment_tag"
                             );

        // commit is asynchronous, so the new fragment is not attached at once. The filter
        // listener's null check covers a click before it is.
        fragmentTransaction.commit();
    }

    private void checkAppVersion() {

        // Posts with a null body and no tag, so CancellableActivity's tag-based cancel does not
        // cover it. Only the reply's JSON is handled; errors are logged and otherwise ignored.
        String url = ApiUtils.buildApiUrl("check_version.php", this);

        JsonPostRequest request = new JsonPostRequest(
                Request.Method.POST,
                url,
                null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                checkVersionResponse(response);
            }
        },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.e(logTag, "error=" + error.getMessage());
                    }
                }
        );



        // Uses the shared request queue, the same one every other screen adds to.
        RequestQueueProvider.getInstance(MainActivity.this)
                            .getRequestQueue()
                            .add(request);

    }

    private void checkVersionResponse(JSONObject response){
        try {

            // Its value is not used, but a missing status key throws here and skips the version
            // comparison.
            response.getInt("status");

            // version of this build, compared with the one reported by the server
            int localVersion = 8;
            int serverVersion = response.getInt("version");

            // Only a strictly greater server version opens the dialog; an equal or lower one does
            // nothing. A missing version key lands in the catch, and no dialog is shown.
            if(localVersion < serverVersion)
                showUpdateDialog();

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Offers to open the app's store page. The continue button closes the dialog and keeps the
     * current version running.
     */
    void showUpdateDialog(){

        android.app.AlertDialog.Builder dialog = new android.app.AlertDialog.Builder(this);
        dialog.setMessage(R.string.update_app);

        dialog.setPositiveButton(
                R.string.update_dialog_update_button,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(
                            DialogInterface dialog,
                            int which
                    ) {
                        try {
                            // Tries the store app's market URI first, built from this package
                            // name.
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri
                                    .parse("market://details?id=" + getPackageName())));
                        } catch ( android.content.ActivityNotFoundException anfe) {
                            // When no installed app can handle the market URI, it falls back to
                            // the store's web page for the same package.
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri
                                    .parse("http://play.google.com/store/apps/details?id=" + getPackageName())));
                        }
                    }
                }
        );

        dialog.setNegativeButton(
                R.string.update_dialog_continue_button,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(
                            DialogInterface dialog,
                            int which
                    ) {}
                }
        );

        android.app.AlertDialog alertDialog = dialog.create();
        alertDialog.show();

    }

    /**
     * Chooses the drawer toggle icon by language. It reads the saved language_key and falls back
     * to the device default language when none is stored.
     */
    private void applyFilterToggleIcon() {

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(
                MainActivity.this);
        String language = preferences.getString("language_key", null);

        if (language == null) {
            language = Locale.getDefault().getLanguage();
        }

        // The match ignores case. Any language other than ar, fr or am gets the English icon.
        if (language.equalsIgnoreCase("ar")) {
            drawerToggle.setHomeAsUpIndicator(R.mipmap.ic_filter_ar);
        } else if (language.equalsIgnoreCase("fr")) {
            drawerToggle.setHomeAsUpIndicator(R.mipmap.ic_filter_fr);
        } else if (language.equalsIgnoreCase("am")) {
            drawerToggle.setHomeAsUpIndicator(R.mipmap.ic_filter_am);
        } else {
            drawerToggle.setHomeAsUpIndicator(R.mipmap.ic_filter_en);
        }

    }

    /**
     * Binds the filter inputs, attaches clear buttons to each, fills the two spinners and hooks
     * both sort buttons to filterClickListener. It must run before any sort button click.
     */
    private void setupFilterViews() {

        titleInput = findViewById(R.id.filter_title_et);
        ImageButton titleClear = findViewById(R.id.clear_title);
        // The helper is only constructed and not kept; the field reference is all that stays here.
        new EditTextClearButton(titleInput, titleClear);

        neighborhoodInput = findViewById(R.id.neighborhood_et);
        ImageButton neighborhoodClear = findViewById(R.id.clear_neighborhood);
        new EditTextClearButton(neighborhoodInput, neighborhoodClear);

        // Loaded from assets once and shared by both spinner adapters.
        boldTypeface = Typeface.createFromAsset(getAssets(), "sukar_bold.ttf");

        estateTypeSpinner = findViewById(R.id.estate_type_spinner);
        ImageButton estateTypeClear = findViewById(R.id.clear_estate_type);
        new SpinnerClearButton(estateTypeSpinner, estateTypeClear);
        // Each search array starts at position 0, the "no filter" entry that filterClickListener
        // checks for.
        String[] items = getResources().getStringArray(R.array.estate_types_search_array);
        FontArrayAdapter typesAdapter = new FontArrayAdapter(
                this,
                R.layout.spinner_text_item,
                Arrays.asList(items),
                boldTypeface
        );
        estateTypeSpinner.setAdapter(typesAdapter);


        priceFromInput = findViewById(R.id.price_from_et);
        ImageButton priceFromClear = findViewById(R.id.clear_price_from);
        new EditTextClearButton(priceFromInput, priceFromClear);

        priceToInput = findViewById(R.id.price_to_et);
        ImageButton priceToClear = findViewById(R.id.clear_price_to);
        new EditTextClearButton(priceToInput, priceToClear);

        roomsSpinner = findViewById(R.id.rooms_spinner);
        ImageButton roomsClear = findViewById(R.id.clear_rooms);
        new SpinnerClearButton(roomsSpinner, roomsClear);
        items = getResources().getStringArray(R.array.rooms_search_array);
        FontArrayAdapter roomsAdapter = new FontArrayAdapter(
                this,
                R.layout.spinner_text_item,
                Arrays.asList(items),
                boldTypeface
        );
        roomsSpinner.setAdapter(roomsAdapter);

        // Both buttons share one listener, which tells them apart by view id.
        Button filterByDate = findViewById(R.id.filter_by_date_btn);
        filterByDate.setOnClickListener(filterClickListener);

        Button filterByPrice = findViewById(R.id.filter_by_price_btn);
        filterByPrice.setOnClickListener(filterClickListener);
    }

    /**
     * Takes the two character counts. Only both filled returns true. One filled and one empty puts
     * an error on the empty field and returns false.
     */
    private boolean validatePriceRange(int from, int to) {
        // Example: from = 4, to = 0 marks the "to" field and returns false.
        if (from > 0 && to == 0) {
            priceToInput.setError(getString(R.string.price_domain_to_invalid));
            return false;
        } else if (from == 0 && to > 0) {
            priceFromInput.setError(getString(R.string.price_domain_from_invalid));
            return false;
        } else if (from > 0 && to > 0) {
            return true;
        }

        // Reached only when both counts are zero; the caller never calls it in that case.
        return false;
    }
}
