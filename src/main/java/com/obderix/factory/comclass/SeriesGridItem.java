/*
 * Pairs an album video item with its grid focus status and a check code, which starts at 0.
 */
package com.obderix.factory.comclass;

import com.obderix.hitv.comclass.XMLClass.AlbumVideoItem;

import java.io.Serializable;

public class SeriesGridItem implements Serializable{
	public AlbumVideoItem album;
	public int status;//显示的焦点的状态;
	public int check;//是否被選择(0沒有選擇,1:選中,2:文件存在,3:用戶刪掉)
	public SeriesGridItem(){
		album =new AlbumVideoItem();
		status =0;
	}
}
