/*
 * A GridView with only the XML-inflation constructor, so it can be named in layouts under its own
 * class and built in no other way.
 */
package com.obderix.hitv.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

/** The grid of the My HiTV page. */
public class MainGridView extends GridView {

	public MainGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
