/*
 * Builds a horizontal row of TextButtons, one for each HiView in the ViewList held by the
 * ChildView, and places them left to right in a FrameLayout by growing the left margin. Each
 * button reports to the private m_handler, which turns message codes into FactoryUtils messages on
 * the host handler. For edge navigation, m_handler also puts the current button back into status
 * 2. select tracks the button in status 2, and setFocus gives focus back to that button.
 */
package com.obderix.factory.childview;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;

import com.obderix.factory.XMLClass.ChildView;
import com.obderix.factory.XMLClass.HiView;
import com.obderix.factory.XMLClass.ViewList;
import com.obderix.factory.util.FactoryUtils;
import com.obderix.hitv.activity.R;

import java.util.ArrayList;
import java.util.List;

public class PosterMenuView extends FrameLayout {

	private final String TAG = "PosterMenuView";
	public View tmpFocusView;

	boolean connect = false;

	private Handler handler;
	private Context context;
	private List<TextButton> btList = new ArrayList<TextButton>();

	private ViewList viewList;
	/**
	 * Running x offset for the next button; after construction it equals the total row width.
	 */
	public int size = 0;
	/**
	 * Index of the last button whose HiView status was 2; defaults to 0.
	 */
	public int select = 0;
	private List<Button> v_list = new ArrayList<Button>();

	public PosterMenuView(Context _context) {
		super(_context);
		context = _context;
	}

	/**
	 * Codes 11001 to 11003 pass focus down, left or right to the host. They then mark the selected
	 * button unfocused in status 2, the state that setFocus later restores from. Codes 9302 and
	 * 9300 forward onSelect and Back.
	 */
	Handler m_handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 11001:
				FactoryUtils.SendDownKeyDown(handler, "PosterMenuView");
				TextButton textbt = btList.get(select);
				textbt.setFocusChange(false);
				textbt.setStatus(2);
				break;
			case 11002:
				FactoryUtils.SendLeftKeyDown(handler, "PosterMenuView");
				TextButton textbt2 = btList.get(select);
				textbt2.setFocusChange(false);
				textbt2.setStatus(2);
				break;
			case 11003:
				FactoryUtils.SendRightKeyDown(handler, "PosterMenuView");
				TextButton textbt3 = btList.get(select);
				textbt3.setFocusChange(false);
				textbt3.setStatus(2);
				break;
			case 9302:
				String onSelect = msg.getData().getString("onSelect");
				FactoryUtils.SendOnSelectMessage(handler, onSelect);
				break;
			case 9300:
				// 回退
				FactoryUtils.SendBackMessage(handler);
				break;
			}
		};
	};

	public PosterMenuView(Context _context, Handler _handler, ChildView childview) {
		super(_context);
		context = _context;
		handler = _handler;

		viewList = (ViewList) childview.object;
		LayoutInflater inflater = LayoutInflater.from(context);
		View view = inflater.inflate(R.layout.factory_menuview, null, false);

		addView(view);

		FrameLayout container = (FrameLayout) view
				.findViewById(R.id.container);

		int len = viewList.views.size();
		int maxlen=0;
		for (int i = 0; i < len; i++) {
			HiView subview = viewList.views.get(i);
			//计算最长字符串长度
			String chname = subview.title;
			if(chname.length()>maxlen){
				maxlen=chname.length();
			}
		}
		
		for (int i = 0; i < len; i++) {

			HiView subview = viewList.views.get(i);

			TextButton textButton = new TextButton(context);
			FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

			String chname = subview.title;
			// One dip40 for each title character plus one dip40 of padding. A 4-character title
			// gets 5 × dip40.
			int w = (int) context.getResources().getDimension(R.dimen.dip40)+chname.length() * (int)context.getResources().getDimension(R.dimen.dip40);
			int h = (int) context.getResources().getDimension(R.dimen.dip60);

			lp.width = w;
			lp.height = h;

			// The left margin is the sum of the earlier buttons' widths, so the buttons sit edge
			// to edge with no gap.
			lp.setMargins(size, 0, 0, 0);

			container.addView(textButton.bt, lp);

			textButton.bt.setTextColor(Color.WHITE);

			textButton.bt.setText(chname);
			textButton.bt.setTextSize(30);
			textButton.setHandler(m_handler);
			textButton.setInfo(subview);
			textButton.setValue(len, i);

			// If several views have status 2, the last one becomes select.
			if (2 == subview.status) {
				textButton.setStatus(2);
				select = i;
			}

			textButton.bt.setBackgroundColor(Color.TRANSPARENT); // 取消背景黑色
			
			size += w;
			btList.add(textButton);
		}

	}

	/**
	 * Every button in status 1 or 2 is set to status 1 and requests focus, so the last such button
	 * keeps focus. If there is none, the button at select is used.
	 */
	public void setFocus() {
		boolean isfocus = false;
		for (int i = 0; i < btList.size(); i++) {
			TextButton textbt = btList.get(i);
			if (textbt.status == 1 || textbt.status == 2) {
				textbt.setStatus(1);
				textbt.bt.setFocusable(true);

				textbt.bt.requestFocus();

				isfocus = true;
			}
		}

		if (!isfocus) {
			TextButton textbt = btList.get(select);
			textbt.setStatus(1);
			textbt.bt.setFocusable(true);

			textbt.bt.requestFocus();
		}
	}

	/**
	 * Reapplies status 2 by index from the HiView data, which relies on btList being built in the
	 * same order as viewList.views.
	 */
	public void setStatus() {
		int len = viewList.views.size();
		for (int i = 0; i < len; i++) {
			HiView subview = viewList.views.get(i);
			if (2 == subview.status) {

				TextButton textbt = btList.get(i);
				textbt.setStatus(2);

			}
		}
	}
}
