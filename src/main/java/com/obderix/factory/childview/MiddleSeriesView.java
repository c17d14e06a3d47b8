/*
 * Hosts a list of MiddleButton entries and moves keyboard focus among them in response to messages
 * posted to its own handler. Back, up-key and play events are forwarded to an outer handler. Focus
 * arrives through setFocus, which restores the last played entry kept in series_v, and losing
 * focus marks the entry at select with status 2. Navigation messages carry the current entry's
 * index as selectid and step focus by one or two positions, wrapping at the ends.
 */
package com.obderix.factory.childview;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;

import com.obderix.factory.util.FactoryUtils;

import java.util.ArrayList;
import java.util.List;

/*  剧集选择控件              */

public class MiddleSeriesView extends FrameLayout{	
	private final String TAG = "MiddleSeriesView";
	private Context context;
	boolean connect = false;
	
	public View tmpFocusView = null;

	private List<MiddleButton> btList = new ArrayList<MiddleButton>();
	private Handler handler;
	public int size = 0;
	public int select = 0;
	private int tag_v = 0;
	private int series_v = 0;
    FrameLayout container = null;
    public int maxlen = 0;
    private List<Button> v_list = new ArrayList<Button>();
    
	public MiddleSeriesView(Context _context) {
    	super(_context);
    	context = _context;
    }
	
    /**
     * Expects select to be a valid index into btList when focus is lost, since get is called
     * without a bounds check.
     */
    private OnFocusChangeListener OnFocusChangeListenerImpl = new OnFocusChangeListener() {
    	public void onFocusChange(View v, boolean hasFocus) {
			MiddleButton textbt = null;
			if(hasFocus){	
			    setFocus();
			}
			else{		
			    textbt = btList.get(select);
			    textbt.setStatus(2);
			}
	    }
    };
    
	/**
	 * Returns early on an empty list; otherwise an out-of-range series_v is reset to 0, so after
	 * the list shrinks focus falls back to the first entry instead of failing.
	 */
	public void setFocus(){
		if(btList.size()==0)
			return;
		int pos = 0;
		MiddleButton textbt = null;
     		
		if(series_v > btList.size()-1)
			series_v = 0;
		pos = series_v;

	    textbt = btList.get(pos);
	    textbt.setStatus(1);
	    textbt.bt.requestFocus();
	    textbt.bt.setFocusable(true);
	}
	
	/**
	 * Unlike the no-argument form, pos is not checked, so it must lie within 0..btList.size()-1.
	 */
	public void setFocus(int pos){
		MiddleButton textbt = null;
		textbt = btList.get(pos);
		textbt.setStatus(1);
	    textbt.bt.requestFocus();
	    textbt.bt.setFocusable(true);
	}
	
	private Handler m_handler = new Handler(){
		public void handleMessage(Message msg) 
		{							
	        switch (msg.what) {
	        
	        case 9300:
	        	FactoryUtils.SendBackMessage(handler);
	        	break;	    	            				
			// Forwards the up key outward, then clears focus on the entry at select and sets its
			// status to 2.
			case 11000:	
				FactoryUtils.SendUpKeyDown(handler, TAG);
				MiddleButton textbt = btList.get(select);	    
				textbt.setFocusChange(false);
			    textbt.setStatus(2);
				break;
				
			case 11002:
				Bundle bundle2 = msg.getData();
				String viewtype = bundle2.getString("viewType");
				int id = bundle2.getInt("selectid");
				int len = btList.size();
				if(viewtype.equalsIgnoreCase(MiddleButton.class.getSimpleName())){
					// On the first entry, wraps to the last one; with an empty list len-1 is -1,
					// so the list must hold entries here.
					if(id == 0){        						
						textbt = btList.get(len-1);			    
					    textbt.bt.requestFocus();
					    break;
					}
					// Only even ids move back one step, e.g. id 4 focuses entry 3; odd ids leave
					// focus where it is.
					if(id % 2 == 0){        						
						textbt = btList.get(id-1);			    
					    textbt.bt.requestFocus();
					}	
				}							  	        			
			    break;			
			case 11003:
				Bundle bundle3 = msg.getData();
				String viewtype3 = bundle3.getString("viewType");
				int id3 = bundle3.getInt("selectid");
				int len3 = btList.size();
				if(viewtype3.equalsIgnoreCase(MiddleButton.class.getSimpleName())){
					// From the last entry wraps to entry 0; otherwise only odd ids move forward,
					// e.g. id 3 focuses entry 4.
					if(id3 == len3-1){        						
						textbt = btList.get(0);			    
					    textbt.bt.requestFocus();
					    break;
					}
					if(id3 % 2 == 1){        						
						textbt = btList.get(id3+1);			    
					    textbt.bt.requestFocus();
					}	
				}							  	        			
			    break;
				
			case 11004:
				Bundle bundle4 = msg.getData();
				String viewtype4 = bundle4.getString("viewType");
				int id4 = bundle4.getInt("selectid");
				int len4 = btList.size();
				if(viewtype4.equalsIgnoreCase(MiddleButton.class.getSimpleName())){
					// Moves two entries ahead only if that index exists: with 7 entries id 4 goes
					// to 6, while id 5 stays.
					if(id4+2 < len4){
						textbt = btList.get(id4+2);			    
					    textbt.bt.requestFocus();
					}
					
				}							  	        			
			    break;			
			
			case 11005:
				Bundle bundle5 = msg.getData();
				String viewtype5 = bundle5.getString("viewType");
				int id5 = bundle5.getInt("selectid");
				int len5 = btList.size();
				if(viewtype5.equalsIgnoreCase(MiddleButton.class.getSimpleName())){
					
					// Moves two entries back, so ids 0 and 1 stay put and id 3 goes to 1.
					if(id5 > 1){
						textbt = btList.get(id5-2);			    
					    textbt.bt.requestFocus();
					}
					
				}							  	        			
			    break;			
	
			case 9311:
				Bundle bundle1 = msg.getData();
				int selectid = bundle1.getInt("selectid");
				FactoryUtils.SendOnPlayMessage(handler, tag_v, selectid, 0);
				// Remembered so that a later setFocus() returns to the played entry.
				series_v = selectid;
				break;				
			}
		}
	};
}
