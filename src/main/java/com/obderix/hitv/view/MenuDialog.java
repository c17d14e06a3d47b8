/*
 * Builds a menu whose buttons depend on the view type given at construction; each button either
 * opens a follow-up dialog or sends a command message to the caller's handler. onCreate matches
 * the view type case-insensitively: null, empty or content offers site switching, movie offers
 * sort order, info offers a series refresh, the three container views offer deleting the current
 * entry or all entries, and hotsearch offers clearing. Every button closes this menu after acting.
 * The follow-up dialogs receive the same handler, so their messages go to the same caller.
 */
package com.obderix.hitv.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;

import com.obderix.hitv.activity.R;

public class MenuDialog extends Dialog {
	private Context context;
	private Handler handler = null;
	private String viewType = "";
	private Button bt1 = null;
	private Button bt2 = null;

	/**
	 * Opens the site selection dialog at x 10, y 0 with full opacity and no dimming, passes on the
	 * handler, then closes this menu.
	 */
	private View.OnClickListener SwitchSiteBtClicked = new View.OnClickListener() {

		public void onClick(View v) {
			SiteSelectDialog dialog = new SiteSelectDialog(context, handler,
					R.style.dialog);
			Window win = dialog.getWindow();
			WindowManager.LayoutParams params = win.getAttributes();
			params.y = 0;
			params.x = 10;
			params.alpha = 1.0f;
			params.dimAmount = 0.0f;
			win.setAttributes(params);
			dialog.show();
			dismiss();
		}

	};

	/**
	 * Uses the same placement as site switching but opens the sort order dialog.
	 */
	private View.OnClickListener MovieSortBtClicked = new View.OnClickListener() {
		public void onClick(View v) {
			MovieSelectDialog dialog = new MovieSelectDialog(context, handler,
					R.style.dialog);
			Window win = dialog.getWindow();
			WindowManager.LayoutParams params = win.getAttributes();
			params.y = 0;
			params.x = 10;
			params.alpha = 1.0f;
			params.dimAmount = 0.0f;
			win.setAttributes(params);
			dialog.show();
			dismiss();
		}
	};
	/**
	 * Sends message 9313 with an empty bundle. Without a handler, the button only closes the menu.
	 */
	private View.OnClickListener RefreshSeriesBtClicked = new View.OnClickListener() {
		public void onClick(View v) {
			if (handler != null) {
				Message msg = new Message();
				msg.what = 9313;
				Bundle mBundle = new Bundle();
				msg.setData(mBundle);
				handler.sendMessage(msg);
			}

			dismiss();
		}
	};
	/**
	 * Sends message 9321 with an empty bundle.
	 */
	private View.OnClickListener ClearHotSearchBtClicked = new View.OnClickListener() {
		public void onClick(View v) {
			if (handler != null) {
				Message msg = new Message();
				msg.what = 9321;
				Bundle mBundle = new Bundle();
				msg.setData(mBundle);
				handler.sendMessage(msg);
			}

			dismiss();
		}
	};

	/**
	 * Sends 9315 for the current entry, while the next listener sends 9316 for all entries. Both
	 * only close the menu when there is no handler.
	 */
	private View.OnClickListener DelCurrBtClicked = new View.OnClickListener() {
		public void onClick(View v) {
			if (handler != null) {
				Message msg = new Message();
				msg.what = 9315;
				Bundle mBundle = new Bundle();
				msg.setData(mBundle);
				handler.sendMessage(msg);
			}

			dismiss();
		}
	};
	private View.OnClickListener DelAllBtClicked = new View.OnClickListener() {
		public void onClick(View v) {
			if (handler != null) {
				Message msg = new Message();
				msg.what = 9316;
				Bundle mBundle = new Bundle();
				msg.setData(mBundle);
				handler.sendMessage(msg);
			}
			dismiss();
		}
	};

	/**
	 * Leaves the handler null and the view type empty, so the menu shows only site switching and
	 * forwards no handler.
	 */
	public MenuDialog(Context context) {
		super(context);
		this.context = context;
	}

	public MenuDialog(Context context, Handler mHandler, String _viewType,
			int theme) {
		super(context, theme);
		this.context = context;
		handler = mHandler;
		viewType = _viewType;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Logs each key code to standard output, then keeps the default key handling.
		System.out.println("22222KeyCode =" + keyCode);
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.menudialog);

		// Null is checked first because calling length or equalsIgnoreCase on it would throw. A
		// view type matching none of the branches sets up neither button from code.
		if (viewType == null) {
			String str = context.getResources().getString(R.string.switchsite);
			bt1 = (Button) findViewById(R.id.button1);
			bt1.setVisibility(View.VISIBLE);
			bt1.setText(str);
			bt1.setOnClickListener(SwitchSiteBtClicked);
		} else if (viewType.length() == 0) {
			String str = context.getResources().getString(R.string.switchsite);
			bt1 = (Button) findViewById(R.id.button1);
			bt1.setVisibility(View.VISIBLE);
			bt1.setText(str);
			bt1.setOnClickListener(SwitchSiteBtClicked);
		} else if (viewType.equalsIgnoreCase("content")) {
			String str = context.getResources().getString(R.string.switchsite);
			bt1 = (Button) findViewById(R.id.button1);
			bt1.setVisibility(View.VISIBLE);
			bt1.setText(str);
			bt1.setOnClickListener(SwitchSiteBtClicked);
		} else if (viewType.equalsIgnoreCase("movie")) {
			String str = context.getResources().getString(R.string.moviesorttype);
			bt1 = (Button) findViewById(R.id.button1);
			bt1.setVisibility(View.VISIBLE);
			bt1.setText(str);
			bt1.setOnClickListener(MovieSortBtClicked);
		} else if (viewType.equalsIgnoreCase("info")) {
			String str = context.getResources().getString(R.string.refreshseries);
			bt1 = (Button) findViewById(R.id.button1);
			bt1.setVisibility(View.VISIBLE);
			bt1.setText(str);
			bt1.setOnClickListener(RefreshSeriesBtClicked);
		} else if (viewType.equalsIgnoreCase("ContainerRecordView")
				|| viewType.equalsIgnoreCase("ContainerFavoriteView")
				|| viewType.equalsIgnoreCase("ContainerDownLoadView")) {
			// The container views are the only case that uses the second button.
			String delCurrText = context.getResources()
					.getString(R.string.del_from_playlist);
			String delAllText = context.getResources().getString(
					R.string.del_all_playlist);
			bt1 = (Button) findViewById(R.id.button1);
			bt1.setVisibility(View.VISIBLE);
			bt1.setText(delCurrText);
			bt1.setOnClickListener(DelCurrBtClicked);

			bt2 = (Button) findViewById(R.id.button2);
			bt2.setVisibility(View.VISIBLE);
			bt2.setText(delAllText);
			bt2.setOnClickListener(DelAllBtClicked);
		} else if (viewType.equalsIgnoreCase("hotsearch")) {
			String str = context.getResources().getString(
					R.string.clearhotsearch);
			bt1 = (Button) findViewById(R.id.button1);
			bt1.setVisibility(View.VISIBLE);
			bt1.setText(str);
			bt1.setOnClickListener(ClearHotSearchBtClicked);
		}
	}
}
