/*
 * Backs the side menu with a fixed array of three string resources. Each row's position is also
 * its item id, so click handlers can switch on 0 to 2.
 */
package com.belretia.android.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.belretia.android.R;

/**
 * Drawer rows: 0 history, 1 support, 2 share.
 */
public class SideBarAdapter extends BaseAdapter {

    private static final int[] ITEMS = {R.string.menu_history, R.string.menu_support, R.string.menu_share};
    private Context context;

    public SideBarAdapter(Context context) {
        this.context = context;
    }

    @Override
    public int getCount() {
        return ITEMS.length;
    }

    @Override
    public Object getItem(int position) {
        // Returns the resolved text, whereas getView sets the resource id directly on the
        // TextView.
        return context.getString(ITEMS[position]);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // A recycled row is reused as it is, and only its text is replaced.
            convertView = LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_1, parent, false);
        }
        ((TextView) convertView.findViewById(android.R.id.text1)).setText(ITEMS[position]);
        return convertView;
    }
}
