/*
 * Serves one SQLite table through a content provider. onCreate builds the helper from
 * createHelper, and each call takes the table from table(), turns a row URI into an _id selection
 * and, for writes, notifies the collection URI. Subclasses change only the two hooks.
 */
package com.obderix.hitv.databases;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

/**
 * Play records: content://com.obderix.hitv.databases.PlayRecProvider/playrecs and playrecs/#.
 * Every change is announced on the collection URI, where the observers listen.
 */
public class PlayRecProvider extends ContentProvider {
	/**
	 * Made in onCreate, before any query or write; SQLiteOpenHelper opens the database on first
	 * use.
	 */
	private SQLiteOpenHelper helper;

	protected SQLiteOpenHelper createHelper() {
		return new PlayRecDBHelper(getContext());
	}

	protected String table() {
		return "playrec";
	}

	@Override
	public boolean onCreate() {
		helper = createHelper();
		return true;
	}

	// A row URI (collection/#) selects its _id; the collection URI is the first segment alone.
	private static boolean isRow(Uri uri) {
		// Example: playrecs/7 has the segments playrecs and 7, so it is a row; playrecs alone is
		// not.
		return uri.getPathSegments().size() > 1;
	}

	/**
	 * For a row URI the caller's selection and arguments are ignored.
	 */
	private static String where(Uri uri, String selection) {
		return isRow(uri) ? "_id = ?" : selection;
	}

	private static String[] args(Uri uri, String[] selectionArgs) {
		// The id goes in as a bound argument: for playrecs/7 the query gets _id = ? with 7.
		return isRow(uri) ? new String[] { uri.getLastPathSegment() } : selectionArgs;
	}

	private void changed(Uri uri) {
		// The URI is rebuilt from the scheme, the authority and the first path segment only, so a
		// change to playrecs/7 is announced on playrecs.
		Uri all = new Uri.Builder().scheme(uri.getScheme()).authority(uri.getAuthority())
				.appendPath(uri.getPathSegments().get(0)).build();
		getContext().getContentResolver().notifyChange(all, null);
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		SQLiteDatabase db = helper.getReadableDatabase();
		return db.query(table(), projection, where(uri, selection), args(uri, selectionArgs), null, null,
				sortOrder == null ? "_id asc" : sortOrder);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		long id = helper.getWritableDatabase().insert(table(), null, values);
		changed(uri);
		return ContentUris.withAppendedId(uri, id);
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		int count = helper.getWritableDatabase().delete(table(), where(uri, selection), args(uri, selectionArgs));
		// Writes are announced even when nothing changed, such as a delete that matched no row.
		changed(uri);
		return count;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		int count = helper.getWritableDatabase().update(table(), values, where(uri, selection), args(uri, selectionArgs));
		changed(uri);
		return count;
	}

	@Override
	public String getType(Uri uri) {
		// No MIME type is declared for either URI form.
		return null;
	}
}
