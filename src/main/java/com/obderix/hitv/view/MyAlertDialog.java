/*
 * Shows alert text with an OK button. Only for the codes 105 and 10100 given at construction does
 * it add two more buttons: one opens the system Settings screen and one opens site selection with
 * the stored site preset. setAlertStr must be called before the dialog is shown, since onCreate
 * copies the text into the view. Every button closes this alert.
 */
package com.obderix.hitv.view;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.obderix.hitv.activity.R;
import com.obderix.hitv.databases.SiteInfoDBHelper;

public class MyAlertDialog extends Dialog {
	private TextView textview;
	private String alertstr;
	Context context;
	private Button btn_ok;
	private Button btn_net;
	private Button btn_site;
	private int code = 0;

	private View.OnClickListener OkBtClicked = new View.OnClickListener() {
		public void onClick(View v) {
			dismiss();
		}
	};

	private View.OnClickListener NetBtClicked = new View.OnClickListener() {
		public void onClick(View v) {
			Intent intent = new Intent();
			intent.setComponent(new ComponentName("com.android.settings",
					"com.android.settings.Settings"));
			// Starting an activity from a context that is not an Activity requires the new task
			// flag.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);
			dismiss();
		}
	};

	private View.OnClickListener SiteBtClicked = new View.OnClickListener() {
		public void onClick(View v) {
			// Reads the saved site value from the database and presets it in the site dialog,
			// which is created with no handler.
			SiteInfoDBHelper dbHelper = new SiteInfoDBHelper(context, null, 1);
			int sitevalue = SiteInfoDBHelper.query(dbHelper.getWritableDatabase());
			SiteSelectDialog dialog = new SiteSelectDialog(
					context, null, R.style.dialog);
			Window win = dialog.getWindow();
			WindowManager.LayoutParams params = win.getAttributes();
			params.y = 0;
			params.x = 10;
			params.alpha = 1.0f;
			params.dimAmount = 0.0f;
			win.setAttributes(params);
			dialog.setSite(sitevalue);
			dialog.show();
			dismiss();
		}
	};

	/**
	 * The code stays 0 here, so the network and site buttons are hidden.
	 */
	public MyAlertDialog(Context _context) {
		super(_context);
		this.context = _context;
	}

	public MyAlertDialog(Context _context, int theme, int what) {
		super(_context, theme);
		this.context = _context;
		code = what;
	}

	public void setAlertStr(String str) {
		this.alertstr = str;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.myalertdialog);

		textview = (TextView) findViewById(R.id.textview);
		textview.setText(alertstr);

		btn_ok = (Button) findViewById(R.id.btn_ok);
		btn_net = (Button) findViewById(R.id.btn_network);
		btn_site = (Button) findViewById(R.id.btn_siteselect);

		btn_ok.setOnClickListener(OkBtClicked);
		btn_net.setOnClickListener(NetBtClicked);
		btn_site.setOnClickListener(SiteBtClicked);

		// The empty branch leaves the network and site buttons as the layout defines them.
		if (code == 105 || code == 10100) {

		} else {
			btn_net.setVisibility(View.GONE);
			btn_site.setVisibility(View.GONE);
		}

	}
}
