/*
 * Runs the main screen of a TV video browser. It checks the network, fills shared device and site
 * settings in CommonDefine, then loads pages by URL through FactoryGetLinkThread and shows each
 * parsed page as a container view inside the mainframe layout. All work passes through one Handler
 * whose numbered messages link the worker thread, timers, dialogs and child views: 9302 opens a
 * URL, 9004 shows a parsed page, 9301 and 9300 go back, and 9303 and 9304 start playback. Shown
 * views are kept in the static viewlist2 stack, whose top is the current screen; the back key pops
 * it, and the activity finishes when the stack empties.
 */
package com.obderix.hitv.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.HM8Data;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.obderix.factory.XMLClass.ContentView;
import com.obderix.factory.XMLClass.LoadingInfo;
import com.obderix.factory.XMLClass.MovieDetail;
import com.obderix.factory.XMLClass.MovieSeries;
import com.obderix.factory.XMLClass.MovieSeriesTAG;
import com.obderix.factory.XMLClass.SearchList;
import com.obderix.factory.requestInternet.FactoryGetLinkThread;
import com.obderix.factory.util.FactoryUtils;
import com.obderix.factory.view.ContainerDownLoadView;
import com.obderix.factory.view.ContainerFavoriteView;
import com.obderix.factory.view.ContainerHotSearchView;
import com.obderix.factory.view.ContainerInfoView;
import com.obderix.factory.view.ContainerMovieView;
import com.obderix.factory.view.ContainerPopularView;
import com.obderix.factory.view.ContainerRecordView;
import com.obderix.factory.view.ContainerSearchResultView;
import com.obderix.factory.view.ContainerView;
import com.obderix.factory.view.MyHiTVView;
import com.obderix.hitv.comclass.ConnectionDetector;
import com.obderix.hitv.comclass.GridPosterItem;
import com.obderix.hitv.comclass.PosterItem;
import com.obderix.hitv.comclass.SearchListItem;
import com.obderix.hitv.comclass.ViewVector;
import com.obderix.hitv.comclass.XMLClass.AlbumVideoItem;
import com.obderix.hitv.databases.RatesDBHelper;
import com.obderix.hitv.databases.SiteInfoDBHelper;
import com.obderix.hitv.parseXML.ReadXML;
import com.obderix.hitv.requestInternet.DownFileHelper;
import com.obderix.hitv.util.CommonDefine;
import com.obderix.hitv.util.DeviceInfo;
import com.obderix.hitv.util.FactoryParseJson;
import com.obderix.hitv.videocache.data.cVideoData;
import com.obderix.hitv.videocache.db.DLManageOperate;
import com.obderix.hitv.view.MenuDialog;
import com.obderix.hitv.view.MyAlertDialog;

import java.io.File;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class HiTVMainActivity extends Activity{
	/**
	 * apkName and appVersion are the file names passed, with CommonDefine.UPDATEURL, to
	 * ObderixUpdateUtils in CheckUpdate.
	 */
	private String apkName = "HiTV.apk";
	private String appVersion = "ver.json";
	private ObderixUpdateUtils updater = null;
	/**
	 * Stack of shown views with the current one at the end. Because it is static it is shared by
	 * every instance, which is why onCreate clears it through ClearAllStruct before anything is
	 * pushed.
	 */
	public static List<ViewVector> viewlist2 = new java.util.ArrayList<ViewVector>();;
	private List<GridPosterItem> posterlist = new ArrayList<GridPosterItem>();
	private ContentView C_View;
	private LoadingInfo loadinfo = new LoadingInfo();
	private FrameLayout contentView;
	private FrameLayout menuframe;
	private Button movieSortBt = null;
	private Button switchSiteBt = null;
	/**
	 * Server roots. GetHttpSite picks one by sitevalue into CommonDefine.HTTPSITE, and
	 * StartVideoActivity searches stream URLs for any of them to swap in the chosen one. With
	 * seven entries, the valid sitevalue range is 0 to 6.
	 */
	private String[] sitestring = {"http://v.media.example","http://east.v.media.example","http://north.v.media.example","http://south.v.media.example",
			      "http://center.v.media.example","http://west.v.media.example","http://hk.v.media.example"};
	/**
	 * Index into sitestring, read from the site database by GetHttpSite.
	 */
	private int sitevalue = 0;
	private int listfunc = 0;
	private int listviewselect = 0;
	private GestureDetector mGestureDetector = null;
	
	private View loadprogress_v = null;
	boolean connect = false;
	private String viewOnSelect;
	MovieDetail mdetail;
	private String loadpix;
	/**
	 * Last play message code, 9303 or 9304. onActivityResult refreshes the info view only when it
	 * is 9304, which is also the starting value.
	 */
	private int playmode = 9304;
	/**
	 * 1 while a back-navigation reload from message 9301 is in flight; FactoryDownFileError then
	 * shows a dismissable alert instead of the generic error dialog. Forward messages such as
	 * 9004, 9302 and 9304 reset it to 0.
	 */
	private int isOnReturn = 0; // on returning
	private GetLoadingImageTask imagetask = null;
	private GetLoadInfoTask loadtask;
	FactoryGetLinkThread factorythread = null;
	private ProgressBar progressBar;
	/**
	 * 1 means views may be shown at once. Any other value makes the view-showing messages store
	 * their code in messagewhat, to be replayed by 9201. It starts at 1, and loadingimagetask sets
	 * it back to 1.
	 */
	private int imagetimeout = 1;
	/**
	 * Message code stored while imagetimeout is not 1, read again when 9201 arrives.
	 */
	private int messagewhat = -1;
	private View menuPreFocusView = null;
	/**
	 * Taken from the launching intent's apptype extra and handed to ContainerInfoView.
	 */
	private String appType = ""; // PlayRec, TopMovie
	private String topMovieUrl = "";
	/**
	 * Last requested URL, kept so message 9313 can request it again with rr=1 added.
	 */
	private String preURL = "";
	/**
	 * Tag index of the last started playback; onActivityResult writes it into the poster.
	 */
	private int SeriesTag = 0;
	private int seriesClose = 0;
	
    private IntentFilter usbFilter;
    private boolean isRegistReceiver = false;
    ProgressBar circleProgressBar;
    private MenuItem menuMyHiTV;
    private Timer conTimer = null;
    /**
     * Set by NetworkStateReceiver on any connectivity broadcast. The polling timer reads it to
     * stop early.
     */
    private boolean networkUp = false;
    /**
     * Failed polls counted by the network timer.
     */
    private int retryCount = 0;
    /**
     * Set in onDestroy so the handler ignores messages still queued from threads, tasks and
     * timers.
     */
    private boolean hasDestory = false;
    private Timer loadingTimer;
    private ImageView loadingimage;
    
	/**
	 * Sets up a full-screen window, clears the shared view stack and poster, creates the cache
	 * folders, gathers device data and the server site, and registers two receivers. It then calls
	 * init at once when CheckNet succeeds. Otherwise it starts a polling timer whose outcome
	 * arrives as message 16 (give up and show the network dialog) or message 17 (connected, run
	 * init).
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
	
		WindowManager wm = getWindowManager();
		Display display = wm.getDefaultDisplay();
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		DisplayMetrics metric = new DisplayMetrics();
		display.getMetrics(metric);
		ClearAllStruct();
		int len = viewlist2.size();
		
		// Cache folders under /var/curr_data are created only when missing; mkdirs also creates
		// any missing parent folders.
		File f = new File("/var/curr_data/pic");
		if (!f.exists()) {
			f.mkdirs();
		}
		
		f = new File("/var/curr_data/xml");
		if (!f.exists()) {
			f.mkdirs();
		}
		// Device info must be read first, because GetHttpSite checks CommonDefine.MACHINETYPE,
		// which getDeviceInfo sets.
		getDeviceInfo();
        FactoryUtils.poster.clear();
        GetHttpSite();
        HM8AudioRPCDataNative0();
        HM8AudioRPCDataNative1();
        HM8AudioRPCDataNative2();
        // With the file and package data schemes added, only intents carrying such a data URI
        // match this filter. Matching actions are forwarded by usbReceiver to the download view
        // when it is on top.
        usbFilter = new IntentFilter();
        usbFilter.addAction("android.provider.Telephony.SMS_RECEIVED");
        usbFilter.addAction("android.intent.action.UMS_DISCONNECTED");
        usbFilter.addAction("android.intent.action.MEDIA_MOUNTED");
        usbFilter.addAction("android.intent.action.MEDIA_UNMOUNTED");
        usbFilter.addAction("android.susan.widget");
        usbFilter.addDataScheme("file");
        usbFilter.addDataScheme("package");
        registerReceiver(usbReceiver, usbFilter);
        isRegistReceiver = true;
       
        // for network notify
        IntentFilter mFilter = new IntentFilter();
        // This filter has no data scheme, so plain connectivity broadcasts match it;
        // NetworkStateReceiver only sets networkUp.
        mFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
        registerReceiver(NetworkStateReceiver, mFilter);

        HM8AudioRPCDataNative0();
        HM8AudioRPCDataNative1();
        HM8AudioRPCDataNative2();

        // The layout is inflated here so the window has content while waiting for the network,
        // since message 16 shows its dialog over it. init inflates it again.
        setContentView(R.layout.mainactivity);
        contentView = (FrameLayout)findViewById(R.id.mainframe);
        menuframe = (FrameLayout)findViewById(R.id.menuframe);
        progressBar = (ProgressBar)findViewById(R.id.circleProgressBar);
        switchSiteBt = (Button)findViewById(R.id.switchsite);
        movieSortBt = (Button)findViewById(R.id.moviesorttype);
        menuframe.setVisibility(View.INVISIBLE);
        
        // This local variable shadows the field connect, which stays false.
        boolean connect = CheckNet();
		if (!connect){
			if (conTimer != null){
				conTimer.cancel();
				conTimer = null;
			}
			// poll the network every 2 seconds until it comes up or we give up
			conTimer = new Timer();
			// Worked timing: the first check runs after 2 s and then every 2 s. Without networkUp
			// it gives up when retryCount passes 14, that is on the 15th failure, about 30 s in.
			// The task runs on the Timer thread, so it reaches the UI only through handler
			// messages.
			conTimer.schedule(new TimerTask(){
				@Override
				public void run() {
					boolean ret = CheckNet();
					Log.i("HiTVMainActivity ANA", "reget network ret = " + ret);
					if (!ret){
						retryCount ++;
						// A connectivity broadcast has arrived but CheckNet still fails, so the
						// network dialog is shown without waiting for the remaining retries.
						if (networkUp){
			        		Message message = new Message();
							message.what = 16;
							handler.sendMessage(message);
							if (conTimer != null){
								conTimer.cancel();
								conTimer = null;
							}
			        	}
						else{
							if (retryCount > 14){
					        	Message message = new Message();
								message.what = 16;
								handler.sendMessage(message);
								if (conTimer != null){
									conTimer.cancel();
									conTimer = null;
								}
					        }
						}
					}
					else{
						// Success posts 17, which runs init on the main thread, and the timer is
						// stopped so init runs only once.
						Message message = new Message();
						message.what = 17;
						handler.sendMessage(message);
						if (conTimer != null){
							conTimer.cancel();
							conTimer = null;
						}
					}
				}
			}, 2000, 2000); 
		}
		else{
			init();
		}
	}

	/**
	 * Builds the main screen once the network is up: it rebinds the layout, starts the update
	 * check, then chooses the first page from the launching intent. Extras without cmd use apptype
	 * PlayRec (a play record whose poster fields are copied) or TopMovie (a single URL). A cmd
	 * string is parsed as JSON into the poster. With no extras, the default home page is built
	 * from app version, MAC and device version. Each branch records the URL in preURL.
	 */
	private void init()
    {
        // setContentView replaces the view tree, so every view reference must be looked up again
        // or it would point at detached views.
        setContentView(R.layout.mainactivity);
        contentView = (FrameLayout)findViewById(R.id.mainframe);
        menuframe = (FrameLayout)findViewById(R.id.menuframe);
        progressBar = (ProgressBar)findViewById(R.id.circleProgressBar);
        switchSiteBt = (Button)findViewById(R.id.switchsite);
        movieSortBt = (Button)findViewById(R.id.moviesorttype);
        menuframe.setVisibility(View.INVISIBLE);
        CheckUpdate();
		
	    Intent intent = this.getIntent();
	    Bundle bundle = intent.getExtras();
	    if (bundle != null) {
	    	String cmd = "";
	    	try
	    	{
	    		// getString on a missing key returns null, which selects the apptype branch below.
	    		cmd = bundle.getString("cmd");
	    	}catch(Exception e)
	    	{
	    		Log.i("HiTVMainActivity ANA", "..............");
	    		Log.i("HiTVMainActivity ANA", "..............");
	    		Log.i("HiTVMainActivity ANA", "..............");
	    		Log.i("HiTVMainActivity ANA", "..............");
	    		Log.i("HiTVMainActivity ANA", "..............");
	    	}
	    	if (cmd == null)
	    	{
	    		appType = bundle.getString("apptype");
	    		// The stack and poster are cleared again so the requested page becomes the first
	    		// entry.
	    		ClearAllStruct();
	    		FactoryUtils.poster.clear();
	    		if (appType.equalsIgnoreCase("PlayRec"))
	    		{
	    			int _id = bundle.getInt("_id");
	    			FactoryUtils.poster.name = bundle.getString("name");
	    			FactoryUtils.poster.site = bundle.getString("site");
	    			FactoryUtils.poster.pix = bundle.getString("pic");
	    			FactoryUtils.poster.link = bundle.getString("url");
    				FactoryUtils.poster.imglink = bundle.getString("imglink");
    				FactoryUtils.poster.recseries = bundle.getString("recseries");
	    			FactoryUtils.poster.rectm = bundle.getString("rectm");
	    			FactoryUtils.poster.onSelect = bundle.getString("onSelect");
	    			FactoryUtils.poster.tag = bundle.getString("tag");
	    			FactoryUtils.poster.status = 0;
	    			// The URL is handed to the handler and loaded like any user selection.
	    			FactoryUtils.SendOnSelectMessage(handler, FactoryUtils.poster.onSelect);
	    			preURL = FactoryUtils.poster.onSelect;
	    		}
	    		else if (appType.equalsIgnoreCase("TopMovie"))
	    		{
	    			topMovieUrl  = bundle.getString("url");
	    			FactoryUtils.poster.clear();
	    			FactoryUtils.poster.onSelect = topMovieUrl;
	    			FactoryUtils.SendOnSelectMessage(handler, topMovieUrl);
	    			preURL = topMovieUrl;
	    		}
	    	}
	    	else
	    	{
	    		// The cmd path fills only the poster fields that parseCmdString provides, after
	    		// clearing the rest.
	    		FactoryUtils.poster.clear();
	    		PosterItem tmpPoster = FactoryParseJson.parseCmdString(cmd);
	    		FactoryUtils.poster.name = tmpPoster.name;
	    		FactoryUtils.poster.onSelect = tmpPoster.onSelect;
	    		FactoryUtils.poster.imglink = tmpPoster.imglink;
	    		FactoryUtils.poster.tag = tmpPoster.tag;
	    		FactoryUtils.poster.recseries = tmpPoster.recseries;
	    		FactoryUtils.poster.rectm = tmpPoster.rectm;
	    		FactoryUtils.poster.status = 0;
	    		FactoryUtils.SendOnSelectMessage(handler, FactoryUtils.poster.onSelect);
	    		preURL = FactoryUtils.poster.onSelect;
	    	}
	    }
	    else
	    {
	    	// Home page path: the loading screen goes up first, then the root query is fetched
	    	// directly on FactoryGetLinkThread, which reports back through handler. Example: ver
	    	// 12 and MAC 00:11 give "/?ver=12&mac=00%3A11&pid=..." because URLEncoder turns ':'
	    	// into %3A.
	    	ShowLoadingImageWidget();
			String mac = URLEncoder.encode(CommonDefine.MACAddress);
			String devver = URLEncoder.encode(CommonDefine.DevVer);
			String appver = URLEncoder.encode(CommonDefine.AppVer);
			preURL = "/?ver=" + appver + "&mac=" + mac + "&pid="+devver;
    		String link = "/?ver=" + appver + "&mac=" + mac + "&pid="+devver;
			factorythread = new FactoryGetLinkThread(this, link, handler);
			factorythread.start();
			// File path where GetLoadInfoTask saves the downloaded loading picture.
			loadpix = "/var/curr_data/launcher.png";
	    }
	}

	/**
	 * Each time the activity becomes visible it starts SystemUIService with starttype 1 through
	 * CloseControlBar; getBackMessage sends the request without that extra before finishing.
	 */
	@Override  
    protected void onStart() {  
        CloseControlBar();
        super.onStart();
    }

	@Override  
    protected void onResume() {
        super.onResume();
    }  
  
    @Override  
    protected void onPause() {  
        super.onPause();  
    }  
  
    @Override  
    protected void onStop() {  
        super.onStop();  
    }  
	 
	/**
	 * Stops background work before the activity goes: it cancels both AsyncTasks, flags the fetch
	 * thread through setCancel and stops scrollTimer. It then sets hasDestory so late handler
	 * messages do nothing.
	 */
	@Override
	protected void onDestroy() {
        if (isRegistReceiver){
                // usbReceiver is registered in every onCreate, so this flag is true by the time
                // destroy runs.
                unregisterReceiver(usbReceiver);
        }
        if (imagetask != null){
        	imagetask.cancel(true);
        }
        
        if (loadtask != null){
        	loadtask.cancel(true);
        }
        
        if (factorythread != null){
    		factorythread.setCancel(1);
    	}
        
        if (scrollTimer != null){
    		scrollTimer.cancel();
    		scrollTimer = null;
    	}
	    // NetworkStateReceiver is also registered in every onCreate, so it is unregistered without
	    // a flag.
	    unregisterReceiver(NetworkStateReceiver);
	    hasDestory = true;
	    super.onDestroy();
        // System.exit ends the whole process after super.onDestroy, so the static viewlist2 and
        // other static state start fresh on the next launch.
        System.exit(0);
	}
	
	/**
	 * Back and menu are always consumed and return true; back walks the view stack through
	 * getBackMessage. Menu opens MenuDialog only over the listed view names or an empty stack,
	 * compared ignoring case. For example, a top view named searchresult gets no menu. Other keys
	 * get the default handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean res = true;
		if(keyCode == KeyEvent.KEYCODE_BACK){
			getBackMessage();
		}
		else if (keyCode == KeyEvent.KEYCODE_MENU) {
			CommonDefine.connectToServies = false;
			if (!CommonDefine.connectToServies)
			{
				int len = viewlist2.size();
				String viewtype = "";
				if (len > 0){
					ViewVector v = viewlist2.get(viewlist2.size() - 1);
					viewtype = v.name;
				}
							
				if ((viewtype.equalsIgnoreCase("content"))||
					(viewtype.equalsIgnoreCase("movie")) ||
					(viewtype.equalsIgnoreCase("info")) ||
					(viewtype.equalsIgnoreCase("ContainerRecordView")) ||
					(viewtype.equalsIgnoreCase("ContainerFavoriteView")) ||
					(viewtype.equalsIgnoreCase("ContainerDownLoadView")) ||
					(viewtype.equalsIgnoreCase("hotsearch")) ||
					(viewtype.length() == 0)){	
					
					// MenuDialog receives the handler and the top view name. The window is placed
					// by explicit parameters: x offset -400, y from the dip340 dimension, 800 wide
					// and 40 high.
					MenuDialog dialog = new MenuDialog(this,handler,viewtype, R.style.dialog);
					Window win = dialog.getWindow();
					WindowManager.LayoutParams params = new WindowManager.LayoutParams();
					params.x = -400;//设置x坐标
					params.y = (int)getResources().getDimension(R.dimen.dip340);//设置y坐标                   
					params.width = 800;//设置宽度       
					params.height = 40;//设置高度
					win.setAttributes(params);
					dialog.show();
				}
			}
		}	
		else{
			res = super.onKeyDown(keyCode, event);
		}
		return res;
	}
    /**
     * CloseControlBar and OpenControlBar both start the system UI service by explicit component;
     * they differ only in the starttype extra 1, which is sent here.
     */
    private void CloseControlBar(){        
        Intent intent = new Intent();
        intent.setComponent(new ComponentName("com.android.systemui","com.android.systemui.SystemUIService"));
        intent.putExtra("starttype", 1);
        startService(intent);
    }
    
    private void OpenControlBar(){        
        Intent intent = new Intent();
        intent.setComponent(new ComponentName("com.android.systemui","com.android.systemui.SystemUIService"));
        startService(intent);
    }
    
	/**
	 * Menu.NONE is 0, so the single item gets id 0, which onOptionsItemSelected checks.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
        menuMyHiTV = menu.add(Menu.NONE, Menu.NONE, Menu.NONE, R.string.myHiTV);
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		menuMyHiTV.setTitle(R.string.myHiTV);
		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int select = item.getItemId();
		// Id 0 is the My HiTV item. Message 9302 maps its content URI to message 9108, which shows
		// MyHiTVView.
		if (item.getItemId() == 0){
			String onSelect = "content://com.obderix.hitv.activity/myHiTV";
			FactoryUtils.SendOnSelectMessage(handler, onSelect);
		}
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * Removes the progress view and reports an error code. During a back reload (isOnReturn 1) it
	 * shows MyAlertDialog; dismissing a 10003 error then sends 9300, which resets isOnReturn and
	 * pops one more view. Otherwise FactoryUtils.ShowErrDialog reports it.
	 */
	private void FactoryDownFileError(final int errorCode){
		if (loadprogress_v != null) {
        	contentView.removeView(loadprogress_v);
        }
		
	    if (isOnReturn == 1){
			MyAlertDialog alert = new MyAlertDialog(HiTVMainActivity.this, R.style.MyAlertDialog, errorCode);
	        alert.setAlertStr(CommonDefine.getErrorString(errorCode, this));
	        alert.setOnDismissListener(new DialogInterface.OnDismissListener(){
	        		@Override
	        		public void onDismiss(DialogInterface dialog) {
	        			// isOnReturn is checked again at dismiss time, because a message handled
	        			// while the dialog was open may have reset it.
	        			if (errorCode == 10003 && isOnReturn == 1){ 
	        				Log.i("HiTVMainActivity ANA", "SendBackMessage 2~~");
	        				Message message = new Message();
    					message.what = 9300;
    					handler.sendMessage(message);
	        			
	        			}
	        		}		
	        });
	        alert.show();
		}
	    else{
	    	FactoryUtils.ShowErrDialog(this, errorCode);
	    }
	}
	 /**
	  * Handles the server error codes 105, 501, 502, 505 and 510 from ShowContainerView. It
	  * removes the progress view and shows the text for the code in MyAlertDialog, leaving the
	  * view stack unchanged.
	  */
	 private void DownFileError(int errorCode){
			if (loadprogress_v != null) {
	        	contentView.removeView(loadprogress_v);
	        }
	        if (circleProgressBar != null){
	        	contentView.removeAllViews();
	        }
			
	        	
			String errorString = CommonDefine.getErrorString(errorCode, this);
			MyAlertDialog alert = new MyAlertDialog(HiTVMainActivity.this, R.style.MyAlertDialog, errorCode);
			alert.setAlertStr(errorString);
			alert.show();
	 }
	
	 /**
	  * onActivityResult checks resultCode, not requestCode, against VIDEORESULT. A rectime of -1
	  * leaves the poster as it is. Otherwise the poster's resume time, episode and tag are
	  * updated, the tag being SeriesTag saved at launch. In play mode 9304 with an info view on
	  * top, that view is refreshed with the tag and episode.
	  */
	 @Override
	    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
	        if (resultCode == CommonDefine.MOUSERESULT){
	                Log.i("HiTVMainActivity ANA", "//////////////////////////////");
	        }
	       else if (resultCode == CommonDefine.VIDEORESULT){
	            int rectime = intent.getExtras().getInt("rectime");
	            int recseries = intent.getExtras().getInt("recseries");
	            int tag = SeriesTag;
	            int rate = intent.getExtras().getInt("rate");
	            if (rectime != -1){
	            	FactoryUtils.poster.rectm = String.valueOf(rectime);
	            	FactoryUtils.poster.recseries = String.valueOf(recseries);
	            	FactoryUtils.poster.tag = String.valueOf(tag);
	            	if (playmode == 9304){	            		
	            		if (viewlist2.size() > 0){
	            				ViewVector vector = viewlist2.get(viewlist2.size() - 1);
	            				if (vector.name.equalsIgnoreCase("info")){
	            					ContainerInfoView infoview = (ContainerInfoView)vector.view;
	            					infoview.refreshChildViews(tag, recseries); 
	            				}
	            			}
	            	}
	            	else if (playmode == 9303){
	            	}

	            }
	      }
	      super.onActivityResult(requestCode, resultCode, intent);
	}
	 
	 /**
	  * Replaces the content with the loading layout and keeps its ImageView, which SetLoadingPix
	  * later fills.
	  */
	 private void ShowLoadingImageWidget(){	
		 	contentView.removeAllViews();
		    View view = getLayoutInflater().inflate(R.layout.loading, null, false);
				contentView.addView(view);
			loadingimage = (ImageView)view.findViewById(R.id.image);
	 }
	 
	 private boolean CheckNet(){
	     ConnectionDetector cd = new ConnectionDetector(getApplicationContext());
	     return cd.isConnectingToInternet();
	 }
	 
	 /**
	  * Starts the update check. A NameNotFoundException is only printed, and the method returns
	  * true in every case.
	  */
	 private boolean CheckUpdate(){		 
			  String updateUrl = CommonDefine.UPDATEURL;	
										
			updater = new ObderixUpdateUtils(this,"com.obderix.hitv.activity",updateUrl, apkName ,appVersion );
			try {					
					updater.checkToUpdate();
			} catch (PackageManager.NameNotFoundException e) {					
					e.printStackTrace();
			}
			
		    return true;
	}


    /**
     * Reads the native byte array and sets CommonDefine.v_hmret_1[0] to 1 when its first byte is
     * 0, else to 0.
     */
    private void HM8AudioRPCDataNative0() {
        byte[] hmret = HM8Data.HM8AudioRPCDataNative();
        if (hmret[0] == 0) {
                CommonDefine.v_hmret_1[0] = 1;
        } 
        else {
                CommonDefine.v_hmret_1[0] = 0;
        }
    }

    /**
     * Compares bytes 1 to 8 with bytes 9 to 16 in pairs, so the array must hold at least 17 bytes.
     * The first mismatch sets v_hmret_1[1] to 0 and stops the loop; if all eight pairs match it
     * ends at 1. Slot 2 is set to 1 either way. Example: bytes 3 and 11 differ, so slot 1 becomes
     * 0.
     */
    private void HM8AudioRPCDataNative1() {
        byte[] hmret = HM8Data.HM8AudioRPCDataNative();
        for (int ii = 1; ii < 9; ii++) {
                if (hmret[ii] != hmret[ii + 8]) {
                        CommonDefine.v_hmret_1[1] = 0;
                        CommonDefine.v_hmret_1[2] = 1;
                        break;
                } 
                else {
                        CommonDefine.v_hmret_1[1] = 1;
                        CommonDefine.v_hmret_1[2] = 1;
                }
        }
    }
    /**
     * Runs on the main thread as the single dispatch point: worker threads, AsyncTasks, timers,
     * dialogs and child views all post numbered messages here. After onDestroy every message is
     * ignored. The spinner is hidden on each message, and only 9302 shows it again while a fetch
     * runs.
     */
    private Handler handler = new Handler() {
    	@Override
    	public void handleMessage(Message msg) {
    		String viewOnReturn;
    		String url;
    		int what = msg.what;
    		
    		if (!hasDestory){
    			if (progressBar != null){
    				progressBar.setVisibility(View.INVISIBLE);
    			}
    			switch (what) {
    			// Every button of ConNetAlertDialog, and its back key, posts 9309, which finishes
    			// the activity. A failure to show the dialog is only logged.
    			case 16: // network still unavailable
    				String info = getResources().getString(R.string.netsetting).toString();
    				ConNetAlertDialog netDialog = new ConNetAlertDialog(HiTVMainActivity.this, R.style.MyAlertDialog);
    				netDialog.setHandler(handler);
    				netDialog.setAlertStr(info);
    				try {
    					netDialog.show();
    				} catch (Exception e) {
    					Log.i("HiTVMainActivity ANA", "................");
    					Log.i("HiTVMainActivity ANA", "................");
    					Log.i("HiTVMainActivity ANA", "................");
    				}
    				break;
    			case 17: // network is up
    				init();
    				break;
    			// Reloads the home query only when a content page is on top; the URL is built the
    			// same way as in init.
    			case 1102:
    				String mac = URLEncoder.encode(CommonDefine.MACAddress);
    				String devver = URLEncoder.encode(CommonDefine.DevVer);
    				String appver = URLEncoder.encode(CommonDefine.AppVer);

    				url = "/?ver=" + appver + "&mac=" + mac + "&pid=" + devver;
    				int len = viewlist2.size();
    				if (len > 0){
    					ViewVector v = viewlist2.get(viewlist2.size() - 1);
    					if (v.name.equalsIgnoreCase("content")){
    						FactoryUtils.SendOnSelectMessage(handler, url);
    					}
    				}
    				break;
    			// Path of the downloaded loading picture from GetLoadingImageTask.
    			case 9003:
    				SetLoadingPix(msg.getData().getString("loadingpic"));
    				break;
    			// Carries the parsed ContentView from the fetch thread. It clears the back-reload
    			// flag, then shows the page or stores 9004 in messagewhat while imagetimeout is
    			// not 1.
    			case 9004:
    				isOnReturn = 0;
    				Bundle bundle = msg.getData();
    				C_View = (ContentView) bundle.getSerializable("ContentView");
    				if (imagetimeout == 1){
    					ShowContainerView();          	
    				}
    				else{
    					messagewhat = 9004;	                		
    				}
    				break;
    			// Messages 9006 through 9108 follow the same show-or-defer rule, each with its own
    			// view and data.
    			case 9006:
    				if (imagetimeout == 1){
    					SearchList searchList = (SearchList)msg.getData().getSerializable("search");
    					ShowHotSearch(searchList);
    				}
    				else{
    					messagewhat = 9006;
    				}
    				break;
    			case 9007:
    				if (imagetimeout == 1){
    					Bundle bundle3 = msg.getData();
    					SearchListItem searchListItem = (SearchListItem)bundle3.getSerializable("searchitem");
    					SearchList search = (SearchList)bundle3.getSerializable("search");
    					String key = bundle3.getString("key");
    					ShowSearchResult(searchListItem, key, search); 
    				}
    				else{
    					messagewhat = 9007;
    				}
    				break;
    			case 9008:
    				if (imagetimeout == 1){
    					ShowRecordView();
    				}
    				else{
    					messagewhat = 9008;
    				}
    				break;
    			case 9009:
    				if (imagetimeout == 1){
    					ShowFavoriteView();
    				}
    				else{
    					messagewhat = 9009;
    				}
    				break;
    			case 9108:
    				isOnReturn = 0;
    				if (imagetimeout == 1){
    					ShowMyHiTVView();
    				}
    				else{
    					messagewhat = 9108;
    				}
    				break;
    			case 9201: // loading image finished, show the deferred view
    				// Only a stored 9004 or 9108 is shown here; other stored codes fall to the
    				// default branch.
    				switch (messagewhat){
    				case 9004:
    					ShowContainerView();
    					break;
    				case 9108:
    					ShowMyHiTVView();
    					break;
    				default:
    					break;
    				}
    				break;
    			// Acts as a back key press, with the back-reload flag cleared first.
    			case 9300:
    				isOnReturn = 0;
    				getBackMessage();
    				break;
    			// Back with reload: drops the top view and, when onReturn is given, restarts the
    			// fetch thread on that URL. The new page arrives as 9004 and is pushed in place of
    			// the dropped one. isOnReturn 1 makes a failure use the back-aware alert.
    			case 9301:
    				viewOnReturn = msg.getData().getString("onReturn");
    	            if (viewlist2.size() != 0){
    	                viewlist2.remove(viewlist2.size() - 1);
    	            }
    				if (viewOnReturn != null) {
    					if (factorythread != null){
    						factorythread.interrupt();
    						factorythread = null;
    					}
    					factorythread = new FactoryGetLinkThread(HiTVMainActivity.this,viewOnReturn, handler);
    					factorythread.start();
    					isOnReturn = 1;
    				}
    				break;

    			// Forward navigation. An empty URL does nothing, three content URIs and
    			// "videocache" open local screens, and any other URL is fetched on a new
    			// FactoryGetLinkThread after the old one is interrupted. Example: selecting the
    			// same URL again while its fetch is running only shows the spinner; selecting it
    			// after that thread has ended starts a fresh fetch.
    			case 9302:
    				isOnReturn = 0;
    				Bundle bundle5 = msg.getData();
    				viewOnSelect = bundle5.getString("onSelect");
    				// preURL is updated even for local screens, so 9313 repeats whatever was
    				// selected last.
    				preURL = viewOnSelect;
    				if (viewOnSelect == null || viewOnSelect.length() == 0){
    					break;
    				}
    				if (viewOnSelect.equalsIgnoreCase("content://com.obderix.hitv.activity/myHiTV")){
    					Message message = new Message();
    					message.what = 9108;
    					handler.sendMessage(message);
    					break;
    				}
    				if (viewOnSelect.equalsIgnoreCase("content://com.obderix.hitv.databases.PlayRecProvider/rec")){
                        Message message = new Message();
                        message.what = 9008;
                        handler.sendMessage(message);
                        break;
                    }
    				if (viewOnSelect.equalsIgnoreCase("content://com.obderix.hitv.databases.PlayRecProvider/fav")){
                        Message message = new Message();
                        message.what = 9009;
                        handler.sendMessage(message);
                        break;
                    }	
    				if (viewOnSelect.equalsIgnoreCase("videocache")){
    					ShowDownLoadWidget();
    					break;
    				}
    				
    				url = viewOnSelect;
    				if (factorythread != null)
    				{
    					boolean alive = factorythread.isAlive();
    					String threadurl = factorythread.url;
    					if (url.equalsIgnoreCase(threadurl)){
    						if (alive){
    							// a thread loading the same url is still running
    							progressBar.setVisibility(View.VISIBLE);
    							break;
    						}
    					}
    					factorythread.interrupt();
    					factorythread = null;
    				}					
    				progressBar.setVisibility(View.VISIBLE);
    				factorythread = new FactoryGetLinkThread(HiTVMainActivity.this,url, handler);
    				factorythread.start();
    				break;
    			// Play request: the code is kept in playmode for onActivityResult, and series,
    			// detail, tag, episode position and resume time go to StartVideoActivity.
    			case 9303:
    			case 9304:
    				isOnReturn = 0;
    				playmode = what;
    				Bundle bundle6 = msg.getData();
    				MovieSeries series = (MovieSeries)bundle6.getSerializable("MovieSeries");
    				mdetail = (MovieDetail)bundle6.getSerializable("MovieDetail");
    				int position = bundle6.getInt("position");
    				int tag = bundle6.getInt("selectTAG");
    				int tm = bundle6.getInt("tm");
    				StartVideoActivity(series, mdetail, tag, position, tm);
    				break;
                // Sent by ConNetAlertDialog; it closes the activity.
                case 9309:
                	Finish();
                	break;
                // Re-sorts only when a movie list is on top; otherwise the rank mode is dropped.
                case 9312:
                	int rankmode = msg.getData().getInt("rankmode");
    				int stackSize = viewlist2.size();
    				if (stackSize > 0){
    					ViewVector v = viewlist2.get(viewlist2.size() - 1);
    					if (v.name.equalsIgnoreCase("movie")){
    						ContainerMovieView mView = (ContainerMovieView)v.view;
    						mView.reSort(rankmode);
    					}
    				}
                	break;
    			case 9313:
                    if (viewlist2.size() > 0)
                    {
                            ViewVector v = viewlist2.get(viewlist2.size() - 1);
                            String viewtype = v.name;
					
                            if (viewtype.equalsIgnoreCase("info")){
							// rr=1 is added only once. Example: "/info?id=5" becomes
							// "/info?id=5&rr=1", "/info" becomes "/info?rr=1", and a URL already
							// ending in rr=1 is resent unchanged.
							if (!preURL.endsWith("rr=1")){
								preURL = preURL + (preURL.indexOf("?") < 0 ? "?" : "&") + "rr=1";
							}
							FactoryUtils.SendOnSelectMessage(handler, preURL);
                            }		
                    }
                    break;
                case 9320:
                	// The chosen value is stored in seriesClose before the activity finishes.
                	seriesClose = msg.getData().getInt("select");
            		finish();
            		break;
                // Clears the hot search list only when that view is on top.
                case 9321:
    				stackSize = viewlist2.size();
    				if (stackSize > 0){
    					ViewVector v = viewlist2.get(viewlist2.size() - 1);
    					if (v.name.equalsIgnoreCase("hotsearch")){
    						ContainerHotSearchView hView = (ContainerHotSearchView)v.view;
    						hView.clearHotSearch();
    					}
    				}
                    break;
    			// Fetch errors 10002, 10003 and 10100 pass their message code on as the error
    			// number.
    			case 10002:
    			case 10003:
    			case 10100:
    				url = msg.getData().getString("url");
    				FactoryDownFileError(what);
    				break;
            	default:
            		break;
    			}	
    		}
    	}
    };
    
    /**
     * Downloads one file on a background thread. Any exception leaves the result empty, and only a
     * non-empty saved path is passed on as message 9003.
     */
    class GetLoadingImageTask extends AsyncTask<String, String, String> {

        private String url = "";
        private String savefile = "";
        GetLoadingImageTask(String _url, String _savefile){
                url = _url;
                savefile = _savefile;
        }
        
        @Override
        protected String doInBackground(String... params) {
                String result = "";
                try {
                        result = DownFileHelper.downFile(url, savefile);
                }
                catch (Exception e) {
                }
                return result;
        }
        @Override
        protected void onPostExecute(String result) {
                if (result.length() != 0){
                	Message message = new Message();
                	Bundle mBundle = new Bundle();
                	mBundle.putString("loadingpic", result);
                	message.setData(mBundle);
                	message.what = 9003;
                	handler.sendMessage(message);
                }
        }       
    }
    
    /**
     * Downloads the loading XML, parses it into the shared loadinfo field and returns it, or null
     * after an exception. When it finishes it starts GetLoadingImageTask for the picture named in
     * it, saving to loadpix.
     */
    class GetLoadInfoTask extends AsyncTask<String, String, LoadingInfo> {

        private String url;
        private String savefile;;
        
        @Override
        protected LoadingInfo doInBackground(String... params) {
                LoadingInfo info = null;
                try {
                        String xmlfile = DownFileHelper.downFile(url, savefile);
                        ReadXML.readLoadingXML(xmlfile, loadinfo);
                        info = loadinfo;
                }  catch (Exception e) {
                }
                return info;
        }
        @Override
        protected void onPostExecute(LoadingInfo result) {
                        imagetask = new GetLoadingImageTask(result.pic, loadpix);
                        imagetask.execute();
        }
    }
    
    
    /**
     * Network failure prompt: cancel, network settings and back each post 9309 to the given
     * handler, then dismiss. The settings button first opens the system Settings activity in a new
     * task when an activity resolves for it.
     */
    class ConNetAlertDialog extends Dialog{
        private String alertstr;
        private Button btn_cancel;
        private Button btn_net;
        private Handler conn_handler;
        Context context;
        
        public ConNetAlertDialog(Context context, int theme) {
    	        super(context, theme);   	        
    	        this.context = context;   	        
        }
        
        public void setAlertStr(String str){
            alertstr = str;
        }
        
        public void setHandler(Handler in_handler){
            conn_handler = in_handler;
        }
        
        @Override
        protected void onCreate(Bundle savedInstanceState) {
    	    	super.onCreate(savedInstanceState);
    	        this.setContentView(R.layout.myalertdialog2);   	     
    	        TextView textview = (TextView)findViewById(R.id.textview);
    	        Log.i("ConNetAlertDialog", "alertstr=" + alertstr);
    	        textview.setText(alertstr);

    	        btn_cancel = (Button)findViewById(R.id.btn_cancel);
    	        btn_cancel.setOnClickListener(CancelBtClicked);

    	        btn_net = (Button)findViewById(R.id.btn_network);
    	        btn_net.setOnClickListener(NetBtClicked);
        }

        private View.OnClickListener CancelBtClicked = new View.OnClickListener() {
    	        @Override
    	        public void onClick(View v) {
    	    	        if (conn_handler != null){
    	                    Message message = new Message();
    	            	    message.what = 9309;
    	            	    conn_handler.sendMessage(message);	    		
    	    		}
    	    	    dismiss();		
    	        }
        };
    	    	
    	private View.OnClickListener NetBtClicked = new View.OnClickListener() {
    	        @Override
    	        public void onClick(View v) {
    	            Intent intent = new Intent();
    	            intent.setComponent(new ComponentName("com.android.settings", "com.android.settings.Settings"));
    	            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    	            if(isIntentAvailable(HiTVMainActivity.this,intent))
    	            	startActivity(intent);
    	            if (conn_handler != null){
    	                Message message = new Message();
    	                message.what = 9309;
    	                conn_handler.sendMessage(message);			
    	            }
    	            dismiss();				
    	    	}
    	};
    	    
		/**
		 * Returns true when at least one activity matches, so startActivity is called only when it
		 * will not throw ActivityNotFoundException.
		 */
		public boolean isIntentAvailable(Context context,Intent intent){
			final PackageManager packageManager = context.getPackageManager();  
			List<ResolveInfo> list = packageManager.queryIntentActivities(intent, PackageManager.GET_ACTIVITIES);  
			return list.size() > 0;  
		}
    
    	    @Override
    	    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	 	    // intercept the back_key
    	        boolean res = true;
    	        if(keyCode ==KeyEvent.KEYCODE_BACK){	    	
    	    	        if (conn_handler != null){
    	        	    Message message = new Message();
    	        	    message.what = 9309;
    	        	    conn_handler.sendMessage(message);	    		
    	    	    }
    	    	    dismiss();
        	    }else{
        		    res = super.onKeyDown(keyCode, event);
        	    }
        	    return res;
    	}    
    }
    	   
    /**
     * Reads the stored site index and publishes its root as CommonDefine.HTTPSITE. On machine type
     * 1, index 6 is reset to 0 and the stored row is replaced by a delete then an insert. An index
     * outside 0 to 6 would throw ArrayIndexOutOfBoundsException at the lookup.
     */
    private void GetHttpSite(){
		SiteInfoDBHelper dbHelper = new SiteInfoDBHelper(this,null, 1);
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		sitevalue = SiteInfoDBHelper.query(db);
		if (CommonDefine.MACHINETYPE == 1)
		   if (sitevalue == 6){
			   sitevalue = 0;
			   db = dbHelper.getWritableDatabase();
		       SiteInfoDBHelper.delete(db);
		       db = dbHelper.getWritableDatabase();
		       SiteInfoDBHelper.insert(db, sitevalue);			   
		   }
		CommonDefine.HTTPSITE = sitestring[sitevalue]; 
	}

	private Timer scrollTimer;
	/**
	 * Prepares and launches VideoActivity for one tag and episode. It clamps the tag, gives every
	 * video enough rate names and clamps the episode. It then finds the episode's first non-empty
	 * stream URL, alerting and returning if there is none, and rewrites URLs to the current site.
	 * Finally it copies only the chosen tag into FactoryUtils.series, swaps in finished downloads
	 * and starts the player for a result. Nothing happens when series is null or has no tags.
	 */
	private void StartVideoActivity(MovieSeries series,MovieDetail detail,int tag, int position, int tm){  
		if (tag < 0){
			tag = 0;
		}

		if (series != null && series.TAG.size() != 0){

				// Example: tag 5 with 3 tags becomes 2.
				if (tag >= series.TAG.size()){
					tag = series.TAG.size() - 1;
				}
			
				String[] ss = {"蓝光", "超清", "高清", "标清"};
				Log.i("HiTVMainActivity ANA", "tagsize=" + series.TAG.size());
				// fill missing rate names so that every m3u entry has a rate
				for (int i = 0; i < series.TAG.size(); i++){
					
					MovieSeriesTAG Tagitem = series.TAG.get(i);
					
					for (int j = 0; j < Tagitem.vitem_list.size(); j++){
						AlbumVideoItem item = Tagitem.vitem_list.get(j);
						int size = item.m3u.size();
						// Example: 3 streams and 1 rate, with detail.rates holding 2, gives
						// detail's two rates plus the third built-in label. From the fifth stream
						// on, Math.min keeps reusing the last label.
						if (size > item.rates.size()){
							item.rates.clear(); 
							for (int k = 0; k < size; k++){
								if (k < detail.rates.size()){
									item.rates.add(detail.rates.get(k));
								}
								else{
									item.rates.add(ss[Math.min(k, ss.length - 1)]);
								}
							}
						}
					}
				}
				
				MovieSeriesTAG Tagitem = series.TAG.get(tag);
				// Example: position -1 gives 0; position 10 with 4 episodes gives 3; an empty
				// episode list gives -1, and nothing is played.
				int realseries = position < 0 ? 0 : position;
				if (position >= Tagitem.vitem_list.size()){
					realseries = Tagitem.vitem_list.size() -1;
				}
				if (realseries >= 0){
					int index = 0;
					String url = "";
					// index stops at the first non-empty URL; if every URL is empty, url stays
					// empty and the alert below is shown.
					while (index < Tagitem.vitem_list.get(realseries).m3u.size()){
						url = Tagitem.vitem_list.get(realseries).m3u.get(index);
						if (url.length() > 0){
							break;
						}
						index++;
					}
					if (url.length() == 0){
						String errorMsg = getResources().getString(R.string.xml_error_3).toString();
						MyAlertDialog dlg = new MyAlertDialog(HiTVMainActivity.this, R.style.MyAlertDialog, 0);
						dlg.setAlertStr(errorMsg);
						dlg.show();
						return;
					}
					int len = Tagitem.vitem_list.size();
					int m3usize = Tagitem.vitem_list.get(realseries).m3u.size();
					// The three v_hmret_3 flags decide whether the blanking loop below runs;
					// ShowDownLoadWidget sets all of them to 1.
					if (CommonDefine.v_hmret_3[0] == 1 && CommonDefine.v_hmret_3[1] == 1 &&
						CommonDefine.v_hmret_3[2] == 1){
					}
					else{
						while (index < len){
							for (int m = 0; m < m3usize; m++){
								Tagitem.vitem_list.get(index).m3u.set(m, "");
							}
							index++;
						}
					}

					// point every remote url at the currently selected site
					for (int j = 0; j < Tagitem.vitem_list.size(); j++){
						// m3usize comes from the chosen episode, so each episode is rewritten only
						// up to that many entries, and the size check covers episodes with fewer.
						for (int k = 0; k < m3usize; k++){
							if (Tagitem.vitem_list.get(j).m3u.size() > k){
								String tmpurl = Tagitem.vitem_list.get(j).m3u.get(k);
								// Paths into the local video cache keep their URL.
								if (tmpurl.indexOf("/hitv/video_cache") >= 0){
									continue;
								}

								// Example: a URL containing the second sitestring root is
								// rewritten to use HTTPSITE in its place, and an absolute URL on
								// any other host is left as it is. A relative "/a.m3u8" becomes
								// HTTPSITE followed by "/a.m3u8".
								int pos = tmpurl.indexOf("http://");
								if (pos >= 0){
									int l;
									for (l = 0; l < sitestring.length; l++){
										pos = tmpurl.indexOf(sitestring[l]);
										if (pos >=0){
											break;
										}
									}

									if(l < sitestring.length){
										String res = CommonDefine.StrReplace(Tagitem.vitem_list.get(j).m3u.get(k), sitestring[l], CommonDefine.HTTPSITE);
										Tagitem.vitem_list.get(j).m3u.set(k, res);
									}
								}
								else{
									String res = CommonDefine.HTTPSITE + tmpurl;
									Tagitem.vitem_list.get(j).m3u.set(k, res);
								}
							}
						}
					}
					// The shared FactoryUtils.series is reset and receives only the chosen tag.
					FactoryUtils.series.clear();
					FactoryUtils.series.TAG.add(series.TAG.get(tag));
					
					if (FactoryUtils.series.TAG.size() == 0 ){
						return;
					}
					CombinedSeries(FactoryUtils.series);
		            Intent intent = new Intent();  
					Bundle bundle = new Bundle(); 
					// For a poster from the video cache the player starts at series 0 with the
					// original position as realSeries; otherwise it gets the clamped episode and
					// realSeries -1.
					if (FactoryUtils.poster.isVideoCache){
						bundle.putInt("series", 0);
						bundle.putInt("selectTAG", tag);
						bundle.putInt("realSeries", position);
					}
					else{
						bundle.putInt("series", realseries);
						bundle.putInt("selectTAG", tag);
						bundle.putInt("realSeries", -1);					
					}
					// Remembered so onActivityResult can write the tag into the poster.
					SeriesTag = tag;
					bundle.putInt("rectm", tm);
					bundle.putSerializable("detail", detail);
					int rate = GetRates();
					bundle.putInt("rates", rate);
			        String cmd = "HiTVMainActivity";
			        bundle.putString("cmd", cmd);
			        int viewlistsize = viewlist2.size();
	            	intent.putExtras(bundle);
	            	intent.setClass(HiTVMainActivity.this, VideoActivity.class);
	            	startActivityForResult(intent,CommonDefine.VIDEORESULT);
				}
		}
	}
	
	/**
	 * Reads the preferred rate from the rates database, where -1 becomes 1.
	 */
	private int GetRates(){
		RatesDBHelper dbHelper = new RatesDBHelper(this,null, 2);
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		int ret = RatesDBHelper.query(db);
		if (ret == -1){
			ret = 1;
		}
		return ret;
	}
	
	/**
	 * Ends the wait for the loading picture: it cancels the download, stops loadingTimer, sets
	 * imagetimeout to 1 and posts 9201 so a deferred page is shown. It runs on the Timer thread,
	 * and the handler moves the display work to the main thread.
	 */
	TimerTask loadingimagetask = new TimerTask() {
		@Override
		public void run() {
			if (imagetask != null){
				imagetask.cancel(true);
			}
			loadingTimer.cancel();
			imagetimeout = 1;
			Message message = new Message();
			message.what = 9201;
			handler.sendMessage(message);
		}
	};
	
	/**
	 * A missing file is skipped, and decode errors are only printed, so the loading layout keeps
	 * its current background.
	 */
	private void SetLoadingPix(String path){
		File file = new File(path);
		Bitmap photobm = null;
		if (file.exists()){
			try{
				photobm = CommonDefine.createOptionsBitmap(loadingimage, path);
				if (photobm != null){
						Drawable drawable = new BitmapDrawable(getResources(), photobm);
						loadingimage.setBackgroundDrawable(drawable);
				}
			}
			catch (Exception e) {   
				e.printStackTrace();
			}  
		}
	}
	
	/**
	 * Any connectivity broadcast sets networkUp, whether the network went up or down; the polling
	 * timer then shows the network dialog on its next failed check.
	 */
	private BroadcastReceiver NetworkStateReceiver = new BroadcastReceiver(){
        @Override
        public void onReceive(Context context, Intent intent){
                String action = intent.getAction();
        	    	    	        	        
    	        if (intent.getAction().equalsIgnoreCase("android.net.conn.CONNECTIVITY_CHANGE")){
    		        networkUp = true;
    	        }
        }
    };
    
    /**
     * Passes every received action to SendMessageToChildView, which acts only when the download
     * view is on top.
     */
    private BroadcastReceiver usbReceiver = new BroadcastReceiver(){
        @Override
        public void onReceive(Context context, Intent intent){
                String action = intent.getAction();
                SendMessageToChildView(action);
        }
    };      
    
    /**
     * Sets the three v_hmret_2 slots from one native value: 128 gives 1, 1, 1; any other value
     * gives 0, 1, 0.
     */
    private void HM8AudioRPCDataNative2() {
        if (HM8Data.HM8V8DataNative() == 128) {
           CommonDefine.v_hmret_2[0] = 1;
           CommonDefine.v_hmret_2[1] = 1;
           CommonDefine.v_hmret_2[2] = 1;
        } else {
           CommonDefine.v_hmret_2[0] = 0;
           CommonDefine.v_hmret_2[1] = 1;
           CommonDefine.v_hmret_2[2] = 0;
        }
    }
    
	
	/**
	 * ShowFavoriteView and the other Show methods share one pattern: clear the frame, build the
	 * view with the handler, add it and push a ViewVector. getBackMessage and the menu key use the
	 * pushed name to recognise the view.
	 */
	private void ShowFavoriteView(){
		contentView.removeAllViews();
		ContainerFavoriteView view = new ContainerFavoriteView(this, handler);
		view.requestFocus();
		contentView.addView(view);
		ViewVector vector = new ViewVector();
		vector.view = view;
		vector.name = "favoriteview";
		vector.type = 9009;
		AddViewToStack(vector);
	}
	
	private void ShowRecordView(){
		contentView.removeAllViews();
		ContainerRecordView view = new ContainerRecordView(this, handler);
		view.requestFocus();
		contentView.addView(view);
		ViewVector vector = new ViewVector();
		vector.view = view;
		vector.name = "recordview";
		vector.type = 9008;
		AddViewToStack(vector);
	}
	
	private void ShowSearchResult(SearchListItem item, String key, SearchList search){
		contentView.removeAllViews();
		ContainerSearchResultView view = new ContainerSearchResultView(this, handler, item, key, search);
		view.requestFocus();
		contentView.addView(view);
		ViewVector vector = new ViewVector();
		vector.view = view;
		vector.name = "searchresult";
		vector.type = 9007;
		AddViewToStack(vector);
	}
	
	private void ShowHotSearch(SearchList searchList){
		contentView.removeAllViews();
		ContainerHotSearchView mView = new ContainerHotSearchView(this, handler, searchList); 
		mView.requestFocus();
		contentView.addView(mView);
		ViewVector vector = new ViewVector();
		vector.view = mView;
		vector.name = "hotsearch";
		vector.type = 9006;
		AddViewToStack(vector);
	}
	
	/**
	 * Pushed as downloadwidget, the name usbReceiver forwards media events to. It also sets all
	 * three v_hmret_3 flags, which StartVideoActivity reads.
	 */
	private void ShowDownLoadWidget()
	{
		contentView.removeAllViews();
		ContainerDownLoadView view = new ContainerDownLoadView(this, handler);
		contentView.addView(view);
		ViewVector vector = new ViewVector();
		vector.view = view;
		vector.name = "downloadwidget";
		vector.type = 9004;
		AddViewToStack(vector);
		CommonDefine.v_hmret_3[0] = 1;
		CommonDefine.v_hmret_3[1] = 1;
		CommonDefine.v_hmret_3[2] = 1;
	}
	/**
	 * Shows the page parsed into C_View. An err of -1 means success, and the page name then
	 * selects content, movie, info or popular, each pushed with type 9004. An empty name shows
	 * nothing new; an unknown name clears the frame and pushes nothing. Error codes 105, 501, 502,
	 * 505 and 510 go to DownFileError, and any other code to FactoryDownFileError.
	 */
	private void ShowContainerView(){			
		if (C_View.err == -1){
			String name = C_View.name;
			// The site logo is matched before the name check, so CommonDefine.site is updated even
			// when no view is shown.
			MatchSiteLogo(C_View.logo);
			if (name == null || name.length() == 0){
				return;
			}
			contentView.removeAllViews();
			if (name.equals("content")){
				ContainerView view = new ContainerView(this, handler, C_View);
				contentView.addView(view);
				ViewVector vector = new ViewVector();
				vector.view = view;
				vector.name = "content";
				vector.type = 9004;
				AddViewToStack(vector);
			}
			else if (name.equals("movie")){
					ContainerMovieView view = new ContainerMovieView(this, handler, C_View);
					contentView.addView(view);
					ViewVector vector = new ViewVector();
					vector.view = view;
					vector.name = "movie";
					vector.type = 9004;
					AddViewToStack(vector);		
			}
			else if (name.equals("info")){				
				ContainerInfoView view = new ContainerInfoView(this, handler, C_View, appType);
				contentView.addView(view);
				ViewVector vector = new ViewVector();
				vector.view = view;
				vector.name = "info";
				vector.type = 9004;
				AddViewToStack(vector);
			}
			else if (name.equals("popular")){				
				ContainerPopularView view = new ContainerPopularView(this, handler, C_View);
				contentView.addView(view);
				ViewVector vector = new ViewVector();
				vector.view = view;
				vector.name = "popular";
				vector.type = 9004;
				AddViewToStack(vector);
			}
		}
		else{
			contentView.removeAllViews();
			int errVal = C_View.err; 
			switch (errVal){
			case 105:
			case 501:
			case 502:
			case 505:
			case 510:
				DownFileError(errVal);
				break;
			default:
				FactoryDownFileError(errVal);		
			}
		}
	}
	
	private void ShowMyHiTVView(){
		contentView.removeAllViews();
		MyHiTVView view = new MyHiTVView(this, handler);
    	contentView.addView(view);

		ViewVector vector = new ViewVector();
		vector.view = view;
		vector.name = "myHiTV";
		vector.type = 9108;
		AddViewToStack(vector);
	}
	
	/**
	 * A view with the same name on top is replaced rather than stacked. Example: [content, movie]
	 * plus a movie stays [content, movie] with the new movie on top; adding info gives [content,
	 * movie, info].
	 */
	private void AddViewToStack(ViewVector vector){
		int len = viewlist2.size();
		if (len == 0){
			viewlist2.add(vector);
		}
		else if (len > 0){
			// a view of the same kind on top is replaced instead of stacked
			ViewVector top = viewlist2.get(len - 1);
			if (top.name.equals(vector.name)){
				viewlist2.remove(len - 1);
				viewlist2.add(vector);
			}
			else{
				viewlist2.add(vector);
			}
		}
	}
	/**
	 * Pops the top view and re-shows the one beneath it; an empty stack, before or after the pop,
	 * restores the control bar and finishes. Views are re-attached, not rebuilt, so they keep
	 * their state, and resetFocus puts the cursor back.
	 */
	private void getBackMessage(){
		if (viewlist2.size() == 0 )
		{
			System.gc();
				OpenControlBar();
			Finish();
		}
		else{
			// When a focus view was saved, focus goes back to it instead of to the view's own
			// resetFocus, and the saved reference is cleared.
			if (menuPreFocusView != null){
				viewlist2.remove(viewlist2.size() - 1);				
				if (viewlist2.size() == 0 ){
					System.gc();
						OpenControlBar();
					Finish();
				}
				else{
					contentView.removeAllViews();
					View view = viewlist2.get(viewlist2.size() - 1).view;
					int type = viewlist2.get(viewlist2.size() - 1).type;	
					String name = viewlist2.get(viewlist2.size() - 1).name;
					contentView.addView(view);
					menuPreFocusView.setFocusable(true);
					menuPreFocusView.requestFocus();
					menuPreFocusView = null;
				}
			}
			else{
				viewlist2.remove(viewlist2.size() - 1);
				if (viewlist2.size() == 0){
					System.gc();
				
						OpenControlBar();
					Finish();
				}
				else{
					contentView.removeAllViews();
					View view = viewlist2.get(viewlist2.size() - 1).view;
					int type = viewlist2.get(viewlist2.size() - 1).type;
					String name = viewlist2.get(viewlist2.size() - 1).name;
					
					// A view still attached to a parent cannot be added again, because addView
					// would throw IllegalStateException, so it is only logged.
					if (view.getParent() != null){
						Log.i("HiTVMainActivity ANA", "parent != null!!!!!!!!!!!!!!!!!!!!!!");
					}
					else{
						contentView.addView(view);
					}
					// resetFocus is chosen by stack name; a view named downloadwidget or any other
					// unlisted name gets no focus reset.
					if (name.equalsIgnoreCase("content")){
						((ContainerView)view).resetFocus();
					}
					else if (name.equalsIgnoreCase("movie")){
						((ContainerMovieView)view).resetFocus();
					}
					else if (name.equalsIgnoreCase("info")){
						((ContainerInfoView)view).resetFocus();
					}
					else if (name.equalsIgnoreCase("popular")){
						((ContainerPopularView)view).resetFocus();
					}	
					else if (name.equalsIgnoreCase("hotsearch")){
						((ContainerHotSearchView)view).resetFocus();
					}
					else if (name.equalsIgnoreCase("searchresult")){
						((ContainerSearchResultView)view).resetFocus();
					}
					else if (name.equalsIgnoreCase("recordview")){
						((ContainerRecordView)view).resetFocus();
					}
					else if (name.equalsIgnoreCase("favoriteview")){
						((ContainerFavoriteView)view).resetFocus();
					}
					else if (name.equalsIgnoreCase("myHiTV")){
						((MyHiTVView)view).resetFocus();
					}
				}
			}
		}
    }
	
	/**
	 * Clears CommonDefine.site and logovalue, then finds the first SiteListStrUrl entry equal to
	 * logo, ignoring case, and stores the matching SiteListStr name and its index. With no match
	 * they stay empty and -1.
	 */
	private void MatchSiteLogo(String logo){
		CommonDefine.site = "";
		CommonDefine.logovalue = -1;
		for (int i = 0; i < CommonDefine.SiteListStr.length; i++){
			if (logo.equalsIgnoreCase(CommonDefine.SiteListStrUrl[i])){				
				CommonDefine.site = CommonDefine.SiteListStr[i];
				CommonDefine.logovalue = i;
				break;
			}
		}
	}
	/**
	 * Resets the shared view stack and the local poster list.
	 */
	private void ClearAllStruct(){
		viewlist2.clear();
		posterlist.clear();
	}
	
	private void Finish(){
		finish();
	}
	
	// replace the first m3u url by the local file of a finished download
	private void CombinedSeries(MovieSeries series){
		// Only the first URL of each episode is compared with each download's URL, ignoring case,
		// and only a download with state 3 supplies its play path. An episode with no URLs is
		// compared as an empty string. With no downloads, nothing changes.
		DLManageOperate operate = new DLManageOperate(this);
		List<cVideoData> vDataList = operate.QueryVideoList();
		int vDatalen = vDataList.size();
		if (vDatalen != 0){
			int sLen = series.TAG.size();
			for (int i = 0; i < sLen; i++){
				MovieSeriesTAG tag = series.TAG.get(i);
				int videoLen = tag.vitem_list.size();
				for (int j = 0; j < videoLen; j++){
					AlbumVideoItem vitem = tag.vitem_list.get(j);
					String m3u = "";
					if (vitem.m3u.size() > 0){
						m3u = vitem.m3u.get(0);
					}
					for (int k = 0; k < vDatalen; k++){
						cVideoData vData = vDataList.get(k);
						String playPath = vData.GetPlayPath();
						if (m3u.equalsIgnoreCase(vData.m_DownloadURL)){
							if (vData.m_State == 3){
								vitem.m3u.set(0, playPath);
							}
						}
					}
				}
			}
		}
	}
	
	/**
	 * Media and package events reach only a download view on top; any other top view, or an empty
	 * stack, ignores them.
	 */
	private void SendMessageToChildView(String action){
		if (viewlist2.size() == 0){
			return;
		}
		ViewVector vector = viewlist2.get(viewlist2.size() - 1);
		if (vector.name.equalsIgnoreCase("downloadwidget")){
			((ContainerDownLoadView)vector.view).UsbStateChange(action);
		}
	}
	
	/**
	 * Each lookup sits in its own try, so one failure leaves only that value unset. Every null is
	 * then replaced by an empty string, so the URLs built in init and for message 1102 never
	 * contain null. MACHINETYPE becomes 1 only for the exact, case-sensitive chipset and OS pair
	 * checked at the end.
	 */
	private void getDeviceInfo(){
	    try {
	    CommonDefine.AppVer = "" + getVerCode();
	    } catch (Exception s) {;}
		
	    try {
	    CommonDefine.MACAddress = DeviceInfo.getMac();
	    } catch (Exception s) {;}        

	    try {
	    CommonDefine.HM = DeviceInfo.getPid();
	    } catch (Exception s) {;}

	    try {
	    CommonDefine.DevVer = DeviceInfo.getVersionNumber();
	    } catch (Exception s) {;}

        try {
         CommonDefine.OS = DeviceInfo.getOSType();
        } catch (Exception s) {;}
    
	    try {
	    CommonDefine.ChipSet = DeviceInfo.getChipsetType();
	    } catch (Exception s) {;}

        try {
         CommonDefine.Boot = DeviceInfo.getHM3();
        } catch (Exception s) {;}
        
	    Log.i("HiTVMainActivity ANA", "Devver = " + CommonDefine.DevVer + " mac = " + CommonDefine.MACAddress + " HM=" + CommonDefine.HM);
	    Log.i("HiTVMainActivity ANA", "os = " + CommonDefine.OS + " chipset=" + CommonDefine.ChipSet);
	    
	    if (CommonDefine.AppVer == null){
		 	CommonDefine.AppVer = "";
	    }
		 
	    if (CommonDefine.MACAddress == null){
		  	CommonDefine.MACAddress = "";
	    }
		 
		if (CommonDefine.MSN == null){
			CommonDefine.MSN = "";
		}
		 
		if (CommonDefine.HM == null){
		   	CommonDefine.HM = "";
		}
		
		if (CommonDefine.DevVer == null){
		    CommonDefine.DevVer = "";
		}
					
        if (CommonDefine.OS == null){
            CommonDefine.OS = "";	
        }
        
        if (CommonDefine.ChipSet == null){
            CommonDefine.ChipSet = "";	
        }
        
        if (CommonDefine.Boot == null){
            CommonDefine.Boot = "";	
        }
        
        if (CommonDefine.ChipSet.equals("Hi3718CV100") && CommonDefine.OS.equals("yunos")){
            CommonDefine.MACHINETYPE = 1;
        }
}
	
	/**
	 * Returns the installed package's versionCode, or 0 when the lookup fails.
	 */
	private int getVerCode( ){
		int versioncode = 0 ;
		try {
		PackageManager pm = getPackageManager();
		PackageInfo pi = pm.getPackageInfo(getPackageName() ,0 );
			versioncode = pi.versionCode;
		} catch (Exception e) {
		}
		return versioncode;
	}
}
