package com.ixtefen.appartments;

import androidx.lifecycle.x;

import java.util.ArrayList;

/**
 * Holder for the list of picked image paths.
 */
public class ImageListViewModel extends x {

    private ArrayList<String> images;

    public ArrayList<String> getImages() {
        return images;
    }
}
