/*
 * Keeps an image string list in a ViewModel; callers change the returned list itself.
 */
package com.ixtefen.appartments;

import androidx.lifecycle.ViewModel;

import java.util.ArrayList;

public class ImageListViewModel extends ViewModel {

    private ArrayList<String> images = new ArrayList<>();

    public ArrayList<String> getImages() {
        return images;
    }
}
