/*
 * Binds a list of Offer objects to grid item views in a RecyclerView. It loads each image with
 * Picasso and formats the type, price and creation date for display. The list arrives later
 * through setOffers, which also toggles the empty view, and a tap on any item passes that offer's
 * id to the OnOfferClickListener. Until setOffers is called, or after it is called with null, the
 * adapter reports zero items.
 */
package com.ixtefen.appartments;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ixtefen.appartments.widget.ApiUtils;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.text.NumberFormat;
import java.util.ArrayList;

public class OfferAdapter extends RecyclerView.Adapter<OfferAdapter.OfferViewHolder> {

    private View emptyView;

    private Context context;

    private ArrayList<Offer> offers;

    private OnOfferClickListener listener;

    OfferAdapter(Context context, OnOfferClickListener listener, View emptyView) {

        this.context = context;
        this.listener = listener;
        this.emptyView = emptyView;
    }

    @Override
    public int getItemCount() {
        return offers != null ? offers.size() : 0;
    }

    @Override
    public void onBindViewHolder(OfferViewHolder holder, int i) {
        Offer offer = offers.get(i);

        String imagePath = offer.getImagePath();
        // The placeholder shows until the image loads; no separate error drawable is set here.
        RequestCreator creator = Picasso.get().load(imagePath);

        creator.placeholder(R.drawable.placeholder_img);
        creator.into(holder.imageView);

        int offerType = offer.getType();

        int typeToShow;

        // Type 1 picks the sale label, type 2 the rent label, and any other value, including 0,
        // the fallback label.
        if (offerType == 1) {
            typeToShow = R.string.offer_sell_type_to_show;
        } else if (offerType == 2) {
            typeToShow = R.string.offer_rent_type_to_show;
        } else {
            typeToShow = R.string.offer_random_type_to_show;
        }

        holder.typeText.setText(context.getString(typeToShow));

        holder.titleText.setText(offer.getTitle());

        // Uses the default locale's grouping: a price of 1250000.0 prints as 1,250,000 in an
        // English locale, and other locales use their own separators.
        NumberFormat formatter = NumberFormat.getInstance();

        formatter.setGroupingUsed(true);

        holder.priceText.setText(formatter.format(offer.getPrice()));
        holder.descriptionText.setText(offer.getDescription());

        holder.createdAtText.setText(ApiUtils.formatDate(offer.getCreatedAt()));
    }

    void setOffers(ArrayList<Offer> offers) {

        this.offers = offers;
        notifyDataSetChanged();
        // Runs after the list swap, so a null or empty list shows the empty view and any other
        // list hides it.
        emptyView.setVisibility(getItemCount() == 0 ? View.VISIBLE : View.INVISIBLE);
    }

    @Override
    public OfferViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        // Views are only created with a RecyclerView parent; any other parent throws.
        if (!(viewGroup instanceof RecyclerView)) {
            throw new RuntimeException("Not bound to RecylcerView");
        }

        View view = LayoutInflater.from(context)
                .inflate(R.layout.offer_grid_item, viewGroup, false);

        return new OfferViewHolder(view);
    }

    interface OnOfferClickListener {
        void onOfferClick(long id);
    }

    class OfferViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        ImageView imageView;
        TextView typeText;
        TextView titleText;
        TextView priceText;
        TextView descriptionText;
        TextView createdAtText;

        OfferViewHolder(View view) {
            super(view);

            imageView = view.findViewById(R.id.offer_item_image);
            typeText = view.findViewById(R.id.offer_item_type);
            titleText = view.findViewById(R.id.offer_title);
            priceText = view.findViewById(R.id.offer_item_price);
            descriptionText = view.findViewById(R.id.offer_item_desc);
            createdAtText = view.findViewById(R.id.offer_created_at);

            view.setOnClickListener(this);
        }


        @Override
        public void onClick(View v) {
            // The holder's adapter position indexes offers directly, because the adapter has no
            // header items.
            long id = offers.get(getAdapterPosition()).getId();
            listener.onOfferClick(id);
        }
    }
}
