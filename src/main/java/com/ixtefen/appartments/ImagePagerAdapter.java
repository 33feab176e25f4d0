/*
 * Pages a ViewPager through a list of image strings, loading each page's image with Picasso and
 * passing taps to an ImageClickListener. The fitCenter flag is fixed at construction. It picks the
 * page layout and scale type, and it decides whether setImages drives the empty view. Each page
 * object given to the pager is the inflated view itself, so isViewFromObject compares with equals
 * and destroyItem casts it back to View.
 */
package com.ixtefen.appartments;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.viewpager.widget.PagerAdapter;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.util.ArrayList;

public class ImagePagerAdapter extends PagerAdapter {

    private ArrayList<String> images;

    private LayoutInflater inflater;

    private ImageClickListener listener;

    private boolean fitCenter;

    private View emptyView;

    public ImagePagerAdapter(Context context, ArrayList<String> images, ImageClickListener listener,
                             boolean fitCenter, View emptyView) {
        this.images = images;
        this.listener = listener;
        this.inflater = LayoutInflater.from(context);
        this.fitCenter = fitCenter;
        this.emptyView = emptyView;
    }

    @Override
    public int getCount() {
        // A null list counts as zero pages, so the pager can be built before any images arrive.
        return images == null ? 0 : images.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object o) {

        return view.equals(o);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {

        int layoutId = fitCenter ? R.layout.image_slide : R.layout.image_slide_default;

        View v = inflater.inflate(layoutId, container, false);

        ImageView imageView = v.findViewById(R.id.slide_image);

        if (fitCenter) {
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        }

        // The same placeholder drawable shows while the image loads and again if the load fails.
        RequestCreator c = Picasso.get().load(images.get(position));
        c.placeholder(R.drawable.item_placeholder);
        c.error(R.drawable.item_placeholder);
        c.into(imageView);

        container.addView(v, 0);

        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onImageClick();
            }
        });

        return v;
    }


    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {

        container.removeView((View) object);
    }

    /**
     * Replaces the list and refreshes the pager. emptyView is read only when fitCenter is false:
     * it is shown for zero images and hidden otherwise.
     */
    void setImages(ArrayList<String> images) {
        this.images = images;
        notifyDataSetChanged();
        if (!fitCenter) {
            emptyView.setVisibility(getCount() == 0 ? View.VISIBLE : View.INVISIBLE);
        }
    }

    interface ImageClickListener {

        void onImageClick();
    }
}
