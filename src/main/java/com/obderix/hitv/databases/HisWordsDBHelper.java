/*
 * Keeps search history as name/link pairs in the hiswords_db table. Static helpers add a pair,
 * list all pairs, remove one pair, remove all pairs, or remove the first row. Each helper takes an
 * open SQLiteDatabase and closes it before returning, so callers need a fresh database for every
 * call. The read helpers pass "_id" as the selection, which matches rows whose _id is nonzero;
 * that is every row, because autoincrement ids start at 1.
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

public class HisWordsDBHelper extends SQLiteOpenHelper {

	public HisWordsDBHelper(Context context, SQLiteDatabase.CursorFactory factory, int version) {
		super(context, "hiswords_db", factory, version);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		String hiswords_sql = "create table hiswords_db(_id integer primary key autoincrement," + "name text,link text)";
		db.execSQL(hiswords_sql);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		db.execSQL("DROP TABLE IF EXISTS hiswords_db");
		onCreate(db);
	}
	
	//写入
	public static void insert(SQLiteDatabase db, SearchListItem initem) {
		ContentValues cv = new ContentValues();
		// The SearchListItem word is stored in the name column.
		cv.put("name", initem.word);
		cv.put("link", initem.link);
		db.insert("hiswords_db", null, cv);
		db.close();
	}

	//查询所有数据
	public static void query(SQLiteDatabase db, List<SearchListItem> list) {
		Cursor cursor = db.query("hiswords_db", new String[]{"_id", "name", "link"}, "_id",
				null, null, null, null);
		while(cursor.moveToNext()) {
			SearchListItem item = new SearchListItem();
			int mid = cursor.getInt(cursor.getColumnIndex("_id"));
			item.word = cursor.getString(cursor.getColumnIndex("name"));
			item.link =cursor.getString(cursor.getColumnIndex("link"));
			@SuppressWarnings("unused")
			int position = cursor.getPosition();
			// A row missing either word or link is deleted during the read instead of being
			// returned. The list is appended to and never cleared.
			if(item.word != null && item.link != null) {
				list.add(item);
			} else {
				String whereClause = "_id=?";
				String[] whereValue = {Integer.toString(mid)};
				db.delete("hiswords_db", whereClause, whereValue);
			}
		}
		db.close();
		cursor.close();
	}
	
	public static void deleteAll(SQLiteDatabase db) {
		db.delete("hiswords_db", null, null);
		db.close();
	}
	
	//删
	public static void delete(SQLiteDatabase db, SearchListItem initem) {
		List<SearchListItem> list = new ArrayList<SearchListItem>();
		Cursor cursor = db.query("hiswords_db", new String[]{"_id", "name", "link"}, "_id",
				null, null, null, null);
		// -1 means no match; it cannot clash with a real id, because ids start at 1.
		int gid = -1;
		while(cursor.moveToNext()) {
			SearchListItem item = new SearchListItem();
			int mid = cursor.getInt(cursor.getColumnIndex("_id"));
			//按名称和链接查找相应item
			item.word = cursor.getString(cursor.getColumnIndex("name"));
			item.link = cursor.getString(cursor.getColumnIndex("link"));
			// A match needs both word and link to be equal. If several rows match, only the last
			// one seen is deleted, so each call removes one duplicate.
			if(item.word.equals(initem.word) && item.link.equals(initem.link)) {
				gid = mid;
			}
			list.add(item);
		}
		if(gid != -1) {
			String whereClause = "_id=?";
			String[] whereValue = {Integer.toString(gid)};
			db.delete("hiswords_db", whereClause, whereValue);
		}
		db.close();
		cursor.close();
	}
	
	//删除oldest data
	public static void delete_headdata(SQLiteDatabase db) {
		List<SearchListItem> list = new ArrayList<SearchListItem>();
		Cursor cursor = db.query("hiswords_db", new String[]{"_id", "name", "link"}, "_id",
				null, null, null, null);
			// The first row the query returns is treated as the oldest and deleted by its _id.
			cursor.moveToNext();
			SearchListItem item = new SearchListItem();
			int mid = cursor.getInt(cursor.getColumnIndex("_id"));
			item.word = cursor.getString(cursor.getColumnIndex("name"));
			item.link =cursor.getString(cursor.getColumnIndex("link"));
			String whereClause = "_id=?";
			String[] whereValue = {Integer.toString(mid)};
			db.delete("hiswords_db", whereClause, whereValue);
		db.close();
		cursor.close();
	}
}
