package com.ixtefen.appartments;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

/**
 * Applies one typeface to both the closed spinner view and its drop-down rows.
 */
class FontArrayAdapter extends ArrayAdapter<String> {

    Typeface typeface;

    /**
     * Constructor
     *
     * @param context  The current context.
     * @param resource The resource ID for a layout file containing a TextView to use when
     *                 instantiating views.
     * @param objects  The objects to represent in the ListView.
     */
    FontArrayAdapter(Context context, int resource, List<String> objects, Typeface typeface) {
        // The resource layout's root must be a TextView, because both getters cast to it.
        super(context, resource, objects);

        this.typeface = typeface;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {

        TextView view = (TextView) super.getDropDownView(position, convertView, parent);

        // Set on every call because recycled views may come back with another typeface.
        view.setTypeface(typeface);

        return view;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        TextView view = (TextView) super.getView(position, convertView, parent);

        view.setTypeface(typeface);

        return view;
    }
}
