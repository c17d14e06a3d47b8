/*
 * Wraps an Android Button whose text size and color follow a focus status, and forwards clicks and
 * D-pad keys to a Handler through FactoryUtils. The owner calls setHandler, setInfo and setValue
 * after construction. Clicks send the onSelect value of the HiView. The max and id from setValue
 * decide whether left and right keys are reported or left to the framework's own focus movement.
 * The focusChange flag lets one focus event skip the highlight, then resets itself.
 */
package com.obderix.factory.childview;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.View.OnKeyListener;
import android.widget.Button;

import com.obderix.factory.XMLClass.HiView;
import com.obderix.factory.util.FactoryUtils;
import com.obderix.hitv.activity.R;

public class TextButton {
    private static final OnFocusChangeListener OnFocusChangeListener = null;
	private Handler handler;
	public Button bt;
	private HiView info;
	private Context context;
	private String TAG="TextButton";
	/**
	 * id is read as this button's index among max siblings: 0 is the left end and max-1 the right
	 * end.
	 */
	int max=0;
    int id=0;
	int status;
	//是否设置焦点
	boolean focusChange= true;//用来标示焦点是由其他view拉上来的
	
	public TextButton(Context c) {
		context=c;
		bt=new Button(context);
		status=0;
		info=new HiView();
		bt.setOnClickListener(ButtonOnClick);
		bt.setOnKeyListener(ButtonOnKey);
		bt.setOnFocusChangeListener(ButtonOnFocusChange);
		bt.setGravity(Gravity.BOTTOM);
		
	}
	public void setInfo(HiView in){
		info =in;
	}
	public void setHandler(Handler in){
		handler = in;
	}
	public void setValue(int _max,int _id){
		max=_max;
		id=_id;
	}
	/**
	 * Status 0 gives white text at size 30, 1 green at 35, and 2 green2 at 30; any other value
	 * keeps the current look but is still stored.
	 */
	public void setStatus(int in){
		status =in;
		if(in==0){
			bt.setTextSize(30);
			bt.setTextColor(Color.WHITE);
		}
		else if(in==1){
			bt.setTextSize(35);
			bt.setTextColor(context.getResources().getColor(R.color.green));
		}
		else if(in==2){
			bt.setTextSize(30);
			bt.setTextColor(context.getResources().getColor(R.color.green2));
		}
		bt.invalidate();
	
	}
	public void setFocusChange(boolean in){
		focusChange =in;
	}
	
	private OnClickListener ButtonOnClick = new OnClickListener(){
        public void onClick(View v) {
        	String onSelect = info.onSelect;
        	FactoryUtils.SendOnSelectMessage(handler,onSelect);
        	
        }
	};
	
	private OnKeyListener ButtonOnKey = new OnKeyListener(){
        public boolean onKey(View v,int KeyCode,KeyEvent event){
        	// Returns true only when the key is consumed; false lets the framework handle the key.
        	// Key-up events are never consumed.
        	boolean flag = true;
            if(event.getAction() == KeyEvent.ACTION_DOWN )
            {
            	
        		switch(KeyCode)
        		{
        		
        		case KeyEvent.KEYCODE_DPAD_LEFT:
        			// Only the end buttons report sideways keys: with max 4, id 0 reports left and
        			// id 3 reports right, while inner buttons return false so focus moves to a
        			// neighbour.
        			if(id==0){
        				FactoryUtils.SendLeftKeyDown(handler,"TextButton");
        			}
        			else{
        				flag =false;
        			}
        			break;
        	
        		case KeyEvent.KEYCODE_DPAD_RIGHT:
        			if(id==max-1){	
        				FactoryUtils.SendRightKeyDown(handler,"TextButton");
        			}
        			else{
        				flag =false;
        			}
        			break;
        		case KeyEvent.KEYCODE_DPAD_DOWN:
        			FactoryUtils.SendDownKeyDown(handler,"TextButton");	
        			break;
        		
        		case KeyEvent.KEYCODE_DPAD_UP:
        			// Up keeps focus on this button and consumes the key, so focus never leaves
        			// upward from here.
        			v.requestFocus();
        			break;
        		case KeyEvent.KEYCODE_BACK:
                  	FactoryUtils.SendBackMessage(handler);
                	break;
        		default:
        			flag =false;
        			break;
        		}
            }
            else
            	flag =false;
              
            return flag;
        }
	};
	
	private OnFocusChangeListener ButtonOnFocusChange= new OnFocusChangeListener() {
       public void onFocusChange(View v,boolean hasFocus) {
           // When focusChange is false, this one event only resets the size to 30 and leaves color
           // and status as they are; the flag is then set back so the next event highlights
           // normally.
           if(focusChange){
    	   if(hasFocus  ){
    	    	bt.setTextSize(35);
    			bt.setTextColor(context.getResources().getColor(R.color.green));
    			status =1;
    		}
    		else{
    			bt.setTextSize(30);
    			bt.setTextColor(Color.WHITE);
    			status=0;
    		}}
    	   else
    	   {
    		   bt.setTextSize(30);
    		   focusChange =true;
    	   }

       }
	};
	
	
	

}
