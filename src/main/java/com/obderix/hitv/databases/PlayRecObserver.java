/*
 * Turns every change notice into an empty message on its handler. The handler also goes to
 * ContentObserver, so onChange runs on that handler's thread.
 */
package com.obderix.hitv.databases;

import android.database.ContentObserver;
import android.os.Handler;

/** Tells its handler (9400) that the play records changed. */
public class PlayRecObserver extends ContentObserver {
	private Handler handler;
	private int what;

	public PlayRecObserver(Handler handler) {
		this(handler, 9400);
	}

	protected PlayRecObserver(Handler handler, int what) {
		super(handler);
		this.handler = handler;
		this.what = what;
	}

	@Override
	public void onChange(boolean selfChange) {
		// selfChange is ignored and nothing is merged: each notice posts its own message.
		handler.sendEmptyMessage(what);
	}
}
