/*
 * Serializable record for one grid poster, holding its display text, image locations, link, play
 * data and selection state. PosterAdapter reads name, status, sitepix, pix, site, link and imglink
 * from it, and keeps the item's image download in task.
 */
package com.obderix.hitv.comclass;

import android.os.AsyncTask;

import com.obderix.hitv.comclass.XMLClass.AlbumVideoItem;

import java.io.Serializable;

public class GridPosterItem implements Serializable
{
 public int status;
 public int func;
 public int ord;
 public int sitepix;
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
 /**
  * Set by PosterAdapter when an image download starts, so a later redraw of the same item doesn't
  * start another while this one is live.
  */
 public AsyncTask<String, String, String> task;
 public GridPosterItem()
 {
	 isVideoCache = false;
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
 }
 
 public void setStatus(int s)
 {
  status = s;
 }
 
 public void setFunc(int s)
 {
  func = s;
 }
 
 public void setOrd(int s)
 {
  ord = s;
 }
 
 /**
  * Copies vt and vid and appends item's m3u entries to the existing list instead of replacing it,
  * so calling twice with a two-entry list leaves four entries; rates and local are not copied.
  */
 public void setOnPlay(AlbumVideoItem item)
 {
  onPlay.vt = item.vt;
  onPlay.vid = item.vid;
  int len = item.m3u.size();
  for(int i = 0; i < len; i++)
  {
   String s = item.m3u.get(i);
   onPlay.m3u.add(s);
  }
 }
}
