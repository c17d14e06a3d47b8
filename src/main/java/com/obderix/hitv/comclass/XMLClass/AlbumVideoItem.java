/*
 * One playable video item, holding the strings vt and vid, three string lists m3u, rates and
 * local, and an int check that starts at 0.
 */
package com.obderix.hitv.comclass.XMLClass;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class AlbumVideoItem implements Serializable
{
  public String vt;
  public String vid;
  public List<String> m3u;
  public List<String> rates;
  public List<String> local;
  public int check;
  
  public AlbumVideoItem()
  {
    vt = "";
    vid = "";
    m3u = new ArrayList<String>();
    rates = new ArrayList<String>();
    local = new ArrayList<String>(); 
    check = 0;
  }
  
  /**
   * Builds new lists holding the same strings, so adding to or clearing the copy leaves in
   * unchanged; check is not copied and stays 0.
   */
  public AlbumVideoItem(AlbumVideoItem in)
  {
   m3u = new ArrayList<String>();
    rates = new ArrayList<String>();
    local = new ArrayList<String>(); 
   vt = in.vt;
   vid = in.vid;
   int len = in.m3u.size();
   for(int i = 0; i < len; i++)
   {
    m3u.add(in.m3u.get(i));
   }
   len = in.rates.size();
   for(int i = 0; i < len; i++)
   {
    rates.add(in.rates.get(i));
   }
   len = in.local.size();
   for(int i = 0; i < len; i++)
   {
    local.add(in.local.get(i));
   }
  }
  
  /**
   * Empties the existing lists in place, so anyone holding a reference to them sees them empty;
   * check keeps its value.
   */
  public void clear()
  {
   vt = "";
    vid = "";
    m3u.clear();
    rates.clear();
    local.clear();
  }
}
