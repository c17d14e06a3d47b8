package com.obderix.factory.childview;

import android.content.Context;
import android.view.View;
import android.widget.Button;

import com.obderix.hitv.activity.R;

public class MiddleButton {
	public Button bt;
	int status = 0;// 0 normal 1 focus(highlighted background) 2 press(green text)
	boolean focusChange = false;
	int check;
	private Context context;
	/**
	 * A nonzero check forces red text in every state; with check 0, state 2 shows green. Other
	 * values are stored but change nothing. bt must be set first; context is taken from it.
	 */
	public void setStatus(int in) {
		
		context = bt.getContext();
		status = in;
		if (in == 0) {
			bt.setBackgroundDrawable(null);
			if (check != 0) {
				bt.setTextColor(context.getResources().getColor(R.color.red));
			} else {
				bt.setTextColor(android.graphics.Color.WHITE);
			}
		} else if (in == 1) {
			bt.setBackgroundResource(R.drawable.long_series_on);
			if (check != 0) {
				bt.setTextColor(context.getResources().getColor(R.color.red));
			} else {
				bt.setTextColor(android.graphics.Color.WHITE);
			}
		} else if (in == 2) {
			bt.setBackgroundDrawable(null);
			if (check != 0) {
				bt.setTextColor(context.getResources().getColor(R.color.red));
			} else {
				bt.setTextColor(context.getResources().getColor(R.color.green));
			}
		}
		bt.invalidate();
	}
	public void setFocusChange(boolean in){
		focusChange = in;
	}
	
	private final static View.OnFocusChangeListener OnFocusChangeListener = null;

}
