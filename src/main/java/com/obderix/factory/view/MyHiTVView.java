/*
 * Wraps factory_myhitv and fills its MainGridView with one poster item whose status field marks
 * the highlighted cell. Selection and clicks rewrite every item's status so that only the current
 * position holds 1, then refresh the adapter. Clicking position 0 opens a site selection dialog;
 * any other position forwards the item's onSelect name to the handler given to the constructor.
 * The back key sends message 9300 to that handler. The adapter and the dialog report to a local
 * handler that ignores all messages.
 */
package com.obderix.factory.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Message;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.obderix.factory.util.FactoryUtils;
import com.obderix.hitv.activity.R;
import com.obderix.hitv.comclass.GridPosterItem;
import com.obderix.hitv.comclass.PosterAdapter;
import com.obderix.hitv.comclass.PosterItem;
import com.obderix.hitv.view.MainGridView;
import com.obderix.hitv.view.SiteSelectDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * 
 * @说明 自定义包含gridview的自定义viewgroup 适用于R.layout.factory_myhitv
 */

public class MyHiTVView extends LinearLayout {

	private FrameLayout contentView = null;
	private Handler handler = null;
	private Context context = null;

	private MainGridView gridview = null;
	private PosterAdapter posterAdapter;

	/**
	 * Site value handed to the dialog; nothing here changes it from 0.
	 */
	private int sitevalue = 0;

	/**
	 * Logo resource per item, indexed by item number; InitGridView reads only index 0.
	 */
	private int[] MyHiTVPixList = new int[] { R.drawable.letv_logo,
			R.drawable.letv_logo };

	private List<GridPosterItem> posterlist = new ArrayList<GridPosterItem>();

	private GestureDetector mGestureDetector = null; // 获取收拾

	private OnTouchListener GridViewOnTouch = new OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			return mGestureDetector.onTouchEvent(event);
		}
	};

	public MyHiTVView(Context _context) {
		super(_context);
	}

	/**
	 * 构造
	 * 
	 * @param _context
	 * @param _handler
	 */
	public MyHiTVView(Context _context, Handler _handler) {
		super(_context);
		this.context = _context;
		this.handler = _handler;
		View view = LayoutInflater.from(this.context).inflate(
				R.layout.factory_myhitv, null);
		this.addView(view);
		gridview = (MainGridView) view.findViewById(R.id.gridview);

		InitGridView();

		// Built after InitGridView has attached GridViewOnTouch. The listener reads this field
		// only when a touch arrives, so it is set by then.
		mGestureDetector = new GestureDetector(context,
				new LearnGestureListener());
	}

	/**
	 * Reports every fling as handled; other gestures keep the default responses.
	 */
	class LearnGestureListener extends GestureDetector.SimpleOnGestureListener {
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
				float velocityY) {
			return true;
		}
	}

	
	
	/** 
	 * 初始化GridView view MyHiTVView
	 */
	private void InitGridView() {

		// The loop runs once and builds item 0 with status 1, because the list is still empty, the
		// first logo and the selectservices.png poster.
		for (int i = 0; i < 1 ; i++) {
			GridPosterItem item = new GridPosterItem();
			if (posterlist.size() == 0)
				item.setStatus(1);
			else
				item.setStatus(0);

			item.setFunc(0);
			item.setOrd(i);

			item.sitepix = MyHiTVPixList[i];

			if (i == 0)
				item.pix = "selectservices.png";

			item.name = "";
			posterlist.add(item);
			
			if (i ==1) {
				   item.onSelect = "videocache";
				   item.pix = "videocache.png";
			}
		}

		posterAdapter = new PosterAdapter(context, posterlist, false, m_handler);
		gridview.setAdapter(posterAdapter);
		gridview.setSelector(new ColorDrawable(Color.TRANSPARENT));// 去除选择时的黄框
		posterAdapter.notifyDataSetChanged();
		gridview.requestFocus();
		gridview.setFocusable(true);
		
		gridview.setSelection(0);

		gridview.setOnTouchListener(GridViewOnTouch);

		// A click sets every other item's status to 0, refreshes, and keeps focus and selection on
		// the clicked cell before acting on it.
		gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v,
					final int position, long id) {
				System.gc();
				GridPosterItem _item = (GridPosterItem) posterAdapter
						.getItem(position);

				final PosterItem item = new PosterItem(_item);

				int len = parent.getCount();

				for (int i = 0; i < len; i++) {
					if (i != position) {
						GridPosterItem _item1 = (GridPosterItem) posterAdapter.getItem(i);
						_item1.status = 0;
					} else {
						GridPosterItem _item1 = (GridPosterItem) posterAdapter.getItem(i);
						item.status = 1;
					}
				}

				posterAdapter.notifyDataSetChanged();

				gridview.requestFocus();
				gridview.setFocusable(true);
				gridview.setSelection(position);

				// Position 0 opens the site dialog offset to x 10, y 0, fully opaque and without
				// dimming behind it, preset to sitevalue.
				if (position == 0) {
					SiteSelectDialog dialog = new SiteSelectDialog(context,
							m_handler, R.style.dialog);
					Window win = dialog.getWindow();
					WindowManager.LayoutParams params = win.getAttributes();
					params.y = 0;
					params.x = 10;
					params.alpha = 1.0f;
					params.dimAmount = 0.0f;
					win.setAttributes(params);
					dialog.setSite(sitevalue);
					dialog.show();
				} else {
					FactoryUtils.SendOnSelectMessage(handler, item.onSelect);
				}
			}
		});

		// Moving the selection makes the selected item's status 1 and all others 0, then redraws
		// through the adapter.
		gridview.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				int len = parent.getCount();

				for (int i = 0; i < len; i++) {
					if (i != position) {
						GridPosterItem _item = (GridPosterItem) posterAdapter.getItem(i); 
						_item.status = 0;
					} else {
						GridPosterItem _item = (GridPosterItem) posterAdapter
								.getItem(i);
						_item.status = 1;
					}
				}

				posterAdapter.notifyDataSetChanged();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		// Only a back key-down is consumed, sending message 9300 to the outer handler. Everything
		// else falls through to the grid's own handling.
		gridview.setOnKeyListener(new LinearLayout.OnKeyListener() {
			public boolean onKey(View v, int keyCode, KeyEvent event) {

				boolean ret = true;

				final int action = event.getAction();

				if (action == KeyEvent.ACTION_DOWN) {

					switch (keyCode) {

					case KeyEvent.KEYCODE_BACK:
						SendBackMessage();
						break;

					default:
						ret = false;
						break;

					}

				} else {
					ret = false;
				}

				return ret;
			}
		});

	}
	/**
	 * 初始化消息机制
	 */
	private Handler m_handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// messages from the poster adapter and the site dialog are ignored
		}
	};

	private void SendBackMessage() {

		Message message = new Message();
		message.what = 9300;
		handler.sendMessage(message);
	}

	
	/**
	 * Makes the grid focusable and focuses it again; does nothing if the grid was never found.
	 */
	public void resetFocus() {
		if(gridview != null) {
			gridview.setFocusable(true);
			gridview.requestFocus();
		}
	}
}
