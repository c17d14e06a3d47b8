/*
 * Parses XML from a stream or file into holder objects supplied by the caller, and returns an int
 * status: 0 on success, and 5xx or 10004 codes for parse, file or empty-result cases. Each reader
 * makes its own XmlPullParser and walks events until END_DOCUMENT. Boolean flags are set by start
 * tags and cleared by the matching end tags, and they decide which object receives the text of
 * later tags. All four public readers are synchronized static, so calls run one at a time on the
 * class. The category reader hands the stream to SaveToFile when it yields no items.
 */
package com.obderix.hitv.parseXML;

import android.util.Log;
import android.util.Xml;

import com.obderix.factory.XMLClass.ArgumentComInfo;
import com.obderix.factory.XMLClass.LoadingInfo;
import com.obderix.factory.XMLClass.MovieSeriesTAG;
import com.obderix.hitv.comclass.JiaMi;
import com.obderix.hitv.comclass.OnPlay;
import com.obderix.hitv.comclass.XMLClass.AlbumVideoItem;
import com.obderix.hitv.comclass.XMLClass.CateXMLItem;
import com.obderix.hitv.comclass.XMLClass.MovieItem;
import com.obderix.hitv.comclass.XMLClass.SearchKeyTips;
import com.obderix.hitv.requestInternet.DownFileHelper;
import com.obderix.hitv.util.CommonDefine;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;

public class ReadXML {
    /**
     * Fills cate from a category page. An item inside list becomes a MovieItem in movielist, and
     * an item inside Page becomes a paging entry whose value goes to nextpage or prepage. It
     * returns 502 on setInput or parse failure, 510 when no status tag reads OK, and 505 when the
     * list is empty. Otherwise it returns 0 after cleanup.
     */
    public synchronized static int readCateXML_mvc(InputStream  is, CateXMLItem cate, String Url)
            throws DownFileHelper.ApiException, IOException {
        boolean isreal=true;
        int status=0,start=0;
        CateXMLItem cateitem =cate;
        MovieItem movieitem = null;
        // The paging entry currently open inside Page; it is created on item or default when null
        // and cleared on the closing item.
        ArgumentComInfo pageitem =null; 
        int flag=0;
        boolean islist=false;
        boolean ispage=false;
        XmlPullParser parser = Xml.newPullParser(); 

        if(isreal)
        {
        	flag=0;
        	try {        		
        		// A setInput failure here returns 502 without calling SendDataToServer, unlike the
        		// parse-exception path below.
        		parser.setInput(is, "UTF-8");
        	} catch (Exception e) {
        		return 502;
        	}
        }
        else
        {
            File file =new File("/mnt/nand/cate.xml");
            try{
                FileInputStream in = new FileInputStream(file);
                parser.setInput(in, "UTF-8");
            }catch(FileNotFoundException e){
                e.printStackTrace();
                return 501;
            }catch (Exception e) {
                Log.i("ReadXML ANA","ReadCateXML Exception");
                e.printStackTrace();
                CommonDefine.SendDataToServer(502, Url);
                return 502;
            }
        }
        
        int eventType = 0;
        try {
   
            eventType = parser.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
            	switch(eventType)
                {
                case XmlPullParser.START_DOCUMENT:break;
                case XmlPullParser.START_TAG:
                    String tag = parser.getName();
                    // Tag names are matched case-insensitively; islist and ispage give the
                    // context, and an item under neither one is ignored.
                    if (tag.equalsIgnoreCase("list")) {
                    	islist=true;
                    } else if (tag.equalsIgnoreCase("item")) {
                    	if(islist)
                    	{
                    		// A new MovieItem is made only when none is open, so fields read
                    		// before the closing item all land on the same object.
                    		if(movieitem == null)
                    		{
                    			movieitem = new MovieItem();      
                    		}
                    	}
                    	else if(ispage)
                    	{
                    		if(pageitem == null)
		                    {
		                    	pageitem = new ArgumentComInfo();
		                    }
                    	}
                    } else if (tag.equalsIgnoreCase("title")) {
                        // nextText consumes the text and the end tag, so no END_TAG event is seen
                        // for title; a title outside list or Page is read and discarded.
                        String title = parser.nextText();
                        if(islist)
                    	{
                        	movieitem.title = title;
                    	}
                    	else if(ispage)
                    	{
                    		pageitem.title = title;
                    	}
                    } else if (tag.equalsIgnoreCase("pic")) {
                        movieitem.image = parser.nextText();
                    }else if (tag.equalsIgnoreCase("onSelect")) {
                        movieitem.onSelect = parser.nextText();
                    }
                    else if (tag.equalsIgnoreCase("Page")) {
                    		ispage=true;
                    	} else if (tag.equalsIgnoreCase("pageSize")) {
                    		// The paging fields are stored as raw strings on cate.page whatever
                    		// the current context is.
                    		cateitem.page.pageSize = parser.nextText();
                    	} else if (tag.equalsIgnoreCase("currentPage")) {
                    		cateitem.page.currentPage= parser.nextText();
                    	} else if (tag.equalsIgnoreCase("sumPages")) {
                    		cateitem.page.sumPages= parser.nextText();
                    	} else if (tag.equalsIgnoreCase("index")) {
                    		// Only an attribute named exactly onSelect is kept, with a
                    		// case-sensitive match unlike the tag names; if it repeats, the last
                    		// value wins.
                    		int count = parser.getAttributeCount();;  
        					String name,value;
        			        for(int i=0;i<count;i++)  
        			        {  
        			            name=parser.getAttributeName(i);  
        			            //获取每一个属性名字  
        			            value=parser.getAttributeValue(i);  
        			            //获取每一个属性值  
        			            if(name.equals("onSelect"))
        			           {
        			            	cateitem.page.indexUrl=value; 
        			           }
        			        }  
                    	} else if (tag.equalsIgnoreCase("default")) {
                    		// default only makes sure a paging entry exists; it does not set
                    		// ispage, so c is stored only once a Page tag has been seen.
                    		if(pageitem == null)
		                    {
		                    	pageitem = new ArgumentComInfo();
		                    }
                    	} else if (tag.equalsIgnoreCase("c")) {
                    		String resultvalue = parser.nextText();
                    		if(ispage==true)
                        	{
                        		pageitem.value = resultvalue;
                        	}
                    } else if (tag.equalsIgnoreCase("status")) {
                        String statusText = parser.nextText();
                        // Only the three spellings OK, Ok and ok count; for example oK leaves
                        // status at 0 and the call returns 510.
                        if(statusText.equals("OK") ||statusText.equals("Ok") ||statusText.equals("ok"))
                        {
                        	status = 1;
                        }
                    } 
                    
                    
                    break;
                case XmlPullParser.END_TAG: 
                	if(parser.getName().equalsIgnoreCase("list"))
                	{
                		islist=false;
                	}
                	else if (parser.getName().equalsIgnoreCase("Page"))
                	 {
                		 ispage=false;
                	 }
                	else if(parser.getName().equalsIgnoreCase("item"))
                	{
                		// Closing an item inside list appends the movie and resets the reference,
                		// so the next item starts fresh.
                		if(islist)
                    	{
	                		cateitem.movielist.add(movieitem);   
	                		movieitem =null;
                    	}
                    	if(ispage)
                    	{
		                    // The title is compared with two fixed strings: the first fills
		                    // nextpage and the second fills prepage; any other title is dropped
		                    // with the entry.
		                    if(pageitem.title.equals("下一页"))
		                    {
		                    	cateitem.page.nextpage=pageitem.value;
		                    }
		                    else if(pageitem.title.equals("上一页"))
		                    {
		                    	cateitem.page.prepage=pageitem.value;
		                    }
		                    pageitem =null;
                    	}
                	}
                    break;
                }
            	eventType = parser.next();
            }
            
            // The status check runs after the whole document is parsed, so parsed items are still
            // returned with 510 when no OK status was found.
            if(status == 0)
        	{
        		return 510;
        	}
        } catch (Exception e) {
            Log.i("ReadXML ANA","ReadCateXML Exception");
            e.printStackTrace();
            CommonDefine.SendDataToServer(502, Url);
            return 502;
        }
        
        // With no items, the stream is written to a numbered dump file, the shared cate_c counter
        // is advanced so that each empty response gets its own name, and 505 is reported and
        // returned.
        int len = cateitem.movielist.size();
        if(len==0)
        {
        	String filename = "/var/curr_data/xml/cate_"+CommonDefine.cate_c;
            SaveToFile(is,filename,Url);
            CommonDefine.cate_c++;
        	CommonDefine.SendDataToServer(505, Url);
        	return 505;
        }
        // Empty image or title fields get placeholders, and an item with neither onSelect nor m3u
        // entries is removed. For [A, B, C] where B is removed at i=1, the step back and the i++
        // leave i at 1, so C is checked next.
        for(int i=start;i<cateitem.movielist.size();)
        {
        	movieitem = cateitem.movielist.get(i);
        	if(movieitem.image.length()==0)
        	{
        		movieitem.image="defaultpic";
        	}
        	if(movieitem.title.length()==0)
        	{
        		movieitem.title="defaultname";
        	}
        	if(movieitem.onSelect.length() == 0)
        	{
        		if(movieitem.onPlay.m3u.size()==0)
        		{
        			cateitem.movielist.remove(i);
        			// step back so the element moved into slot i is checked next
        			i--;
        		}
        	}
        	i++;
        }
        
        // The name uses the current counter, which after a dump already points past the last saved
        // file, so only a file in that next slot is deleted.
        String filename = "/var/curr_data/xml/cate_"+CommonDefine.cate_c;
        File file = new File(filename);
        if(file.exists())
        {
        	file.delete();
        }
        return 0;
    }
    
    /**
     * Fills tipsitem: the count text goes to count, and item texts go to tiplist when inside title
     * or to tiplink when inside link. It returns 502 on any exception and otherwise 0, with no
     * status check.
     */
    public synchronized static int readTipsXML(InputStream  is,SearchKeyTips tipsitem)
            throws DownFileHelper.ApiException, IOException {
    	boolean  istitle = false,islink=false;
    	XmlPullParser parser = Xml.newPullParser();
    	 int eventType = 0;
         try {
            parser.setInput(is, "UTF-8");
     		eventType = parser.getEventType();
             while (eventType != XmlPullParser.END_DOCUMENT) {
             	switch(eventType)
                 {
                 case XmlPullParser.START_DOCUMENT:break;
                 case XmlPullParser.START_TAG:
                     String tag = parser.getName();
                     if (tag.equalsIgnoreCase("count")) {
                     	tipsitem.count=parser.nextText();
                     } else if (tag.equalsIgnoreCase("title")) {
                     	istitle=true;
                     }else if (tag.equalsIgnoreCase("link")) {
                     	islink=true;
                     }else if (tag.equalsIgnoreCase("item")) {
                     	// If both flags were somehow set, title wins and the text goes to tiplist.
                     	if(istitle==true)
                     	{
                     		tipsitem.tiplist.add(parser.nextText());
                     	}
                     	else if(islink==true)
                     	{
                     		tipsitem.tiplink.add(parser.nextText());
                     	}
                     } else if (tag.equalsIgnoreCase("status")) {
                         // the status text is consumed but not checked
                         parser.nextText();
                     }
                     
                     break;
                 case XmlPullParser.END_TAG: 
                 	if(parser.getName().equalsIgnoreCase("title"))
                 	{
                 		istitle=false;
                 	}
                 	else if(parser.getName().equalsIgnoreCase("link"))
                 	{
                 		islink=false;
                 	}
                     break;
                 }
             	eventType = parser.next();
             }
         } catch (Exception e) {
             System.out.println("readSearchTips Exception");
             e.printStackTrace();
             return 502;
         }
         
         return 0;
    }
    
    /**
     * Builds one AlbumVideoItem per item tag. Each url inside onPlay becomes an OnPlay carrying
     * its rate and local attributes and its text. It returns 502 on exception, 10004 when no item
     * has any url, and 0 otherwise.
     */
    public synchronized static int readSearchResult(InputStream  is,MovieSeriesTAG seriesinfo)
            throws DownFileHelper.ApiException, IOException {
        int start=0;
        MovieSeriesTAG seriestag = seriesinfo;
        // When null is passed, a new holder is filled, and the caller sees only the returned
        // status.
        if(seriestag == null)
        {
        	seriestag = new MovieSeriesTAG();
        }
        AlbumVideoItem item=null;
        // A single list is reused for every onPlay block and cleared at each onPlay start, so each
        // item gets only the urls of its own block.
        List<OnPlay> playlist = new ArrayList<OnPlay>();
        OnPlay play=null;
        boolean isRate = false;
        XmlPullParser parser = Xml.newPullParser();
        try {  
            parser.setInput(is, "UTF-8");
        	int eventType = parser.getEventType();  
        	while (eventType != XmlPullParser.END_DOCUMENT) {  //如果一直执行直到文档结束
               switch (eventType) {  
               
              //遇到不同的元素可以做不同的处理
               case XmlPullParser.START_DOCUMENT:break;  
               case XmlPullParser.START_TAG:  //遇到开始标签
            	   String name = parser.getName();
            	   if(name.equalsIgnoreCase("list"))
            	   {
            		   
            	   }
            	   else if(name.equalsIgnoreCase("item"))
            	   {
                        if(item == null)
                        {
                        	item = new AlbumVideoItem();      
                        }
            	   }
            	   else if(name.equalsIgnoreCase("title"))
            	   {
            		   item.vt = parser.nextText();
            	   }
            	   else if (name.equalsIgnoreCase("onPlay")) {
                       playlist.clear();
                   } else if (name.equalsIgnoreCase("url")) {
                	   if(isRate==false)
                	   {
                		   // A fresh OnPlay is made for each url tag before its attributes are
                		   // copied into it.
                		   play = new OnPlay();
                	   }
                	   int count = parser.getAttributeCount();;  
       					String attrname,value;
       			        for(int i=0;i<count;i++)  
       			        {  
       			            attrname=parser.getAttributeName(i);  
       			            //获取每一个属性名字  
       			            value=parser.getAttributeValue(i);  
       			            //获取每一个属性值  
       			            if(attrname.equals("rate"))
       			           {
       			            	play.rate=value; 
       			           }
       			            else if(attrname.equals("local"))
       			           {
       			            	play.local=value; 
       			           }
       			        } 
                	   // The url text is read after the attributes, since nextText moves past the
                	   // element; an entry with an empty url is not added, so it never reaches
                	   // m3u.
                	   value = parser.nextText();
                	   play.url=value;
                       if(play.url.length()!=0)
                       {
                    	   playlist.add(play);
                       }
                       isRate = false;
                       play = null;
            	   }
            	   break;
               case XmlPullParser.END_TAG:
            	   String endname = parser.getName();
            	   if(endname.equalsIgnoreCase("item"))
            	   {
            		   if(item != null)
            		   {
            			  seriestag.vitem_list.add(item);
            			  item = null;
            		   }
            	   }
            	   else if(endname.equalsIgnoreCase("onPlay"))
            	   {
            		   // Copies into three parallel lists, so index i of m3u, rates and local all
            		   // describe the same url.
            		   int len = playlist.size();
            		   for(int i=0;i<len;i++)
            		   {
            			   item.m3u.add(playlist.get(i).url);
            			   item.rates.add(playlist.get(i).rate);
            			   item.local.add(playlist.get(i).local);
            		   }
            	   }
            	   break;
               case XmlPullParser.TEXT:
            	   break;
               }
           eventType = parser.next();  
           }  
        	// The input stream is closed only after the last event has been read without error.
        	is.close();
        } catch (Exception e) {  
    		e.printStackTrace();
            return 502;
        }
        
        if(seriestag.vitem_list.size()==0)
        {
        	return 10004;
        }
        int len = seriestag.vitem_list.size();
        // Removes items that have no urls. For example, with len=3 and A empty in [A, B, C], A is
        // removed, i goes to -1 and len to 2, then i++ checks B at 0; if the removed item was
        // last, the loop breaks.
        for(int i=start;i<len;)
        {
        	item = seriestag.vitem_list.get(i);
        	if(item.m3u.size()==0)
        	{
        		seriestag.vitem_list.remove(i);
        		if(i==len-1)
        		{
        			break;
        		}
        		i--;
        		len--;
        	}
        	i++;
        }
        
        // Rechecked after removal, so a list whose every item lacked urls also returns 10004.
        if(seriestag.vitem_list.size()==0)
        {
        	return 10004;
        }
        
        return 0;
    }
    
    /**
     * Reads infile through JiaMi.jiemi with a 10240 argument and parses the returned stream,
     * copying the pic, time, disabletime and upgradedate texts into loadinginfo. It returns 501 if
     * the file is missing or can't be opened, 502 on a parse exception, and 0 on success.
     */
    public synchronized static int readLoadingXML(String infile,LoadingInfo loadinginfo)
            throws DownFileHelper.ApiException, IOException {
        // Starting at 501 lets the open failure below return that code without setting it again.
        int status=501;
        LoadingInfo scenceschedule = loadinginfo;
        if(scenceschedule == null)
        {
        	scenceschedule = new LoadingInfo();
        }
        File file =new File(infile);  
        if(!file.exists()){  
            System.out.println("not exists");
            return 501;
        }
        else
        {
            FileInputStream in=null;
            try {
                in = new FileInputStream(file);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                return status;
            }
            // The parser reads the stream returned by JiaMi.jiemi, not the raw file stream.
            InputStream is = JiaMi.jiemi(in, 10240);
            XmlPullParser parser = Xml.newPullParser();
                    
            int eventType = 0;
            try {
             	parser.setInput(is, "UTF-8");
            	eventType = parser.getEventType();
            	while (eventType != XmlPullParser.END_DOCUMENT) {
               	switch(eventType)
                   {
                   case XmlPullParser.START_DOCUMENT:break;
                   case XmlPullParser.START_TAG:
                       String tag = parser.getName();
                       if (tag.equalsIgnoreCase("pic")) {
                           String pic_url = parser.nextText();
                           scenceschedule.pic = pic_url;
                       }
                       else if (tag.equalsIgnoreCase("time")) {
                           // Each value is stored as a raw string, and a repeated tag overwrites
                           // the earlier value.
                           String url = parser.nextText();
                           scenceschedule.time = url;
                       }
                       else if (tag.equalsIgnoreCase("disabletime")) {
                           String url = parser.nextText();
                           scenceschedule.disabletime = url;
                       }
                       else if (tag.equalsIgnoreCase("upgradedate")) {
                           String url = parser.nextText();
                           scenceschedule.upgradedate = url;
                       } 
                              
                       break;
                   case XmlPullParser.END_TAG: 
                       break;
                   }
               	eventType = parser.next();
                }
               
   				// Both streams are closed on success; in the exception path only the file stream
   				// is closed.
   				in.close();
                is.close();
   				status = 0;
            } catch (Exception e) {
                e.printStackTrace();
                status = 502;
                in.close();
            }

        }

        return status;
    }
    
	/**
	 * Writes urlpic's bytes followed by the rest of the stream into fileName. If the file can't be
	 * opened, it returns without writing anything.
	 */
	private static void SaveToFile(InputStream is,String fileName,String urlpic)  
    {       
        FileOutputStream fsOut = null;
		try {
			// reset only rewinds a stream that supports mark and reset and was marked; otherwise
			// the IOException is logged and copying continues from the current position.
			is.reset();
		} catch (IOException e) {
			e.printStackTrace();
		}
		try {
			fsOut = new FileOutputStream(fileName);
		} catch (IOException e) {
			e.printStackTrace();
			return;
		}
        byte[] buffer = new byte[1024];  
        int oper;  
        int downLoadFileSize=0;
        // String.getBytes uses the platform default charset, and the URL is written directly
        // before the stream bytes with no separator.
        byte[] tempurl=urlpic.getBytes();
        try {   
        	fsOut.write(tempurl, 0, tempurl.length);
        } catch (IOException e) {   
    		e.printStackTrace();
	    }
        
        while (true) {// 读数据   
        	try {   
                // read returns -1 at end of stream, which ends the copy; a read or write exception
                // also ends the loop without logging.
                if ((oper = is.read(buffer)) != -1) {   
                	fsOut.write(buffer, 0, oper);
                	downLoadFileSize = downLoadFileSize + oper;  
                } else { 
                	break;   
                }
        	}catch(Exception ex)
         	{
         		break;
         	}
        }
        
        try {   
        	// Closing is attempted even when the copy stopped early, so the bytes written so far
        	// are kept in the file.
        	fsOut.close();
        } catch (Exception e) {   
    		e.printStackTrace();
	    }
    }
    
}
