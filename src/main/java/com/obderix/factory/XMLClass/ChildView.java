/*
 * Holds one page item: setObject records a numeric view type and stores a new object built from
 * the given one by the copy constructor that the type selects.
 */
package com.obderix.factory.XMLClass;

import java.io.Serializable;

public class ChildView implements Serializable {
	public int viewtype = 0;
	// 用于保存当前Item指向的页面内容 根据不同的类型创建不同的object.

	public Object object = null;
	public ChildView() {
		
	}
	
	/**
	 * obj must be of the class the type expects or the cast throws ClassCastException; for an
	 * unlisted type, viewtype changes but object keeps its earlier value.
	 */
	public void setObject(Object obj, int type) {
		viewtype = type;
		switch (type) {
		  case 9106:
		    MovieDetail md = (MovieDetail) obj;
		    object = new MovieDetail(md);
		    break;
	      case 9107:
	        MovieSeries mslist = (MovieSeries) obj;
	        object = new MovieSeries(mslist);
	        break;
	      case 9101:
	      case 9102:
	      case 9103:
	        ViewList vlist = (ViewList) obj;
	        object = new ViewList(vlist);
		    break;
	      case 9105:
	      case 9110:
	        PosterViewXML pvlist = (PosterViewXML) obj;
	        object = new PosterViewXML(pvlist);
	        break;
	      case 9100:
	        SearchList searchlist = (SearchList) obj;
	        object = new SearchList(searchlist);
	        break;
	      default:
	        break;
		}
		
		return ;
	}
}
