/*
 * Keeps named string values, in practice the HDMI status under the name "hdmi", in a one-table
 * SQLite database behind a content URI. The controller activity inserts "on" or "off" whenever the
 * display status changes, and the incoming-call receiver queries the row where name='hdmi' to
 * decide whether to send the disconnect broadcasts. Because the name column replaces on conflict,
 * each save overwrites the earlier row instead of adding one. Table URIs address all rows, and
 * item URIs ending in a numeric id address one row.
 */
package com.motorola.videoplayer.hdmi;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.provider.BaseColumns;
import android.text.TextUtils;

/*
 * HDMI ON/Off status provider. The saved state is used to decide whether to
 * send HDMI disconnect messages.
 */
public class HDMIStatusProvider extends ContentProvider {
	private static final Uri CONTENT_URI = Uri
	.parse("content://com.motorola.provider.hdmi_status/hdmi_status");

	private static final String DATABASE_NAME = "hdmi_status.db";
	private static final int DATABASE_VERSION = 1;
	private static final String DATABASE_TBL = "hdmi_status";

	/**
	 * Match codes: 1 for the table URI, 2 for "hdmi_status/#", where # matches only a numeric path
	 * segment.
	 */
	private static final int HDMI_STATUS = 1;
	private static final int HDMI_STATUS_ID = 2;

	protected SQLiteOpenHelper mDatabaseHelper = null;

	private static final UriMatcher uriMatcher;

	static {
		uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		uriMatcher.addURI("com.motorola.provider.hdmi_status",
				"hdmi_status", HDMI_STATUS);
		uriMatcher.addURI("com.motorola.provider.hdmi_status",
		"hdmi_status/#", HDMI_STATUS_ID);
	}

	@Override
	public boolean onCreate() {
		Context context = getContext();
		// Only the helper is built here; the database file is opened or created on the first
		// getWritableDatabase or getReadableDatabase call.
		if (mDatabaseHelper == null) {
			mDatabaseHelper = new DatabaseHelper(context);
		}
		return true;
	}

	@Override
	public String getType(Uri uri) {
		String type = null;
		switch (uriMatcher.match(uri)) {
		case HDMI_STATUS:
			type = "vnd.motorola.curosr.dir/hdmi_status";
			break;
		case HDMI_STATUS_ID:
			type = "vnd.motorola.curosr.item/hdmi_status";
			break;
		default:
			throw new IllegalArgumentException(String.format(
					"Unsupported URI %s", uri.toString()));
		}
		return type;
	}

	@Override
	public int delete(Uri uri, String clause, String[] args) {
		int count = 0;
		SQLiteDatabase db = mDatabaseHelper.getWritableDatabase();
		try {
			// extendWhere throws for an unmatched URI; the exception is caught here, so delete
			// then returns 0.
			count = db.delete(DATABASE_TBL, extendWhere(uri, clause), args);
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		}

		return count;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		Uri rowUri = null;

		SQLiteDatabase db = mDatabaseHelper.getWritableDatabase();
		// The URI is not checked. Because of the schema's ON CONFLICT REPLACE, saving "hdmi" a
		// second time deletes the old row and inserts a new one. AUTOINCREMENT then gives it a
		// fresh id, for example 1 and then 2.
		long rowId = db.insert(DATABASE_TBL, null, values);
		// db.insert returns -1 on failure, so no notification is sent and null is returned.
		if (rowId > 0) {
			rowUri = ContentUris.withAppendedId(CONTENT_URI, rowId);
			Context context = getContext();
			ContentResolver resolver = context.getContentResolver();
			resolver.notifyChange(rowUri, null);
		}

		return rowUri;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sort) {

		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		Cursor cursor = null;

		qb.setTables(DATABASE_TBL);

		SQLiteDatabase db = mDatabaseHelper.getReadableDatabase();

		// Only an item URI narrows the query; every other URI reads the whole table.
		switch (uriMatcher.match(uri)) {
		case HDMI_STATUS_ID:
			// For "hdmi_status/5" the path segments are ["hdmi_status", "5"], so get(1) is the id.
			qb.appendWhere(String.format(BaseColumns._ID + " = %s", uri
					.getPathSegments().get(1)));
			break;
		}

		if (sort == null || sort.length() == 0) {
			sort = BaseColumns._ID;
		}

		try {
			cursor = qb.query(db, projection, selection, selectionArgs, null,
					null, sort);
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		}

		if (cursor != null) {
			Context context = getContext();
			ContentResolver resolver = context.getContentResolver();
			cursor.setNotificationUri(resolver, uri);
		}

		return cursor;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		SQLiteDatabase db = mDatabaseHelper.getWritableDatabase();

		int count = 0;
		try {
			count = db.update(DATABASE_TBL, values, extendWhere(uri, selection),
					selectionArgs);
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		}

		return count;
	}

	private String extendWhere(Uri uri, String input) throws IllegalArgumentException {
		String where = input;
		switch (uriMatcher.match(uri)) {
		case HDMI_STATUS:
			break;
		case HDMI_STATUS_ID:
			try {
				String sel = uri.getPathSegments().get(1);
				sel = BaseColumns._ID + "=" + sel;

				// For example, "hdmi_status/3" with input "name='hdmi'" becomes "_id=3 AND (
				// name='hdmi' )".
				if (input != null && !TextUtils.isEmpty(input)) {
					sel += " AND ( " + input + " )";
				}
				where = sel;
			} catch (Exception e) {
				// an ill-formed URI is only logged
				e.printStackTrace();
			}
			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		return where;
	}

	private static class DatabaseHelper extends SQLiteOpenHelper {

		public DatabaseHelper(Context c) {
			super(c, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// The UNIQUE name with ON CONFLICT REPLACE keeps at most one row per name.
			db
			.execSQL("CREATE TABLE "
					+ DATABASE_TBL
					+ " ( _id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT UNIQUE ON CONFLICT REPLACE, value TEXT);");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// An upgrade discards any saved status and recreates the empty table.
			db.execSQL("DROP TABLE IF EXISTS " + DATABASE_TBL);
			onCreate(db);
		}

	}
}
