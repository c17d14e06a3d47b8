/*
 * Serializable page model: an error code starting at -1, a URL, a list of child views and string
 * metadata that the constructor sets to empty strings.
 */
package com.obderix.factory.XMLClass;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

// <error></error>
// <version></version>
// <ver></ver>
// <name></name>
// <bg></bg>
// <onReturn></onReturn> 
public class ContentView implements Serializable {
	// 当前页面的请求结果最初为－1表示未执行此页面
	public int err;
	/**
	 * Not set by the constructor, so it stays null until assigned.
	 */
	public String url;
	public List<ChildView> views;

	public String version ; // “”代表无版本号,以URL为准.
	public String ver ; // 当前资源包版本号,勾选版本号,一般“”
	public String name ; // 本分类名称
	public String bg ; // 背景
	public String onReturn ; // 返回时要执行的js和也面元数据.
	public String logo ; // 界面LOGO.
	public ContentView() {
		  err = -1;  
		  views = new ArrayList<ChildView>();
		  version = ""; 
		  ver =""; 
		  name =""; 
		  bg =""; 
		  onReturn=""; 
		  logo="";
	}
}
