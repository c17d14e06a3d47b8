/*
 * Plain serializable holder for the eight strings that parseJson copies from JSON.
 */
package com.obderix.factory.json;

import java.io.Serializable;

public class PlayJson implements Serializable {
	
	public String vid;
	public String name;
	public String site;
	public String imglink;
	public String rectm;
	public String recseries;
	public String tag;
	public String url;
}
