/*
 * Grid view that turns vertical swipes, D-pad presses at the edge rows and mouse-wheel scrolling
 * into page changes through a MovePage callback. The back key goes to a child handler as message
 * 121, and the menu key goes to an optional OnMenuClick listener. The MovePage and child handler
 * must be set before input arrives, since both are used without null checks. Wheel ticks are
 * gathered by a Timer, so scrolling yields one page change after a 300 ms pause.
 */
package com.obderix.factory.childview;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;

import java.util.Timer;
import java.util.TimerTask;

public class MyGridView extends GridView {
	
	// 手势识别类
	private GestureDetector mGestureDetector = null;
	private float vScroll = 0;
	/**
	 * Minimum vertical travel in pixels for a fling to change page; being static, it is shared by
	 * every instance.
	 */
	public static int FLING_MIN_DISTANCE = 100;
	private Timer scrollTimer;
	
	public MyGridView(Context context, AttributeSet attrs) {
		super(context, attrs);

		// 定义GestureDetecotr对象
		
		mGestureDetector = new GestureDetector(context,
				new LearnGestureListener());

		// 设置手势处理的Touch事件 
		setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return mGestureDetector.onTouchEvent(event);
			}
		});

	}

	// 定义手势识别类
	class LearnGestureListener extends GestureDetector.SimpleOnGestureListener {
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
				float velocityY) {
			// e1 is the touch-down point, so a positive difference means an upward swipe: from y
			// 500 to y 350 gives 150, which is above 100, and shows the next page.
			if (e1.getY() - e2.getY() > FLING_MIN_DISTANCE) {
				mMovePage.pageNext();
			} else if (e1.getY() - e2.getY() < -FLING_MIN_DISTANCE) {
				mMovePage.pagePre();
			}
			return true;
		}
	}
	
	private OnMenuClick mOnMenuClick;
	public void setOnMenuClick(OnMenuClick onMenuClick){
		mOnMenuClick = onMenuClick;
	}
	public interface OnMenuClick{
		public void menuClick();
	}
	
	private MovePage mMovePage;
	public void setMovePage(MovePage movePage){
		mMovePage = movePage;
	}
	public interface MovePage{
		public boolean pagePre();
		public void pageNext();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean rc = false;
		
		if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
			int i = getSelectedItemPosition();
			int columns = getNumColumns();
			// A position below the column count is in the first row, e.g. 2 with 4 columns; the
			// key is consumed only if pagePre reports a page change, otherwise the grid moves
			// normally.
			if(i < columns && mMovePage.pagePre())
				rc = true;
			else
				rc = super.onKeyDown(keyCode, event);
		} else if(keyCode == KeyEvent.KEYCODE_DPAD_DOWN){
			int i = getSelectedItemPosition();
			int columns = getNumColumns();
			// Any position past the first row, e.g. 5 with 4 columns, pages forward instead of
			// letting the grid move down.
			if(i > columns-1){
				rc = true;
				mMovePage.pageNext();
			}else
				rc = super.onKeyDown(keyCode, event);
		} else if(keyCode == KeyEvent.KEYCODE_BACK){
			rc = true;
			mChildHandler.sendEmptyMessage(121);
		} else if(keyCode == KeyEvent.KEYCODE_MENU){
			rc = true;
			if(mOnMenuClick != null)
				mOnMenuClick.menuClick();			
		} else{
			rc = super.onKeyDown(keyCode, event);
		}
		
		
		return rc;
	}
	
	@Override
	public boolean onGenericMotionEvent(MotionEvent ev) {
		boolean rc = false;
		// Joystick movement is declined here so it is not treated as pointer input.
		if ((ev.getSource() & InputDevice.SOURCE_CLASS_JOYSTICK) != 0
				&& ev.getAction() == MotionEvent.ACTION_MOVE) {
			return false;
		}

		if ((ev.getSource() & InputDevice.SOURCE_CLASS_POINTER) != 0) {
			switch (ev.getAction()) {
			case MotionEvent.ACTION_HOVER_MOVE:
				rc = true;
				break;

			case MotionEvent.ACTION_SCROLL:
				// Each new wheel tick cancels the pending timer and clears vScroll, so the
				// direction comes from the most recent tick alone and the page change waits 300 ms
				// after it.
				if (scrollTimer != null) {
					vScroll = 0;
					scrollTimer.cancel();
					scrollTimer = null;

				}
				scrollTimer = new Timer();
				final Timer timer = scrollTimer;
				scrollTimer.schedule(new TimerTask() {
					// Runs on the Timer thread, not the UI thread. It cancels its own timer, so it
					// fires only once, and clears the field only while it still holds that timer.
					public void run() {
						// AXIS_VSCROLL is positive when the wheel scrolls up, so zero or a
						// positive total goes to the previous page.
						if (vScroll >= 0)// 向上滚动
							mMovePage.pagePre();
						else
							mMovePage.pageNext();

						vScroll = 0;
						timer.cancel();
						if (scrollTimer == timer)
							scrollTimer = null;
					}

				}, 300, 300);
				ev.getActionMasked();
				vScroll = vScroll + ev.getAxisValue(MotionEvent.AXIS_VSCROLL);
				rc = true;
				break;

			default:
				rc = super.onGenericMotionEvent(ev);
				break;
			}
		} else{
			rc = super.onGenericMotionEvent(ev);
		}

		return rc;
	}
	
	private Handler mChildHandler;
	public void setChildHandler(Handler childHandler){
		mChildHandler = childHandler;
	}
	
}
