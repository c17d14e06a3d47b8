/*
 * Serializable series entry with a name, an int pix and a status that starts at 0.
 */
package com.obderix.hitv.comclass;

import java.io.Serializable;

public class SeriesItem implements Serializable
{
	public int status = 0;
	public int pix;
	public String name;
}
