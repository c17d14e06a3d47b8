/*
 * Series grid for the download screen, where each click toggles an item's check and D-pad keys
 * that would leave the grid are handed to the outer Handler. The selection and focus listeners
 * mark one item, at preposition, with status 1 while the grid has focus and 2 while it does not,
 * and set all others to 0. The focus listener also swaps the selector drawable. Keys are swallowed
 * until setReady. UP on the top row and DOWN on the last row leave the grid through FactoryUtils
 * helpers. RIGHT at a row's end and LEFT at a row's start move to the adjacent row instead.
 */
package com.obderix.factory.childview;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import com.obderix.factory.adapter.DownLoadSeriesGridAdapter;
import com.obderix.factory.comclass.SeriesGridItem;
import com.obderix.factory.util.FactoryUtils;
import com.obderix.hitv.activity.R;
import com.obderix.hitv.videocache.data.cProgramData;

/**
 * 
 * 自定义GridView 用于播放列表子项的现实
 *
 */
public class DownLoadSeriesGridView extends GridView {
	
	private Context context;
	
	private cProgramData cPData;

	/**
	 * item之间的 水平之间的间隔
	 */
	private int mHSpacing = 0;

	/**
	 * item之间的 垂直之间的间隔
	 */
	private int mVSpacing = 0;

	/**
	 * 当前view的消息Handler
	 */
	private Handler handler;

	/**
	 * 当前选中的位置
	 */
	public int preposition = 0;
	
	int currPage = 0;
	
	/**
	 * Zero until setReady; while it is zero, onKeyDown consumes every key.
	 */
	int isReady = 0;
	
	private int selectTAG = 0;
	/** 首次选中回调时按preposition设置选中项，之后按实际选中位置设置 **/
	private boolean first = true;
	public DownLoadSeriesGridView(Context _context) {
		super(_context);
		this.context = _context;
		init(context);
	}

	public void setContext(Context c) {
		context = c;
	}

	public DownLoadSeriesGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public DownLoadSeriesGridView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context c) {
		setOnItemClickListener(onItemClick);
		setOnItemSelectedListener(onItemSelected);
		setOnFocusChangeListener(OnFocusChangeListenerImpl);
	}

	public void setHandler(Handler _handler) {
		handler = _handler;
	}

	public void setHorizontalSpacing(int hSpacing) {
		mHSpacing = hSpacing;
		super.setHorizontalSpacing(mHSpacing);
	}

	public void setVerticalSpacing(int vSpacing) {
		mVSpacing = vSpacing;
		super.setVerticalSpacing(mVSpacing);
	}

	@Override
    protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
    }
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean flag= true;
		if (isReady==0)	   return true;        
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            FactoryUtils.SendBackMessage(handler);
        }
        else
        {
        if (keyCode == KeyEvent.KEYCODE_DPAD_UP)
        {
        	int position = getSelectedItemPosition();
        	int numColumns = this.getNumColumns();
			// Positions below numColumns form the top row, e.g. 0 to 3 with 4 columns; UP there
			// leaves the grid through the handler.
			if (position < numColumns)
			{
				FactoryUtils.SendUpKeyDown(handler, "DownLoadSeriesGridView"); 
				return true;
			}
        }
        else if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN)
        {
			int position = getSelectedItemPosition();
			int numColumns = this.getNumColumns();
			int count = this.getAdapter().getCount();
			if (numColumns == 1)
			{
				// With one column, only the last item exits downward.
				if (position == count -1)	
				{
					FactoryUtils.SendDownKeyDown(handler, "DownLoadSeriesGridView");
					return true;
				}
			}
			else
			{
				// With 10 items in 4 columns, 9/4*4-1 is 7, so positions 8 and 9 (the last row)
				// exit; with 8 items the limit is 3, so positions 4 to 7 exit.
				if (position > (count-1)/numColumns*numColumns-1)
				{
					FactoryUtils.SendDownKeyDown(handler, "DownLoadSeriesGridView");
					return true;
				}
			}
        }
        else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT)
		{
			int position = getSelectedItemPosition();
			int numColumns = this.getNumColumns();
			int c = getAdapter().getCount();
			// RIGHT leaves from the last item, or from any item when there is only one column.
			if (position == c - 1 || numColumns == 1)
			{
				FactoryUtils.SendRightKeyDown(handler, "DownLoadSeriesGridView");
            	return true;
			}
			else if (position % numColumns == numColumns -1)	
			{
				// At a row's last column, e.g. position 3 with 4 columns, RIGHT moves to 4, the
				// start of the next row.
				setSelection(position+1);
				return true;
			}
		}
        else if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT)
		{
			int position = getSelectedItemPosition();
			int numColumns = this.getNumColumns();
			Log.i("DownLoadSeriesGridView", "position=" + position + " numColumns=" + numColumns);
			if (numColumns == 1)
			{
				FactoryUtils.SendLeftKeyDown(handler, "DownLoadSeriesGridView");
            	return true;
			}
			else if (position == 0)
			{
				// Position 0 has nothing to its left, so LEFT leaves the grid.
				FactoryUtils.SendLeftKeyDown(handler, "DownLoadSeriesGridView");
            	return true;
			}
			else if (position % numColumns == 0)
			{
				// At a row's first column, e.g. position 4 with 4 columns, LEFT moves to 3, the
				// end of the previous row.
				setSelection(position-1);
				return true;
			}
		}
        	// Moves inside the grid and all other keys use GridView's default handling.
        	flag = super.onKeyDown(keyCode, event);
        }
		return flag;
	
	}
	
	private OnItemClickListener onItemClick = new OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			DownLoadSeriesGridAdapter adapter = (DownLoadSeriesGridAdapter)parent.getAdapter();
	        SeriesGridItem item = (SeriesGridItem)adapter.getItem(position);
	        // Items with check 2 ignore clicks. A check of 0 or 1 toggles, and the new value is
	        // sent with the position in message 9317 if a handler is set.
	        if (item.check != 2)
	        {
	        	if (item.check == 0)	item.check = 1;
	        	else if (item.check == 1)	item.check = 0;
	        	adapter.notifyDataSetChanged();
	        	if (handler != null)
	            {
	        		Message message = new Message();
	        		message.what =  9317;
	        		Bundle mBundle = new Bundle();
	        		mBundle.putInt("position", position);
	        		mBundle.putInt("check", item.check);
	        		message.setData(mBundle);
		            handler.sendMessage(message);
	            }
	        }
		}
	};
	
	private OnItemSelectedListener onItemSelected = new OnItemSelectedListener() {
		@Override
		public void onItemSelected(AdapterView<?> parent, View view,
				int position, long id) {
			boolean focused = parent.hasFocus();
			int len = parent.getCount();
			DownLoadSeriesGridAdapter adapter = (DownLoadSeriesGridAdapter)parent.getAdapter();
			if (first) {
				// On this first call preposition is left unchanged, so a value preset by the owner
				// wins over the position this callback reports.
				for (int i = 0; i < len; i++) {
					if(i != preposition){
						SeriesGridItem item = (SeriesGridItem)adapter.getItem(i);
						item.status = 0;
					}else{
						SeriesGridItem item = (SeriesGridItem)adapter.getItem(i);
						// Status 1 marks the chosen item while the grid has focus, 2 while it does
						// not.
						if(focused){
							item.status = 1;
						}else{
							item.status = 2;
						}
					}
				}
				first = false;
			} else {
				// From then on the selected position becomes preposition, which the focus listener
				// uses to restore the mark.
				preposition = position;
				for (int i = 0; i < len; i++) {
					if(i != position){
						SeriesGridItem item = (SeriesGridItem)adapter.getItem(i);
						item.status = 0;
					}else{
						SeriesGridItem item = (SeriesGridItem)adapter.getItem(i);
						if(focused){
							item.status = 1;
						}else{
							item.status = 2;
						}
					}
				}
			}
			adapter.notifyDataSetChanged();
		}
		@Override
		public void onNothingSelected(AdapterView<?> parent) {
		}
	};
	
	private OnFocusChangeListener OnFocusChangeListenerImpl = new OnFocusChangeListener() {
		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			DownLoadSeriesGridView view = (DownLoadSeriesGridView) v;
			int len = view.getAdapter().getCount();
			DownLoadSeriesGridAdapter adapter = (DownLoadSeriesGridAdapter)view.getAdapter();
			if (hasFocus) {
				int c = view.getAdapter().getCount();
				view.setSelector(R.drawable.series_select_on);
				if (c > 0) {
					// preposition is clamped to the last index before it is marked and selected,
					// e.g. 12 with 10 items becomes 9.
					if (preposition > c - 1) preposition = c -1;
					SeriesGridItem item = (SeriesGridItem)adapter.getItem(preposition);
					item.status = 1;
					adapter.notifyDataSetChanged();
					view.setSelection(preposition);
				}
            }
            else 
            {
            	// Losing focus keeps the preposition item marked 2 and sets every other item to 0.
            	view.setSelector(R.drawable.series_bg);
            	for (int i=0; i<len; i++){
            		SeriesGridItem item = (SeriesGridItem)adapter.getItem(i);
                    if(i == preposition){
                    	item.status = 2;
                    }else{
                    	item.status = 0;
                    }
                    adapter.notifyDataSetChanged();
            	}
            }
		};
	};
	
	public void setReady() {
		// Enables key handling in onKeyDown; no method here sets it back to zero.
		isReady = 1;
	}
	
	/**
	 * For int arguments this overload is chosen over View.setTag(Object), so it only stores
	 * selectTAG and leaves the view's tag unchanged.
	 */
	public void setTag(int in)
	{
		selectTAG = in;
	}
	
	public void setCProgramData(cProgramData in)
	{
		cPData = in;
	}
}
