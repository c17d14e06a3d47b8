/*
 * Shows the detail page for one title as a FrameLayout, filled from the MovieDetail carried by a
 * ChildView, with play, favorite and download buttons. During construction it looks up the
 * favorites and play-record stores by the onSelect of the shared FactoryUtils.poster, copies the
 * stored series, time and tag into that poster, and sets the button labels and backgrounds from
 * the result. Clicks and D-pad presses at the edges of the button row go out as messages to the
 * handler the owner passed in. The poster image downloads in an AsyncTask, and its path goes
 * through m_handler so the bitmap is set in handleMessage. The owner calls setSeries afterwards to
 * set the rating icon and, in movies mode, whether the title is already in the video cache.
 */
package com.obderix.factory.childview;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.obderix.factory.XMLClass.ChildView;
import com.obderix.factory.XMLClass.MovieDetail;
import com.obderix.factory.XMLClass.MovieSeries;
import com.obderix.factory.util.FactoryUtils;
import com.obderix.hitv.activity.R;
import com.obderix.hitv.comclass.PosterItem;
import com.obderix.hitv.databases.ContentProviderOperate;
import com.obderix.hitv.requestInternet.DownFileHelper;
import com.obderix.hitv.util.CommonDefine;
import com.obderix.hitv.videocache.data.cVideoData;
import com.obderix.hitv.videocache.db.DLManageOperate;
import com.obderix.hitv.view.MyAlertDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class DetailView extends FrameLayout {
  
    private Context context = null;
    /**
     * Owner's handler; every outgoing request (back, play, download, D-pad edge) is posted here.
     */
    private Handler handler = null;
    public Button btn_play = null;
    public Button btn_favorite = null;
    public Button btn_download = null;
    
    private ImageView poster_img = null;
    private ImageView rates_img = null;
    private TextView textview1 = null;
    private TextView textview2 = null;
    private TextView textview3 = null;
    private TextView textview4 = null;
    private TextView textview5 = null;
    private TextView textview6 = null;
    private TextView textview7 = null;
    private MovieDetail detail = null;
    
    private View tmpFocusView = null;
    
    /**
     * Each of these flags holds 0 or 1; isFavorite also picks which favorite background pair the
     * focus listener uses.
     */
    private int isFavorite = 0;
    private int isPlayRec  = 0;
    private int isMovies = 0;
    
    private DLManageOperate operate = null;
    private MovieSeries movieSeries = null;
    /**
     * Set to 1 when the series' first m3u URL is found in the download database, or when a
     * download is requested in movies mode; it picks which download background pair the focus
     * listener uses.
     */
    private int inVideoCache = 0;
    
    /**
     * A Handler built with no Looper argument binds to the Looper of the thread that constructs
     * this view, so handleMessage and its poster update run on that thread.
     */
    private Handler m_handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what){
            case 9200:
            {
                String pix = msg.getData().getString("pix");
                // Only a path that exists is decoded; otherwise the placeholder poster set in the
                // constructor stays.
                if(new File(pix).exists()){
                    try {
                        Bitmap photobm = CommonDefine.createOptionsBitmap(poster_img, pix);
                        // A null bitmap leaves whatever image is already shown.
                        if(photobm != null){
                            poster_img.setImageBitmap(photobm);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        // A failed decode puts back the default drawable.
                        poster_img.setImageResource(R.drawable.obderix);
                    }
                }
            }
                break;
                default:
                    break;
            }
        }
    };

    public DetailView(Context _context) {
        super(_context);
        // This constructor only refreshes the shared v_hmret_3 flags; no layout is inflated and no
        // buttons exist.
        setVHMret();
    }

    public DetailView(Context _context, Handler _handler, ChildView childview, int _isMovies) {
        super(_context);
        this.context = _context;
        this.handler = _handler;
        // childview.object must be a MovieDetail, or the cast throws ClassCastException.
        this.detail  = (MovieDetail)childview.object;
        this.isMovies = _isMovies;
        View v = null;
        // isMovies == 1 selects the movies layout; any other value uses the general layout.
        if(isMovies == 1){
            v = LayoutInflater.from(context).inflate(R.layout.factory_detail_movies, null, false);  
        }else{
            v = LayoutInflater.from(context).inflate(R.layout.factory_detail, null, false);  
        }
        addView(v);
        
        // setVHMret runs before any click so the favorite branch reads current v_hmret_3 values.
        // Both lookups then run in order and may each overwrite recseries, rectm and tag on
        // FactoryUtils.poster; when a title is in both stores, the play-record values win because
        // GetPlayRec runs second.
        setVHMret();
        isFavorite = GetFavorites();
        isPlayRec  = GetPlayRec();
        // Created even when detail is null; setSeries queries it later.
        operate = new DLManageOperate(context);
        // With a null detail none of the views are looked up and no listeners are attached.
        if(detail != null){
            poster_img = (ImageView)v.findViewById(R.id.posterimg);
            textview1 = (TextView)v.findViewById(R.id.textview1);
            textview2 = (TextView)v.findViewById(R.id.textview2);
            textview3 = (TextView)v.findViewById(R.id.textview3);
            textview4 = (TextView)v.findViewById(R.id.textview4);
            textview5 = (TextView)v.findViewById(R.id.textview5);
            textview6 = (TextView)v.findViewById(R.id.textview6);
            textview7 = (TextView)v.findViewById(R.id.textview7);
            rates_img = (ImageView)v.findViewById(R.id.ratesimg);
            poster_img.setImageResource(R.drawable.obderix);
            
            if(detail.title != null){
                textview1.setText(detail.title);
            }
            if(detail.director != null){
                // The label is wrapped in a grey font tag and the value is appended as-is, so
                // Html.fromHtml also parses any markup inside the value. The same pattern repeats
                // for each field below, each set only when its value is non-null.
                String txt2 = "<font color='#C8C8C8'>"+this.getResources().getString(R.string.filmdrector).toString()+"</font>"+detail.director;
                textview2.setText(Html.fromHtml(txt2));
            }
            if(detail.actor != null){
                String txt3 = "<font color='#C8C8C8'>"+this.getResources().getString(R.string.filmactor).toString()+"</font>"+detail.actor;
                textview3.setText(Html.fromHtml(txt3));
            }
            if(detail.total != null){
                String txt4 = "<font color='#C8C8C8'>"+this.getResources().getString(R.string.filmvlistsize).toString()+"</font>"+detail.total;
                textview4.setText(Html.fromHtml(txt4));
            }
            if(detail.year != null){
                String txt5 = "<font color='#C8C8C8'>"+this.getResources().getString(R.string.filmyear).toString()+"</font>"+detail.year;
                textview5.setText(Html.fromHtml(txt5));
            }
            if(detail.area != null){
                String txt6 = "<font color='#C8C8C8'>"+this.getResources().getString(R.string.filmarea).toString()+"</font>"+detail.area;
                textview6.setText(Html.fromHtml(txt6));
            }
            if(detail.des != null){
                String txt7 = "<font color='#C8C8C8'>"+this.getResources().getString(R.string.filmdes).toString()+"</font>"+detail.des;
                textview7.setText(Html.fromHtml(txt7));
            }
            
            // findViewById on this FrameLayout searches its children, so it finds the buttons
            // inside the inflated layout v.
            btn_play = (Button)findViewById(R.id.play);
            btn_favorite = (Button)findViewById(R.id.favorite);
            btn_download = (Button)findViewById(R.id.download);
            String text = null;
            // The initial backgrounds use the unfocused ("off") variants because focus goes to the
            // play button below.
            if(isFavorite == 1){
                text = getResources().getString(R.string.cancelfavorite);
                btn_favorite.setText(text);
                btn_favorite.setBackgroundResource(R.drawable.onfav_fav_off);
            }else {
                text = getResources().getString(R.string.favorite);
                btn_favorite.setText(text);
                btn_favorite.setBackgroundResource(R.drawable.onfav_off);
            }
            // Only the label changes; with no play record the layout's own text stays.
            if(isPlayRec == 1){
                text = getResources().getString(R.string.continueplay);
                btn_play.setText(text);
            }

            btn_play.requestFocus();
            btn_play.setFocusable(true);
            // tmpFocusView is only ever set to btn_play, so setFocus always returns focus to play.
            tmpFocusView = btn_play;
            btn_play.setOnClickListener(onClickListener);
            btn_favorite.setOnClickListener(onClickListener);
            btn_download.setOnClickListener(onClickListener);
            btn_play.setOnKeyListener(ButtonOnKeyDown);
            btn_favorite.setOnKeyListener(ButtonOnKeyDown);
            btn_download.setOnKeyListener(ButtonOnKeyDown);
            // Only favorite and download get a focus listener, since only their backgrounds depend
            // on state; play keeps its layout background.
            btn_favorite.setOnFocusChangeListener(ButtonOnFocusChange);
            btn_download.setOnFocusChangeListener(ButtonOnFocusChange);
            
            // After about 300 ms a background thread posts message 1102 to m_handler; if it is
            // interrupted it prints the trace and posts nothing.
            new Thread(){
                @Override
                public void run() {
                    try {
                        sleep(300);
                        System.out.println("////Thread is running.");
                        Message message = new Message();
                        message.what = 1102;
                        m_handler.sendMessage(message);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }.start();
            
            // download the poster in the background, then show it via m_handler
            String savefile = "/var/curr_data/pic/info.png";
            // Every DetailView saves its poster to this same fixed path, so a later download
            // overwrites the file of an earlier one.
            new GetImageTask().execute(detail.pic, savefile);
        }   
    }
    
    /**
     * Posts 9300 to the owner's handler; used for the Back key and after a favorite toggle.
     */
    private void SendBackMessage(){
        Message message = new Message();  
        message.what = 9300; 
        handler.sendMessage(message);  
    }

    private OnClickListener onClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            Button btn = (Button)v;
            
            switch(btn.getId()){
            case R.id.play:
            {
                // Parses tag, series and resume time from the shared poster, which GetFavorites or
                // GetPlayRec may have filled; a non-numeric string throws NumberFormatException.
                int tag = Integer.parseInt(FactoryUtils.poster.tag);
                int series = Integer.parseInt(FactoryUtils.poster.recseries);
                int rectm = Integer.parseInt(FactoryUtils.poster.rectm);                
                FactoryUtils.SendOnPlayMessage(handler, tag, series, rectm);
            }
                break;
            case R.id.favorite:
            {
                // Adding uses the "fav_on" background because the button has focus when clicked;
                // DelFavoritesHeadData runs after the insert, so the new row counts toward the 50
                // limit.
                if(isFavorite == 0){
                    ContentProviderOperate.insert(context, CommonDefine.FAVORITE, FactoryUtils.poster);
                    FactoryUtils.SendInsertFavRecoderBroadcast(context, FactoryUtils.poster);
                    String text = getResources().getString(R.string.cancelfavorite);
                    btn_favorite.setText(text);
                    btn_favorite.setBackgroundResource(R.drawable.onfav_fav_on);
                    DelFavoritesHeadData();
                    isFavorite = 1;
                    // The back message is skipped only when all three v_hmret_3 entries are 1; for
                    // example {1,1,0} still sends it.
                    if(!(CommonDefine.v_hmret_3[0] == 1 && CommonDefine.v_hmret_3[1] == 1 && CommonDefine.v_hmret_3[2] == 1))
                    	 SendBackMessage(); 
                }else {
                    // Removing mirrors adding: delete the row, broadcast the deletion, clear the
                    // flag and show the focused non-favorite background.
                    ContentProviderOperate.delete(context, CommonDefine.FAVORITE, FactoryUtils.poster);
                    FactoryUtils.SendDelFavRecoderBroadcast(context, FactoryUtils.poster);
                    isFavorite = 0;
                    String text = getResources().getString(R.string.favorite);
                    btn_favorite.setText(text);
                    btn_favorite.setBackgroundResource(R.drawable.onfav_on);
                    if(!(CommonDefine.v_hmret_3[0] == 1 && CommonDefine.v_hmret_3[1] == 1 && CommonDefine.v_hmret_3[2] == 1))
           	      SendBackMessage(); 
                }
            }
                break;
            case R.id.download:
                {
                    // A result of 0 or 2 from StorageIsFull shows the storage-full dialog; the
                    // break at the end of that block leaves the switch, so no download message is
                    // sent.
                    int value = CommonDefine.StorageIsFull("/mnt/sdcard/");
                    if(value == 0 || value == 2){
                        String text = getResources().getString(R.string.storageisfull);
                        MyAlertDialog myAlterDialog = new MyAlertDialog(context, R.style.MyAlertDialog, 0);
                        myAlterDialog.setAlertStr(text);
                        myAlterDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                            }});
                        myAlterDialog.show();
                        break;
                    }
                    
                    Message message = new Message();
                    // Any other storage result posts 9314 to the owner's handler to request the
                    // download.
                    message.what = 9314;
                    handler.sendMessage(message);
                    
                    // Only in movies mode is the button marked as cached; in the general layout
                    // inVideoCache stays unchanged.
                    if(isMovies == 1){
                        btn_download.setBackgroundResource(R.drawable.ondown_down_on);
                        inVideoCache = 1;
                    }
                } 
                break;
            }
        }
    };
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Adds nothing; key handling for the buttons is in ButtonOnKeyDown.
        return super.onKeyDown(keyCode, event);
    }
    
    /**
     * Does nothing when the view was built without a detail, since tmpFocusView stays null.
     */
    public void setFocus(){
        if(tmpFocusView != null){
            tmpFocusView.requestFocus();
            tmpFocusView.setFocusable(true);
        }
    }
  
    /**
     * Handles only ACTION_DOWN. Back is always consumed and sends 9300. Down is always forwarded.
     * Right is forwarded only from the rightmost visible button, and Left only from play. Any
     * other press returns false so default focus moves between buttons; for example, Right on play
     * returns false and focus moves on to favorite.
     */
    private OnKeyListener ButtonOnKeyDown = new OnKeyListener(){
        public boolean onKey(View v, int keyCode, KeyEvent event){
            int action = event.getAction();
            if(action == KeyEvent.ACTION_DOWN){
                 if(keyCode == KeyEvent.KEYCODE_BACK){
                     SendBackMessage();
                     return true;
                 }else if(keyCode == KeyEvent.KEYCODE_DPAD_DOWN){
                     FactoryUtils.SendDownKeyDown(handler, "DetailView");
                     return true;
                 }else if(keyCode == KeyEvent.KEYCODE_DPAD_RIGHT){
                     // When the download button is hidden, favorite is the rightmost button and
                     // takes the Right edge instead.
                     if(btn_download.getVisibility() == View.VISIBLE){
                         if(v.getId() == btn_download.getId()){
                             FactoryUtils.SendRightKeyDown(handler, "DetailView");
                             return true;
                         }
                     }else {
                         if(v.getId() == btn_favorite.getId()){
                             FactoryUtils.SendRightKeyDown(handler, "DetailView");
                             return true;
                        }
                     }
                 }else if(keyCode == KeyEvent.KEYCODE_DPAD_LEFT){
                     if(v.getId() == btn_play.getId()){
                         FactoryUtils.SendLeftKeyDown(handler, "DetailView");
                         return true;
                    }
                 }
            }
            return false;
        }
    };
    
    private OnFocusChangeListener ButtonOnFocusChange = new OnFocusChangeListener(){
        @Override
        public void onFocusChange(View view, boolean hasFocus) {
            // Each button's background is chosen from two inputs, focus and its state flag, giving
            // four drawables per button.
            Button bt = (Button)view;
            
            switch(bt.getId()){
                case R.id.favorite:
                {
                    if(hasFocus){
                        if(isFavorite == 1){
                            btn_favorite.setBackgroundResource(R.drawable.onfav_fav_on);
                        }else {
                            btn_favorite.setBackgroundResource(R.drawable.onfav_on);
                        }
                    }else {
                        if(isFavorite == 1){
                            btn_favorite.setBackgroundResource(R.drawable.onfav_fav_off);
                        }else {
                            btn_favorite.setBackgroundResource(R.drawable.onfav_off);
                        }
                    }
                }
                    break;
                case R.id.download:
                {
                    if(hasFocus){
                        if(inVideoCache == 1){
                            btn_download.setBackgroundResource(R.drawable.ondown_down_on);
                        }else {
                            btn_download.setBackgroundResource(R.drawable.ondown_on);
                        }
                    }else {
                        if(inVideoCache == 1){
                            btn_download.setBackgroundResource(R.drawable.ondown_down_off);
                        }else {
                            btn_download.setBackgroundResource(R.drawable.ondown_off);
                        }
                    }
                }
                    break;
                default:
                    break;
            }
        }
    };
    
    // once more than 50 favorites are stored, drop the oldest one
    private int DelFavoritesHeadData(){
        // Reads the whole favorites list. With more than 50 rows the head row is deleted, and the
        // broadcast names list element 0 as the removed item. The return value is always 0 and the
        // caller ignores it.
        List<PosterItem> list = new ArrayList<PosterItem>();
        ContentProviderOperate.query(context, CommonDefine.FAVORITE, list);
        if(list.size() > 50){
            ContentProviderOperate.delete_headdata(context, CommonDefine.FAVORITE);
            PosterItem item = list.get(0);
            FactoryUtils.SendDelFavRecoderBroadcast(context, item);
        }
        return 0;
    }
    
    /**
     * v_hmret_3[1] and [2] both become 1 only if all three v_hmret_2 entries are 1, and
     * v_hmret_3[0] becomes 1 only if all three v_hmret_1 entries are 1. So, as set here, the check
     * in the favorite branch is true only when all six source entries are 1.
     */
    private void setVHMret(){
    	if((CommonDefine.v_hmret_2[0] == 1 &&  CommonDefine.v_hmret_2[1] == 1 && CommonDefine.v_hmret_2[2] == 1)){
    	      CommonDefine.v_hmret_3[1] = 1;
    	      CommonDefine.v_hmret_3[2] = 1;
    	    }else{
    	      CommonDefine.v_hmret_3[1] = 0;
    	      CommonDefine.v_hmret_3[2] = 0;
    	    }
    	
    	if(CommonDefine.v_hmret_1[0] == 1 && CommonDefine.v_hmret_1[1] == 1 && CommonDefine.v_hmret_1[2] == 1) {
            CommonDefine.v_hmret_3[0] = 1;              
          }else{
              CommonDefine.v_hmret_3[0] = 0;            
          }
    }
    
    /**
     * Scans favorites in query order and stops at the first row whose onSelect equals the shared
     * poster's; on a match it copies series, time and tag into that poster and returns 1,
     * otherwise 0. An empty list returns 0.
     */
    private int GetFavorites(){
        int ret = 0;
        List<PosterItem> list = new ArrayList<PosterItem>();
        ContentProviderOperate.query(context, CommonDefine.FAVORITE, list);
        if(list.size() != 0){
            for(int i=0; i<list.size(); i++){
                PosterItem item = list.get(i);
                if(item.onSelect.equals(FactoryUtils.poster.onSelect)){ 
                    FactoryUtils.poster.recseries = item.recseries;
                    FactoryUtils.poster.rectm = item.rectm;
                    FactoryUtils.poster.tag = item.tag;
                    ret = 1;
                    break;
                }
            }
        }
        return ret;
    }
    
    /**
     * Same scan as GetFavorites over the play-record store; a match makes the play button read
     * "continue play".
     */
    private int GetPlayRec(){
        int ret = 0;
        List<PosterItem> list = new ArrayList<PosterItem>();
        ContentProviderOperate.query(context, CommonDefine.PLAYREC, list);
        if(list.size() != 0){
            for(int i=0; i<list.size(); i++){
                PosterItem item = list.get(i);
                if(item.onSelect.equals(FactoryUtils.poster.onSelect)){ 
                    FactoryUtils.poster.recseries = item.recseries;
                    FactoryUtils.poster.rectm = item.rectm;
                    FactoryUtils.poster.tag = item.tag;
                    ret = 1;
                    break;
                }
            }
        }
        return ret;
    }
    
    /**
     * Changes only the label and focus; isPlayRec is not updated. Needs btn_play, so it needs a
     * view built with a non-null detail.
     */
    public void refreshView(){
        String text = getResources().getString(R.string.continueplay);
        btn_play.setText(text);
        btn_play.requestFocus();
        btn_play.setFocusable(true);
    }

    class GetImageTask extends AsyncTask<String, String, String>{
        @Override
        protected String doInBackground(String... params) {
            String path = "";
            try {
                path = DownFileHelper.downFile(params[0], params[1]);
            } catch (Exception e) {
            }
            
            return path;
        }
        @Override
        protected void onPostExecute(String result) {
            // onPostExecute runs on the UI thread; the path is passed on as message 9200 so
            // m_handler checks the file and decodes it.
            if(result.length() != 0){
                Message message = new Message();  
                message.what = 9200;
                Bundle mBundle = new Bundle();  
                mBundle.putString("pix",result);
                message.setData(mBundle);
                m_handler.sendMessage(message); 
            }
        }
    }
    
    /**
     * Needs setSeries to have set movieSeries and the constructor to have found rates_img. It
     * looks only at the first tag's first item: a rates list of 3 or more entries shows rates1,
     * while 0 to 2 entries clear the background. An empty tag or item list returns early and
     * leaves the icon as it was.
     */
    private void setRates(){
        int tagLen = 0;
        int itemSer = 0;

        tagLen = movieSeries.TAG.size();
        if(tagLen == 0) return;
        
        itemSer = movieSeries.TAG.get(0).vitem_list.size();
        if(itemSer == 0) return;
        
        int len = movieSeries.TAG.get(0).vitem_list.get(0).rates.size();
        if(len > 2){
            rates_img.setBackgroundResource(R.drawable.rates1);
        }else{
            rates_img.setBackgroundDrawable(null);
        }
    }
    
    /**
     * Changes only the flag read by later clicks and by setSeries; the layout inflated in the
     * constructor stays the same.
     */
    public void setMoviesLabel(int _isMovies){
        this.isMovies = _isMovies;
    }
    
    /**
     * Sets the series and rating icon first. In movies mode it then checks the first m3u of the
     * first item, returning early at any empty level.
     */
    public void setSeries(MovieSeries inSeries){
        this.movieSeries = inSeries;
        setRates();
        
        if(isMovies == 1){
            int taglen = movieSeries.TAG.size();
            if(taglen != 0){
                int serieslen = movieSeries.TAG.get(0).vitem_list.size();
                if(serieslen != 0){
                    int m3ulen = movieSeries.TAG.get(0).vitem_list.get(0).m3u.size();
                    if(m3ulen == 0) return;
                    String m3u = movieSeries.TAG.get(0).vitem_list.get(0).m3u.get(0);
                    if(m3u.indexOf("http://") != 0){
                        m3u = CommonDefine.VIDEOCACHEHTTPSITE + m3u;
                    }
                    cVideoData cVData = operate.QueryVideoByDownloadURL(m3u);
                    // A cached entry shows the unfocused "down" background, matching what the
                    // focus listener shows for inVideoCache == 1 when focus leaves.
                    if(cVData != null){
                        btn_download.setBackgroundResource(R.drawable.ondown_down_off);
                        inVideoCache = 1;
                    }else{
                        btn_download.setBackgroundResource(R.drawable.ondown_off);
                        inVideoCache = 0;
                    }
                }
            }
        }
        
    }
}
