/*
 * Shows the videos of one downloaded program, identified by pid, in a grid together with the full,
 * used and free size of /mnt/sdcard. onCreate loads the program through DLManageOperate, fills the
 * size labels, then builds one DLSubView per video into views, which backs a DownLoadAdapter. Grid
 * and adapter events arrive at m_handler: 1101 marks the grid ready, 9300 closes, 9304 forwards a
 * play request to the caller's handler, 9315 deletes one item and 9316 deletes all. A delete
 * queues a cUserOperate with m_operate 3 per video and removes the item from the list. Back sends
 * 9320 with the remaining item count.
 */
package com.obderix.hitv.view;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.obderix.factory.adapter.DownLoadAdapter;
import com.obderix.factory.childview.DownLoadGridView;
import com.obderix.factory.comclass.DLSubView;
import com.obderix.factory.util.FactoryUtils;
import com.obderix.hitv.activity.R;
import com.obderix.hitv.util.CommonDefine;
import com.obderix.hitv.videocache.data.cProgramData;
import com.obderix.hitv.videocache.data.cUserOperate;
import com.obderix.hitv.videocache.db.DLManageOperate;

import java.util.ArrayList;
import java.util.List;

//用于显示节目下载列表的对话框
public class SubDownLoadDialog extends Dialog {
	private Context context = null;
	private Handler handler = null;
	private DownLoadGridView gridview = null;
	private DownLoadAdapter adapter = null;
	/**
	 * Passed to the adapter; RefreshGridView edits this list and then calls notifyDataSetChanged
	 * on that adapter.
	 */
	private List<DLSubView> views = new ArrayList<DLSubView>();

	private TextView fullText = null;
	private TextView useText = null;
	private TextView freeText = null;
	private FrameLayout frameLayout;

	private int pid;
	private DLManageOperate operate;
	private cProgramData cProgram;

	public SubDownLoadDialog(Context context) {
		super(context);
		this.context = context;
	}

	/**
	 * Only this constructor sets handler and pid, which onKeyDown, the 9304 case and onCreate
	 * depend on.
	 */
	public SubDownLoadDialog(Context context, Handler mHandler, int id, int theme) {
		super(context, theme);
		this.context = context;
		handler = mHandler;
		pid = id;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// On back the caller learns how many items remain, e.g. 2 of 3 after one delete, before
		// the dialog closes.
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			Log.i("SubDownLoadDialog", "dismiss");
			Message message = new Message();
			message.what = 9320;
			Bundle mBundle = new Bundle();
			mBundle.putInt("childCount", views.size());
			message.setData(mBundle);
			handler.sendMessage(message);
			this.dismiss();
			break;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.factory_containerdownloadview);

		frameLayout = (FrameLayout) findViewById(R.id.downloadframe);
		operate = new DLManageOperate(context);
		cProgram = operate.QueryProgramByID(pid);

		fullText = (TextView) findViewById(R.id.fullsize);
		useText = (TextView) findViewById(R.id.usesize);
		freeText = (TextView) findViewById(R.id.freesize);
		String fullstr = context.getResources()
				.getString(R.string.sdcardfullsize);
		String usestr = context.getResources()
				.getString(R.string.sdcardusesize);
		String freestr = context.getResources()
				.getString(R.string.sdcardfreesize);
		// GetStorageSize fills indices 0, 1 and 2, shown as full, used and free with an M suffix,
		// e.g. 7600M.
		int size[] = { 0, 0, 0 };
		CommonDefine.GetStorageSize("/mnt/sdcard/", size);
		fullstr += size[0] + "M";
		usestr += size[1] + "M";
		freestr += size[2] + "M";
		fullText.setText(fullstr);
		useText.setText(usestr);
		freeText.setText(freestr);

		// Runs last because it needs cProgram and frameLayout from the lines above.
		ShowDownLoadGridView();
	}

	private void ShowDownLoadGridView() {
		View view = LayoutInflater.from(context).inflate(
				R.layout.factory_downloadview, null, false);
		frameLayout.addView(view);

		gridview = (DownLoadGridView) view.findViewById(R.id.gridview);
		// Cleared first so rebuilding never duplicates entries.
		views.clear();

		int len = cProgram.m_VideoList.size();
		for (int i = 0; i < len; i++) {
			DLSubView subView = new DLSubView();
			subView.status = cProgram.m_VideoList.get(i).m_State;
			// Label 0 makes DelRecord queue a delete for this single video rather than for every
			// video of its program.
			subView.label = 0;
			subView.vid = cProgram.m_VideoList.get(i).m_ID;
			// The stored percent is scaled down by ten for display.
			subView.percent = cProgram.m_VideoList.get(i).m_DwonloadPercent / 10;
			subView.speed = cProgram.m_VideoList.get(i).m_DwonloadSpeed;
			subView.pid = cProgram.m_ID;
			subView.name = cProgram.m_VideoList.get(i).m_ShowName;
			subView.pixUrl = cProgram.m_ThumbnailURL;
			subView.pix = FactoryUtils.getImageSaveFile(subView.pixUrl);

			views.add(subView);
		}

		adapter = new DownLoadAdapter(context, views, true, m_handler);
		gridview.setAdapter(adapter);
		gridview.setHandler(m_handler);
		adapter.setRequestNet(1);
		// A transparent selector hides the default highlight drawn behind the selected cell.
		gridview.setSelector(new ColorDrawable(Color.TRANSPARENT));
		gridview.requestFocus();
		gridview.setFocusable(true);

		gridview.setOnMenuClick(new DownLoadGridView.OnMenuClick() {

			@Override
			public void menuClick() {
				if (adapter != null) {
					String viewtype = "ContainerDownLoadView";
					MenuDialog dialog = new MenuDialog(context, m_handler,
							viewtype, R.style.dialog);
					Window win = dialog.getWindow();
					android.view.WindowManager.LayoutParams lp = new android.view.WindowManager.LayoutParams();
					// Places the menu window with an x offset of -400 and a y offset from the
					// dip340 dimension, sized 800 by 40 pixels.
					lp.x = -400;
					lp.y = (int) (context.getResources()
							.getDimension(R.dimen.dip340));
					lp.width = 800;
					lp.height = 40;
					win.setAttributes(lp);
					dialog.show();

				}
			}

		});
	}

	private Handler m_handler = new Handler() {
		public void handleMessage(Message msg) {
			int what = msg.what;
			switch (what) {
			// 加载完成
			case 1101:
				if (gridview != null)
					gridview.setReady(1);
				break;
			case 9300:
				dismiss();
				break;
			case 9304:
				Bundle bundle = msg.getData();
				String playPath = bundle.getString("playPath");
				String infokey = bundle.getString("infoKey");
				int tagV = bundle.getInt("tagV");
				int seriesV = bundle.getInt("seriesV");

				// A new Message is built because msg is still being dispatched and cannot be sent
				// again.
				Message message = new Message();
				message.what = 9304;
				Bundle mBundle = new Bundle();
				mBundle.putString("playPath", playPath);
				mBundle.putString("infoKey", infokey);
				mBundle.putInt("tagV", tagV);
				mBundle.putInt("seriesV", seriesV);
				message.setData(mBundle);
				handler.sendMessage(message);

				break;
			case 9315:
				// With no selected item, the first item is deleted if the grid shows any children;
				// otherwise nothing happens.
				DLSubView dlSubView = (DLSubView) gridview.getSelectedItem();
				if (dlSubView == null) {
					int count = gridview.getChildCount();
					if (count > 0) {
						int position = 0;
						dlSubView = (DLSubView) gridview.getItemAtPosition(0);
						// DelRecord must run before RefreshGridView, because it reads the item at
						// this position from the adapter before the list drops it.
						DelRecord(position);
						RefreshGridView(position);
					}
				} else {
					int position = gridview.getSelectedItemPosition();
					DelRecord(position);
					RefreshGridView(position);
				}
				break;
			case 9316:
				// Every item gets its delete records queued while the list is still full; -1 then
				// clears the whole list at once.
				int count = adapter.getCount();
				for (int i = 0; i < count; i++) {
					DelRecord(i);
				}

				RefreshGridView(-1);
				break;
			default:
				break;
			}
		}

	};

	/**
	 * -1 empties the list; any other value must be a valid index, or remove throws
	 * IndexOutOfBoundsException.
	 */
	private void RefreshGridView(int position) {
		if (position == -1) {
			views.clear();
		} else {
			views.remove(position);
		}
		adapter.notifyDataSetChanged();
	}

	/**
	 * Label 0 queues one operate-3 record for the item's vid; any other label reloads its program
	 * and queues one record per video, e.g. three records for a three-video program.
	 */
	private void DelRecord(int position) {
		DLSubView dlSubView = (DLSubView) adapter.getItem(position);
		int label = dlSubView.label;
		if (label == 0) {
			cUserOperate userOperate = new cUserOperate();
			userOperate.m_operate = 3;
			userOperate.m_vid = dlSubView.vid;
			operate.InsertUserOperate(userOperate);
		} else {
			int pid = dlSubView.pid;
			cProgramData cProgram = operate.QueryProgramByID(pid);
			int len = cProgram.m_VideoList.size();
			for (int i = 0; i < len; i++) {
				int vid = cProgram.m_VideoList.get(i).m_ID;
				Log.i("SubDownLoadDialog", "vid=" + vid);
				cUserOperate userOperate = new cUserOperate();
				userOperate.m_operate = 3;
				userOperate.m_vid = vid;
				operate.InsertUserOperate(userOperate);
			}

		}
	}

	/**
	 * Recomputes the three size labels exactly as onCreate does; it needs onCreate to have run
	 * first, since the text views are looked up there.
	 */
	public void UsbStateChange(String action) {
		int size[] = { 0, 0, 0 };
		CommonDefine.GetStorageSize("/mnt/sdcard/", size);
		String fullstr = context.getResources()
				.getString(R.string.sdcardfullsize);
		String usestr = context.getResources()
				.getString(R.string.sdcardusesize);
		String freestr = context.getResources()
				.getString(R.string.sdcardfreesize);
		fullstr += size[0] + "M";
		usestr += size[1] + "M";
		freestr += size[2] + "M";
		fullText.setText(fullstr);
		useText.setText(usestr);
		freeText.setText(freestr);
	}
}
