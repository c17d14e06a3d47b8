/*
 * A dialog that lets the user pick episodes of a MovieSeries to download. onCreate inflates the
 * layout and looks up any stored program for infoURL. It builds a tag strip and episode grid when
 * there is more than one choice; a lone episode is preselected instead. The child views report
 * through m_handler: toggles add or remove cVideoData entries in videoList, tag changes refill the
 * grid, and focus codes move focus between parts. The Download button stores one cProgramData
 * holding videoList, notifies the outer handler and dismisses.
 */
package com.obderix.factory.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.obderix.factory.XMLClass.MovieDetail;
import com.obderix.factory.XMLClass.MovieSeries;
import com.obderix.factory.XMLClass.MovieSeriesTAG;
import com.obderix.factory.adapter.DownLoadSeriesGridAdapter;
import com.obderix.factory.childview.DownLoadSeriesGridView;
import com.obderix.factory.childview.SeriesTAGView;
import com.obderix.factory.comclass.SeriesGridItem;
import com.obderix.hitv.activity.R;
import com.obderix.hitv.comclass.XMLClass.AlbumVideoItem;
import com.obderix.hitv.util.CommonDefine;
import com.obderix.hitv.videocache.data.cProgramData;
import com.obderix.hitv.videocache.data.cVideoData;
import com.obderix.hitv.videocache.db.DLManageOperate;

import java.util.ArrayList;
import java.util.List;

public class DownLoadDialog extends Dialog {
	
	private Handler handler =null;
    private String viewType="";
    
    private Context context;
    
    private MovieDetail detail =null;
    private MovieSeries movieSeries=null;
    //主要页面的布局
    private FrameLayout contentView =null;
    private FrameLayout middleFrame = null;
    private Button downloadBt=null;
    private Button cancelBt=null;
    
    /**
     * tag_v is the selected tag index and series_v the episode index within it; setValue sets
     * both, and BuildSeriesWidget and RefreshSeries clamp them to the list sizes.
     */
    private int tag_v=0;
    private int series_v=0;
    /**
     * showTAG becomes 1 once the tag strip is shown, which changes where focus goes and how the
     * middle frame height is computed.
     */
    private int showTAG=0;
    //系列的选择页面
    private int isLongList=0;
    private FrameLayout tagFrame;
    private FrameLayout seriesFrame=null;
    private DownLoadSeriesGridView seriesGridView = null;
    private SeriesTAGView seriesTAGView;
    private List<SeriesGridItem> seriesList = new ArrayList<SeriesGridItem>();
    private DownLoadSeriesGridAdapter seriesAdapter=null;
    /**
     * Episodes picked in this dialog; each entry's m_Notes holds "tag,episode" so CmpareCVData can
     * find it again.
     */
    private List<cVideoData> videoList=new ArrayList<cVideoData>();
    private DLManageOperate operate=null;
    /**
     * Stored program whose key matches infoURL, looked up in onCreate and handed to the grid view.
     */
    private cProgramData cPData;
    private String infoURL="";
    
	public DownLoadDialog(Context context) {
		super(context);
		this.context = context;
	}

	public DownLoadDialog(Context context, Handler mHandler,MovieDetail _detail,MovieSeries _series,int theme) {
		super(context, theme);
		this.context = context;
		this.handler = mHandler;
		detail=_detail;
		movieSeries = _series;
		int len = movieSeries.TAG.size();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.downloaddialog);
		TextView textview=(TextView)findViewById(R.id.title);
		downloadBt=(Button)findViewById(R.id.download);
		cancelBt=(Button)findViewById(R.id.cancel);
		contentView = (FrameLayout)findViewById(R.id.frame);
		middleFrame=(FrameLayout)findViewById(R.id.middleframe);
		textview.setText(detail.title);
		downloadBt.setOnClickListener(DownLoadBtClicked);
		cancelBt.setOnClickListener(CancelBtClicked);
		
		View v= LayoutInflater.from(context).inflate(R.layout.factory_series, null, false);
		contentView.addView(v);
		
		//检查是否有相同地址的下载数据
		operate = new DLManageOperate(context);
	    // infoURL is read here, so setValue has to run before the dialog is first shown; otherwise
	    // the lookup uses the initial empty key.
	    cPData = operate.QueryProgramByInfoKey(infoURL);
		
		
		tagFrame=(FrameLayout)v.findViewById(R.id.tagframe);//tag系列
        seriesFrame=(FrameLayout)v.findViewById(R.id.seriesframe);
		int taglen =movieSeries.TAG.size();
		int serieslen=0;
		if(taglen>0){
			serieslen =movieSeries.TAG.get(0).vitem_list.size();
		}
		
		// The chooser is built when there are several tags or the first tag has several episodes.
		// A single tag with exactly one episode goes into videoList directly, so Download works
		// without a choice.
		if( ( taglen>1 )||( serieslen>1 ))
    	{
    		BuildSeriesWidget();
    	}
		else{
			if(taglen==1)
			{
				int count= movieSeries.TAG.get(0).vitem_list.size();
				if(count==1){
					tag_v = 0;
					series_v = 0;
					cVideoData c_VideoData =new cVideoData();
					AlbumVideoItem item =  movieSeries.TAG.get(tag_v).vitem_list.get(series_v);
					String name=item.vt;
					String  m3u=item.m3u.get(0);
					// Relative m3u paths get the cache site prefix. The same rule in
					// InitGridViewList and the 9317 case keeps URLs comparable with stored
					// m_DownloadURL values.
					if (m3u.indexOf("http://")!=0)
					{
					    m3u = CommonDefine.VIDEOCACHEHTTPSITE + m3u;
					    
					}
					c_VideoData.m_ShowName=name;
					c_VideoData.m_DownloadURL=m3u;
					c_VideoData.m_Notes =tag_v + "," +series_v;
					videoList.add(c_VideoData);
				}
			}
			downloadBt.requestFocus();
		}
		
		
	}


	//放置tag的widget
    private void ShowTAGWidget( MovieSeries series)
    {
    	// Replaces any previous tag strip; the new view reports tag changes and focus moves
    	// through m_handler.
    	tagFrame.removeAllViews();
    	seriesTAGView = new SeriesTAGView(context, m_handler, series, tag_v, 1);
    	tagFrame.addView(seriesTAGView);
    }
    
    //显示区页面可以显示的widget view
    private void BuildSeriesWidget()
    {

    	// The tag strip is shown only when there are several tags; with one tag it is INVISIBLE
    	// and so still keeps its layout space.
    	if (movieSeries.TAG.size() > 1)
    	{	tagFrame.setVisibility(View.VISIBLE);
    		ShowTAGWidget(movieSeries);
    	    showTAG=1;
    	}
    	else
    	{
    		tagFrame.setVisibility(View.INVISIBLE);
    	}
    	
    	int len = movieSeries.TAG.size();

    	if(len != 0)
    	{
	    	// Clamps indexes that setValue may have set too high: tag_v 4 with three tags becomes
	    	// 2, and series_v 9 with six episodes becomes 5.
	    	if (tag_v > len - 1)
	    	{
	    		tag_v = len - 1;
	    	}
	    	//校验剧集index
	    	int series_len = movieSeries.TAG.get(tag_v).vitem_list.size();
	    	if (series_v > series_len - 1)
	    	{
	    		series_v = series_len - 1;
	    	}
	    	
	    	isLongList = CheckSeriesType(movieSeries, tag_v);
	    	
    		ShowSeriesWidget(movieSeries, tag_v, series_v, isLongList);
    		// Initial focus goes to the tag strip when it is shown, else to the episode grid.
    		if(showTAG==1)
    			seriesTAGView.setFocus();
    		else
    		    seriesGridView.requestFocus();

    	}
    		
    	
    }

    /**
     * Call before show(): onCreate reads infoURL, and these positions choose the tag and the
     * focused episode.
     */
    public void setValue(String url,int tagPosition,int seriesPosition){
    	infoURL=url;
    	tag_v=tagPosition;
    	series_v=seriesPosition;
    	
    }
    
    

    
    /**
     * Returns -1 when there are no tags, or one tag with one episode. Otherwise it finds the
     * longest episode title in the tag: shorter than 5 characters gives 0, anything else gives 1
     * (both inner branches yield 1). Titles of lengths 3 and 8 give 1.
     */
    private int CheckSeriesType(MovieSeries series, int _tagposition)
    {
    	int result = -1;
    	if (series.TAG.size() > 0)
    	{
	    	int len = series.TAG.size();
	    	int first = 0;
	    	 int maxlen = 0;
	    	MovieSeriesTAG movie = series.TAG.get(_tagposition);
	    	int itemCount = movie.vitem_list.size();
	    	if ( !((itemCount == 1) && (first == 0) && (len == 1)))
	    	{
	    		for (int j = 0;j < itemCount;j++)
	    		{
	    			int titleLen = movie.vitem_list.get(j).vt.length();
	    			if (titleLen > maxlen)
	    			{
	    				maxlen = titleLen;
	    			}
	    		}
	    		
	    		result = ( maxlen < 5)?0:((maxlen > 5 && maxlen < 16)?1:1);

	    	}

    	}
    	
    	return result;
    	
    }
    
    
    private void ShowSeriesWidget(MovieSeries series, int _tagposition, int position, int isLongList)
    {
    	seriesFrame.removeAllViews();
    	
    	// Each call inflates a fresh grid layout and replaces the old one.
    	View v= LayoutInflater.from(context).inflate(R.layout.factory_downloadseries_gridview, null, false);
		seriesFrame.addView(v);
		 // This assignment has to come before InitGridViewList, which writes the grid's
		 // preposition.
		 seriesGridView = (DownLoadSeriesGridView)v.findViewById(R.id.gridview);

        InitGridViewList(series, _tagposition, position);

        // The adapter keeps seriesList itself, so later refills of that list only need
        // notifyDataSetChanged.
        seriesAdapter = new DownLoadSeriesGridAdapter(context, seriesList, m_handler, isLongList);
        
        // Start of the block of ten that holds position: 23 gives 20, 7 gives 0.
        seriesAdapter.primalposition= position-position%10;

        
        seriesGridView.setAdapter(seriesAdapter);

        MovieSeriesTAG tag = series.TAG.get(_tagposition);
        int rows=0;
        
        // rows counts grid rows for the height. Five per row gives 12 episodes 12/5+1 = 3 rows, and
        // 10 episodes also 3. One per row gives one row per episode.
        if (isLongList== 0)
        {
        	seriesGridView.setNumColumns(5);
        	seriesGridView.setVerticalSpacing(14);

    		int allCount =tag.vitem_list.size();
    		rows =allCount/5+1;
    		
        }
        else if (isLongList== 1)
        {
        	seriesGridView.setNumColumns(1);
        	seriesGridView.setVerticalSpacing(10);
        	rows = tag.vitem_list.size();
        	
        }
        else if (isLongList== 2)
        {
        	seriesGridView.setNumColumns(2);
        	seriesGridView.setVerticalSpacing(10);
        	seriesGridView.setHorizontalSpacing(20);
        	int allCount =tag.vitem_list.size();
    		rows =allCount/2+1;
            
        }
        
        
  
        seriesGridView.setHandler(m_handler);      
        seriesGridView.setContext(context);
        //这里需要显示播放的焦点
        seriesGridView.setSelection(position);
        seriesGridView.preposition =position;   
        seriesGridView.setCProgramData(cPData);
        seriesGridView.setTag(tag_v);
        seriesGridView.requestFocus();   
        // Without a tag strip, rows are held to 3 through 7 and the height is rows*60+10 pixels: 2
        // rows become 3 and give 190, while 12 rows become 7 and give 430.
        if(showTAG==0){
        	ViewGroup.LayoutParams params = middleFrame.getLayoutParams() ;
     	   //对rows做除错
        	if (rows>7){
        		rows=7;
        	}
        	if (rows<3){
        		rows=3;
        	}
     	   params.height = rows*60+10;
     	   middleFrame.setLayoutParams(params);
        }
        else{
        	// With the tag strip, one extra 60-pixel row is reserved and rows are held to 2
        	// through 6: ten episodes in one column give 6 rows and a height of 422.
        	ViewGroup.LayoutParams params = middleFrame.getLayoutParams() ;
      	   //对rows做除错
         	if (rows>6){
         		rows=6;
         	}
         	if (rows<2){
         		rows=2;
         	}
      	   params.height = (rows+1)*60+2;
      	   middleFrame.setLayoutParams(params);
        }
        
        
}
    
    /**
     * Puts grid focus back at position; used when focus comes down from the tag strip to the last
     * remembered preposition.
     */
    private void SeriesGridViewRequestFocus(int position){
    	seriesGridView.preposition =position;
                
        //这里需要显示播放的焦点
    	seriesGridView.setSelection(position);
    	seriesGridView.requestFocus();
    	
    	seriesGridView.setFocusable(true);
        
    	
    }
    
    /**
     * Refills the existing adapter's list for the new tag instead of building a new grid, so
     * ShowSeriesWidget must already have created seriesAdapter and seriesGridView.
     */
    private void RefreshSeries(MovieSeries series, int _tagposition)
    {
    	
    	int len = movieSeries.TAG.size();
    	if(len != 0)
    	{
	    	if (tag_v > len - 1)
	    	{
	    		tag_v = len - 1;
	    	}
	    	//校验剧集index
	    	int series_len = movieSeries.TAG.get(tag_v).vitem_list.size();
	    	if (series_v > series_len - 1)
	    	{
	    		series_v = series_len - 1;
	    	}
	    	
	    	isLongList = CheckSeriesType(series, _tagposition);
	    	
	    	// Position 0 marks the first episode as focused after a tag change.
	    	InitGridViewList(series, _tagposition,0);
	    	seriesAdapter.notifyDataSetChanged();
	    	
	    	   seriesGridView.setTag(tag_v);
	    	   seriesGridView.requestFocus();   
    	}
    	
    	
    	
    }

    /**
     * Rebuilds seriesList for one tag and sets each item's check. An episode not in the store gets
     * 1 if it is already in videoList, else 0. A stored episode in state 3 gets 3, and a stored
     * episode in any other state gets 2. A tag index past the end leaves the list empty.
     */
    private void InitGridViewList(MovieSeries series, int _tagposition,int position)
    {

        seriesList.clear();
        int len = series.TAG.size();
        
    	if (_tagposition <= len - 1)
    	{
    		
	    	MovieSeriesTAG tag = series.TAG.get(_tagposition);
	     	len = tag.vitem_list.size();
	     	
	     	seriesGridView.preposition=position;
	     	
	         for (int i = 0; i<len; i++)
	         {
	        	 AlbumVideoItem vitem = tag.vitem_list.get(i);
	             SeriesGridItem item = new SeriesGridItem();
	             
	        	  String m3u="";
                   int vlen =tag.vitem_list.size();
                   if(vlen>0){
                     m3u = vitem.m3u.get(0);
                   }
	                 if (m3u.indexOf(("http://"))!=0){
	                	 m3u= CommonDefine.VIDEOCACHEHTTPSITE+m3u;
	                 }
	                 // IsInDownList queries the store once per episode while the list is built.
	                 int value= IsInDownList(m3u);
	                 if(value==-1){
	                	 boolean matched=false;
	                	 for(int j=0;j<videoList.size();j++){
	                		
	                		 cVideoData video = videoList.get(j);
	                		  matched=CmpareCVData(video,_tagposition,i);	
	                		  if(matched==true){
	                			  break;
	                		  }
	                	 }
	                	 if(matched==true){
	                		 item.check=1;
	                	 }
	                	 else{
	                		 item.check=0;
	                	 }
	                	
	                	 // Only episodes not in the store get status 2 at position; stored ones
	                	 // keep the constructor's 0.
	                	 if(i==position){
	                		 item.status=2;
	                	 }
	                	 else{
	                		 item.status=0;
	                	 }
	                	 
	                 }else if(value==3){
	                	 item.check =value;
	                 }
	                 else
	                 {
	                	 item.check =2;
	                 }
	                 
	                 item.album = vitem;
	                 
	                 seriesList.add(item);
	         }
	         
	         
    	}
    }
    
    /**
     * BeginDownLoad runs before 9313 is sent, so the program is stored by the time the owner
     * handles it. The handler is the one given to the five-argument constructor.
     */
    private View.OnClickListener DownLoadBtClicked= new View.OnClickListener() {
		public void onClick(View v) {
			BeginDownLoad();
			Message msg = new Message();
			msg.what = 9313;
			Bundle mBundle = new Bundle();
			msg.setData(mBundle);
			handler.sendMessage(msg);
			dismiss();
		}
	};
	
	private View.OnClickListener 		CancelBtClicked = new View.OnClickListener() {
		public void onClick(View v) {
			dismiss();
		}
	};
	
	//刷新选中视频数据
	private Handler m_handler = new Handler() {
        // Messages from the tag strip and grid: 1101 marks the grid ready, 9300 closes, 9306
        // changes tag, 9317 toggles an episode, and 11000 to 11003 move focus between the tag
        // strip, the grid and the two buttons.
        public void handleMessage(Message msg) {
            Bundle bundle = msg.getData();
            switch (msg.what) {
            case 1101:
            	seriesGridView.setReady();
            	break;
            case 9300:
            	dismiss();
            	break;
            case 9306:
            {
            	// A tag change resets the episode to 0; the grid is refilled only when the message
            	// comes from SeriesTAGView.
            	String viewType=bundle.getString("viewType");
            	int tagposition=bundle.getInt("position");
				tag_v=tagposition;
				series_v=0;
				int tagLen =movieSeries.TAG.size();
				if(viewType.equalsIgnoreCase("SeriesTAGView")){
					//焦点从seriesTAGView转移到seriesGridView
	                //刷新系列
	                RefreshSeries(movieSeries, tagposition);
				}
        	    
        	    break;
            }
            case 9317:
            {
            	int position=bundle.getInt("position");
            	int check=bundle.getInt("check");
            	// Positions outside the current tag are ignored.
            	if (tag_v < movieSeries.TAG.size() && position < movieSeries.TAG.get(tag_v).vitem_list.size())
            	{
            		AlbumVideoItem item = movieSeries.TAG.get(tag_v).vitem_list.get(position);
            		cVideoData c_VideoData =new cVideoData();
            		String name=item.vt;
            		String  m3u=item.m3u.get(0);
            		if (m3u.indexOf("http://")!=0)
					{
						 m3u = CommonDefine.VIDEOCACHEHTTPSITE + m3u;
					    
					}
            		
            		c_VideoData.m_ShowName=name;
            		c_VideoData.m_DownloadURL=m3u;
            		c_VideoData.m_Notes =tag_v + "," +position;
            		
            		
       			 	// Check 1 appends the episode, and check 0 removes every entry with the same
       			 	// tag and episode; other values leave videoList unchanged.
       			 	if (check==1)
       			 	{
       			 		videoList.add(c_VideoData);
       			 	}
       			 	else if (check == 0)
       			 	{
       			 		int i = 0;
       			 		int len = videoList.size();
       			 		// i advances only when nothing was removed, so the entry that shifts into
       			 		// slot i is checked too.
       			 		while (i < videoList.size())
       			 		{
       			 			cVideoData video = videoList.get(i);
       			 			boolean matched=CmpareCVData(video,tag_v,position);			       			 			
       			 			if ( matched == true)
       			 			{
       			 				videoList.remove(i);
       			 			}
       			 			else
       			 			{
       			 				i++;
       			 			}
       			 		}
       			 	}
            		
            		
            	}
            	break;
            }
            case 11000:
            {
            	String viewType=bundle.getString("viewType");
            	// Up from the grid goes to the tag strip only when it is shown.
            	if(viewType.equalsIgnoreCase("DownLoadSeriesGridView") && showTAG==1){
            		seriesTAGView.setFocus();
            	}
            	break;
            }
            case 11001:
            {
            	String viewType=bundle.getString("viewType");
            	// Down from the tag strip returns to the grid at its remembered preposition; down
            	// from the grid goes to the Download button.
            	if(viewType.equalsIgnoreCase("SeriesTAGView")){
            		int pos=seriesGridView.preposition;
            		SeriesGridViewRequestFocus(pos);
            	}
            	else if(viewType.equalsIgnoreCase("DownLoadSeriesGridView")){
            		downloadBt.requestFocus();
            	}
            	break;
            }
            case 11002:
            	downloadBt.requestFocus(); 
            	break;
            case 11003:
            	cancelBt.requestFocus(); 
            	break;
            	
            }
 
        }
	};
	
	/**
	 * Stores one program with the title, the thumbnail, the infoURL key and the videoList object
	 * itself. This happens even when no episode was picked.
	 */
	private void BeginDownLoad(){
		cProgramData data= new cProgramData();
		data.m_ProgramName=detail.title;
		data.m_InfoKey=infoURL;
		data.m_VideoList=videoList;
		data.m_ThumbnailURL=detail.pic;
		operate.InsertProgramData(data);
		
	}
	
	/**
	 * Compares m3u case-insensitively with each stored video's m_DownloadURL. The first match
	 * gives 3 when its m_State is 3 and 2 otherwise; no match gives -1.
	 */
	private int IsInDownList(String m3u){
		int value=-1;
		List<cVideoData> vDataList= operate.QueryVideoList();
		int vlen= vDataList.size();
		for(int j=0;j<vlen;j++){
			cVideoData vData= vDataList.get(j);
			if(m3u.equalsIgnoreCase(vData.m_DownloadURL)){
				if(vData.m_State==3){
					value=3;
				}
				else{
					value=2;
				}
				break;
			}
		}
		return value;
		
	}
	
	/**
	 * m_Notes is "tag,episode" as written in onCreate and the 9317 case, so "1,4" matches tag 1,
	 * episode 4.
	 */
	private boolean CmpareCVData(cVideoData vData,int _tagposition,int position){
		boolean matched=false;
		String [] sArray=vData.m_Notes.split(",");
		int tagv=Integer.parseInt(sArray[0]);
		int seriesv = Integer.parseInt(sArray[1]);
		if(tagv==_tagposition && seriesv==position){
			matched =true;
		}
		return matched;
	}
    
	

	
	
}
