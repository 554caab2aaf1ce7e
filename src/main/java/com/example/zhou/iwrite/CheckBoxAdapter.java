/*
 * Backs a grid of checkable tags with a list of maps, one CheckBox per row. A new row is inflated
 * once and its CheckBox is cached in the row's tag. Every getView call then rewrites the text and
 * checked state from that row's map, so a recycled view never keeps a stale state: the map, not
 * the view, holds it.
 */
package com.example.zhou.iwrite;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Grid adapter for SearchActivity's search tags. Each row map holds the tag text under KEY_TAG
 * and its checked state under KEY_BOOL. The CheckBox takes no clicks itself: the grid's item
 * click flips KEY_BOOL and redraws.
 */
public class CheckBoxAdapter extends BaseAdapter {
    public static final String KEY_TAG = "tag";
    public static final String KEY_BOOL = "checked";

    private LayoutInflater inflater;
    /**
     * Held by reference, so edits the caller makes to this list show once the grid redraws.
     */
    private ArrayList<HashMap<String, Object>> marr_Data;

    public CheckBoxAdapter(Context context, ArrayList<HashMap<String, Object>> data) {
        this.inflater = LayoutInflater.from(context);
        this.marr_Data = data;
    }

    @Override
    public int getCount() {
        // A null list counts as zero rows.
        return marr_Data == null ? 0 : marr_Data.size();
    }

    @Override
    public Object getItem(int position) {
        return marr_Data.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position serves as the id, so ids follow the current order of the list, not the rows
        // themselves.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewCache cache;
        if (convertView == null) {
            // The cache stays in the row's tag: SearchActivity reads it back on item click.
            convertView = inflater.inflate(R.layout.checkbox_item, parent, false);
            cache = new ViewCache();
            cache.cb = (CheckBox) convertView.findViewById(R.id.cb_tag);
            convertView.setTag(cache);
        } else {
            cache = (ViewCache) convertView.getTag();
        }

        HashMap<String, Object> mpData = marr_Data.get(position);
        Object tag = mpData.get(KEY_TAG);
        Object checked = mpData.get(KEY_BOOL);
        cache.cb.setText(tag == null ? "" : tag.toString());
        // Anything but a Boolean true under KEY_BOOL, a missing entry included, draws unchecked; a
        // missing tag draws empty text.
        cache.cb.setChecked(checked instanceof Boolean && (Boolean) checked);
        return convertView;
    }

    static class ViewCache {
        CheckBox cb;
    }
}
