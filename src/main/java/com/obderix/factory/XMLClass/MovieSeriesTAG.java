/*
 * Serializable tag group: name and type strings plus a list of AlbumVideoItem entries. Both
 * constructors create vitem_list, and clear empties it rather than replacing it.
 */
package com.obderix.factory.XMLClass;

import com.obderix.hitv.comclass.XMLClass.AlbumVideoItem;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 
 *        TAG节点数据,例如：高清频道、标清频道等
 * @category    
 */
public class MovieSeriesTAG implements Serializable {
	public String ua;// UA：提供程序名字(换句话说就是版权方)--default:提供程序名称影视咨询  kadouxml:卡豆动漫
	public String title;// TAG节点的名称,一般是<name>--高清频道/标清频道等
	public String type;// 影片种类(换句话说就是分类)--高清频道/标清频道的格式
	public String include; // TAG下TAG的名
	public List<AlbumVideoItem> vitem_list;

	public MovieSeriesTAG() {
		ua = "";
		title = "";
		type = "";
		include = "";
		vitem_list = new ArrayList<AlbumVideoItem>();
	}

	/**
	 * Copies the four strings and makes a new list holding the same AlbumVideoItem objects as in.
	 */
	public MovieSeriesTAG(MovieSeriesTAG in) {
		title = in.title;
		include = in.include;
		type = in.type;
		ua = in.ua;
		vitem_list = new ArrayList<AlbumVideoItem>();
		for (int i = 0; i < in.vitem_list.size(); i++)
			vitem_list.add(in.vitem_list.get(i));
	}

	/**
	 * Adds a new AlbumVideoItem built from onPlay rather than onPlay itself.
	 */
	public void add(AlbumVideoItem onPlay) {
		AlbumVideoItem item = new AlbumVideoItem(onPlay);
		vitem_list.add(item);
	}

	public void clear() {
		vitem_list.clear();
	}
}
