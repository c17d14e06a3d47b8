/*
 * Serializable record of one film's details: a list of ratings plus single string fields. The copy
 * constructor builds a new ratings list, so adding to or clearing one object's list does not reach
 * the other.
 */
package com.obderix.factory.XMLClass;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 
 * 
 * @category 本结构是用于扫描“detail.xml”文件，获取影片一些详细的信息
 *        除了出现日期“<date>”以外，其它都只可能出现在文件里一次，所以我们有些就定义一个变量来存储相应值.
 */
public class MovieDetail implements Serializable {
	public List<String> rates;// 影片的评级数组--不一定有，但是要是有的话可能存在多个值
	public String area = "";// 影片的地区(不是<catalog>)--一般只出现一次
	public String des = "";// 影星信息--一般只出现一次
	public String director = "";// 导演信息--一般只出现一次
	public String total = "";// 这个只出现一次，电影的分集数!
	// 一般可以通过这个分集数看默认的电影有多少，剩下的电影播放列表要去根据子链接去请求连接对应的列表，才能得知电影还有多少，当然也要根据列表中的数字大小对比
	// 是否有更新
	public String actor = "";// 演员表--字符串
	public String title = "";// 名字，如果终端名字无法显示可以使用这个数据来显示名字
	public String year = "";// 电影发布的年份
	public String catalog = "";// 电影分类
	public String pic = "";// 下载下来的海报的一个key值，跟service的下载海报配合使用
	public String update = "";// 更新时间
	// 关于日期数据不知道要作何使用！--so不进行记录

	public MovieDetail() {
		rates = new ArrayList<String>();
	}

	/**
	 * in and in.rates must be non-null or this throws NullPointerException; string fields are
	 * copied by reference, which is harmless because strings are immutable.
	 */
	public MovieDetail(MovieDetail in) {
		rates = new ArrayList<String>();
		for (int i = 0; i < in.rates.size(); i++)
			rates.add(in.rates.get(i));
		area = in.area;
		des = in.des;
		director = in.director;
		total = in.total;
		actor = in.actor;
		title = in.title;
		year = in.year;
		catalog = in.catalog;
		pic = in.pic;
		update = in.update;
	}
}
