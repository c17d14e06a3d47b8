/*
 * Paging state held as strings. currentPage, sumPages, nextpage, prepage and defaultpage default
 * to "1", so an unfilled object reads as page 1 of 1, while pageSize and indexUrl start empty.
 */
package com.obderix.hitv.comclass.XMLClass;

import java.io.Serializable;

public class PageInfo implements Serializable
{
	public String pageSize;
	public String currentPage;
	public String sumPages;
	public String nextpage;
	public String prepage;
	public String indexUrl;
	public String defaultpage;
	public PageInfo()
	{
		pageSize = "";
		currentPage = "1";
		sumPages = "1";
		nextpage = "1";
		prepage = "1";
		indexUrl = "";
		defaultpage = "1";
	}
}
