/*
 * Builds a screen that shows a background image and adds a Poster2View to one frame for each child
 * entry of type 9110. The background comes from C_View.bg: a cached PNG under /var/curr_data/pic
 * is used if present, and otherwise GetImageTask downloads it in the background. Either way, a
 * 9200 message to m_handler decodes the file and sets it on the image view. m_handler also
 * forwards select and return actions to the outer handler, and records the selected view so
 * resetFocus can restore it.
 */
package com.obderix.factory.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.obderix.factory.XMLClass.ChildView;
import com.obderix.factory.XMLClass.ContentView;
import com.obderix.factory.childview.Poster2View;
import com.obderix.factory.util.FactoryUtils;
import com.obderix.hitv.activity.R;
import com.obderix.hitv.requestInternet.DownFileHelper;
import com.obderix.hitv.util.CommonDefine;

import java.io.File;

public class ContainerPopularView extends LinearLayout {
	
	private Context context;
	private Handler handler;
	private View view;
	private Poster2View poster2View=null;
	private FrameLayout contentView;
	private ContentView C_View=null;
	private ImageView image;

	public ContainerPopularView(Context context) {
		super(context);
	}

	
	
	public ContainerPopularView(Context _context, Handler _handler,ContentView _C_View) {
		super(_context);
		this.context = _context;
		this.handler = _handler;
		this.C_View=_C_View;
		
		
		view = LayoutInflater.from(context).inflate(R.layout.factory_containerpopularview, null, false);
		addView(view);
		
		
		contentView=(FrameLayout)view.findViewById(R.id.frame);
		image=(ImageView)view.findViewById(R.id.image);
		// An empty bg string skips background loading, leaving the image view as the layout
		// defines it.
		if (C_View.bg.length()!=0){
			String picname=FactoryUtils.getImageSaveFile(C_View.bg);
			// The cache path is derived from the bg value by FactoryUtils.getImageSaveFile, so the
			// same bg always maps to the same file.
			String savefile = "/var/curr_data/pic/"+picname+".png";
			File file=new File(savefile);
			if (file.exists()){
				// bg exist
				Message message=new Message();
				message.what=9200;
				Bundle mBundle=new Bundle();
				mBundle.putString("pix", savefile);
				message.setData(mBundle);
				// Even a cached file is loaded through a posted message, so decoding runs later on
				// the handler's looper rather than inside the constructor.
				m_handler.sendMessage(message);
			} else {
				// not exist
				GetImageTask imagetask=new GetImageTask();
				imagetask.execute(C_View.bg,savefile);
			}
		}
		
		int childCount=C_View.views.size();
		for(int i=0;i<childCount;i++){
			ChildView childview=C_View.views.get(i);
			int vtype=childview.viewtype;
			switch (vtype) {
			case 9110:   // Poster2View
				poster2View=new Poster2View(context,m_handler,childview);
				contentView.addView(poster2View);
				break;
			default:
				break;
			}
			
		}
		
		
	}

	/**
	 * Initialized before the constructor body runs, so the constructor can already post 9200 to
	 * it.
	 */
	private Handler m_handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			int what = msg.what;
			switch (what) {
			case 9300:
				if (C_View.onReturn.length()!=0){
					FactoryUtils.SendOnReturnMessage(handler,C_View.onReturn);
				} else {
					FactoryUtils.SendBackMessage(handler);
				}
				
				break;
			case 9200:
				String pix=msg.getData().getString("pix");
				File file=new File(pix);
				if (file.exists()){
					try {
						// Decodes at the pixel sizes of the dip1024 and dip720 dimensions. A null
						// bitmap leaves the background unchanged, and any exception is only
						// printed.
						int width=(int)context.getResources().getDimension(R.dimen.dip1024);
						int height=(int)context.getResources().getDimension(R.dimen.dip720);
						
						Bitmap photobm = CommonDefine.createOptionsBitmap(width, height, pix);
						if(photobm != null) {
							BitmapDrawable bd=new BitmapDrawable(photobm);
							image.setBackgroundDrawable(bd);
						}
					} catch (Exception e){
						e.printStackTrace();
					}
				}
				break;
				
			case 9302 :
				String onSelect=msg.getData().getString("onSelect");
				// The view sent in msg.obj is kept so that resetFocus can return focus to it.
				selectView=(View)msg.obj;
				FactoryUtils.SendOnSelectMessage(handler, onSelect);
				break;
			}
		}
	};

	@Override
   public boolean onGenericMotionEvent(MotionEvent event) {
      boolean handled = false;

      if ((event.getSource() & InputDevice.SOURCE_CLASS_JOYSTICK) != 0
          && event.getAction() == MotionEvent.ACTION_MOVE) {
         return false;
      }
      else if ((event.getSource() & InputDevice.SOURCE_CLASS_POINTER) != 0) {
         final int action = event.getAction();
         switch (action) {
         case MotionEvent.ACTION_HOVER_MOVE:
            handled = true;
            break;
         // Hover and scroll from pointer devices are consumed without any action, so they never
         // reach the superclass.
         case MotionEvent.ACTION_SCROLL:
            handled = true;
            break;
         }
      }
      if (!handled) {
         handled = super.onGenericMotionEvent(event);
      }
      return handled;
   }
	
   @Override
   public boolean onKeyDown(int keyCode, KeyEvent event) {
      boolean handled = false;

      switch (keyCode) {
         default:
            // Every key goes straight to the superclass; there is no special handling here.
            handled = super.onKeyDown(keyCode, event);
            break;
      }

      return handled;
   }

   class GetImageTask extends AsyncTask<String, String, String> {
		@Override
		protected String doInBackground(String... params) {
			String dfile="";
			try{
				// Any failure in the download is swallowed and leaves dfile empty.
				dfile=DownFileHelper.downFile(params[0],params[1]);
			} catch(Exception e){
				
			}
			return dfile;
		}
		
		@Override
		protected void onPostExecute(String result) {
			// An empty result, from a failed download, sends no message, so the background stays
			// unchanged.
			if (result.length()!=0){
				Message message=new Message();
				message.what=9200;
				Bundle mBundle=new Bundle();
				mBundle.putString("pix", result);
				message.setData(mBundle);
				m_handler.sendMessage(message);
			}
		}
	};
	
	private View selectView=null;
	public void resetFocus(){
		if (selectView!=null){
			selectView.setFocusable(true);
			selectView.requestFocus();
		}
	}
	
}
