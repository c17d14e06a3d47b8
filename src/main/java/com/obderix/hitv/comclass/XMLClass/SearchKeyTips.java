/*
 * Search suggestions, made of a count held as a string and two string lists, tiplist and tiplink,
 * all starting empty.
 */
package com.obderix.hitv.comclass.XMLClass;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class SearchKeyTips implements Serializable
{
  public String count;
  public List<String> tiplist;
  public List<String> tiplink;
  public SearchKeyTips()
  {
    count = "";
    tiplist = new ArrayList<String>();
    tiplink = new ArrayList<String>();
  }
}
