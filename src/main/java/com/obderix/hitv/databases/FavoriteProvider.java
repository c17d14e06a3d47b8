/*
 * Overrides only the two hooks PlayRecProvider reads: createHelper, called once in onCreate, and
 * table, used by every query and write. URI handling, row selection and change notices therefore
 * stay shared.
 */
package com.obderix.hitv.databases;

import android.database.sqlite.SQLiteOpenHelper;

/**
 * Favourites: content://com.obderix.hitv.databases.FavoriteProvider/favorites and favorites/#,
 * kept as the play records are, in FavDBHelper's table.
 */
public class FavoriteProvider extends PlayRecProvider {

	@Override
	protected SQLiteOpenHelper createHelper() {
		return new FavDBHelper(getContext());
	}

	@Override
	protected String table() {
		return "favorite";
	}
}
