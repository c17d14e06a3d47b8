/*
 * Reuses PlayRecObserver's posting with a second message code, so one handler can tell the two
 * lists apart.
 */
package com.obderix.hitv.databases;

import android.os.Handler;

/** Tells its handler (9401) that the favourites changed. */
public class FavoriteObserver extends PlayRecObserver {

	public FavoriteObserver(Handler handler) {
		super(handler, 9401);
	}
}
