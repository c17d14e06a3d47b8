/*
 * One category page, holding its paging data in a PageInfo and its MovieItem entries, both created
 * empty so callers can add to them without null checks.
 */
package com.obderix.hitv.comclass.XMLClass;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class CateXMLItem implements Serializable
{
	public PageInfo page;
	public List<MovieItem> movielist;
	public CateXMLItem()
	{
		page = new PageInfo();
		movielist = new ArrayList<MovieItem>();
	}
}
