/*
 * A grid of HiView tiles for D-pad use. A click records the tile in preposition, marks it 1 and
 * the rest 0, and dispatches an action. That action is the onSelect string through FactoryUtils
 * when it is non-empty, otherwise the whole HiView in message 9305 when onShow is non-empty. Focus
 * changes swap the selector drawable between metro_select_on and metro_select_null and rewrite the
 * statuses, so the remembered tile shows 1 while focused and 2 when not. Arrow keys at the grid's
 * edges go to the handler instead of moving inside it. The adapter must be a MetroFixAdapter.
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
import com.obderix.hitv.activity.R;

import java.util.List;

public class MetroFixView extends GridView{
	private Handler handler;
	private int mHSpacing = 0;
	private int mVSpacing = 0;
	private int preposition = 0;
	private List<HiView> views;
	private Context context;
	public MetroFixView(Context _context) {
		super(_context);
		context = _context;
		init(context);
	}
	
	public MetroFixView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}
	
	public MetroFixView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}	
	private void init(Context context){
		this.setOnItemClickListener(onItemClick);		 
		this.setOnFocusChangeListener(OnFocusChangeListenerImpl);
		this.setSelector(R.drawable.metro_select_on);
	}
	public void setHandler(Handler h){
		handler = h;
	}
	public void setViewData(List<HiView> in){
		views = in;
	}
	private int line = 4;
	public void setLine(int in){
		line = in;
	}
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
	/**
	 * onSelect takes priority over onShow; if both are empty nothing is sent. Both must be
	 * non-null, since length() is called on them. The clicked tile gets status 1 whether or not
	 * the grid has focus.
	 */
	private OnItemClickListener onItemClick = new OnItemClickListener(){
		public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
			preposition = position;	
			HiView item = (HiView) parent.getAdapter().getItem(position);
			int count = parent.getCount();
			for(int i=0; i<count;i++){
				if(i!=position){
					((HiView) parent.getAdapter().getItem(i)).status = 0;
				}else{
					((HiView) parent.getAdapter().getItem(i)).status = 1;
				}
			}
			MetroFixAdapter adapter = (MetroFixAdapter)parent.getAdapter();
			adapter.notifyDataSetChanged();		
			
			if(item.onSelect.length()!=0){
				FactoryUtils.SendOnSelectMessage(handler,item.onSelect,parent);
			}else if(item.onShow.length()!=0){
				SendOnShowMessage(item);
			}
			
		}
	};
	
	/**
	 * preposition is used unclamped when focus is gained, so it must still be a valid index for
	 * the current adapter.
	 */
	private OnFocusChangeListener OnFocusChangeListenerImpl=  new OnFocusChangeListener()
	{
		public void onFocusChange(View v, boolean hasFocus)
		{
			MetroFixView gridwiew = (MetroFixView)v;
			int count = gridwiew.getAdapter().getCount();
			if(hasFocus==true){
				int all = gridwiew.getAdapter().getCount();
				gridwiew.setSelector(R.drawable.metro_select_on);
				if(all>0){
					((HiView) gridwiew.getAdapter().getItem(preposition)).status = 1;
					MetroFixAdapter _adapter = (MetroFixAdapter)gridwiew.getAdapter();
					_adapter.notifyDataSetChanged();	
					gridwiew.setSelection(preposition);
				}

			}else{
				gridwiew.setSelector(R.drawable.metro_select_null);
				for(int i=0; i<count;i++){
					HiView item = (HiView) gridwiew.getAdapter().getItem(i);
					if(i==preposition){
						item.status = 2;
					}else{
						item.status = 0;
					}
				}
				MetroFixAdapter _adapter = (MetroFixAdapter)gridwiew.getAdapter();
				_adapter.notifyDataSetChanged();
			}
		}
	};
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = true;
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
            	FactoryUtils.SendBackMessage(handler);
            	break;

            // position < column means the first row: with 4 columns, positions 0 to 3 send UP to
            // the handler, and higher ones move up inside the grid.
            case KeyEvent.KEYCODE_DPAD_UP:
           	 int position = this.getSelectedItemPosition();
           	 int column = this.getNumColumns();
           	 if(position<column){
           		 FactoryUtils.SendUpKeyDown(handler,"MetroFixView");
       			 break;
           	 }
           	result = super.onKeyDown(keyCode, event);
           	break;
            // Leaves at the end of a row or at the last item. With 4 columns and 10 items,
            // position 3 (3 % 4 == 3) and position 9 (the last item) leave, while position 5 moves
            // right.
            case KeyEvent.KEYCODE_DPAD_RIGHT:
           	 int position2 = this.getSelectedItemPosition();
           	 int column2 = this.getNumColumns();
           	 int count2 = this.getAdapter().getCount();
           	 if(position2%column2 ==column2-1 || position2==count2-1){
				 FactoryUtils.SendRightKeyDown(handler,"MetroFixView");
           		break;
           	 }
           	result = super.onKeyDown(keyCode, event);
           	break;
            case KeyEvent.KEYCODE_DPAD_LEFT:
           	 int position3 = this.getSelectedItemPosition();
           	 // LEFT leaves the grid at a row start, e.g. with 4 columns that is positions 0, 4 and 8.
           	 // Other positions fall through to default.
           	 if((position3)%this.getNumColumns() ==0){
				 FactoryUtils.SendLeftKeyDown(handler,"MetroFixView");
           		break;
           	 }
            default:
            	result = super.onKeyDown(keyCode, event);
            	break;

        }
        return result;
    }	
	/**
	 * putSerializable requires HiView to implement Serializable; the receiver reads it back under
	 * key "HiView".
	 */
	private void SendOnShowMessage(HiView in){

		final Message message = new Message();
		message.what = 9305;
		final Bundle mBundle = new Bundle();
		mBundle.putSerializable("HiView", in);
		message.setData(mBundle);
		handler.sendMessage(message);
	}
	/**
	 * The last clicked position, or 0 until a tile has been clicked.
	 */
	public int getPrePosition(){
		return preposition;
	}
}
