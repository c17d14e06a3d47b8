/*
 * Serializable list of category text strings.
 */
package com.obderix.factory.XMLClass;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/** 
 * @category 本结构是用于扫描“poster.xml”文件
 */
public class PosterViewXML implements Serializable {

	public List<String> views; //分类的文字列表
	
	public PosterViewXML() {
		views = new ArrayList<String>();
	}

	/**
	 * Builds its own list from in's strings, so clearing one object leaves the other intact.
	 */
	public PosterViewXML(PosterViewXML in) {
		views = new ArrayList<String>();
		for (int i=0;i<in.views.size();i++)
			views.add(in.views.get(i));
	}
    public void clear()
    {
    	views.clear();
    }
}
