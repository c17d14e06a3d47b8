/*
 * Holds one static duration that is 0 until VideoActivity sets it on preparation and then reads it
 * back as the seek bar's maximum.
 */
package com.obderix.hitv.util;

/** State of the video that the player is playing. */
public class Common {
	private static int duration = 0;

	/** Duration in ms of the video being played. */
	public static int getDuration() {
		return duration;
	}

	public static void setDuration(int ms) {
		duration = ms;
	}
}
