/*
 * Gallery that reports poster clicks and the back key to a handler set through setHandler, which
 * has to be called before either can occur. A click stores the clicked GridPosterItem in
 * FactoryUtils.poster and then sends its onSelect value with the gallery as the view.
 */
package com.obderix.factory.childview;

import android.content.Context;
import android.graphics.Camera;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Gallery;

import com.obderix.factory.adapter.PopularAdapter;
import com.obderix.factory.util.FactoryUtils;
import com.obderix.hitv.comclass.GridPosterItem;

public class PosterGallery extends Gallery {

	private Camera mCamera = new Camera();
	private int mMaxRotationAngle = 50;
	private int mMaxZoom = -500;
	private boolean mAlphaMode = true;
	private boolean mCircleMode = false;
	public int selectid = 0;
	private Context context;
	private Handler handler;
	private int curritem = 0;
	private int pagesize = 7;  //定义单页显示的大小
	private int selectposition = 0;

	public PosterGallery(Context context) {
		super(context);
		// Enables per-child static transformations for this view group; each constructor does this
		// before init.
		this.setStaticTransformationsEnabled(true);
		init(context);
	}

	public PosterGallery(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.setStaticTransformationsEnabled(true);
		init(context);
	}

	public PosterGallery(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.setStaticTransformationsEnabled(true);
		init(context);
	}

	private void init(Context mContext) {
		setOnItemClickListener(onItemClick);  // 设置项点击事件
	}

	private OnItemClickListener onItemClick = new OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// The adapter must be a PopularAdapter, as Poster2View sets it, or this cast fails.
			PopularAdapter adapter = (PopularAdapter)parent.getAdapter();
			GridPosterItem data = (GridPosterItem) adapter.getItem(position);
			// Stored before the message is sent, so the item is already in place when the handler
			// receives it.
			FactoryUtils.poster.setValue(data);
			FactoryUtils.SendOnSelectMessage(handler, data.onSelect, parent);			
		}
	};

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret = false;
		switch(keyCode){
		case KeyEvent.KEYCODE_BACK:
			// Back is consumed here and never reaches the Gallery's own key handling.
			FactoryUtils.SendBackMessage(handler);				
			ret = true;
			break;	
		default:
			ret = super.onKeyDown(keyCode, event);
		}
		
		return ret;		
	}
	
    public void setHandler(Handler _handler){    	
	    handler = _handler;	    
    }
    public void setContext(Context _context){
    	context = _context;
    }

}
