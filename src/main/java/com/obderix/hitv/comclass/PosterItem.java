/*
 * Serializable poster record with the same fields as GridPosterItem except sitepix and task. It is
 * filled from a GridPosterItem or another PosterItem and reset with clear.
 */
package com.obderix.hitv.comclass;

import com.obderix.hitv.comclass.XMLClass.AlbumVideoItem;

import java.io.Serializable;

public class PosterItem implements Serializable
{
 public int status;
 public int func;
 public int ord;
 public String name;
 public String site;
 public String pix;
 public String link;
 public String onSelect;
 public String imglink;
 public String recseries;
 public String rectm;
 public String tag;
 public AlbumVideoItem onPlay;
 
 public boolean isVideoCache ;
 public PosterItem()
 {
	 status = 0;
	 onPlay = new AlbumVideoItem();
	 name = "";
	 site = "";
	 pix = "";
	 link = "";
	 onSelect = "";
	 imglink = "";
	 recseries = "0";
	 rectm = "0";
	 tag = "0";
	 isVideoCache = false;
 }
 /**
  * isVideoCache is not copied here and stays false. onPlay becomes the same AlbumVideoItem object
  * as the source's, so a change made through either item shows in both.
  */
 public PosterItem(GridPosterItem item)
 {
  status = item.status;
  func = item.func;
  ord = item.ord;
  name = item.name;
  site = item.site;
  pix = item.pix;
  link = item.link;
  onSelect = item.onSelect;
  imglink = item.imglink;
  recseries = item.recseries;
  rectm = item.rectm;
  onPlay = item.onPlay;
  tag = item.tag;
 }
 /**
  * Unlike the copying constructor, this also takes isVideoCache; onPlay is again shared rather
  * than copied.
  */
 public void setValue(GridPosterItem item)
 {
  status = item.status;
  func = item.func;
  ord = item.ord;
  name = item.name;
  site = item.site;
  pix = item.pix;
  link = item.link;
  onSelect = item.onSelect;
  imglink = item.imglink;
  recseries = item.recseries;
  rectm = item.rectm;
  onPlay = item.onPlay;
  tag = item.tag;
  isVideoCache = item.isVideoCache;
 }
 public void setValue(PosterItem item)
 {
  status = item.status;
  func = item.func;
  ord = item.ord;
  name = item.name;
  site = item.site;
  pix = item.pix;
  link = item.link;
  onSelect = item.onSelect;
  imglink = item.imglink;
  recseries = item.recseries;
  rectm = item.rectm;
  onPlay = item.onPlay;
  tag = item.tag;
  isVideoCache = item.isVideoCache;
 }
 /**
  * Restores the constructor defaults except func and ord, which keep their values. onPlay gets a
  * new object, so items that shared the old one are not affected.
  */
 public void clear()
 {
  status = 0;
  onPlay = new AlbumVideoItem();
  name = "";
  site = "";
  pix = "";
  link = "";
  onSelect = "";
  imglink = "";
  recseries = "0";
  rectm = "0";
  tag = "0";
  isVideoCache = false;
 }
}
