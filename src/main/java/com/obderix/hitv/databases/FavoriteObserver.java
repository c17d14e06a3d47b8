package com.obderix.hitv.databases;

import android.database.ContentObserver;
import android.os.Handler;

/** Tells its handler (9401) that the favourites changed. */
public class FavoriteObserver extends ContentObserver {
	private Handler handler;

	public FavoriteObserver(Handler handler) {
		super(handler);
		this.handler = handler;
	}

	@Override
	public void onChange(boolean selfChange) {
		handler.sendEmptyMessage(9401);
	}
}
