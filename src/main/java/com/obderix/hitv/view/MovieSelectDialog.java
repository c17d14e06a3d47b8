/*
 * Lets the user pick one of three sort orders with radio buttons and stores the choice in the
 * shared CommonDefine.rankmode field. It then sends message 9312 with that value as "rankmode" to
 * the handler. The dialog opens with the current mode checked and closes as soon as the check
 * changes.
 */
package com.obderix.hitv.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.obderix.hitv.activity.R;
import com.obderix.hitv.util.CommonDefine;

public class MovieSelectDialog extends Dialog {
	private TextView m_TextView;
	private RadioGroup m_RadioGroup;
	private RadioButton m_Radio1;
	private RadioButton m_Radio2;
	private RadioButton m_Radio3;

	private Context context;
	private Handler handler = null;
	private int value = 0;

	public MovieSelectDialog(Context context) {
		super(context);
		this.context = context;
	}

	public MovieSelectDialog(Context context, Handler mHandler, int theme) {
		super(context, theme);
		this.context = context;
		handler = mHandler;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		System.out.println("22222KeyCode =" + keyCode);
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.movieselectdialog);
		m_TextView = (TextView) findViewById(R.id.TextView01);
		m_RadioGroup = (RadioGroup) findViewById(R.id.RadioGroup01);
		m_Radio1 = (RadioButton) findViewById(R.id.RadioButton1);
		m_Radio2 = (RadioButton) findViewById(R.id.RadioButton2);
		m_Radio3 = (RadioButton) findViewById(R.id.RadioButton3);

		// 按当前排序方式设置选中项，未知时选中第二项
		m_RadioGroup.clearCheck();
		// Modes 0, 1 and 2 map to the three buttons in order. Any other value checks the second
		// button without changing rankmode itself.
		switch (CommonDefine.rankmode) {
		case 0:
			m_Radio1.requestFocus();
			m_Radio1.setChecked(true);
			break;
		case 1:
			m_Radio2.requestFocus();
			m_Radio2.setChecked(true);
			break;
		case 2:
			m_Radio3.requestFocus();
			m_Radio3.setChecked(true);
			break;
		default:
			m_Radio2.requestFocus();
			m_Radio2.setChecked(true);
			break;
		}
		// The listener is set after the initial check, so preselecting sends no message and does
		// not close the dialog.
		m_RadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// 获取变更后的选中项的ID

				if (checkedId == m_Radio1.getId()) {
					CommonDefine.rankmode = 0;
				} else if (checkedId == m_Radio2.getId()) {
					CommonDefine.rankmode = 1;
				} else if (checkedId == m_Radio3.getId()) {
					CommonDefine.rankmode = 2;
				}

				if (handler != null) {
					Message message = new Message();
					message.what = 9312;
					Bundle mBundle = new Bundle();
					mBundle.putInt("rankmode", CommonDefine.rankmode);
					message.setData(mBundle);
					handler.sendMessage(message);
				}
				dismiss();
			}
		});
	}
}
