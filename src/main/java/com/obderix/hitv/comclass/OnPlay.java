/*
 * Serializable trio of rate, url and local strings, all starting empty rather than null.
 */
package com.obderix.hitv.comclass;

import java.io.Serializable;

public class OnPlay implements Serializable
{
 public String rate;
 public String url;
 public String local;
 public OnPlay()
 {
  rate = "";
  url = "";
  local = "";
 }
}
