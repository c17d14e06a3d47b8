/*
 * Pull-parses an XML stream into a ContentView. That view's views list gets one ChildView for each
 * ChildView element. readXML walks the parser events: the root HiTV tag's onReturn and ver are
 * kept for the ContentView made at View, and a ChildView's type attribute sets viewtype and
 * creates a fresh builder. From then on, each start and end tag is routed to the matching
 * StartTAG/EndTAG helper until the closing ChildView wraps the builder and resets viewtype.
 * Per-item builders and itemCount live in static fields shared across calls, which is why readXML
 * is synchronized. The helpers also expect an item start tag before that item's child tags.
 */
package com.obderix.factory.parseXML;

import android.util.Xml;

import com.obderix.factory.XMLClass.ChildView;
import com.obderix.factory.XMLClass.ContentView;
import com.obderix.factory.XMLClass.HiView;
import com.obderix.factory.XMLClass.MovieDetail;
import com.obderix.factory.XMLClass.MovieSeries;
import com.obderix.factory.XMLClass.MovieSeriesTAG;
import com.obderix.factory.XMLClass.PosterViewXML;
import com.obderix.factory.XMLClass.SearchEngine;
import com.obderix.factory.XMLClass.SearchList;
import com.obderix.factory.XMLClass.ViewList;
import com.obderix.hitv.comclass.OnPlay;
import com.obderix.hitv.comclass.XMLClass.AlbumVideoItem;
import com.obderix.hitv.requestInternet.DownFileHelper;
import com.obderix.hitv.util.CommonDefine;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

//XML Parser
public class FactoryReadXML {
	/**
	 * Reset to -1 on each readXML call and set to 9004 once a View tag is seen; the error path and
	 * the result switch read it.
	 */
	public static int viewform = -1;
	/**
	 * Builders for the element being parsed: a helper creates one on an item or list start tag,
	 * and the matching end tag hands it on and sets it back to null.
	 */
	public static HiView view = null;
	public static SearchEngine engine = null;
	/**
	 * Emptied whenever a series onPlay tag starts.
	 */
	public static List<OnPlay> playList = new ArrayList<OnPlay>();
	public static OnPlay onPlay = null;
	public static MovieSeriesTAG seriesTAG = null;
	public static AlbumVideoItem album = null;
	/**
	 * Counts item tags inside the current series list; set back to 0 when that list ends.
	 */
	static int itemCount = 0;
	
	/**
	 * XML DATA를 Object로 반환
	 */
	
	public static synchronized Object readXML(InputStream content, String Url) throws DownFileHelper.ApiException, IOException {
		XmlPullParser parser = Xml.newPullParser();			// 1.XmlPullParser인스턴스
		Object result = null;

		
		String onReturn = "";
		String ver = "";
		SearchList search = null;
		ContentView contentview = null;
		ViewList viewList = null;
		// Unlike the other builders this one starts non-null, though each poster ChildView
		// replaces it anyway.
		PosterViewXML poster = new PosterViewXML();
		MovieDetail detail = null;
		MovieSeries series = null;
		viewform = -1;
		// Selects which helper receives the current tags; -1 means the tag is not inside a
		// recognised ChildView.
		int viewtype = -1;
		
		try {

			parser.setInput(content, "UTF-8");             							// 2. 입력 설정

			int eventType = parser.getEventType();        							// 3.최초 이벤트를 획득
			while (eventType != XmlPullParser.END_DOCUMENT) {           			// 4.이벤트 종료 전까지 반복 구문
				switch (eventType) {
				case XmlPullParser.START_DOCUMENT:
					break;
				case XmlPullParser.START_TAG:
					String name = parser.getName();              // 4-1.태그 이름을 구함
					
					// HiTV attributes are only remembered here; they reach the ContentView only if
					// the HiTV tag comes before View.
					if ( name.equalsIgnoreCase("HiTV")) {
						int count = parser.getAttributeCount();
						for ( int i = 0; i < count; i++) {
							String attrName = parser.getAttributeName(i);
							String attrvalue = parser.getAttributeValue(i);
							
							if ( attrName.equals("onReturn")) {
								onReturn = attrvalue;
							} else if ( attrName.equals("ver")) {
								ver = attrvalue;
							}
						}
					}
					else if (name.equalsIgnoreCase("View")) { 				// 4-2.비교 수행
						viewform = 9004;
						contentview = new ContentView();
						int count = parser.getAttributeCount();
						for (int i = 0; i < count; i++) {
							String attrName = parser.getAttributeName(i);
							String attrvalue = parser.getAttributeValue(i);
							if ( attrName.equals("type")) {
								
								// Any other type value leaves name unset, but onReturn and ver are
								// still copied.
								if ( attrvalue.equals("content"))
									contentview.name = "content";
								else if ( attrvalue.equals("movie"))
									contentview.name = "movie";
								else if ( attrvalue.equals("info"))
									contentview.name = "info";
								else if ( attrvalue.equals("popular"))
									contentview.name = "popular";
								
								contentview.onReturn = onReturn;
								contentview.ver = ver;
							} else if ( attrName.equalsIgnoreCase("bg")) {
								contentview.bg = attrvalue;
							} else if (attrName.equalsIgnoreCase("logo")) {
								contentview.logo = attrvalue;
							}
						}
					}
					
					// viewform only takes -1 or 9004 in this method, so this block runs for every
					// start tag.
					if ( viewform != 9000 && viewform != 9001 && viewform != 9002 ) {
						// The ChildView tag itself also falls through to the dispatch below; the
						// helpers ignore that name.
						if (name.equalsIgnoreCase("ChildView")) { 				// 4-2.비교 수행	
							int count = parser.getAttributeCount();
							for (int i = 0; i < count; i++) {
								String attrName = parser.getAttributeName(i);
								String attrvalue = parser.getAttributeValue(i);
								if ( attrName.equals("type")) {
									// For example, type "metro_fix" gives viewtype 9102 and a new
									// ViewList. An unknown type leaves viewtype unchanged,
									// normally -1, so that ChildView's children are skipped.
									if ( attrvalue.equals("searchwidget")) {
										viewtype = 9100;
										search = new SearchList();
									} else if ( attrvalue.equals("metro_flexible")) {
										viewtype = 9101;
										viewList = new ViewList();
									} else if ( attrvalue.equals("metro_fix")) {
										viewtype = 9102;
										viewList = new ViewList();
									} else if ( attrvalue.equals("menu")) {
										viewtype = 9103;
										viewList = new ViewList();
									} else if ( attrvalue.equals("poster")) {
										viewtype = 9105;
										poster = new PosterViewXML();
									} else if ( attrvalue.equals("poster2")) {
										viewtype = 9110;
										poster = new PosterViewXML();
									} else if ( attrvalue.equals("detail")) {
										viewtype = 9106;
										detail = new MovieDetail();
									} else if ( attrvalue.equals("series")) {
										viewtype = 9107;
										series = new MovieSeries();
									}
								}
							}
						}
						
						switch( viewtype ) {
						case 9100 :
							parseSearchChildViewStartTAG(name, parser, search);
							break;
						case 9101 :
						case 9102 :
						case 9103 :
							parseHiViewChildViewStartTAG(name, parser, viewList);
							break;
						case 9105 :
						case 9110 :
							parsePosterChildViewStartTAG(name, parser, poster);
							break;
						case 9106 :
							parseDetailChildViewStartTAG(name, parser, detail);
						break;
						case  9107 :
							// The series helper is handed detail.title, so a detail ChildView must
							// come earlier in the same document.
							parseSeriesChildViewStartTAG(name, parser, series , detail.title );
							break;
						}
					}
					break;

				case XmlPullParser.END_TAG:
					// 4-3.태그 종료시의 이벤트
				
					switch( viewtype ) {
					case 9100 :
						parseSearchChildViewEndTAG(parser, search);
						break;
					case 9101 :
					case 9102 :
					case 9103 :
						parseHiViewChildViewEndTAG(parser, viewList);
						break;
					case  9107 :
						parseSeriesChildViewEndTAG(parser, series);
						break;
					}
					
					// Wraps the finished builder in a ChildView and appends it. This needs a View
					// tag earlier, since contentview is created there.
					if(parser.getName().equalsIgnoreCase("ChildView")) {
						
						switch( viewtype ) {
						case 9100 :
							ChildView childView = new ChildView();
							childView.setObject(search, 9100);
							contentview.views.add(childView);
							// The local reference is dropped so the next ChildView of this kind
							// starts from a new builder.
							search = null;
							break;
						case 9101 :
						case 9102 :
						case 9103 :
							childView = new ChildView();
							if ( viewtype == 9101)
								childView.setObject(viewList, 9101);
							else if ( viewtype == 9102)
								childView.setObject(viewList, 9102);
							else if ( viewtype == 9103)
								childView.setObject(viewList, 9103);							
							contentview.views.add(childView);
							viewList.setEmpty();
							viewList = null;
							break;
						case 9105 :
							childView = new ChildView();
							childView.setObject(poster, 9105);
							contentview.views.add(childView);
							poster.clear();
							poster = null;
							break;
						// Detail and series builders are neither cleared nor nulled, so detail is
						// still there for a later series ChildView.
						case 9106 :
							childView = new ChildView();
							childView.setObject(detail, 9106);
							contentview.views.add(childView);
							break;
						case 9107 :
							childView = new ChildView();
							childView.setObject(series, 9107);
							contentview.views.add(childView);
							break;
						case 9110 :
							childView = new ChildView();
							childView.setObject(poster, 9110);
							contentview.views.add(childView);
							poster.clear();
							poster = null;
							break;
						}
						// Tags after this point and before the next ChildView reach no helper.
						viewtype = -1;
					}

					break;
				}

				eventType = parser.next();           			
			}
		} catch (Exception e) {
			System.out.println("readSiteXML Exception");
			e.printStackTrace();
			// Only a failure after a View tag is reported with the Url and still returns the
			// partial view.
			switch(viewform) {
			case 9004 :
				contentview.err = 10002;
				CommonDefine.SendDataToServer(10002, Url);
				break;
			default :
				return -1;
			}
		} 
		
		// Both branches give contentview.
		switch(viewform) {
		case 9004 :
			result = contentview;
			break;
		default :
			result = contentview;
			break;
		}
		
		return result;
	}
	
	// 2.XmlPullParser객체가 제공하는 기능을 활용해 주요 데이터를 획득
	private static String getParserNextText(XmlPullParser parser) {
		String gContent = "";
		try {
			gContent = parser.nextText();           		// 5.엘리먼트 텍스트를 문자열을 반환
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return gContent;
	}
	
	/**
	 * ChildView form detail
	 */
	private static void parseDetailChildViewStartTAG(String name, XmlPullParser parser, MovieDetail detail) {
		// The rates wrapper carries nothing itself; each nested item's text is appended to
		// detail.rates.
		if (name.equalsIgnoreCase("rates")) {
		} else if (name.equalsIgnoreCase("item")) {
			String rate = getParserNextText(parser);	
			detail.rates.add(rate);
		} else if (name.equalsIgnoreCase("area")) {
			detail.area = getParserNextText(parser);
		} else if (name.equalsIgnoreCase("des")) {
 			detail.des = getParserNextText(parser);
		} else if (name.equalsIgnoreCase("director")) {
 			detail.director = getParserNextText(parser);
		} else if (name.equalsIgnoreCase("actor")) {
 			detail.actor = getParserNextText(parser);
		} else if (name.equalsIgnoreCase("title")) {
 			detail.title = getParserNextText(parser);
		} else if (name.equalsIgnoreCase("year")) {
 			detail.year = getParserNextText(parser);
		} else if (name.equalsIgnoreCase("catalog")) {
 			detail.catalog = getParserNextText(parser);
		} else if (name.equalsIgnoreCase("pic")) {
 			detail.pic = getParserNextText(parser);
		} else if (name.equalsIgnoreCase("total")) {
 			String total = getParserNextText(parser);
 			// A total of "0" is stored as an empty string; any other text is kept as given.
 			if ( total.equalsIgnoreCase("0")) {
 				detail.total = "";
 			} else {
 				detail.total = total;
 			}
		} else if (name.equalsIgnoreCase("update")) {
 			detail.update = getParserNextText(parser);
		}
	}
	
	/**
	 * ChildView form series
	 */
	private static void parseSeriesChildViewStartTAG(String name, XmlPullParser parser, MovieSeries series, String intitle) {
		
		// A list start opens a new series group whose title, type and ua come from its attributes.
		if (name.equalsIgnoreCase("list")) {
			seriesTAG = new MovieSeriesTAG();
			int count = parser.getAttributeCount();
			for (int i = 0; i < count; i++) {
				String attrName = parser.getAttributeName(i);
				String attrvalue = parser.getAttributeValue(i);
				if (attrName.equals("title")) {
					seriesTAG.title = attrvalue;
				} else if (attrName.equals("type")) {
					seriesTAG.type = attrvalue;
				} else if (attrName.equals("ua")) {
					seriesTAG.ua = attrvalue;
				} 
			}
		} else if (name.equalsIgnoreCase("include")) {
			try {
				seriesTAG.include = parser.nextText();
			} catch (XmlPullParserException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		} else if (name.equalsIgnoreCase("item")) {
			// An album left over from an unclosed item is reused instead of replaced.
			itemCount++;
			if ( album==null ) {
				album = new AlbumVideoItem();
			}

		} else if (name.equalsIgnoreCase("title")) {
			// Assumes an enclosing item, since album is only created there.
			album.vt = getParserNextText(parser);
		} else if (name.equalsIgnoreCase("onPlay")) {
			playList.clear();
		} else if (name.equalsIgnoreCase("url")) {
			// The local attribute is stored at once. Rate and URL are added only when the element
			// has text, and the padding below evens out the difference.
			String rate = null;
			int count = parser.getAttributeCount();
			for (int i = 0; i < count; i++) {
				String attrName = parser.getAttributeName(i);
				String attrvalue = parser.getAttributeValue(i);
				if ( attrName.equals("rate")) {
					rate = attrvalue;
				} else if ( attrName.equals("local")) {
					album.local.add(attrvalue);
				}
			}
			
			String url = getParserNextText(parser);
			
			if ( url.length() ==0 ) {
				
			} else {
				
				
				if ( url.indexOf("http://") != 0 ) {
					url = CommonDefine.VIDEOCACHEHTTPSITE + url;
				}
				album.m3u.add(url);
				album.rates.add(rate);
			}
			
			// pad the shorter lists so rates, local and m3u stay the same length
			int ratesSize = album.rates.size();
			int localSize = album.local.size();
			int m3uSize = album.m3u.size();
			// max ends up as the largest of the three sizes.
			int max = ratesSize;
			if ( ratesSize > localSize ) {
				max = ratesSize;
			} else {
				max = localSize;
			}
			if ( max > m3uSize ) {
			}else {
				max = m3uSize;
			}
			// Example: a url tag with a local attribute but no text gives rates 0, local 1 and m3u
			// 0. max is then 1, so rates and m3u each get " " and all three lists line up at index
			// 0.
			if ( ratesSize < max ) {
				
				album.rates.add(" ");
			}
			if ( localSize < max ) {
				album.local.add(" ");
			}
			if ( m3uSize < max ) {
				album.m3u.add(" ");
			}
		} 
		
	}	
	private static void parseSeriesChildViewEndTAG(XmlPullParser parser, MovieSeries series) {
		
		// Closing a list stores the group in series and starts the item count again for the next
		// list.
		if(parser.getName().equalsIgnoreCase("list")) {
			series.addTAG(seriesTAG);
			seriesTAG.clear();
			seriesTAG = null;		
			itemCount = 0;
		}
		else if ( parser.getName().equalsIgnoreCase("item")) {
			// Closing an item appends the album to the current list, which requires that list's
			// start tag to have been seen.
			seriesTAG.add(album);
			album = null;			
		}
	}

	private static void parsePosterChildViewStartTAG(String name, XmlPullParser parser, PosterViewXML poster) {
		// Each include's text is appended to the poster's views in document order.
		if (name.equalsIgnoreCase("include")) {
			try {
				poster.views.add(parser.nextText());
			} catch (XmlPullParserException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}        								// 5.엘리먼트 텍스트를 문자열을 반환	
		}
	}
	
	/**
	 * ChildView form hiView
	 */
	private static void parseHiViewChildViewStartTAG(String name, XmlPullParser parser, ViewList viewList) {
		if (name.equalsIgnoreCase("list")) {
			int count = parser.getAttributeCount();
			for (int i = 0; i < count; i++) {
				String attrName = parser.getAttributeName(i);
				String attrvalue = parser.getAttributeValue(i);
				// Only the layout attribute is kept; others are ignored.
				if (attrName.equals("layout")) {
					viewList.layout = attrvalue;
				} 
			}
		} else if (name.equalsIgnoreCase("item")) {
			// Title, onSelect, onShow and pic below write into this shared view, so they must
			// appear inside an item.
			if ( view==null ) {
				view = new HiView();
			}
			int count = parser.getAttributeCount();
			if ( count > 0 ) {
				for (int i = 0; i < count; i++) {
					String attrName = parser.getAttributeName(i);
					String attrvalue = parser.getAttributeValue(i);
					if (attrName.equals("id")) {
						view.id = attrvalue;
					} else if (attrName.equalsIgnoreCase("show")) {
						view.show = attrvalue;
						// show="1" also sets status to 2; other values only record show.
						if ( attrvalue.equals("1")) {
							view.status = 2;
						}
					} 
				}
			}
		} else if (name.equalsIgnoreCase("title")) {
			try {
				view.title = parser.nextText();
			} catch (XmlPullParserException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}        								// 5.엘리먼트 텍스트를 문자열을 반환
		} else if (name.equalsIgnoreCase("onSelect")) {
			String select = "";
			try {
				select = parser.nextText();
			} catch (XmlPullParserException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}        								// 5.엘리먼트 텍스트를 문자열을 반환
			view.onSelect = select;
		} else if (name.equalsIgnoreCase("onShow")) {
			String onShow = "";
			int count = parser.getAttributeCount();

			for (int i = 0; i < count; i++) {
				String attrName = parser.getAttributeName(i);
				String attrvalue = parser.getAttributeValue(i);
				// Attributes are read before nextText because nextText moves the parser off the
				// start tag.
				if (attrName.equals("node")) {
					view.node = attrvalue;
				}
			}
			
			try {
				onShow = parser.nextText();
			} catch (XmlPullParserException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}        								// 5.엘리먼트 텍스트를 문자열을 반환
			view.onShow = onShow;
		} else if (name.equalsIgnoreCase("pic")) {
			try {
				view.pic = parser.nextText();
			} catch (XmlPullParserException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}        								// 5.엘리먼트 텍스트를 문자열을 반환	
		}
	}
	private static void parseHiViewChildViewEndTAG(XmlPullParser parser, ViewList viewList) {
		if(parser.getName().equalsIgnoreCase("item")) {
			// Each closed item goes into the list and the shared view is cleared for the next one.
			viewList.views.add(view);
			view = null;
		}
	}
	
	/**
	 * ChildView form searchlist
	 */
	private static void parseSearchChildViewStartTAG(String name, XmlPullParser parser, SearchList search) {
		String gContent = "";
		
		// hot and tip belong to the SearchList itself; title and url go to the current engine.
		if (name.equalsIgnoreCase("hot")) {
			try {
				gContent = parser.nextText();
			} catch (XmlPullParserException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}        								// 5.엘리먼트 텍스트를 문자열을 반환
			
			search.hot = gContent;
		}
		else if (name.equalsIgnoreCase("tip")) {
			try {
				gContent = parser.nextText();
			} catch (XmlPullParserException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}        								// 5.엘리먼트 텍스트를 문자열을 반환

			search.tip = gContent;
		}
		else if (name.equalsIgnoreCase("item")) {
			// The engine is created on item start and is needed by the later title and url
			// branches.
			if ( engine == null ) {
				engine = new SearchEngine();
			}

		} else if (name.equalsIgnoreCase("title")) {
			try {
				gContent = parser.nextText();
			} catch (XmlPullParserException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}        								// 5.엘리먼트 텍스트를 문자열을 반환	
			
			engine.title = gContent;
		} else if (name.equalsIgnoreCase("url")) {
			try {
				gContent = parser.nextText();
			} catch (XmlPullParserException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}        								// 5.엘리먼트 텍스트를 문자열을 반환	
			
			engine.url = gContent;
		}
	}
	private static void parseSearchChildViewEndTAG(XmlPullParser parser, SearchList search) {
		if(parser.getName().equalsIgnoreCase("item")) {
			// Closing an item appends the engine, which may be partly filled, and clears the
			// shared field.
			search.engines.add(engine);
			 engine = null;
		}
	}


	
}
