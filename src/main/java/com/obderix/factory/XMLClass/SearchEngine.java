package com.obderix.factory.XMLClass;

import java.io.Serializable;

/**
 * @category 本结构是用于扫描“engine.xml”文件 @literal 搜索的网址
 * @literal 另外添加一个适配器，热词当不为空的时候就满足提示--本来打算用hotlist弹出一
 *          个提示消息的，后来我想这样应该也满足了！
 */

public class SearchEngine implements Serializable {

	public String title;
	public String url;

	/**
	 * Both fields start empty instead of null.
	 */
	public SearchEngine() {
		title = "";
		url = "";
	}

}
