/*
 * Serializable site page model with an error code starting at -1, version and upgrade strings, a
 * list of SiteListItem links and a SearchList.
 */
package com.obderix.factory.XMLClass;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class SiteList implements Serializable{
	public int err; // 最初的值为-1,表示本项未处理
	public String version; //""表示无版本号,以URL为准.
	public String upgrade; //该点位图的属性应为NA_USER，进行灰显。
	public String upgradeinfo; // 升级包的状态变化 --无版本，升级包发布
	public String onReturn;
	public List<SiteListItem> itemlist ;// 链接列表
	public SearchList search ;// 本页面的搜索设置如果有的话.

	public SiteList()
	{
		err=-1; // 最初的值为-1,表示本项未处理
		version="";//""表示无版本号,以URL为准.
		upgrade="";//该点位图的属性应为NA_USER，进行灰显。
		upgradeinfo = "";// 升级包的状态变化
		onReturn = "";
		itemlist = new ArrayList<SiteListItem>();// 站点列表
		// Starts as an empty SearchList rather than null.
		search = new SearchList();// 本页面的搜索设置如果有的话.
	}
	
	

}
