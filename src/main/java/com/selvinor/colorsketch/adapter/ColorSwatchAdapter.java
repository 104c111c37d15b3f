/*
 * Feeds the swatch row from one static list of hex colour strings and draws each entry as a square
 * TextView filled with its colour. The list is static and public, so a colour written into it is
 * seen by every adapter instance. The row only redraws after the adapter's observers are notified.
 */
package com.selvinor.colorsketch.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

/**
 * The swatch row's colours. Entry 0 stands for no tint; the last entry opens the colour picker,
 * which puts the picked colour in its place.
 */
public class ColorSwatchAdapter extends BaseAdapter {
    /**
     * Entries must be strings Color.parseColor accepts; getView parses one on every bind and
     * throws on a malformed one.
     */
    public static String[] colors = {"#FFFFFF", "#E53935", "#FB8C00", "#FDD835", "#43A047",
            "#1E88E5", "#8E24AA", "#6D4C41", "#546E7A"};
    private final Context context;

    public ColorSwatchAdapter(Context context) {
        this.context = context;
    }

    @Override
    public int getCount() {
        return colors.length;
    }

    @Override
    public Object getItem(int position) {
        return colors[position];
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled view is reused only if it is a TextView; every property is set again below
        // because it still carries its previous swatch's colour and text.
        TextView swatch = convertView instanceof TextView ? (TextView) convertView
                : new TextView(context);
        // 48 dp in pixels, e.g. 96 at density 2.0; the cast truncates.
        int size = (int) (48 * context.getResources().getDisplayMetrics().density);
        swatch.setMinWidth(size);
        swatch.setMinHeight(size);
        swatch.setGravity(Gravity.CENTER);
        swatch.setTextColor(Color.BLACK);
        swatch.setBackgroundColor(Color.parseColor(colors[position]));
        // The picker's swatch carries a word, so it reads as a control.
        swatch.setText(position == colors.length - 1 ? "+" : "");
        return swatch;
    }
}
