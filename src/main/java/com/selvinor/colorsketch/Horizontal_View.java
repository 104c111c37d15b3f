/*
 * Makes the framework Gallery available under this name so layouts can inflate it. It changes
 * nothing in how Gallery works.
 */
package com.selvinor.colorsketch;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Gallery;

/**
 * The swatch row: an AdapterView that lays its adapter's items out in one row that scrolls
 * sideways and reports a tap on an item to its OnItemClickListener. The framework's Gallery does
 * the work.
 */
@SuppressWarnings("deprecation")
public class Horizontal_View extends Gallery {

    /**
     * Layout inflation calls this two-argument constructor, so the view can only appear in XML
     * while it exists.
     */
    public Horizontal_View(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
