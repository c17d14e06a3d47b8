/*
 * Creates the local favorite.db SQLite database with one favorite table. Its columns match the
 * names ContentProviderOperate writes for favorites.
 */
package com.obderix.hitv.databases;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class FavDBHelper extends SQLiteOpenHelper {

	public FavDBHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
		super(context, name, factory, version);
	}

	public FavDBHelper(Context context) {
		// This constructor fixes the file name and schema version 3. Raising the version makes
		// Android call onUpgrade.
		super(context, "favorite.db", null, 3);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		String FAVORITES_SQL = "create table favorite(_id integer primary key autoincrement," + 
				"name text," + 
				"site text, " + 
				"pic text, " +
				"url text, " + 
				"imglink text, " +
				"recseries text, " +
				"seriestag text, " +
				"rectm text, " +
				"onSelect text)";
		db.execSQL(FAVORITES_SQL);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// An upgrade drops and recreates the table, so all stored favorites are lost on a version
		// change.
		db.execSQL("DROP TABLE IF EXISTS favorite");
		onCreate(db);
	}
}
