/*
 * Shows picked images behind a fixed add tile at position 0, so adapter position p maps to images
 * index p − 1. Tapping the add tile asks the OnAddImageListener for a new image while fewer than
 * three are held, and otherwise shows a limit toast. Each image tile's clear button removes its
 * entry straight from the shared images list and rebinds everything. The counter label is
 * refreshed as a side effect of every item count query.
 */
package com.ixtefen.appartments;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

public class ImagePickerAdapter extends RecyclerView.Adapter<ImagePickerAdapter.ImageViewHolder> {

    private Context context;

    private TextView counterText;

    private OnAddImageListener listener;

    private ArrayList<String> images;

    ImagePickerAdapter(Context context, OnAddImageListener listener
        , ArrayList<String> images, TextView counterText) {

        this.context = context;
        this.listener = listener;
        this.images = images;
        this.counterText = counterText;
    }

    @Override
    public int getItemCount() {
        // The label is rewritten on every count query, so it also follows removals. With two
        // images it reads 2/3 and the adapter reports 3 items.
        counterText.setText(images.size() + "/3");
        return images.size() + 1;
    }

    @Override
    public void onBindViewHolder(ImageViewHolder holder, int i) {
        if (i == 0) {
            // The add tile has nothing to clear, so its clear button is hidden.
            holder.imageView.setImageResource(R.mipmap.ic_cam);
            holder.clearButton.setVisibility(View.INVISIBLE);
        } else {
            // A holder that showed the add tile comes back here with its clear button hidden.
            holder.clearButton.setVisibility(View.VISIBLE);
            com.bumptech.glide.Glide.with(context).load(images.get(i - 1)).into(holder.imageView);
        }
    }

    public void setImages(ArrayList<String> images) {
        this.images = images;
        notifyDataSetChanged();
    }

    @Override
    public ImageViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        if (!(viewGroup instanceof RecyclerView)) {
            throw new RuntimeException("Not bound to RecylcerView");
        }

        View view = LayoutInflater.from(context)
                .inflate(R.layout.add_product_image_item, viewGroup, false);

        return new ImageViewHolder(view);
    }

    class ImageViewHolder extends RecyclerView.ViewHolder {

        ImageView imageView;
        ImageView clearButton;

        public ImageViewHolder(View view) {
            super(view);

            imageView = view.findViewById(R.id.add_image_item);
            clearButton = view.findViewById(R.id.ic_clear);

            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int position = getAdapterPosition();
                    if (position == 0) {
                        // The add tile counts as one item, so this passes while fewer than three
                        // images are held (2 + 1 = 3 < 4).
                        if (getItemCount() < 4) {
                            listener.onAddImageClick(position);
                        } else {
                            Toast.makeText(context, R.string.add_image_max_msg, Toast.LENGTH_LONG).show();
                        }
                    }
                }
            });

            clearButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Position 2 removes images[1]. The add tile's clear button is invisible and
                    // gets no touches, so only image tiles reach this line.
                    images.remove(getAdapterPosition() - 1);
                    notifyDataSetChanged();
                }
            });

        }
    }

    interface OnAddImageListener {

        /**
         * Called only from the add tile, so the position passed is always 0.
         */
        void onAddImageClick(long position);
    }
}
