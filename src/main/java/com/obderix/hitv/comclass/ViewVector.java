/*
 * Pairs an Android View with a name and an int type, starting with an empty name, type 0 and no
 * view.
 */
package com.obderix.hitv.comclass;

import android.view.View;

import java.io.Serializable;

public class ViewVector implements Serializable
{
	public String name;
	public int type;
	public View view;
	public ViewVector()
	{
		name = "";
		type = 0;
		view = null;
	}
}
