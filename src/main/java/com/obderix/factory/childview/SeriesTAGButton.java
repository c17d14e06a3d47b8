/*
 * Wraps one Android Button as a single tab in a row of series tags and styles it by a status
 * value: 0 plain, 1 focused with the highlight background, 2 selected text colour with no
 * background. Clicks, back, up and down are passed to the owner's Handler through FactoryUtils.
 * Left on the first button and right on the last send this button's id so the owner can wrap
 * focus. setHandler and setValue must run before any key or click arrives, because every event
 * uses handler, id and max. Setting focusChange to false makes the button skip exactly one
 * focus-change restyle.
 */
package com.obderix.factory.childview;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.View.OnKeyListener;
import android.widget.Button;

import com.obderix.factory.util.FactoryUtils;
import com.obderix.hitv.activity.R;

public class SeriesTAGButton { 
	private String TAG = "SeriesTAGButton";

	public Button bt;
	private Context context;
	private Handler handler ;
	int max = 0;
	int id = 0;
	int status ;
	/**
	 * When false, the next onFocusChange leaves colours and status alone and sets this back to
	 * true, so the skip happens only once.
	 */
	boolean focusChange = true;
	private int bkdrawable = R.drawable.tagselectbg;
	/**
	 * 0 gives white or green text and 1 gives black or downloadgreen text; any other value keeps
	 * the text colour but still swaps the background.
	 */
	private int viewType = 0;
	private OnClickListener ButtonOnClick = new OnClickListener() {
		public void onClick(View v) {
			// The click reports only this button's position, so the owner decides what a selection
			// means.
			FactoryUtils.SendRefreshOthersMessageById(handler,id,"SeriesTAGButton");
		}
	};
	
	private OnKeyListener ButtonOnKey = new OnKeyListener(){
		public boolean onKey(View v, int keyCode, KeyEvent event) {
			boolean ret = false;
			int action = event.getAction();
			// Only ACTION_DOWN is handled, so ACTION_UP always returns false and falls through to
			// default handling.
			if (action == KeyEvent.ACTION_DOWN)
			{
				switch (keyCode) {
				case KeyEvent.KEYCODE_BACK:
					FactoryUtils.SendBackMessage(handler);
					ret = true;
					break;
				case KeyEvent.KEYCODE_DPAD_UP:		
					FactoryUtils.SendUpKeyDown(handler,"SeriesTAGButton");
					ret = true;
					break;
				case KeyEvent.KEYCODE_DPAD_DOWN:
					FactoryUtils.SendDownKeyDown(handler,"SeriesTAGButton");
					ret = true;
					break;	
				// Inner buttons return false here, which leaves the framework's own focus search
				// to move to the neighbouring button.
				case KeyEvent.KEYCODE_DPAD_LEFT:
					// only the first button hands left presses to the parent view
					if(id == 0)
					{
						SendLeftKeyDownById(id);
						ret = true;
					}
					break;			
				case KeyEvent.KEYCODE_DPAD_RIGHT:
					// only the last button hands right presses to the parent view
					if(id == max -1)
					{
						SendRightKeyDownById(id);
						ret = true;
					}
					break;
				default:
					break;
				}			
			}
			return ret;
		}};
	private static final OnFocusChangeListener OnFocusChangeListener = null;
	private OnFocusChangeListener ButtonOnFocusChange = new OnFocusChangeListener() {

		public void onFocusChange(View v, boolean hasFocus) {
			if(focusChange)
			{
				if(hasFocus)
				{
					if(viewType == 0)
						bt.setTextColor(context.getResources().getColor(R.color.green)); 
					else if(viewType == 1)
						bt.setTextColor(context.getResources().getColor(R.color.downloadgreen));
					bt.setBackgroundResource(bkdrawable);
					status = 1;
				}
				else 
				{
					if(viewType == 0)
						bt.setTextColor(Color.WHITE)  ;
					else if(viewType == 1)
						bt.setTextColor(Color.BLACK)  ;
					// Clearing the background removes the highlight that onFocus set with
					// bkdrawable.
					bt.setBackgroundDrawable(null);
					status = 0;
				}
			}
			else{
				focusChange = true;
			}
		}};
	public SeriesTAGButton(Context ctx){
		context = ctx;
		bt = new Button(context);
		status = 0;
	    bt.setOnClickListener(ButtonOnClick);
	    bt.setOnKeyListener(ButtonOnKey);
	    bt.setOnFocusChangeListener(ButtonOnFocusChange);
		bt.setGravity(Gravity.CENTER);
	}
	
	public void setHandler(Handler _handler){
		handler = _handler ;
	}
	
	public void setValue(int _max , int _id)
	{
		max = _max;
		id = _id;
	}
	
	/**
	 * Applies the colour and background for set within the current viewType; for example viewType
	 * 1 with set 2 gives downloadgreen text and no background. Values other than 0 to 2 only store
	 * status and invalidate.
	 */
	public void setStatus(int set)
	{
		status = set;
		if(viewType == 0)
		{
			if(set == 0)
			{
				bt.setTextColor(Color.WHITE)  ;
				bt.setBackgroundDrawable(null);
			}
			else if(set == 1){
				bt.setBackgroundResource(bkdrawable);
				bt.setTextColor(context.getResources().getColor(R.color.green)); 
			}
			else if(set == 2)
			{
				bt.setBackgroundDrawable(null);
				bt.setTextColor(context.getResources().getColor(R.color.green)); 
			}
		}
		else if(viewType == 1)
		{
			if(set == 0)
			{
				bt.setTextColor(Color.BLACK)  ;
				bt.setBackgroundDrawable(null);
			}
			else if(set == 1){
				bt.setBackgroundResource(bkdrawable);
				bt.setTextColor(context.getResources().getColor(R.color.downloadgreen)); 
			}
			else if(set == 2)
			{
				bt.setBackgroundDrawable(null);
				bt.setTextColor(context.getResources().getColor(R.color.downloadgreen)); 
			}
		}
		bt.invalidate();

	}
	
	public void setFocusChange(boolean b)
	{
		focusChange = b;
	}
	
	/**
	 * Builds message 11003 with viewType and selectid; SeriesTAGView's handler wraps focus to the
	 * first button only when selectid is the last index.
	 */
	private void SendRightKeyDownById(int selectid){
		Message message = new Message();
        message.what    = 11003;
        Bundle mBundle = new Bundle();
        mBundle.putString ("viewType", "SeriesTAGButton");
        mBundle.putInt("selectid", selectid);
		message.setData(mBundle);
		handler.sendMessage(message);
	}
	
	private void SendLeftKeyDownById(int selectid){
		Message message = new Message();
        message.what    = 11002;
        Bundle mBundle = new Bundle();
        mBundle.putString ("viewType", "SeriesTAGButton");
        mBundle.putInt("selectid", selectid);
		message.setData(mBundle);
		handler.sendMessage(message);
	}
	
	/**
	 * The id parameter here is a drawable resource, not the button's position in the row.
	 */
	public void setBkDrawable(int id){
		bkdrawable = id;
	}
	
	public void setViewType(int type){
		viewType = type;
	}
}
