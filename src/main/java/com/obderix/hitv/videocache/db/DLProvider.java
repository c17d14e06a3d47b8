/*
 * Maps each table URI to its table through a UriMatcher filled once from TABLES, then hands the
 * call to SQLiteDatabase on the helper made in onCreate. Every operation starts with GetTable, so
 * an unregistered URI fails before the database is opened. Writes send no change notice, so
 * readers must query again to see them.
 */
package com.obderix.hitv.videocache.db;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

/**
 * Content provider over DLHelper's video_cache.db, one URI per table. Selections and arguments are
 * passed to SQLiteDatabase as given. The single DLHelper instance serialises access from the UI
 * and download threads.
 */
public class DLProvider extends ContentProvider {
	public static final String AUTHORITY = "com.obderix.hitv.videocache.db.DLProvider";

	/**
	 * Each path equals a TABLES name, which is how the matcher below finds it.
	 */
	public static final Uri URI_PROGRAM_CONTENT = Uri.parse("content://" + AUTHORITY + "/program_table");
	public static final Uri URI_VIDEO_CONTENT = Uri.parse("content://" + AUTHORITY + "/video_table");
	public static final Uri URI_FILE_CONTENT = Uri.parse("content://" + AUTHORITY + "/file_table");
	public static final Uri URI_DOWNLOAD_LOG_CONTENT = Uri.parse("content://" + AUTHORITY + "/download_log_table");
	public static final Uri URI_USER_OPERATE_CONTENT = Uri.parse("content://" + AUTHORITY + "/user_operate");

	// The matcher code is the index of the table name.
	private static final String[] TABLES = {"program_table", "video_table", "file_table", "download_log_table", "user_operate"};
	/**
	 * NO_MATCH makes match return -1 for any URI that was not added.
	 */
	private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
	static {
		// Example: file_table is the third name, so its URI matches with code 2 and GetTable
		// returns TABLES[2].
		for (int i = 0; i < TABLES.length; i++) {
			MATCHER.addURI(AUTHORITY, TABLES[i], i);
		}
	}

	private DLHelper m_helper = null;

	@Override
	public boolean onCreate() {
		m_helper = new DLHelper(getContext());
		return true;
	}

	/**
	 * An unknown URI throws IllegalArgumentException.
	 */
	private String GetTable(Uri uri) {
		// Only the bare table paths are registered, so a row URI such as video_table/5 also throws
		// here.
		int code = MATCHER.match(uri);
		if (code < 0) {
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		return TABLES[code];
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		String table = GetTable(uri);
		SQLiteDatabase db = m_helper.getReadableDatabase();
		// No grouping or having is applied; a null sortOrder leaves the order to SQLite.
		return db.query(table, projection, selection, selectionArgs, null, null, sortOrder);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		String table = GetTable(uri);
		SQLiteDatabase db = m_helper.getWritableDatabase();
		long rowId = db.insert(table, null, values);
		// The callers ignore the result; a failed insert (-1) gives null.
		return (rowId < 0) ? null : ContentUris.withAppendedId(uri, rowId);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		String table = GetTable(uri);
		SQLiteDatabase db = m_helper.getWritableDatabase();
		// Returns the number of rows changed; the URI adds no row condition of its own.
		return db.update(table, values, selection, selectionArgs);
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		String table = GetTable(uri);
		SQLiteDatabase db = m_helper.getWritableDatabase();
		// A null selection deletes every row of the table.
		return db.delete(table, selection, selectionArgs);
	}

	@Override
	public String getType(Uri uri) {
		// Example: video_table gives vnd.android.cursor.dir/vnd.obderix.video_table; every URI
		// reports a directory type.
		return "vnd.android.cursor.dir/vnd.obderix." + GetTable(uri);
	}
}
