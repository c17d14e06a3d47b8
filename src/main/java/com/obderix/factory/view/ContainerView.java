/*
 * Hosts child widgets of three kinds described by a ContentView: a search entry, a flexible metro
 * view and a fixed eight-cell metro grid, each inflated into its own frame of
 * factory_containerview. Focus moves between them through m_handler. Children post where focus
 * left from, tmpFocusView remembers it, and a DPAD_DOWN on the search entry sends focus back
 * there. Selections, searches and back presses become messages on the outer handler passed to the
 * constructor. Once message 1101 has set isReady, the right key in onKeyDown refreshes shared
 * result flags in CommonDefine from native reads.
 */
package com.obderix.factory.view;

import android.content.Context;
import android.os.Bundle;
import android.os.HM8Data;
import android.os.Handler;
import android.os.Message;
import android.view.GestureDetector;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.obderix.factory.XMLClass.ChildView;
import com.obderix.factory.XMLClass.ContentView;
import com.obderix.factory.XMLClass.HiView;
import com.obderix.factory.XMLClass.SearchList;
import com.obderix.factory.XMLClass.SiteList;
import com.obderix.factory.XMLClass.ViewList;
import com.obderix.factory.adapter.MetroFixAdapter;
import com.obderix.factory.childview.MetroFixView;
import com.obderix.factory.childview.MetroFlexibleView;
import com.obderix.factory.util.FactoryUtils;
import com.obderix.hitv.activity.R;
import com.obderix.hitv.util.CommonDefine;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class ContainerView extends LinearLayout {
	private Context context;
	private Handler handler;
	private MetroFlexibleView metroFlexible;
	private View view;
	private MetroFixView gridview = null;
	/**
	 * Stays 0 until m_handler receives message 1101; only then does the right key trigger the
	 * native reads in onKeyDown.
	 */
	private int isReady = 0;
	private GestureDetector mGestureDetector = null; // 获取收拾
	private View loadprogress_v = null;
	/**
	 * Vertical scroll amount of the latest pointer scroll event; the scroll timer reads it to
	 * choose message 1105 (zero or positive) or 1104 (negative).
	 */
	private float vScroll = 0;
	/**
	 * Pending timer for the current scroll burst; replaced on every ACTION_SCROLL event.
	 */
	private Timer scrollTimer;
	boolean connect = false;
	private SiteList sitelist;
	/* 目标坐标 */
	private int[] view_info = { 0, 0, 0, 0 };
	private int[] preview_info = { 0, 0, 0, 0 };
	private int initTransImage = 1;
	private Button transimage = null;
	/* 目标坐标 */
	private ContentView C_View = null;
	/**
	 * Last view the user acted on: either the search entry after a click or the view carried by
	 * message 9302. resetFocus puts focus back on it.
	 */
	private View selectView = null;
	View searchView;
	/**
	 * View that focus returns to when DPAD_DOWN is pressed on the search entry; set from the
	 * viewType in messages 11000, 11002 and 11003.
	 */
	public View tmpFocusView;
	LinearLayout layout;
	FrameLayout searchFrame ;
	FrameLayout flexibleFrame ;
	FrameLayout fixFrame ;
	/* 定义listview和gridview的位置坐标 **/
	private static int LISTVIEW_PAD_X = 0;
	private static int LISTVIEW_PAD_Y = 71;
	private static int GRIDVIEW_PAD_X = 195;
	private static int GRIDVIEW_PAD_Y = 71;
	/**
	 * Receives messages from the child widgets. The focus cases read a viewType string from the
	 * message bundle and dereference it, so senders must include it. They also use gridview,
	 * metroFlexible or searchView, which exist only if the ContentView had a child of the matching
	 * type.
	 */
	private Handler m_handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1101:
				isReady = 1;
				break;
			// Focus is leaving a child upward, so remember which child it came from and give focus
			// to the search entry. The literal value viewType only records the grid.
			case 11000: {
				String viewType = msg.getData().getString("viewType");
				if (viewType.equalsIgnoreCase("viewType")) {
					tmpFocusView = gridview;
				} else if (viewType.equalsIgnoreCase("MetroFixView")) {
					tmpFocusView = gridview;
					searchView.requestFocus();
				} else if (viewType.equalsIgnoreCase("MetroFlexibleView")) {
					tmpFocusView = metroFlexible.tmpFocusView;
					searchView.requestFocus();
				}
			}
				break;
			// Focus crosses between the two metro widgets. Leaving the flexible view makes the
			// fixed grid focusable and restores its previous selection; leaving the grid hands
			// focus to the flexible view.
			case 11002: {
				String viewType = msg.getData().getString("viewType");
				if (viewType.equalsIgnoreCase("MetroFlexibleView")) {
					tmpFocusView = metroFlexible.tmpFocusView;
					gridview.setFocusable(true);
					gridview.requestFocus();
					int pos = gridview.getPrePosition();
					gridview.setSelection(pos);
				} else if (viewType.equalsIgnoreCase("MetroFixView")) {
					tmpFocusView = gridview;
					metroFlexible.setFocus();
				}
			}
				break;
			// Handled exactly as 11002.
			case 11003: {
				String viewType = msg.getData().getString("viewType");
				if (viewType.equalsIgnoreCase("MetroFlexibleView")) {
					tmpFocusView = metroFlexible.tmpFocusView;
					gridview.setFocusable(true);
					gridview.requestFocus();
					int pos = gridview.getPrePosition();
					gridview.setSelection(pos);
				} else if (viewType.equalsIgnoreCase("MetroFixView")) {
					tmpFocusView = gridview;
					metroFlexible.setFocus();
				}
			}
				break;
			// Back requested by a child, with the same rule as the back key in onKeyDown: the
			// ContentView's onReturn action is preferred when it is non-empty.
			case 9300:
				if (C_View.onReturn.length() != 0) {
					FactoryUtils.SendOnReturnMessage(handler, C_View.onReturn);
				} else {
					FactoryUtils.SendBackMessage(handler);
				}
				break;
			// Item chosen in a child: keep its view for resetFocus and forward the item's onSelect
			// name to the outer handler.
			case 9302:
				Bundle bundle = msg.getData();
				String onSelect = bundle.getString("onSelect");
				selectView = ((View) msg.obj);
				FactoryUtils.SendOnSelectMessage(handler, onSelect);
				break;
			default:
				break;
			}
		}
	};

	private OnTouchListener GridViewOnTouch = new OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			return mGestureDetector.onTouchEvent(event);
		}
	};

	public ContainerView(Context _context) {
		super(_context);

	}

	/**
	 * Inflates the layout and builds one widget per child of _C_View according to its viewtype:
	 * 9100 search entry, 9101 flexible view, 9102 fixed grid. Other types are skipped, and
	 * children are added in list order.
	 */
	public ContainerView(Context _context, final Handler _handler,
			final ContentView _C_View) {
		super(_context);
		this.context = _context;
		this.handler = _handler;
		this.C_View = _C_View;
		view = LayoutInflater.from(this.context).inflate(
				R.layout.factory_containerview, null);
		this.addView(view);
		layout = (LinearLayout)view.findViewById(R.id.layout);
		searchFrame = (FrameLayout) view.findViewById(R.id.searchframe);
		flexibleFrame = (FrameLayout) view.findViewById(R.id.flexibleframe);
		fixFrame = (FrameLayout) view.findViewById(R.id.fixframe);
		
		if (C_View.name.equalsIgnoreCase("content")) {
		}

		int childCount = C_View.views.size();
		for (int i = 0; i < childCount; i++) {
			ChildView childview = C_View.views.get(i);
			int vtype = childview.viewtype;
			switch (vtype) {
			case 9100:
				ShowSearchView(searchFrame, childview);
				break;
			case 9101:
				ShowMetroFlexibleWidget(flexibleFrame, childview);
				break;
			case 9102:
				ShowMetroFixWidget(fixFrame, childview);
				break;
			}
		}

	}

	@Override
	public boolean onGenericMotionEvent(MotionEvent event) {
		// Joystick moves are reported as not handled, without reaching the superclass.
		if (0 != (event.getSource() & InputDevice.SOURCE_CLASS_JOYSTICK)
				&& event.getAction() == MotionEvent.ACTION_MOVE) {
			return false;
		}
		if (0 != (event.getSource() & InputDevice.SOURCE_CLASS_POINTER)) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_HOVER_MOVE:
				return true;
			// Collapses a burst of wheel events into one message. Each event cancels the pending
			// timer and zeroes vScroll before adding its own value, so only the last event of the
			// burst decides the direction. For example, +1 then -1 within 300 ms leaves vScroll at
			// -1, and 1104 is sent 300 ms after the second event.
			case MotionEvent.ACTION_SCROLL:
				if (null != scrollTimer) {
					vScroll = 0;
					scrollTimer.cancel();
					scrollTimer = null;
				}
				// Scheduled with a 300 ms delay and period, but run cancels its own timer, so it
				// fires once.
				final Timer timer = new Timer();
				scrollTimer = timer;
				scrollTimer.schedule(new TimerTask() {
					@Override
					public void run() {
						if (vScroll >= 0) {
							Message message = new Message();
							message.what = 1105;
							m_handler.sendMessage(message);
						} else {
							Message message = new Message();
							message.what = 1104;
							m_handler.sendMessage(message);
						}
						vScroll = 0;
						timer.cancel();
					}
				}, 300, 300);
				event.getActionMasked();
				final float v = event.getAxisValue(MotionEvent.AXIS_VSCROLL);
				vScroll += v;
				return true;
			}
		}
		return super.onGenericMotionEvent(event);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is always consumed. It sends the ContentView's onReturn action if there is one,
		// otherwise a plain back message.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// 返回
			if (C_View.onReturn.length() != 0) {
				FactoryUtils.SendOnReturnMessage(handler, C_View.onReturn);
			} else {
				FactoryUtils.SendBackMessage(handler);
			}
		} else {
			// Other keys go to the superclass. The right key first runs the three native reads, in
			// this order, once isReady is set.
			if (isReady == 1) {
				if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
					HM8AudioRPCDataNative0();
					HM8AudioRPCDataNative1();
					HM8AudioRPCDataNative2();
				}

			}
			return super.onKeyDown(keyCode, event);
		}

		return true;
	}

	/**
	 * Sets v_hmret_1[0] to 1 when the first byte of the native result is 0, and to 0 otherwise.
	 */
	private void HM8AudioRPCDataNative0() {
		byte hmret[] = HM8Data.HM8AudioRPCDataNative();
		if (hmret[0] == 0) {
			CommonDefine.v_hmret_1[0] = 1;
		} else {
			CommonDefine.v_hmret_1[0] = 0;
		}
	}

	/**
	 * Compares bytes 1..8 of the native result pairwise with bytes 9..16, so the result must hold
	 * at least 17 bytes. v_hmret_1[1] ends as 1 only if all eight pairs match; it becomes 0 at the
	 * first mismatch, where the loop stops. v_hmret_1[2] is set to 1 either way.
	 */
	private void HM8AudioRPCDataNative1() {
		byte hmret[] = HM8Data.HM8AudioRPCDataNative();

		int i = 1;
		for (i = 1; i < 8 + 1; i++) {
			if (hmret[i] != hmret[i + 8]) {
				CommonDefine.v_hmret_1[1] = 0;
				CommonDefine.v_hmret_1[2] = 1;
				break;
			} else {
				CommonDefine.v_hmret_1[1] = 1;
				CommonDefine.v_hmret_1[2] = 1;
			}
		}
	}

	/**
	 * Sets all of v_hmret_2 and v_hmret_3 to 1 when the native value equals 128. Otherwise
	 * v_hmret_2 becomes 0, 1, 0 and v_hmret_3 keeps its previous values.
	 */
	private void HM8AudioRPCDataNative2() {
		int v8Value = HM8Data.HM8V8DataNative();
		if (v8Value == 128) {
			CommonDefine.v_hmret_2[0] = 1;
			CommonDefine.v_hmret_2[1] = 1;
			CommonDefine.v_hmret_2[2] = 1;
			CommonDefine.v_hmret_3[0] = 1;
			CommonDefine.v_hmret_3[1] = 1;
			CommonDefine.v_hmret_3[2] = 1;
		} else {
			CommonDefine.v_hmret_2[0] = 0;
			CommonDefine.v_hmret_2[1] = 1;
			CommonDefine.v_hmret_2[2] = 0;
		}
	}

	private void ShowMetroFlexibleWidget(FrameLayout framelayout,
			final ChildView childview) {
		// The child reports focus and selection to m_handler and gets the outer handler through
		// setMainHandler.
		metroFlexible = new MetroFlexibleView(context, m_handler, childview);
		metroFlexible.setMainHandler(handler);
		
		framelayout.addView(metroFlexible);
	}
	
	private void ShowMetroFixWidget(FrameLayout framelayout,
			final ChildView childview) {
		View fixView = LayoutInflater.from(context).inflate(
				R.layout.factory_metrofix, null);
        
		framelayout.addView(fixView);
		
		// The grid starts unfocusable; message 11002 or 11003 makes it focusable when focus
		// arrives from the flexible view.
		gridview = (MetroFixView) fixView.findViewById(R.id.gridview);
		gridview.setSelector(R.drawable.metro_select_null);
		gridview.setFocusable(false);
		
		
		// Each HiView from the list is reset to status 0 in place before being added.
		ViewList viewList = (ViewList) childview.object;
		List<HiView> views = new ArrayList<HiView>();
		int len = viewList.views.size();
		for (int i = 0; i < len; i++) {
			HiView subview = viewList.views.get(i);
			subview.status = 0;
			views.add(subview);
		}
		// pad the grid to at least 8 cells with empty items
		for (int i = len; i < 8; i++) {
			HiView emptyItem = new HiView();
			
			emptyItem.title = "";
			emptyItem.status = 0;
			emptyItem.onSelect = "";
			views.add(emptyItem);
		}
		MetroFixAdapter adapter = new MetroFixAdapter(context, views, m_handler);
		adapter.set2Status();
		gridview.setAdapter(adapter);
		gridview.setHandler(m_handler);
		gridview.setViewData(views);
	}
	
	private void ShowSearchView(FrameLayout framelayout, final ChildView childview) {
		searchView = LayoutInflater.from(context).inflate(
				R.layout.factorysearch, null);
        
		framelayout.addView(searchView);
		
		// A click sends message 9006 to the outer handler, with the child's SearchList under key
		// search, and records the entry for resetFocus.
		searchView.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				SearchList search = (SearchList) childview.object;
				Message msg = new Message();
				Bundle bundle = new Bundle();
				bundle.putSerializable("search", search);
				msg.setData(bundle);
				msg.what = 9006;
				handler.sendMessage(msg);
				selectView = v;
			}
		});
		searchView.setOnKeyListener(SearchOnKey);
	}
	
	public void resetFocus() {
		if(selectView != null) {
			selectView.setFocusable(true);
			selectView.requestFocus();
		}
		
	}
	
	/**
	 * Only a DPAD_DOWN key-down is consumed. If no child has recorded where focus came from, the
	 * first press just points tmpFocusView at the grid without moving focus. Later presses make
	 * that view focusable and focus it.
	 */
	private OnKeyListener SearchOnKey = new OnKeyListener() {
		@Override
		public boolean onKey(View v, int keyCode, KeyEvent event) {
			int action = event.getAction();
			boolean ret = true;
			if(action == KeyEvent.ACTION_DOWN){
			   switch (keyCode) {
				case KeyEvent.KEYCODE_DPAD_DOWN: {
					if(tmpFocusView == null) {
						tmpFocusView = gridview;
					} else {
						 tmpFocusView.setFocusable(true);
						 tmpFocusView.requestFocus();			
					}
					
					break;
				}
				default:
				   ret = false;
				   break;
				}
			} 
			else {
				ret = false;
			}
			return ret;
			
		}
	};
}
