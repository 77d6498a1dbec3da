/*
 * Reads the _id and name of every palette row on a background thread. Each time the loader starts
 * it forces a fresh query instead of reusing an earlier result.
 */
package com.evvotec.android.loaders;

import android.content.Context;
import android.database.Cursor;

import androidx.loader.content.AsyncTaskLoader;

import com.evvotec.android.database.client.ClientDBHelper;

/**
 * Loads the saved palettes, oldest first, each time it starts.
 */
public class PaletteLoader extends AsyncTaskLoader<Cursor> {

    public static final String[] PROJECTION = new String[] { "_id", "name" };

    public PaletteLoader(Context context) {
        super(context);
    }

    @Override
    protected void onStartLoading() {
        forceLoad();
    }

    @Override
    public Cursor loadInBackground() {
        Cursor cursor = new ClientDBHelper(getContext()).getReadableDatabase()
                .query("palette", PROJECTION, null, null, null, null, "_id");
        // Counting walks the rows here, off the main thread, so the cursor's data is already
        // filled when it reaches the UI.
        cursor.getCount();
        return cursor;
    }
}
