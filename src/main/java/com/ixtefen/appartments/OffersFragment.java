/*
 * Lists property offers fetched from get_offers.php with Volley and shows them through
 * OfferAdapter, with pull-to-refresh and two sort dialogs. Filter setters and sort buttons change
 * fields that the request body reads, and every fetch posts those fields as form parameters. The
 * response is parsed into Offer objects and handed to the adapter. The progress bar, refresh
 * spinner and empty view are switched around each fetch. The host activity must implement
 * ScrollListener and SortListener, because scroll events and sort changes are cast to them.
 */
package com.ixtefen.appartments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import com.ixtefen.appartments.widget.ApiUtils;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OffersFragment extends Fragment {

    private Dialog sortDialog;

    /**
     * Sent as the type parameter; stays -1 when the fragment was created without arguments.
     */
    int requestType = -1;

    /**
     * A null filter is left out of the request body; sortOrder starts as newest first.
     */
    String
            addressFilter = null,
            cityFilter = null,
            versionFilter = null,
            estateTypeFilter = null,
            priceFromFilter = null,
            priceToFilter = null,
            sortOrder = "created_at_desc";

    private String roomsFilter = null;

    OfferAdapter offerAdapter;

    ProgressBar progressBar;

    SwipeRefreshLayout swipeRefreshLayout;

    View emptyView;

    /**
     * getLong, getInt, getString and getDouble throw JSONException when a key is missing or has
     * the wrong type, and that aborts the whole response in handleOffersResponse. Only path may be
     * missing or null.
     */
    private Offer parseOffer(JSONObject obj) throws JSONException {

        Offer offer = new Offer();

        offer.setId(obj.getLong("id"));
        offer.setType(obj.getInt("type"));
        offer.setTitle(obj.getString("title"));
        offer.setAddress(obj.getString("address"));
        offer.setPrice(obj.getDouble("price"));
        offer.setDescription(obj.getString("description"));
        offer.setCreatedAt(obj.getString("created_at"));

        // isNull is true for both a missing key and a JSON null, so either one leaves imagePath
        // null.
        if (!obj.isNull("path")) {
            String path = obj.getString("path");
            offer.setImagePath(path);
        }

        return offer;
    }

    /**
     * Status 1 means success. Any other status leaves the adapter's current list and the empty
     * view as they were. A toast reports the outcome in all three cases: success, failure status
     * and parse error.
     */
    private void handleOffersResponse(JSONObject response) {

        ArrayList<Offer> offers = new ArrayList<>();

        int msgToShow;

        try {
            int status = response.getInt("status");

            if (status == 1) {

                // Handle offers
                JSONArray offersArray = response.getJSONArray("offers");

                for (int i = 0; i < offersArray.length(); i++) {

                    JSONObject offerObj = offersArray.getJSONObject(i);

                    Offer offer = parseOffer(offerObj);

                    offers.add(offer);
                }

                msgToShow = R.string.get_offers_success;

                // The list is applied only after every entry has parsed, so one bad entry discards
                // the whole batch instead of showing part of it.
                offerAdapter.setOffers(offers);

            } else {
                msgToShow = R.string.get_offers_failure;
            }
        } catch (JSONException ex) {
            ex.printStackTrace();
            msgToShow = R.string.server_error_response;
        }

        Toast.makeText(getActivity(), msgToShow, Toast.LENGTH_LONG).show();
    }

    /**
     * -1 means no request type, so no arguments bundle is attached and onCreateView keeps the
     * default.
     */
    static OffersFragment newInstance(int requestType) {

        OffersFragment fragment = new OffersFragment();

        if (requestType != -1) {

            Bundle bundle = new Bundle();
            bundle.putInt("request_key", requestType);

            fragment.setArguments(bundle);
        }

        return fragment;
    }

    /**
     * Each call queues a new POST. A refresh or sort change while a request is in flight adds a
     * second request and does not replace the first.
     */
    private void fetchOffers() {

        String requestUrl = ApiUtils.buildApiUrl("get_offers.php", getActivity());

        com.android.volley.Request<JSONObject> jsonRequest = new JsonPostRequest(
                com.android.volley.Request.Method.POST, requestUrl, null,

                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {

                        // Both loading indicators are cleared before parsing, whichever of them
                        // started the fetch.
                        progressBar.setVisibility(View.INVISIBLE);
                        swipeRefreshLayout.setRefreshing(false);
                        handleOffersResponse(response);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {

                        progressBar.setVisibility(View.INVISIBLE);
                        swipeRefreshLayout.setRefreshing(false);
                        // The adapter is not touched on failure; the empty view is shown whether
                        // or not it still holds offers.
                        emptyView.setVisibility(View.VISIBLE);

                        Toast.makeText(getActivity(),
                                R.string.connection_error, Toast.LENGTH_SHORT).show();
                    }
                })

        {
            @Override
            public byte[] getBody() {

                HashMap<String, String> params = new HashMap<>();

                params.put("type", String.valueOf(requestType));

                // versionFilter is put later under the same key and replaces this default, because
                // HashMap keeps the last value.
                params.put("version", "1");

                if (addressFilter != null) {

                    params.put("address", addressFilter);
                }

                if (cityFilter != null) {

                    params.put("city", cityFilter);
                }

                if (versionFilter != null) {

                    params.put("version", versionFilter);
                }

                if (estateTypeFilter != null) {
                    params.put("estate_type", estateTypeFilter);
                }

                if (priceFromFilter != null) {

                    params.put("price_from", priceFromFilter);
                }

                if (priceToFilter != null) {

                    params.put("price_to", priceToFilter);
                }

                if (roomsFilter != null) {

                    params.put("rooms", roomsFilter);
                }

                if (sortOrder != null) {
                    params.put("order", sortOrder);
                }

                // The encoded string is sent as bytes in the platform's default charset.
                return ApiUtils.encodeParams(params).getBytes();
            }
        };

        // The same tag string is passed again in onStop().
        jsonRequest.setTag("request_tag");

        RequestQueueProvider provider = RequestQueueProvider.getInstance(getActivity());
        provider.getRequestQueue().add(jsonRequest);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.offers_fragment, container, false);

        Bundle bundle = getArguments();

        if (bundle != null) {
            // newInstance always puts request_key into any bundle it attaches, so this key is
            // present here.
            requestType = bundle.getInt("request_key");
        }

        emptyView = view.findViewById(R.id.empty_view);

        progressBar = view.findViewById(R.id.offers_fragment_progress_bar);

        RecyclerView offersRecyclerView = view.findViewById(R.id.offers_recycler_view);

        // A tap opens OfferDetailsActivity with the offer id under the offer_id extra.
        offerAdapter = new OfferAdapter(getActivity(), new OfferAdapter.OnOfferClickListener() {
            @Override
            public void onOfferClick(long id) {

                Intent detailsIntent = new Intent(getActivity(), OfferDetailsActivity.class);
                detailsIntent.putExtra("offer_id", id);
                startActivity(detailsIntent);

            }
        }, emptyView);

        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity(),
                RecyclerView.VERTICAL, false);

        offersRecyclerView.setLayoutManager(layoutManager);

        offersRecyclerView.setAdapter(offerAdapter);

        offersRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {

                super.onScrolled(recyclerView, dx, dy);

                // getActivity is null once the fragment is detached, and scroll events are dropped
                // then. Otherwise the activity must implement ScrollListener.
                if (getActivity() != null) {
                    ((ScrollListener) getActivity()).onScrolled(dy);
                }
            }
        });

        // Loading state: the empty view is hidden and the progress bar shown until a response or
        // an error arrives.
        emptyView.setVisibility(View.INVISIBLE);
        progressBar.setVisibility(View.VISIBLE);

        // The callbacks also use swipeRefreshLayout, which is assigned below. Volley posts its
        // responses to the main thread, so they run after onCreateView has returned and the field
        // is set.
        fetchOffers();

        // Swipe to refresh related code
        swipeRefreshLayout = view.findViewById(R.id.swipe_container);

        swipeRefreshLayout.setColorSchemeColors(getResources().getColor(R.color.colorAccent));

        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                emptyView.setVisibility(View.INVISIBLE);
                progressBar.setVisibility(View.VISIBLE);
                fetchOffers();
            }
        });

        return view;
    }

    /**
     * Only stores the value, and the next fetch picks it up. An empty string becomes null, so
     * setAddressFilter("") removes address from the request. The other filter setters follow the
     * same rule.
     */
    public void setAddressFilter(String addressFilter) {
        this.addressFilter = addressFilter == null || addressFilter.length() <= 0 ?
                null : addressFilter;
    }

    public void setCityFilter(String cityFilter) {
        this.cityFilter = cityFilter == null || cityFilter.length() <= 0 ?
                null : cityFilter;
    }

    @Override
    public void onStop() {
        super.onStop();

        RequestQueueProvider provider = RequestQueueProvider.getInstance(getActivity());
        // Any request on the shared queue with this tag is cancelled, not only this fragment's,
        // and Volley delivers no callback for a cancelled request.
        provider.getRequestQueue().cancelAll("request_tag");
    }

    public void setEstateTypeFilter(String estateTypeFilter) {
        this.estateTypeFilter = estateTypeFilter == null || estateTypeFilter.length() <= 0 ?
                null : estateTypeFilter;
    }

    public void setVersionFilter(String versionFilter) {
        this.versionFilter = versionFilter == null || versionFilter.length() <= 0 ?
                null : versionFilter;
    }

    public void setPriceFromFilter(String priceFromFilter) {
        this.priceFromFilter = priceFromFilter == null || priceFromFilter.length() <= 0 ?
                null : priceFromFilter;
    }

    public void setPriceToFilter(String priceToFilter) {
        this.priceToFilter = priceToFilter == null || priceToFilter.length() <= 0 ?
                null : priceToFilter;
    }

    public void setRoomsFilter(String roomsFilter) {
        this.roomsFilter = roomsFilter == null || roomsFilter.length() <= 0 ?
                null : roomsFilter;
    }

    /**
     * Each button follows the same order: close the dialog, clear the list, swap the empty view
     * for the progress bar, set sortOrder, fetch, then notify the activity.
     */
    public Dialog createDateSortDialog() {

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());

        View root = View.inflate(getActivity(), R.layout.by_date, null);

        root.findViewById(R.id.from_oldest).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissSortDialog();
                // Clearing the list makes the adapter show the empty view, so the next line has to
                // hide it again while loading.
                offerAdapter.setOffers(null);
                emptyView.setVisibility(View.INVISIBLE);
                progressBar.setVisibility(View.VISIBLE);
                // Set before fetchOffers so the new request body carries the new order.
                sortOrder = "created_at_asc";
                fetchOffers();
                if (getActivity() != null) {
                    ((SortListener) getActivity()).onSortChanged();
                }
            }
        });

        root.findViewById(R.id.from_newest).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissSortDialog();
                offerAdapter.setOffers(null);
                emptyView.setVisibility(View.INVISIBLE);
                progressBar.setVisibility(View.VISIBLE);
                sortOrder = "created_at_desc";
                fetchOffers();
                if (getActivity() != null) {
                    ((SortListener) getActivity()).onSortChanged();
                }
            }
        });

        builder.setView(root);

        return builder.create();
    }

    /**
     * Same flow as the date dialog, with price_up for lowest first and price_down for highest
     * first.
     */
    public Dialog createPriceSortDialog() {

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());

        View root = View.inflate(getActivity(), R.layout.by_price, null);

        root.findViewById(R.id.from_lowest).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissSortDialog();
                offerAdapter.setOffers(null);
                emptyView.setVisibility(View.INVISIBLE);
                progressBar.setVisibility(View.VISIBLE);
                sortOrder = "price_up";
                fetchOffers();
                if (getActivity() != null) {
                    ((SortListener) getActivity()).onSortChanged();
                }
            }
        });

        root.findViewById(R.id.from_highest).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissSortDialog();
                offerAdapter.setOffers(null);
                emptyView.setVisibility(View.INVISIBLE);
                progressBar.setVisibility(View.VISIBLE);
                sortOrder = "price_down";
                fetchOffers();
                if (getActivity() != null) {
                    ((SortListener) getActivity()).onSortChanged();
                }
            }
        });

        builder.setView(root);

        return builder.create();
    }

    /**
     * Needs a show call first, because sortDialog is null until then.
     */
    public void dismissSortDialog() {
        sortDialog.dismiss();
    }

    /**
     * Each show builds a new dialog and replaces the stored one, and the sort buttons then dismiss
     * that one.
     */
    public void showDateSortDialog() {
        sortDialog = createDateSortDialog();
        sortDialog.show();
    }

    public void showPriceSortDialog() {
        sortDialog = createPriceSortDialog();
        sortDialog.show();
    }

    interface ScrollListener {
        void onScrolled(int dy);
    }

    interface SortListener {
        void onSortChanged();
    }
}
