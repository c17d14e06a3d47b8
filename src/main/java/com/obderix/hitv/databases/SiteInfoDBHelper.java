/*
 * Keeps integer values as rows in siteinfo_db. insert appends a row, query reports the last row's
 * v_value, and delete removes the last row. Each helper closes the database passed in.
 */
package com.obderix.hitv.databases;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

public class SiteInfoDBHelper extends SQLiteOpenHelper {

	public SiteInfoDBHelper(Context context, SQLiteDatabase.CursorFactory factory, int version) {
		// The database file and its only table are both named siteinfo_db.
		super(context, "siteinfo_db", factory, version);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		String site_sql = "create table siteinfo_db(_id integer primary key autoincrement," + "v_value integer)";
		db.execSQL(site_sql);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		db.execSQL("DROP TABLE IF EXISTS siteinfo_db");
		onCreate(db);
	}
	
	//写入
	public static void insert(SQLiteDatabase db, int v) {
		ContentValues cv = new ContentValues();
		cv.put("v_value", v);
		db.insert("siteinfo_db", null, cv);
		db.close();
	}

	//查询所有数据, 返回最后一条的值
	public static int query(SQLiteDatabase db) {
		// An empty table gives 0, unlike the -1 default in RatesDBHelper.
		int v = 0;
		Cursor cursor = db.query("siteinfo_db", new String[]{"_id", "v_value"}, "_id",
				null, null, null, null);
		while(cursor.moveToNext()) {
			int mid = cursor.getInt(cursor.getColumnIndex("_id"));
			v = cursor.getInt(cursor.getColumnIndex("v_value"));
			@SuppressWarnings("unused")
			int position = cursor.getPosition();
			// Negative values are deleted while reading but are still returned if they sit in the
			// last row. For example, rows 2 and then -1 delete the second row and return -1.
			if(v < 0) {
				String whereClause = "_id=?";
				String[] whereValue = {Integer.toString(mid)};
				db.delete("siteinfo_db", whereClause, whereValue);
			}
		}
		db.close();
		cursor.close();
		return v;
	}
	
	//删除最后一条
	public static void delete(SQLiteDatabase db) {
		List<Object> list = new ArrayList<Object>();
		Cursor cursor = db.query("siteinfo_db", new String[]{"_id", "v_value"}, "_id",
				null, null, null, null);
		int gid = -1;
		// Only the last _id survives the loop, so with ids 3 and 7, row 7 is deleted.
		while(cursor.moveToNext()) {
			int mid = cursor.getInt(cursor.getColumnIndex("_id"));
			int v = cursor.getInt(cursor.getColumnIndex("v_value"));
			gid = mid;
		}
		if(gid != -1) {
			String whereClause = "_id=?";
			String[] whereValue = {Integer.toString(gid)};
			db.delete("siteinfo_db", whereClause, whereValue);
		}
		db.close();
		cursor.close();
	}
}
