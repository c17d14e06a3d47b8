package com.obderix.factory.XMLClass;

import java.io.Serializable;

/**
 * @value title view的显示名字 -- 必须
 * @value pic view的显示图片 -- 必须
 * @value onSelect view获得焦点后执行的js脚本 -- 可选
 * @value onShow view显示后执行的js脚本 -- 可选
 * 
 * */

public class HiView implements Serializable {
	public String id = "1"; // 需要作为参数传递的key值,ai和遥控器可能使用
	public String pic = ""; // theme.xml中配置的图标索引 也可以是“图标名称”.
	public String title = ""; // 电影名称
	/**
	 * Unlike the other strings, show has no default and stays null until assigned.
	 */
	public String show;// ai语音识别的关键字
	public String onSelect = ""; // 获得焦点后的脚本.
	public String onShow = ""; // 显示后的脚本
	public String node = "1"; // 1有效,0屏蔽该node
	public int status = 0; // 0 不显示任何色  1 点击后颜色  2 常显颜色
	public HiView(){
		
	}

}
