/*
 * Serializable album description made of text fields, a list of rate strings and a list of
 * AlbumVideoItem entries. err starts at -1, and every field except update starts non-null, the
 * lists empty.
 */
package com.obderix.hitv.comclass.XMLClass;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class AlbumInfo implements Serializable
{
	public int err;
	public String title;
	public String director;
	public String actor;
	public String area;
	public String year;
	public String catalog;
	public String des;
	public String total;
	public String update;
	public String pic;
	public String onReturn;
	public List<String> rates;
	public List<AlbumVideoItem> vitem_list;
	public AlbumInfo()
	{
		err = -1;
		onReturn = "";
		vitem_list = new ArrayList<AlbumVideoItem>();
		rates = new ArrayList<String>();
		area = "";
		des = "";
		director = "";
		total = "";
		actor = "";
		title = "";
		year = "";
		catalog = "";
		pic = "";
	}
}
