/*
 * Serializable holder of a view's size, position and padding, all starting at zero.
 */
package com.obderix.factory.comclass;

import java.io.Serializable;

public class ViewLayout implements Serializable{
	public int w ;
	public int h;
	public int left;
	public int top;
	public int paddingleft;
	public int paddingtop;
	public ViewLayout(){
		w=0;
		h=0;
		left=0;
		top=0;
		paddingleft=0;
		paddingtop=0;
		
	}

}
