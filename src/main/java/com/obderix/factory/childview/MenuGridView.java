/*
 * A grid of HiView menu entries for D-pad use. A click hands the entry's onSelect string to
 * FactoryUtils.SendOnSelectMessage. The selection and focus listeners set each HiView's status: 1
 * for the selected entry while the grid has focus, 2 for it without focus, 0 for the others. They
 * then notify the adapter, which must be a MetroFixAdapter because both listeners cast to it. BACK
 * and DOWN always go to the handler. RIGHT on the last visible cell and LEFT on the first entry
 * leave the grid through messages, and other arrows move inside it.
 */
package com.obderix.factory.childview;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import com.obderix.factory.XMLClass.HiView;
import com.obderix.factory.adapter.MetroFixAdapter;
import com.obderix.factory.util.FactoryUtils;

public class MenuGridView extends GridView{
	private Handler handler;
	private int mHSpacing = 0;
	private int mVSpacing = 0;
	private int preposition = 0;
	private Context context;
	public MenuGridView(Context _context) {
		super(_context);
		context = _context;
		init(context);
	}
	
	public MenuGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}
	
	public MenuGridView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}	
	private void init(Context context){
		this.setOnItemClickListener(onItemClick);		 
		this.setOnItemSelectedListener(onItemSelected);
		this.setOnFocusChangeListener(OnFocusChangeListenerImpl);
	}	
	
	/**
	 * Keeps a copy of the spacing in mHSpacing before passing it on to GridView.
	 */
	public void setHorizontalSpacing(int hSpacing) {
		//得到格子之间的间隙
		mHSpacing = hSpacing;
	    super.setHorizontalSpacing(hSpacing);
	}
	
	public void setVerticalSpacing(int vSpacing) {
		//得到格子之间的间隙
		mVSpacing = vSpacing;
	    super.setVerticalSpacing(vSpacing);
	}

	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
	}
	private OnItemClickListener onItemClick = new OnItemClickListener(){
		public void onItemClick(AdapterView<?> parent, View view, int position,long id) {

			HiView item = (HiView) parent.getAdapter().getItem(position);
			FactoryUtils.SendOnSelectMessage(handler,item.onSelect);
		}
	};
	/**
	 * Items are reached through parent.getAdapter(), so the statuses live on the HiView objects
	 * themselves and survive rebinding.
	 */
	private OnItemSelectedListener onItemSelected = new OnItemSelectedListener(){
		
		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int position,
				long id) {
			boolean bFocus = parent.hasFocus();
			int count = parent.getCount();
			for(int i=0; i<count;i++){
				if(i!=position){
					((HiView) parent.getAdapter().getItem(i)).status = 0;
				}else{
					HiView item = (HiView) parent.getAdapter().getItem(i);
		           if(bFocus == true){
		        	  item.status = 1;
		           }else{
		        	  item.status = 2;
		           }
		           
				}
				
			}
			MetroFixAdapter adapter = (MetroFixAdapter)parent.getAdapter();
			adapter.notifyDataSetChanged();
		}
		@Override
		public void onNothingSelected(AdapterView<?> parent) {

		}		
	};	
	/**
	 * Gaining focus marks and selects the entry at preposition when the grid is not empty. Losing
	 * focus marks that entry 2 and the others 0, notifying the adapter on each pass.
	 */
	private OnFocusChangeListener OnFocusChangeListenerImpl=  new OnFocusChangeListener()
	{
		public void onFocusChange(View v, boolean hasFocus)
		{
			MenuGridView gridwiew = (MenuGridView)v;
			int count = gridwiew.getAdapter().getCount();
			if(hasFocus==true){
				int all = gridwiew.getAdapter().getCount();
				if(all>0){
					((HiView) gridwiew.getAdapter().getItem(preposition)).status = 1;
					MetroFixAdapter adapter = (MetroFixAdapter)gridwiew.getAdapter();
					adapter.notifyDataSetChanged();
					gridwiew.setSelection(preposition);
				}

			}else{
				for(int i=0; i<count;i++){
					HiView item = (HiView) gridwiew.getAdapter().getItem(i);
					   
					if(i==preposition){
			        	  item.status = 2;
					}else{
						item.status = 0;
					}
					MetroFixAdapter adapter = (MetroFixAdapter)gridwiew.getAdapter();
					adapter.notifyDataSetChanged();
				}	
			}

		}
	};
	public void setHandler(Handler _handler){
		handler = _handler;
	}
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = true;
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
            	FactoryUtils.SendBackMessage(handler);
            	break;

            // DOWN is always consumed, so the grid never moves between its own rows with it.
            case KeyEvent.KEYCODE_DPAD_DOWN:
            	FactoryUtils.SendDownKeyDown(handler,"MenuGridView");

            	break;
            // getChildCount counts child views currently laid out, not adapter items. With 5 cells
            // on screen, RIGHT from position 4 leaves the grid, and anywhere else GridView moves
            // the selection.
            case KeyEvent.KEYCODE_DPAD_RIGHT:
           	 int position = this.getSelectedItemPosition();
           	 int count = this.getChildCount();
           	 if(position==count-1){
				 FactoryUtils.SendRightKeyDown(handler,"MenuGridView");
           		break;
           	 }
           	 result = super.onKeyDown(keyCode, event);
           	 break;
            // LEFT on position 0 uses this class's own message; any other position falls through
            // to default.
            case KeyEvent.KEYCODE_DPAD_LEFT:
           	 int position2 = this.getSelectedItemPosition();
           	 if(position2==0){
				 SendLeftKeyDown();
           		break;
           	 }
           	default:
			result = super.onKeyDown(keyCode, event);
			break;
        }
        return result;
    }	
	/**
	 * Message 11002 carries viewType "menuGridView" in this exact spelling, which differs from the
	 * "MenuGridView" passed to FactoryUtils elsewhere; receivers matching on it must use it as
	 * written.
	 */
	private void SendLeftKeyDown(){
		final Message message = new Message();
		message.what = 11002;
		final Bundle mBundle = new Bundle();
		mBundle.putString("viewType", "menuGridView");
		message.setData(mBundle);
		handler.sendMessage(message);
	}
}
