/*
 * Stand-in for Android's media store (authority "media"), which a phone's system provides: one
 * SQLite table of videos with the columns the player uses. The host registers it
 * (Robolectric.setupContentProvider); the app's manifest does not.
 */
package com.android.providers.media;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;

/**
 * Every URI reaches the one video table, unlike Android's media provider, which chooses the table
 * and volume from the URI path.
 */
public class MediaProvider extends ContentProvider {
    private static final String TABLE = "video";

    private SQLiteOpenHelper mHelper;

    @Override
    public boolean onCreate() {
        mHelper = new SQLiteOpenHelper(getContext(), "media.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                        + " _data TEXT, _display_name TEXT, title TEXT, mime_type TEXT,"
                        + " duration INTEGER, bookmark INTEGER, resolution TEXT)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    /** content://media/external/video/media/N is row N; other URIs are the whole table. */
    private static String rowId(Uri uri) {
        String last = uri.getLastPathSegment();
        return last != null && TextUtils.isDigitsOnly(last) ? last : null;
    }

    private static String where(Uri uri, String selection) {
        return rowId(uri) == null ? selection : DatabaseUtils.concatenateWhere(selection, "_id=?");
    }

    private static String[] args(Uri uri, String[] selectionArgs) {
        return rowId(uri) == null ? selectionArgs
                : DatabaseUtils.appendSelectionArgs(selectionArgs, new String[] {rowId(uri)});
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        return mHelper.getReadableDatabase().query(TABLE, projection, where(uri, selection),
                args(uri, selectionArgs), null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long id = mHelper.getWritableDatabase().insert(TABLE, null, values);
        // The uri argument is ignored: new rows always come back under the external video URI,
        // whatever was asked for.
        return id < 0 ? null : ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return mHelper.getWritableDatabase().update(TABLE, values, where(uri, selection),
                args(uri, selectionArgs));
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return mHelper.getWritableDatabase().delete(TABLE, where(uri, selection),
                args(uri, selectionArgs));
    }

    /** The stored mime_type of a row. */
    @Override
    public String getType(Uri uri) {
        if (rowId(uri) == null) {
            // A directory URI gives null here, where Android's provider returns its directory
            // content type.
            return null;
        }
        Cursor c = query(uri, new String[] {"mime_type"}, null, null, null);
        try {
            return c.moveToFirst() ? c.getString(0) : null;
        } finally {
            c.close();
        }
    }
}
