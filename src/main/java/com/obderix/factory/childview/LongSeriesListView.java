/*
 * A list of series entries for D-pad use that reports actions to a Handler rather than acting on
 * them. Rows are SeriesGridItem objects from a LongSeriesGridAdapter, which must be the adapter
 * set, since every listener casts to it. The selection and focus listeners rewrite each item's
 * status: 1 for the selected row while the list has focus, 2 for it without focus, 0 for the rest.
 * They then notify the adapter so rows redraw. A click sends message 9304 carrying selectTAG, the
 * position and tm 0. BACK, LEFT and RIGHT always go to the handler, and UP goes there only from
 * the first row.
 */
package com.obderix.factory.childview;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.obderix.factory.adapter.LongSeriesGridAdapter;
import com.obderix.factory.comclass.SeriesGridItem;
import com.obderix.factory.util.FactoryUtils;

public class LongSeriesListView extends ListView{
	private Handler handler;
	private int mHSpacing = 0;
	private int mVSpacing = 0;
	public int preposition = 0;
	int currPage = 0;
	private Context context;
	private int isReady = 0;
	private int selectTAG = 0;
	public LongSeriesListView(Context _context) {
		super(_context);
		context = _context;
		init(context);
	}
	
	/**
	 * This constructor and the next leave the context field unset; setContext fills it for views
	 * inflated from XML.
	 */
	public LongSeriesListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}
	
	public LongSeriesListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}
	public void setContext(Context c){
		context = c;
	}
	
	private void init(Context c){
		this.setOnItemClickListener(onItemClick);		
		this.setOnItemSelectedListener(onItemSelected);
		this.setOnFocusChangeListener(OnFocusChangeListenerImpl);
	}	
	
	public void setHandler(Handler _handler){
		handler = _handler;
	}
	/**
	 * LEFT and RIGHT are always consumed and forwarded, so the list never handles them itself.
	 */
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = true;
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
            	FactoryUtils.SendBackMessage(handler);
            	break;

            case KeyEvent.KEYCODE_DPAD_RIGHT:
            	FactoryUtils.SendRightKeyDown(handler,"LongSeriesListView");
            	break;

            case KeyEvent.KEYCODE_DPAD_LEFT:
            	FactoryUtils.SendLeftKeyDown(handler,"LongSeriesListView");
            	break;
           
            // UP on row 0 leaves the list through the handler; on any other row the case falls
            // through to default, so ListView moves the selection up.
            case KeyEvent.KEYCODE_DPAD_UP:
           	 int position = this.getSelectedItemPosition();
           	 if(position==0){
           		FactoryUtils.SendUpKeyDown(handler,"LongSeriesListView");
       			 break;
           	 }
            default:
            	result = super.onKeyDown(keyCode, event);
            	break;

        }
        return result;
    }	
	/**
	 * Remembering the clicked row lets the focus listener restore it when focus returns.
	 */
	private OnItemClickListener onItemClick = new OnItemClickListener(){
		public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
			preposition = position;
			SendOnPlayMessage(selectTAG,position,0);
		}
	};
	/**
	 * preposition is not touched here, only on click, so regaining focus returns to the last
	 * clicked row. Example: 3 rows, row 1 selected while focused gives statuses 0, 1, 0.
	 */
	private OnItemSelectedListener onItemSelected = new OnItemSelectedListener(){
		
		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int position,
				long id) {
			boolean bChangeFocus = parent.hasFocus();
			int count = parent.getCount();
			LongSeriesGridAdapter adapter = (LongSeriesGridAdapter)parent.getAdapter();
			for(int i=0; i<count;i++){
				if(i!=position){
					((SeriesGridItem) adapter.getItem(i)).status = 0;

				}else{
				   SeriesGridItem item = (SeriesGridItem) adapter.getItem(i);
		           if(bChangeFocus == true){
		        	  item.status = 1;
		           }else{
		        	  item.status = 2;
		           }
		           
				}
				
			}
			adapter.notifyDataSetChanged();
		}
		@Override
		public void onNothingSelected(AdapterView<?> parent) {
			
		}		
	};	
	/**
	 * On gaining focus, preposition is clamped to the last index before use, e.g. 10 with 6 rows
	 * becomes 5. On losing focus, that row is marked 2 and all others 0, so the remembered row
	 * stays drawn differently.
	 */
	private OnFocusChangeListener OnFocusChangeListenerImpl=  new OnFocusChangeListener()
	{
		public void onFocusChange(View v, boolean hasFocus)
		{
			LongSeriesListView gridwiew = (LongSeriesListView)v;
			int count = gridwiew.getAdapter().getCount();
			LongSeriesGridAdapter adapter = (LongSeriesGridAdapter)gridwiew.getAdapter();
			if(hasFocus==true){
				int all = gridwiew.getAdapter().getCount();
				if(all>0){
					if(preposition>all-1) preposition = all-1;
					SeriesGridItem item = (SeriesGridItem) adapter.getItem(preposition);
					item.status = 1;
					adapter.notifyDataSetChanged();
					gridwiew.setSelection(preposition);
				}

			}else{
				for(int i=0; i<count;i++){

					SeriesGridItem item = (SeriesGridItem) adapter.getItem(i);
						   
					if(i==preposition){
			        	  item.status = 2;
					}else{
						item.status = 0;
					}
					
				}	
				adapter.notifyDataSetChanged();
			}

		}
	};

	void setReady(){
		isReady = 1;
	}
	/**
	 * Overloads View.setTag(Object); an int argument binds here without boxing, so it sets
	 * selectTAG and leaves the view's own tag unchanged.
	 */
	public void setTag(int position){
		selectTAG = position;
	}
	/**
	 * Bundle keys "selectTAG", "position" and "tm" are what the receiving handler reads; handler
	 * must not be null.
	 */
	private void SendOnPlayMessage(int tag, int pos, int tm){

		final Message message = new Message();
		message.what = 9304;
		final Bundle mBundle = new Bundle();
		mBundle.putInt("selectTAG", tag);
        mBundle.putInt("position", pos);
        mBundle.putInt("tm", tm);
		message.setData(mBundle);
		handler.sendMessage(message);
	}	
}
