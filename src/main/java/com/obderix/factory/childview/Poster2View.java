/*
 * Shows a looping poster gallery for one category. The constructor starts a DownFileThread that
 * fetches the category listing and replies to m_handler with message 10. That handler stores the
 * result in cate, reads the page counts and only then builds the gallery, so ShowPosterWidget must
 * not run before cate is set. Selection and back messages coming from the adapter and gallery are
 * passed on to the outer handler given to the constructor.
 */
package com.obderix.factory.childview;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.obderix.factory.XMLClass.ChildView;
import com.obderix.factory.XMLClass.PosterViewXML;
import com.obderix.factory.adapter.PopularAdapter;
import com.obderix.factory.util.FactoryUtils;
import com.obderix.hitv.activity.R;
import com.obderix.hitv.comclass.GridPosterItem;
import com.obderix.hitv.comclass.XMLClass.CateXMLItem;
import com.obderix.hitv.comclass.XMLClass.MovieItem;
import com.obderix.hitv.requestInternet.DownFileThread;
import com.obderix.hitv.util.CommonDefine;

import java.util.ArrayList;
import java.util.List;

/*  焦点图       */  

public class Poster2View extends LinearLayout{	
	private final String TAG = "Poster2View";
	private Context context;
	private Handler handler;		
	public PosterGallery gallery = null;       
    private DownFileThread thread = null;
	private CateXMLItem cate = null;
    private int cateselect = 1;       //修改记录栏目变量
    private int sumPages = 0;                   
    private int currPage = 0;               
    boolean connect = false;
    boolean isNormal = false;
    
    private boolean requestFocus  = true;
	private View selectView = null;
	
	private PopularAdapter posterAdapter;
	private List<GridPosterItem> posterlist;

	public Poster2View(Context _context) {
		super(_context);
		context = _context;
	}

	@SuppressWarnings("deprecation")
	public Poster2View(Context _context, Handler _handler, ChildView childview) {                              	      
    	super(_context);
    	context = _context; 
    	handler = _handler;    	
    	PosterViewXML pv = (PosterViewXML)childview.object;
    	// Default listing path, replaced by the first configured view path when the child view
    	// supplies one.
    	String url = "/Youku/cate/c/96.html";
    	if(pv.views.size()>0)
    		url = pv.views.get(0);
    	thread = new DownFileThread(m_handler);    	
        // The request, context and finish flag are all set before start(), so they are in place
        // when the thread begins.
        thread.DownSpecCateRankXMLToCurrData(url, 0, 1, 1, isNormal);
        thread.SetContext(context);
        thread.setFinish(1);
        thread.start();
	}
	

	
	private void ShowPosterWidget(CateXMLItem inCate){  	
		View posterView = LayoutInflater.from(context).inflate(R.layout.factory_poster2, null, false);
		addView(posterView);
		gallery = (PosterGallery)posterView.findViewById(R.id.mygallery);		
		posterlist = new ArrayList<GridPosterItem>();
		// The poster list is built from the field cate set by message 10, not from the inCate
		// argument.
		int movielistSize = cate.movielist.size();
		int out_size = inCate.movielist.size();
		for (int i = 0; i < movielistSize; i++) {            	            		
    		GridPosterItem item = new GridPosterItem();
    		item.setStatus(0); 
    		item.setFunc(0);
    		item.setOrd(i);
    		item.site = CommonDefine.site;
    		MovieItem movie = cate.movielist.get(i);
    		item.link = movie.link;
    		item.onSelect = movie.onSelect;
    		
    		item.imglink = movie.image;
    		String saveFile = FactoryUtils.getImageSaveFile(item.imglink);
    		// Each poster points at a local PNG whose name comes from
    		// FactoryUtils.getImageSaveFile applied to the image link.
    		item.pix = "/var/curr_data/pic/" + saveFile + ".png";
    		
    		item.name = movie.title;

    		item.rectm = "0";
    		item.recseries = "0";
    		item.tag = "0";
    		item.setOnPlay(movie.onPlay);
    		posterlist.add(item);
		}

		posterAdapter = new PopularAdapter(context, posterlist, true, m_handler);  		
		posterAdapter.setRepeat(true);
		posterAdapter.setRequestNet(1);
        gallery.setAdapter(posterAdapter);
        // 从中间位置开始，便于循环滚动
        if(movielistSize > 0)
        	gallery.setSelection(30000 / movielistSize * movielistSize);
        gallery.setHandler(m_handler);
        gallery.setContext(context);
        gallery.requestFocus();
        gallery.setFocusable(true);
	}
	
	private Handler m_handler = new Handler(){
		public void handleMessage(Message msg) 
		{					
	        switch (msg.what) {
	        case 9300:
	        	FactoryUtils.SendBackMessage(handler);
	        	break;	    	            				
	        case 10:	        	
	        	Bundle cateBundle = msg.getData();
	        	cate = (CateXMLItem)cateBundle.getSerializable("cate");
	        	cateBundle.getInt("catepage");
	        	int catepos = cateBundle.getInt("catepos");
				// Replies for any category position other than cateselect are dropped without
				// building anything.
				if(catepos != cateselect)
					return;
	            // An empty page field keeps the previous count, e.g. "5" gives sumPages 5; a
	            // non-numeric value would make parseInt throw.
	            if(cate.page.sumPages.length() != 0){
	            	sumPages = Integer.parseInt(cate.page.sumPages);
	            }
	            if(cate.page.currentPage.length() != 0){
	            	currPage = Integer.parseInt(cate.page.currentPage);
	            }	            
				ShowPosterWidget(cate);
				break;	
				
				
			case 9302:
				Bundle bundle = msg.getData();
				String onSelect = bundle.getString("onSelect");
				// msg.obj is expected to carry the selected view, which is passed on with the
				// onSelect string.
				View selectView = (View)msg.obj;
				FactoryUtils.SendOnSelectMessage(handler, onSelect, selectView);				
				break;

			}
		}
	};
}
