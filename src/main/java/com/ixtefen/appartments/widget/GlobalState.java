package com.ixtefen.appartments.widget;

public class GlobalState {
    // Static value shared between components of the app.
    public static String defaultLanguage;
}
