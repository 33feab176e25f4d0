/*
 * Pages full screen through the photo paths passed in the "product_images_param" string list, one
 * page for each path, and gives the pager a tap listener that does nothing.
 */
package com.ixtefen.appartments;

import android.os.Bundle;

import androidx.viewpager.widget.ViewPager;

/**
 * Shows an offer's photos, passed as "product_images_param", full screen in a pager.
 */
public class FullscreenActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fullscreen);

        ViewPager pager = findViewById(R.id.pager);
        pager.setAdapter(new ImagePagerAdapter(this,
                getIntent().getStringArrayListExtra("product_images_param"),
                new ImagePagerAdapter.ImageClickListener() {
                    // Taps on a photo do nothing here, so this screen opens no further view.
                    @Override
                    public void onImageClick() {
                    }
                }, true, null));
    }
}
