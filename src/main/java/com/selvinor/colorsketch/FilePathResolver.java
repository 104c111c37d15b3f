/*
 * Turns a content URI into a file path by querying its provider for the DATA column and reading
 * the first row. Every miss comes back as null.
 */
package com.selvinor.colorsketch;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

/**
 * Finds the file behind a content URI through its provider's DATA column.
 */
public class FilePathResolver {

    /**
     * Returns the DATA column of the URI's first row, or null when the provider has no such row
     * or column.
     */
    public static String getPath(Context context, Uri uri) {
        Cursor cursor = context.getContentResolver().query(uri,
                new String[]{MediaStore.Images.ImageColumns.DATA}, null, null, null);
        // query may give no cursor at all; then there is nothing to close.
        if (cursor == null) {
            return null;
        }
        try {
            int idx = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
            // The index is tested first, so an absent column (-1) never reaches getString;
            // moveToFirst is false on an empty cursor.
            return idx >= 0 && cursor.moveToFirst() ? cursor.getString(idx) : null;
        } finally {
            // Runs on every path, including when getString throws.
            cursor.close();
        }
    }
}
