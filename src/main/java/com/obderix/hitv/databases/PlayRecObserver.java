package com.obderix.hitv.databases;

import android.database.ContentObserver;
import android.os.Handler;

/** Tells its handler (9400) that the play records changed. */
public class PlayRecObserver extends ContentObserver {
	private Handler handler;

	public PlayRecObserver(Handler handler) {
		super(handler);
		this.handler = handler;
	}

	@Override
	public void onChange(boolean selfChange) {
		handler.sendEmptyMessage(9400);
	}
}
