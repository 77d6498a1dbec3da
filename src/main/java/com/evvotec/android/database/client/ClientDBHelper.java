/*
 * Opens client.db at version 1 and creates its two tables on first open. Each color row points at
 * its palette through palette_id. onUpgrade does nothing, so raising the version leaves the
 * existing tables as they are.
 */
package com.evvotec.android.database.client;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The user's favourites: palettes and the colours saved in them.
 */
public class ClientDBHelper extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "client.db";
    private static final int DATABASE_VERSION = 1;

    public ClientDBHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE palette (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT NOT NULL)");
        // The columns follow the fields of PaletteColor; custom is an INTEGER because SQLite has
        // no boolean type.
        db.execSQL("CREATE TABLE color (_id INTEGER PRIMARY KEY AUTOINCREMENT, palette_id INTEGER NOT NULL,"
                + " color_name TEXT, color_code TEXT, rgb TEXT, color_id INTEGER, lrv REAL,"
                + " lab_l REAL, lab_a REAL, lab_b REAL, cmyk_c REAL, cmyk_m REAL, cmyk_y REAL, cmyk_k REAL,"
                + " stripeName TEXT, fandeckId INTEGER, fandeckName TEXT, custom INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
