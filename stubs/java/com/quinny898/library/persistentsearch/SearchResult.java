// Stand-in for the PersistentSearch library (not served by any registry): one suggestion row.
package com.quinny898.library.persistentsearch;

import android.graphics.drawable.Drawable;

public class SearchResult {
    public String title;
    public Drawable icon;
    public Object object;

    public SearchResult(String title, Drawable icon, Object object) {
        this.title = title;
        this.icon = icon;
        this.object = object;
    }
}
