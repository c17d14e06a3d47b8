/*
 * Creates the local playrec.db SQLite database with one playrec table. Its columns match the names
 * ContentProviderOperate writes for play records.
 */
package com.obderix.hitv.databases;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class PlayRecDBHelper extends SQLiteOpenHelper {

	public PlayRecDBHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
		super(context, name, factory, version);
	}

	public PlayRecDBHelper(Context context) {
		// This constructor fixes the file name and schema version 3. Raising the version makes
		// Android call onUpgrade.
		super(context, "playrec.db", null, 3);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		String PLAYREC_SQL = "create table playrec(_id integer primary key autoincrement," + 
				"name text," + 
				"site text, " + 
				"pic text, " +
				"url text, " + 
				"imglink text, " +
				"recseries text, " +
				"seriestag text, " +
				"rectm text, " +
				"onSelect text)";
		db.execSQL(PLAYREC_SQL);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// An upgrade drops and recreates the table, so the whole play history is lost on a version
		// change.
		db.execSQL("DROP TABLE IF EXISTS playrec");
		onCreate(db);
	}
}
