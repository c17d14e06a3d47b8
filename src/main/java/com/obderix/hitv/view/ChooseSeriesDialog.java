/*
 * Shows a list of names as a dialog with one highlighted row and reports the clicked row to the
 * caller's handler. setSelect and setListData build SeriesItem rows whose status marks the
 * highlighted one. onCreate binds those rows to a list view through the inner adapter and picks a
 * background from the value passed to setBackground. Moving the selection rewrites every row's
 * status and redraws the list. A click sends message 1106 with the row position, then closes the
 * dialog.
 */
package com.obderix.hitv.view;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.obderix.hitv.activity.R;
import com.obderix.hitv.comclass.SeriesItem;

import java.util.ArrayList;
import java.util.List;

public class ChooseSeriesDialog extends Dialog {
	public ListView listview = null;
	private ChooseStringAdapter stringAdapter;
	private List<String> listdata;
	/**
	 * Row models shown by the adapter. The adapter keeps a reference to this same list, and
	 * setListData clears and refills it in place.
	 */
	private List<SeriesItem> chooselistdata = new ArrayList<SeriesItem>();
	private Handler handler = null;
	/**
	 * Row to highlight and scroll to. The default 0 is the first row.
	 */
	private int index = 0;
	private int changebkground = 0;
	private int isSuperSearch = 0;
	/**
	 * Background variant set by setBackground. The values 3, 4 and 12 to 14 choose dialog
	 * backgrounds, and 12 to 14 also choose the row layout the adapter inflates. The default 2
	 * keeps the layout's own background.
	 */
	private int count = 2;
	private Context context;

	public ChooseSeriesDialog(Context context) {
		super(context);
		this.context = context;
	}

	public ChooseSeriesDialog(Context context, Handler mHandler, int theme) {
		super(context, theme);
		this.context = context;
		handler = mHandler;
	}

	/**
	 * Rebuilds the rows from the given names, giving status 1 only to the row at index. Call
	 * setSelect first: for index 2 and names a, b, c, only c gets status 1. An empty list leaves
	 * no rows.
	 */
	public void setListData(List<String> _list) {
		this.listdata = _list;

		chooselistdata.clear();
		for (int i = 0; i < listdata.size(); i++) {
			SeriesItem item = new SeriesItem();
			item.name = listdata.get(i);
			if (i == index) {
				item.status = 1;

			} else {
				item.status = 0;
			}
			chooselistdata.add(item);
		}
	}

	public void setSelect(int _index) {
		index = _index;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.choose_dialog);

		listview = (ListView) findViewById(R.id.chooselistview);
		// Replaces the constructor context with the dialog's own context before the adapter uses
		// it to inflate rows and read colors.
		context = getContext();
		InitSearchListView();

		LinearLayout layout = (LinearLayout) findViewById(R.id.chooselayout);
		// Values other than 3, 4, 12, 13 and 14 leave the background from the layout file.
		if (count == 3)
			layout.setBackgroundResource(R.drawable.choosedialog_bg_3);
		else if (count == 4)
			layout.setBackgroundResource(R.drawable.choosedialog_bg_4);

		if (count == 12)
			layout.setBackgroundResource(R.drawable.choosedialog_bg_12);
		else if (count == 13)
			layout.setBackgroundResource(R.drawable.choosedialog_bg_13);
		else if (count == 14)
			layout.setBackgroundResource(R.drawable.choosedialog_bg_14);
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	private void InitSearchListView() {
		stringAdapter = new ChooseStringAdapter(context, chooselistdata, false);
		listview.setAdapter(stringAdapter);
		// Selects the row set by setSelect so the highlighted row starts in view.
		listview.setSelection(index);
		listview.setDivider(null);
		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {

				// Without a handler, a click only closes the dialog.
				if (handler != null) {
					Message msg = new Message();
					msg.what = 1106;
					Bundle mBundle = new Bundle();
					mBundle.putInt("list_position", position);
					msg.setData(mBundle);
					handler.sendMessage(msg);
				}
				
				dismiss();
			}
		});

		listview.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				// Moves the highlight to the newly selected row by rewriting every row's status,
				// then redraws the visible rows.
				int len = chooselistdata.size();
				for (int i = 0; i < len; i++) {
					SeriesItem item = chooselistdata.get(i);
					if (i == position) {
						item.status = 1;
					} else {
						item.status = 0;
					}
				}
				stringAdapter.notifyDataSetChanged();
			}

			public void onNothingSelected(AdapterView<?> parent) {

			}
		});

		listview.setOnKeyListener(new View.OnKeyListener() {

			public boolean onKey(View v, int keyCode, KeyEvent event) {
				int action = event.getAction();
				if (action == KeyEvent.ACTION_DOWN) {
					if (keyCode == KeyEvent.KEYCODE_BACK) {
						dismiss();
					}
				}

				// Returning false lets the list and the dialog still handle the key after a BACK
				// press has dismissed the dialog.
				return false;
			}

		});
	}

	public void setBackground(int value) {
		count = value;
	}

	class ChooseStringAdapter extends BaseAdapter {
		public List<SeriesItem> mList;// 列表list
		private LayoutInflater mInflater;// 填充器
		Context mContext;// 上下文对象

		// 构造函数
		public ChooseStringAdapter(Context context, List<SeriesItem> list,
				Boolean suggested) {
			mContext = context;
			mInflater = LayoutInflater.from(mContext);
			mList = list;
		}

		// 更新adapter
		public void notifyDataSetChanged() {
			super.notifyDataSetChanged();
		}

		public int getCount() {
			return mList.size();
		}

		public Object getItem(int position) {
			return mList.get(position);
		}

		public long getItemId(int position) {
			return 0;
		}

		/**
		 * Reuses a recycled row when one is given and finds its TextView through the ViewHolder
		 * tag. Because the inflated layout depends on count, setBackground should be called before
		 * rows are first created.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder;
			if (null == convertView) {
				if (count == 12 || count == 13 || count == 14) {
					convertView = mInflater.inflate(R.layout.playchooseseries_item,
							parent, false);
				} else {
					convertView = mInflater.inflate(R.layout.chooseseries_item, parent,
							false);
				}
				// 新建一个viewholder类，绑定ui图元
				viewHolder = new ViewHolder();
				viewHolder.textview = (TextView) convertView
						.findViewById(R.id.textview);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();

			}

			String textstr = (mList.get(position).name);
			int status = (mList.get(position).status);
			viewHolder.textview.setText(textstr);

			// Status 0 gets the default text color and no background. Any other status is drawn
			// highlighted with white text.
			if (status == 0) {
				viewHolder.textview.setTextColor(context.getResources()
						.getColor(R.color.textdefaultcolor));
				 convertView.setBackgroundDrawable(null);
			} else {
				viewHolder.textview.setTextColor(Color.WHITE);
				convertView.setBackgroundResource(R.drawable.intro_btn_select);
			}

			return convertView;
		}

		class ViewHolder {
			TextView textview;
		}

	}
}
