/*
 * One movie entry with title, image, link and onSelect strings and an AlbumVideoItem to play, all
 * starting empty rather than null.
 */
package com.obderix.hitv.comclass.XMLClass;

import java.io.Serializable;

public class MovieItem implements Serializable
{
	public String title;
	public String image;
	public String link;
	public String onSelect;
	public AlbumVideoItem onPlay;
	public MovieItem()
	{
		title = "";
		image = "";
		link = "";
		onSelect = "";
		onPlay = new AlbumVideoItem();
	}
}
