/*
 * Serializable pair of a search word and its link; both fields start as null.
 */
package com.obderix.hitv.comclass;

import java.io.Serializable;

public class SearchListItem implements Serializable
{
  public String word;
  public String link;
}
