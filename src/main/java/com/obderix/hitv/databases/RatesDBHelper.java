/*
 * Stores integer rate values as rows in rates_db and treats the last row read as the current
 * value. insert appends a row, query returns the last row's v_rates, and delete removes the last
 * row. Every helper closes the database it is given, so each call needs a freshly opened database.
 */
package com.obderix.hitv.databases;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.obderix.hitv.comclass.SearchListItem;

import java.util.ArrayList;
import java.util.List;

public class RatesDBHelper extends SQLiteOpenHelper {

	public RatesDBHelper(Context context, SQLiteDatabase.CursorFactory factory, int version) {
		super(context, "rates_db", factory, version);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		String rates_sql = "create table rates_db(_id integer primary key autoincrement," + "v_rates integer,v_rates2 integer)";
		db.execSQL(rates_sql);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		db.execSQL("DROP TABLE IF EXISTS rates_db");
		onCreate(db);
	}
	
	//写入
	public static void insert(SQLiteDatabase db, int v) {
		ContentValues cv = new ContentValues();
		cv.put("v_rates", v);
		// Every insert stores 10 in v_rates2; query reads that column but does not return it.
		cv.put("v_rates2", 10);
		db.insert("rates_db", null, cv);
		db.close();
	}

	//查询所有数据, 返回最后一条的值
	public static int query(SQLiteDatabase db) {
		// -1 is returned when the table has no rows.
		int v = -1;
		Cursor cursor = db.query("rates_db", new String[]{"_id", "v_rates", "v_rates2"}, "_id",
				null, null, null, null);
		// v ends as the v_rates of the last row read; for example, rows holding 4 and then 8 give
		// 8.
		while(cursor.moveToNext()) {
			SearchListItem item = new SearchListItem();
			int mid = cursor.getInt(cursor.getColumnIndex("_id"));
			v = cursor.getInt(cursor.getColumnIndex("v_rates"));
			int v_rates2 = cursor.getInt(cursor.getColumnIndex("v_rates2"));
			@SuppressWarnings("unused")
			int position = cursor.getPosition();
			// Negative rows are deleted as they are read, but v still holds the value. If the last
			// row holds -3, that row is removed and -3 is returned.
			if(v < 0) {
				String whereClause = "_id=?";
				String[] whereValue = {Integer.toString(mid)};
				db.delete("rates_db", whereClause, whereValue);
			}
		}
		db.close();
		cursor.close();
		return v;
	}
	
	//删除最后一条
	public static void delete(SQLiteDatabase db) {
		List<SearchListItem> list = new ArrayList<SearchListItem>();
		Cursor cursor = db.query("rates_db", new String[]{"_id", "v_rates", "v_rates2"}, "_id",
				null, null, null, null);
		int gid = -1;
		// The loop keeps only the last _id seen. With ids 1, 2 and 5 it deletes row 5, and on an
		// empty table it deletes nothing.
		while(cursor.moveToNext()) {
			SearchListItem item = new SearchListItem();
			int mid = cursor.getInt(cursor.getColumnIndex("_id"));
			int v = cursor.getInt(cursor.getColumnIndex("v_rates"));
			gid = mid;
		}
		if(gid != -1) {
			String whereClause = "_id=?";
			String[] whereValue = {Integer.toString(gid)};
			db.delete("rates_db", whereClause, whereValue);
		}
		db.close();
		cursor.close();
	}
}
