/*
 * A focusable tile that shows a title over a poster image, with the image drawn as the background
 * of an inner ImageView. setData stores a HiView and shows its title. When its onSelect matches
 * one of three provider URIs, it calls GetBitmap to count and picture records from the content
 * provider. It then loads the item's own pic from a cached PNG under /var/curr_data/pic,
 * downloading it on an AsyncTask when the file is missing. Every image path ends in setBitmap on
 * the UI thread, so whichever image arrives last is the one shown. BACK sends message 9300 to the
 * Handler given to setHandler, so that handler must be set before the view can take key events.
 */
package com.obderix.factory.childview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.obderix.factory.XMLClass.HiView;
import com.obderix.factory.util.FactoryUtils;
import com.obderix.hitv.activity.R;
import com.obderix.hitv.comclass.PosterItem;
import com.obderix.hitv.databases.ContentProviderOperate;
import com.obderix.hitv.requestInternet.DownFileHelper;
import com.obderix.hitv.util.CommonDefine;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class HiImageButton extends FrameLayout {
	Context m_context;
	private ImageView image;
	private TextView textview;
	private FrameLayout frame;
	/**
	 * Set by GetBitmap when its last flag is 1, to the final record the provider query returned.
	 */
	private PosterItem lastPosterItem;
	public HiView vData;
	public int m_status = 0;
	public int isSelect = 0;
	public String m_str = "";
	/**
	 * Holds whatever was last passed to setBitmap, including null.
	 */
	public Bitmap bitmap = null;
	private Handler handler = null;

	private int notdraw = 0;
	
	private int bit_w = 120;
	private int bit_h = 170;
	private int line = 0;
	private Bitmap desbitmap = null;
	public HiImageButton(Context context) {
		super(context);
		m_context=context;
		init();
	}
	public HiImageButton(Context context, AttributeSet attrs) {
		super(context, attrs); 
		m_context = context;
		init();
	}
	
	public HiImageButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		m_context = context;
		init();
	}
	private void init(){

		 // Inflated without a parent, so the layout root's layout_* attributes are not applied;
		 // addView then gives it default FrameLayout params.
		 View view = LayoutInflater.from(m_context).inflate(R.layout.factory_hiimagebutton, null, false);
         addView(view);
         image = (ImageView)view.findViewById(R.id.image);
         textview = (TextView)view.findViewById(R.id.textview);
         frame = (FrameLayout)view.findViewById(R.id.frame);
		// Focusable and clickable so D-pad navigation can land on the tile; the focus listener
		// below draws the highlight.
		this.setFocusable(true);
		this.setClickable(true);
		this.setOnFocusChangeListener(OnFocusChangeListenerImpl);
	}
	public void setText(String str){

		m_str = str;
		textview.setText(m_str);
         this.invalidate();
	}
	/**
	 * A null picture is stored in the field but leaves the current background untouched, so a
	 * failed decode never blanks the tile.
	 */
	public void setBitmap(Bitmap pic){
		bitmap = pic;
		if(null==bitmap) return;
		Drawable drawable = new BitmapDrawable(bitmap);
		image.setBackgroundDrawable(drawable);
	}

	/**
	 * Registered only on this class, so the cast to HiImageButton holds; bringToFront reorders the
	 * tile in its parent so the highlighted one is drawn last, above its siblings.
	 */
	private View.OnFocusChangeListener OnFocusChangeListenerImpl=  new View.OnFocusChangeListener()
	{
		public void onFocusChange(View v, boolean hasFocus)
		{
			HiImageButton bt = (HiImageButton)v;
			if(hasFocus){
				bt.frame.setBackgroundResource(R.drawable.select_bg);	
				v.bringToFront();
			}else{
				bt.frame.setBackgroundDrawable(null);
			}

		}
	};		
	public void setHandler(Handler _handler){
		handler = _handler;
	}
	/**
	 * The record checks run before the pic check, so a record tile first gets its counted title
	 * and poster, and a non-empty pic may then replace that poster when it loads. The URIs ending
	 * in /last and /rec both read the same record mode.
	 */
	public void setData(HiView in){
		vData = in;
		
		String title = vData.title;
		textview.setText(title);
		if(vData.onSelect.equalsIgnoreCase("content://com.obderix.hitv.databases.PlayRecProvider/last")){
			GetBitmap(1,CommonDefine.PLAYREC,1);
		}else if(vData.onSelect.equalsIgnoreCase("content://com.obderix.hitv.databases.PlayRecProvider/rec")){
			GetBitmap(1,CommonDefine.PLAYREC,1);
		}else if(vData.onSelect.equalsIgnoreCase("content://com.obderix.hitv.databases.PlayRecProvider/fav")){
			GetBitmap(1,CommonDefine.FAVORITE,1);
		}

		// With no pic the tile keeps whatever GetBitmap showed, or nothing.
		if(null==vData.pic || vData.pic.length()==0) return;
		String imgfilename = FactoryUtils.getImageSaveFile(vData.pic); 
		// Same path the download writes to, so once a download succeeds the next setData for this
		// pic decodes from disk instead of downloading again.
		String savefile = "/var/curr_data/pic/"+ imgfilename + ".png";
		File f = new File(savefile);
		if (f.exists()==false) {
			new GetImageTask().execute(vData.pic, savefile);						
		}else {
			Bitmap pic = BitmapFactory.decodeFile(savefile);
			setBitmap(pic);

		}
		
	}	
	/**
	 * BACK is consumed and returns true; every other key goes to FrameLayout.
	 */
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = true;
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
            	SendBackMessage();
            	break;
            
            default:
            	result = super.onKeyDown(keyCode, event);
            	break;

        }
        return result;
    }	
	private void SendBackMessage(){
		Message message = new Message();
		message.what = 9300;

		handler.sendMessage(message);
	}
	/**
	 * params[0] is the image URL and params[1] the file to write; doInBackground returns the path
	 * from DownFileHelper.downFile, or "" if it throws.
	 */
	class GetImageTask extends AsyncTask<String, String ,String> {

		@Override
		protected String doInBackground(String... params) {
			String result="";
			try{
				result = DownFileHelper.downFile(params[0], params[1]);					
			}catch(Exception e){

			}
			return result;
		}		
		@Override
		protected void onPostExecute(String result) {
			// An empty result means the download failed; the current image stays.
			if(result.length()==0) return;
			try{
				Bitmap pic = BitmapFactory.decodeFile(result);
				if(null!=pic){
					setBitmap(pic);
				}
			}catch(Exception e){
				e.printStackTrace();
			}
		}		
	}	
	/**
	 * Re-queries the provider so the count in the title and the poster reflect the current
	 * records, then invalidates.
	 */
	void reDraw(){
		if(vData.onSelect.equalsIgnoreCase("content://com.obderix.hitv.databases.PlayRecProvider/last")){
			GetBitmap(1,CommonDefine.PLAYREC,1);
		}else if(vData.onSelect.equalsIgnoreCase("content://com.obderix.hitv.databases.PlayRecProvider/rec")){
			GetBitmap(1,CommonDefine.PLAYREC,1);
		}else if(vData.onSelect.equalsIgnoreCase("content://com.obderix.hitv.databases.PlayRecProvider/fav")){
			GetBitmap(1,CommonDefine.FAVORITE,1);
		}
		this.invalidate();
	}
	/**
	 * Queries every record of the given mode into posters and sets the title to vData.title plus
	 * the count in full-width parentheses, e.g. 3 records give "title（3）". With no records, /rec
	 * and /fav get a bundled placeholder; for /last desbitmap stays null, so setBitmap keeps the
	 * old image. Otherwise max is clamped to the record count. With last == 1, each pass uses the
	 * final record: 5 records, max 1, last 1 picks posters.get(4) and stores it in lastPosterItem.
	 */
	public void GetBitmap(int max,int mode ,int last){
		
		List<PosterItem> posters = new ArrayList<PosterItem>();		
		ContentProviderOperate.query(m_context, mode, posters);
		// Drops the placeholder decoded by the previous call. It is not recycled: it stays on
		// screen until another image replaces it, which may come later or never.
		desbitmap = null;
		String title = vData.title+"（"+posters.size()+"）";
		setText(title);
		int start = 0;
		if(posters.size()==0){
			if(vData.onSelect.equalsIgnoreCase("content://com.obderix.hitv.databases.PlayRecProvider/rec")){
				desbitmap = BitmapFactory.decodeResource(getResources(), R.drawable.myplayrec);
			}else if(vData.onSelect.equalsIgnoreCase("content://com.obderix.hitv.databases.PlayRecProvider/fav")){
				desbitmap = BitmapFactory.decodeResource(getResources(), R.drawable.myfav);
			}
			setBitmap(desbitmap);
		}else{
			for(int i =start;i<posters.size();i++){
				PosterItem item = posters.get(i);
				String _name = item.name;
				String _site = item.site;
				String _lnk = item.link;
				String _onsel = item.onSelect;
				String _pic = item.imglink;
			}
			// Clamp keeps the loop below from indexing past the list when fewer records exist than
			// requested.
			if(max>posters.size()) max=posters.size();
			for(int i =start; i<max;i++){//max 表示一次获取多少个图片
				PosterItem item = null;
				if(last==1){
					item = posters.get(posters.size()-1);
					lastPosterItem = item;
				}else{
					item = posters.get(i);
				}
				String imgfilename = FactoryUtils.getImageSaveFile(item.imglink); 
				String savefile = "/var/curr_data/pic/"+ imgfilename + ".png";
				
				// A record with an existing local file at pix is decoded through
				// CommonDefine.createOptionsBitmap; otherwise its imglink is downloaded to the
				// cache path and shown when the task completes.
				if(null != item.pix && new File(item.pix).exists()){
					try{
						Bitmap pic = CommonDefine.createOptionsBitmap(image, item.pix);
						if(null!=pic)setBitmap(pic);
					}catch(Exception e){
						e.printStackTrace();
					}
					
				}else{
						new GetItemImageTask(i,max).execute(item.imglink, savefile);						
				}

			}	
		}
			
	
	}
	/**
	 * Same download-then-decode flow as GetImageTask, carrying the loop index and count it was
	 * started with.
	 */
	class GetItemImageTask extends AsyncTask<String, String ,String> {
		int pos = 0;
		int max = 0;
		GetItemImageTask(int _pos,int _max){
			pos = _pos;
			max = _max;
		}
		@Override
		protected String doInBackground(String... params) {
			String result="";
			try{
				result = DownFileHelper.downFile(params[0], params[1]);					
			}catch(Exception e){

			}
			return result;
		}		
		@Override
		protected void onPostExecute(String result) {
			if(result.length()==0) return;
			
			try{
				Bitmap pic = BitmapFactory.decodeFile(result);
				if(pic !=null) setBitmap(pic);
			}catch(Exception e){
				e.printStackTrace();
			}
		}		
	}
}
