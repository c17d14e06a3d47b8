/*
 * Asks the user for a page number and shows it after a label. Remote or keyboard digit and delete
 * keys edit the number, and confirming sends message 1103 with the typed text as "otherspage" to
 * the handler before closing. setPage must be called before the dialog is shown, since onCreate
 * and the key handling read the page text.
 */
package com.obderix.hitv.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.obderix.hitv.activity.R;

public class GotoOthersPageDialog extends Dialog {
	private TextView textview;
	private Button btn_cancel;
	private Button btn_ok;
	private String page;
	private String resString = "";
	private Handler handler;

	private View.OnClickListener CancelBtClicked = new View.OnClickListener() {

		public void onClick(View v) {
			dismiss();
		}
	};

	private View.OnClickListener OkBtClicked = new View.OnClickListener() {

		public void onClick(View v) {
			OkButtonClick();
		}
	};

	Context context;

	public GotoOthersPageDialog(Context _context, int theme, Handler _handler) {
		super(_context, theme);
		handler = _handler;
		context = _context;
	}

	public void setPage(int _page) {
		// Kept as text so the key handler can append and remove digits.
		page = Integer.toString(_page);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.gotootherspagedialog);
		textview = (TextView) findViewById(R.id.textview);
		// The label plus three spaces, reused as the prefix each time the page text changes.
		resString = context.getResources().getString(R.string.gotootherspage)
				.toString()
				+ "   ";
		textview.setText(resString + page);
		btn_cancel = (Button) findViewById(R.id.btn_cancel);
		btn_cancel.setOnClickListener(CancelBtClicked);

		btn_ok = (Button) findViewById(R.id.btn_ok);
		btn_ok.setOnClickListener(OkBtClicked);
		btn_ok.requestFocus();
		btn_ok.setFocusable(true);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		if (keyCode == KeyEvent.KEYCODE_BACK) {
			dismiss();
		} else if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
			OkButtonClick();
		} else if (keyCode == KeyEvent.KEYCODE_DEL) {
			// Removes the last digit, so page 125 becomes 12. An empty page stays empty.
			if (page.length() > 0) {
				page = page.substring(0, page.length() - 1);
				textview.setText(resString + page);
			}
		} else if (keyCode >= KeyEvent.KEYCODE_0
				&& keyCode <= KeyEvent.KEYCODE_9) {
			// Caps input at four digits. For page 12, pressing 5 gives 125; with page 1234,
			// further digits are ignored.
			if (page.length() < 4) {
				int key = keyCode - KeyEvent.KEYCODE_0;
				page += Integer.toString(key);
				textview.setText(resString + page);
			}

		}
		// Every key, including BACK and center, also reaches the default dialog handling.
		return super.onKeyDown(keyCode, event);
	}

	private void OkButtonClick() {

		if (handler != null) {
			// An empty page sends nothing, but the dialog still closes.
			if (page.length() > 0) {
				Message msg = new Message();
				msg.what = 1103;
				Bundle mBundle = new Bundle();
				mBundle.putString("otherspage", page);
				msg.setData(mBundle);
				handler.sendMessage(msg);
			}
		}
		dismiss();
	}

}
