/*
 * Sets the button's own background and text color on every draw. A focused or pressed button uses
 * the selected look with white text; otherwise m_status 1 uses the on look with white text, and
 * any other status uses the plain look with the default text color.
 */
package com.obderix.hitv.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.util.AttributeSet;
import android.widget.Button;

import com.obderix.hitv.activity.R;

public class MultiStatusButton extends Button {
	public int m_status = 0;
	public int isSelect = 0;
	private Handler handler = null;
	private int notdraw = 0;
	Context m_context;

	public MultiStatusButton(Context context) {
		super(context);
		m_context = context;
	}

	public MultiStatusButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		m_context = context;
	}

	public MultiStatusButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		m_context = context;
	}

	public void onDraw(Canvas canvas) {

		// When notdraw is 1, one draw is skipped entirely and the flag resets, so the next draw
		// renders normally.
		if (notdraw == 1) {
			notdraw = 0;
		} else {
			Paint paint = new Paint();
			if (isFocused() || isPressed() || isPressed()) {
				setBackgroundResource(R.drawable.com_btn_select);
				setTextColor(Color.WHITE);
			} else {
				if (m_status == 1) {
					setBackgroundResource(R.drawable.button_select_on);
					setTextColor(Color.WHITE);
				} else {
					setBackgroundResource(R.drawable.button_bg);
					setTextColor(getResources().getColor(R.color.textdefaultcolor));
				}

			}

			super.onDraw(canvas);
		}
	}
}
