package com.obderix.factory.XMLClass;

import java.io.Serializable;

//是否有本地磁盘上的点位图
//upgradedate最新升级包的日期
public class LoadingInfo implements Serializable  {
	public String pic = ""; //升级时，下载的图片的名字
	public String time = ""; //下载这个固定图片的对应的时间
	public String disabletime = ""; //升级结束后图片禁用  的时间（本地）
	/**
	 * This field has no initializer, so it is null while the other fields start empty.
	 */
	public String upgradedate; //升级包生成的日期，对应uinfo.xml文件里的日期
}
