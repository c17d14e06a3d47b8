/*
 * Reads and writes play-record and favorite rows of PosterItem through a ContentResolver, picking
 * the collection URI from Flags (CommonDefine.PLAYREC or CommonDefine.FAVORITE). Each method gets
 * the resolver from the given Context and works with rows by their _id column. insert adds one row
 * from an item. query fills a caller's list and deletes rows with a blank name or onSelect. delete
 * removes rows whose onSelect matches, and delete_headdata removes the first row the provider
 * returns. The nine column names must stay the same in every method.
 */
package com.obderix.hitv.databases;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.obderix.hitv.comclass.PosterItem;
import com.obderix.hitv.util.CommonDefine;

import java.util.ArrayList;
import java.util.List;

public class ContentProviderOperate {
	/**
	 * These are collection URIs; a single row is addressed by appending its _id with
	 * ContentUris.withAppendedId.
	 */
	private final static Uri PLAYREC_ALL_URI = Uri.parse("content://com.obderix.hitv.databases.PlayRecProvider/playrecs");
	private final static Uri FAVORITES_ALL_URI = Uri.parse("content://com.obderix.hitv.databases.FavoriteProvider/favorites");
	//插入视频信息(播放记录或收藏)
	public static void insert(Context context, int Flags, PosterItem initem) {
		ContentResolver resolver = context.getContentResolver();
		// A row needs a name and an onSelect that are non-null and non-empty. A whitespace-only
		// value such as " " passes this test but is deleted by the next query.
		if((initem.name != null && initem.onSelect != null)&&(initem.name.length() != 0 && initem.onSelect.length() != 0))
		{
			ContentValues cv = new ContentValues();
			cv.put("name", initem.name);
			cv.put("site", initem.site);
			cv.put("pic", initem.pix);
			cv.put("url", initem.link);
			cv.put("imglink", initem.imglink);
			cv.put("recseries", initem.recseries);
			cv.put("seriestag", initem.tag);
			cv.put("rectm", initem.rectm);
			cv.put("onSelect", initem.onSelect);
			
			// A Flags value other than the two known constants writes nothing.
			if(Flags == CommonDefine.PLAYREC) {
				resolver.insert(PLAYREC_ALL_URI, cv);
			} else if(Flags == CommonDefine.FAVORITE) {
				resolver.insert(FAVORITES_ALL_URI, cv);
			}
		}
	}
	
	//查询所有数据, 无效记录直接删除
	public static void query(Context context, int Flags, List<PosterItem> list) {
		// Items are appended to the list, which is not cleared first, so calling twice with the
		// same list duplicates entries.
		ContentResolver resolver = context.getContentResolver();
		Uri uri = null;
		if(Flags == CommonDefine.PLAYREC) {
			uri = PLAYREC_ALL_URI;
		} else if(Flags == CommonDefine.FAVORITE) {
			uri = FAVORITES_ALL_URI;
		}
		Cursor cursor = resolver.query(uri, null, null, null, null);
		while(cursor.moveToNext()) {
			PosterItem outitem = new PosterItem();
			// The row id is kept so that an invalid row can be deleted through its own URI.
			int mid = cursor.getInt(cursor.getColumnIndex("_id"));
			outitem.name = cursor.getString(cursor.getColumnIndex("name"));
			outitem.site = cursor.getString(cursor.getColumnIndex("site"));
			outitem.pix = cursor.getString(cursor.getColumnIndex("pic"));
			outitem.link = cursor.getString(cursor.getColumnIndex("url"));
			outitem.imglink = cursor.getString(cursor.getColumnIndex("imglink"));
			outitem.recseries = cursor.getString(cursor.getColumnIndex("recseries"));
			outitem.tag = cursor.getString(cursor.getColumnIndex("seriestag"));
			outitem.rectm = cursor.getString(cursor.getColumnIndex("rectm"));
			outitem.onSelect = cursor.getString(cursor.getColumnIndex("onSelect"));
			int position = cursor.getPosition();
			// A row is kept only if name and onSelect are both non-null and not blank after trim.
			// Any other row is deleted from the provider and skipped; for example, name "Film"
			// with onSelect "" is removed.
			if(outitem.name != null && outitem.onSelect != null) {
				if(outitem.name.trim().equals("") ||  outitem.onSelect.trim().equals("")){
					Uri removeUri = ContentUris.withAppendedId(uri, mid);
					resolver.delete(removeUri, null, null);
				} else {
					list.add(outitem);
				}
			} else {
				Uri removeUri = ContentUris.withAppendedId(uri, mid);
				resolver.delete(removeUri, null, null);
			}
		}
		cursor.close();
	}
	
	//删除数据
	public static void delete(Context context, int Flags, PosterItem initem) {
		ContentResolver resolver = context.getContentResolver();
		Uri uri = null;
		if(Flags == CommonDefine.PLAYREC) {
			uri = PLAYREC_ALL_URI;
		} else if(Flags == CommonDefine.FAVORITE) {
			uri = FAVORITES_ALL_URI;
		}
		Cursor cursor = resolver.query(uri, null, null, null, null);
		while(cursor.moveToNext()) {
			PosterItem outitem = new PosterItem();
			int mid = cursor.getInt(cursor.getColumnIndex("_id"));
			outitem.name = cursor.getString(cursor.getColumnIndex("name"));
			outitem.site = cursor.getString(cursor.getColumnIndex("site"));
			outitem.pix = cursor.getString(cursor.getColumnIndex("pic"));
			outitem.link = cursor.getString(cursor.getColumnIndex("url"));
			outitem.imglink = cursor.getString(cursor.getColumnIndex("imglink"));
			outitem.recseries = cursor.getString(cursor.getColumnIndex("recseries"));
			outitem.tag = cursor.getString(cursor.getColumnIndex("seriestag"));
			outitem.rectm = cursor.getString(cursor.getColumnIndex("rectm"));
			outitem.onSelect = cursor.getString(cursor.getColumnIndex("onSelect"));
			// Only onSelect is compared, and every row with an equal value is deleted. Duplicates
			// left by repeated insert calls therefore all go in one call.
			if(outitem.onSelect.equals(initem.onSelect)){
				Uri removeUri = ContentUris.withAppendedId(uri, mid);
				resolver.delete(removeUri, null, null);
			}
		}
		cursor.close();
	}
	
	//删除oldest data
	public static void delete_headdata(Context context, int Flags) {
		ContentResolver resolver = context.getContentResolver();
		List<PosterItem> list = new ArrayList<PosterItem>();
		Uri uri = null;
		if(Flags == CommonDefine.PLAYREC) {
			uri = PLAYREC_ALL_URI;
		} else if(Flags == CommonDefine.FAVORITE) {
			uri = FAVORITES_ALL_URI;
		}
		Cursor cursor = resolver.query(uri, null, null, null, null);
		// The first row the query returns is taken as the oldest and deleted by its _id.
		cursor.moveToNext();
		int mid = cursor.getInt(cursor.getColumnIndex("_id"));
		Uri removeUri = ContentUris.withAppendedId(uri, mid);
		resolver.delete(removeUri, null, null);
		cursor.close();
	}
}
