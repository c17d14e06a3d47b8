/*
 * Serializable list of HiView entries with a layout name.
 */
package com.obderix.factory.XMLClass;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ViewList implements Serializable {
	public List<HiView> views;
	public String layout; // 布局文件名 为""时使用默认无名字的文件

	public ViewList() {
		layout = "";
		views = new ArrayList<HiView>();
	}

	/**
	 * New list holding the same HiView objects as in; setEmpty later clears only this object's
	 * list.
	 */
	public ViewList(ViewList in) {
		views = new ArrayList<HiView>();
		layout = in.layout;
		for (int i = 0; i < in.views.size(); i++) {
			HiView v = in.views.get(i);
			views.add(v);
		}
	}

	public void setEmpty() {
		views.clear();
	}
}
