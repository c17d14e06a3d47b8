/*
 * A search panel driven by remote-control keys, with an edit box, a search icon, two tab buttons,
 * a main grid that holds either server-fetched hot words or locally stored history words, and a
 * second grid for type-ahead tips. The constructor wires key, focus and click listeners, then
 * starts a background fetch whose result refills the shared hot-word list and its adapter. Each
 * text change cancels the previous tip fetch and starts a new one, and a non-empty result swaps
 * the tip grid in place of the main grid. Choosing any word hides the keyboard, posts a message to
 * the owning handler and records the word in a history database, which is trimmed once it holds
 * more than nine rows. The view and grid position of the last choice are remembered so that
 * resetFocus can restore focus to them.
 */
package com.obderix.factory.view;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.obderix.factory.XMLClass.SearchList;
import com.obderix.factory.adapter.HistoryWordAdapter;
import com.obderix.factory.adapter.TipsAdapter;
import com.obderix.factory.util.FactoryUtils;
import com.obderix.hitv.activity.R;
import com.obderix.hitv.comclass.SearchAdapter;
import com.obderix.hitv.comclass.SearchListItem;
import com.obderix.hitv.comclass.XMLClass.SearchKeyTips;
import com.obderix.hitv.databases.HisWordsDBHelper;
import com.obderix.hitv.requestInternet.DownFileHelper;
import com.obderix.hitv.util.CommonDefine;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * One onFocusChange serves the container itself, the edit box and both tab buttons, and it tells
 * them apart by identity and view id.
 */
public class ContainerHotSearchView extends LinearLayout implements
		View.OnFocusChangeListener {

	private Context mContext = null;
	private Handler mHandler = null;
	private View view;

	private InputMethodManager imm;

	private EditText editText;
	private ImageView searchImageView;
	private Button hotwordButton;
	private Button historywordButton;
	private GridView gridView;
	private GridView tipListView;

	/**
	 * Backs searchAdapter and is indexed by grid click position, so its order must match what the
	 * adapter shows; only GetHotWordsTask.onPostExecute rebuilds it.
	 */
	private List<SearchListItem> hotwrodlist = new ArrayList<SearchListItem>();
	/**
	 * Rebuilt from each tip result, and indexed by the tip grid's click position.
	 */
	private List<SearchListItem> tipwordList = new ArrayList<SearchListItem>();
	/**
	 * Reloaded from the database each time the history tab is focused or clicked, in reverse of
	 * the query order.
	 */
	private List<SearchListItem> historyList = new ArrayList<SearchListItem>();
	/**
	 * Held so the next keystroke can cancel a tip fetch that is still running.
	 */
	private GetTipsTask tips_task = null;
	private GetHotWordsTask hot_task = null;
	private SearchAdapter searchAdapter;
	private HistoryWordAdapter historyWordAdapter;
	private TipsAdapter tipsAdapter;

	/**
	 * One instance reused by every hot-word fetch; DownFileHelper.downTips writes into it and
	 * onPostExecute reads it back.
	 */
	private SearchKeyTips hotwords = new SearchKeyTips();
	/**
	 * Supplies the hot and tip URLs, and is passed along in every result message.
	 */
	private SearchList search = null;

	/**
	 * Records which view started the last search, so resetFocus knows whether to return to the
	 * grid, the edit box or the search icon.
	 */
	private View selectView;
	private int grid_select_position;

	/**
	 * The handler receives back-key messages and result messages; search.hot is read in the
	 * background task, so search must not be null.
	 */
	public ContainerHotSearchView(Context context, Handler handler,
			SearchList search) {
		super(context);
		// The container itself takes focus so that onFocusChange can hand that focus on to the
		// edit box.
		setFocusable(true);// 可获得焦点
		setOnFocusChangeListener(this);// 设置头的获焦行为

		view = LayoutInflater.from(context).inflate(R.layout.search_layout,
				null, false);
		view.setOnKeyListener(contentviewOnKeyListener);
		addView(view);

		mContext = context;
		mHandler = handler;
		this.search = search;

		imm = (InputMethodManager) mContext
				.getSystemService(Context.INPUT_METHOD_SERVICE);

		// findViewById works here because the inflated layout has already been added as a child.
		editText = (EditText) this.findViewById(R.id.searchedittext);
		editText.addTextChangedListener(watcher);
		editText.setFocusable(true);
		editText.setOnKeyListener(editonKeyListener);
		editText.setOnFocusChangeListener(this);

		searchImageView = (ImageView) this.findViewById(R.id.search_img);
		searchImageView.setOnKeyListener(searchImageonKeyListener);
		searchImageView.setOnClickListener(searchClickListener);
		hotwordButton = (Button) this.findViewById(R.id.hotword);
		historywordButton = (Button) this.findViewById(R.id.historyword);
		hotwordButton.setOnFocusChangeListener(this);
		historywordButton.setOnFocusChangeListener(this);
		hotwordButton.setOnClickListener(onClickListener);
		historywordButton.setOnClickListener(onClickListener);
		hotwordButton.setOnKeyListener(hotkeyonKeyListener);
		historywordButton.setOnKeyListener(historykeyonKeyListener);

		gridView = (GridView) this.findViewById(R.id.history_word_grid);
		// The grid starts unfocusable; the key listeners make it focusable just before they
		// request focus, so the grid is entered only by those explicit moves.
		gridView.setFocusable(false);
		gridView.setOnKeyListener(gridviewOnKeyListener);

		tipListView = (GridView) this.findViewById(R.id.tips_listview);
		tipListView.setVisibility(View.GONE);
		tipListView.setFocusable(false);
		tipListView.setOnKeyListener(listviewOnKeyListener);
		tipListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view,
					int position, long id) {
				// Checks the adapter type because the position indexes tipwordList.
				if ((adapterView.getAdapter()) instanceof TipsAdapter) {
					SearchListItem item = tipwordList.get(position);
					// After a tip search, resetFocus returns focus to the edit box rather than to
					// the tip grid.
					selectView = editText;
					showSearchResult(item);
				}
			}
		});
		initView();

		if (hot_task != null) {
			hot_task.cancel(true);
		}
		// Hot words load once at construction; the grid shows an empty list until onPostExecute
		// fills it.
		hot_task = new GetHotWordsTask();
		hot_task.execute();
	}

	/**
	 * Both adapters wrap the live lists, so later clear-and-refill calls followed by changeData
	 * update the views without new adapters.
	 */
	private void initView() {
		searchAdapter = new SearchAdapter(mContext, hotwrodlist, false);
		historyWordAdapter = new HistoryWordAdapter(mContext, historyList);
			
		// 设置默认显示为热搜词
		gridView.setAdapter(searchAdapter);
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> adapterView, View view,
					int position, long id) {
				// The same grid hosts either adapter, so the adapter type decides which list the
				// clicked position belongs to.
				if ((adapterView.getAdapter()) instanceof SearchAdapter) {
					SearchListItem item = hotwrodlist.get(position);
					selectView = gridView;
					grid_select_position = position;
					showSearchResult(item);
				} else if ((adapterView.getAdapter()) instanceof HistoryWordAdapter) {
					SearchListItem item = historyList.get(position);
					selectView = gridView;
					grid_select_position = position;
					showSearchResult(item);
				}
			}
		});
	}

	private void showSearchResult(SearchListItem item) {
		imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
		// For a typed search the link is the URL-encoded text; for hot, history and tip items it
		// comes from the server or the database.
		String key = item.link;
		Message msg = new Message();

		Bundle b = new Bundle();
		b.putString("key", key);
		// 通过Bundle对象传递数据

		b.putSerializable("search", search);
		b.putSerializable("searchitem", item);
		msg.setData(b);
		// The handler receives code 9007 with the bundle keys "key", "search" and "searchitem".
		msg.what = 9007;
		mHandler.sendMessage(msg);

		// 存入历史记录
		AddSearchKeyToDB(item);
	}

	/**
	 * Consumes only BACK, and with no action check it sends a back message on both key down and
	 * key up.
	 */
	private View.OnKeyListener contentviewOnKeyListener = new View.OnKeyListener() {
		public boolean onKey(View v, int keyCode, KeyEvent event) {
			boolean flag = true;
			switch (keyCode) {
			case KeyEvent.KEYCODE_BACK:
				FactoryUtils.SendBackMessage(mHandler);
				break;
			default:
				flag = false;
				break;
			}
			return flag;
		}
	};

	/**
	 * BACK first closes a visible tip grid, and only a later BACK sends the back message; DOWN
	 * moves into the tip grid when it is shown, else to the hot-word tab. Key-up events for these
	 * keys pass through unconsumed.
	 */
	private View.OnKeyListener editonKeyListener = new View.OnKeyListener() {
		public boolean onKey(View v, int keyCode, KeyEvent event) {
			boolean flag = true;
			switch (keyCode) {
			case KeyEvent.KEYCODE_BACK:
				if (event.getAction() == KeyEvent.ACTION_DOWN) {
					if (tipListView.getVisibility() == View.VISIBLE) {
						tipListView.setVisibility(View.GONE);
						gridView.setVisibility(View.VISIBLE);
						tipListView.clearFocus();
					} else {
						FactoryUtils.SendBackMessage(mHandler);
					}
				} else {
					flag = false;
				}
				break;
			case KeyEvent.KEYCODE_DPAD_DOWN:// 下键
				if (event.getAction() == KeyEvent.ACTION_DOWN) {
					if (tipListView.getVisibility() == View.VISIBLE) {
						tipListView.setFocusable(true);
						tipListView.requestFocus();
					}else{
						hotwordButton.requestFocus();
					}
				} else {
					flag = false;
				}
				break;
			default:
				flag = false;
				break;
			}
			return flag;
		}
	};

	/**
	 * On any action, BACK here closes a visible tip grid, but it sends the back message only on
	 * key down. DOWN is consumed on both actions and enters the tip grid if visible, else the main
	 * grid.
	 */
	private View.OnKeyListener searchImageonKeyListener = new View.OnKeyListener() {
		public boolean onKey(View v, int keyCode, KeyEvent event) {
			boolean flag = true;
			switch (keyCode) {
			case KeyEvent.KEYCODE_BACK:

				if (tipListView.getVisibility() == View.VISIBLE) {
					tipListView.setVisibility(View.GONE);
					gridView.setVisibility(View.VISIBLE);
					tipListView.clearFocus();
				} else {
					if (event.getAction() == KeyEvent.ACTION_DOWN) {
                        FactoryUtils.SendBackMessage(mHandler);
					}
				}

				break;
			case KeyEvent.KEYCODE_DPAD_DOWN:// 下键
				if (tipListView.getVisibility() == View.VISIBLE) {
					tipListView.setFocusable(true);
					tipListView.requestFocus();
				} else {
					gridView.setFocusable(true);
					gridView.requestFocus();
				}
				break;
			default:
				flag = false;
				break;
			}
			return flag;
		}
	};

	/**
	 * The hot-word tab sits between the edit box above and the history tab below; RIGHT enters the
	 * grid.
	 */
	private View.OnKeyListener hotkeyonKeyListener = new View.OnKeyListener() {
		public boolean onKey(View v, int keyCode, KeyEvent event) {
			boolean flag = true;
			switch (keyCode) {
			case KeyEvent.KEYCODE_BACK:
				if (event.getAction() == KeyEvent.ACTION_DOWN) {
					// 在这里添加返回事件啊
					FactoryUtils.SendBackMessage(mHandler);
				}
				break;
			case KeyEvent.KEYCODE_DPAD_UP:// 上键
				if (event.getAction() == KeyEvent.ACTION_DOWN) {
					editText.requestFocus();
				} else {
					flag = false;
				}
				break;
			case KeyEvent.KEYCODE_DPAD_DOWN:// 下键
				if (event.getAction() == KeyEvent.ACTION_DOWN) {
					historywordButton.requestFocus();
				} else {
					flag = false;
				}
				break;
			case KeyEvent.KEYCODE_DPAD_RIGHT:
				if (event.getAction() == KeyEvent.ACTION_DOWN) {
					gridView.setFocusable(true);
					gridView.requestFocus();
				} else {
					flag = false;
				}
				break;
			default:
				flag = false;
				break;
			}
			return flag;
		}
	};

	/**
	 * UP returns to the hot-word tab, and both DOWN and RIGHT enter the main grid.
	 */
	private View.OnKeyListener historykeyonKeyListener = new View.OnKeyListener() {
		@Override
		public boolean onKey(View v, int keyCode, KeyEvent event) {
			boolean flag = true;
			switch (keyCode) {
			case KeyEvent.KEYCODE_BACK:
				if (event.getAction() == KeyEvent.ACTION_DOWN) {
					// 在这里添加返回事件啊
					FactoryUtils.SendBackMessage(mHandler);
				}
				break;
			case KeyEvent.KEYCODE_DPAD_UP:// 上键
				if (event.getAction() == KeyEvent.ACTION_DOWN) {
					hotwordButton.requestFocus();
				} else {
					flag = false;
				}
				break;
			case KeyEvent.KEYCODE_DPAD_DOWN:// 下键
				if (event.getAction() == KeyEvent.ACTION_DOWN) {
					gridView.setFocusable(true);
					gridView.requestFocus();
				} else {
					flag = false;
				}
				break;
			case KeyEvent.KEYCODE_DPAD_RIGHT:
				if (event.getAction() == KeyEvent.ACTION_DOWN) {
					gridView.setFocusable(true);
					gridView.requestFocus();
				} else {
					flag = false;
				}
				break;
			default:
				flag = false;
				break;
			}
			return flag;
		}
	};
	/**
	 * Returning false for LEFT and UP, unless an edge is reached, lets GridView move its own
	 * selection.
	 */
	private View.OnKeyListener gridviewOnKeyListener = new View.OnKeyListener() {
		@Override
		public boolean onKey(View v, int keyCode, KeyEvent event) {
			boolean flag = true;
			switch (keyCode) {
			case KeyEvent.KEYCODE_BACK:
				if (event.getAction() == KeyEvent.ACTION_DOWN) {
					// 在这里添加返回事件啊
					FactoryUtils.SendBackMessage(mHandler);
				}
				break;
			case KeyEvent.KEYCODE_DPAD_LEFT:// 左键
				if (event.getAction() == KeyEvent.ACTION_DOWN) {
					int position = gridView.getSelectedItemPosition();
					int column = gridView.getNumColumns();
					// LEFT leaves the grid only from the first column. With 4 columns, position 8
					// gives 8 % 4 = 0, so focus goes to the tab that matches the current adapter;
					// position 9 gives 1 and GridView moves the selection left.
					int finalposition = position % column;
					if (finalposition == 0) {
						if (gridView.getAdapter() instanceof SearchAdapter) {
							hotwordButton.requestFocus();
						} else if (gridView.getAdapter() instanceof HistoryWordAdapter) {
							historywordButton.requestFocus();
						}
						return true;
					}
				}
				flag = false;
				break;
			case KeyEvent.KEYCODE_DPAD_UP:// 上键
				if (event.getAction() == KeyEvent.ACTION_DOWN) {
					int position = gridView.getSelectedItemPosition();
					int column = gridView.getNumColumns();
					// UP leaves for the edit box only from the first row. With 4 columns,
					// positions 0 to 3 qualify, and so does -1, which is returned when nothing is
					// selected.
					if (position < column) {

						editText.requestFocus();
						return true;
					}
				}
				flag = false;
				break;
			default:
				flag = false;
				break;
			}
			return flag;
		}
	};

	/**
	 * Keeps focus inside the tip grid at its right and bottom edges, and leaves it to the left or
	 * upward.
	 */
	private View.OnKeyListener listviewOnKeyListener = new View.OnKeyListener() {

		public boolean onKey(View v, int keyCode, KeyEvent event) {
			boolean flag = true;
			switch (keyCode) {
			case KeyEvent.KEYCODE_BACK:
				// BACK is handled on any action here: it hides the tips, shows the main grid and
				// puts focus back in the edit box.
				if (tipListView.getVisibility() == View.VISIBLE) {
					tipListView.setVisibility(View.GONE);
					gridView.setVisibility(View.VISIBLE);
					tipListView.clearFocus();
					editText.requestFocus();
				}
				break;

			case KeyEvent.KEYCODE_DPAD_LEFT:// 左键
				if (event.getAction() == KeyEvent.ACTION_DOWN) {
					int position = tipListView.getSelectedItemPosition();
					int column = tipListView.getNumColumns();
					int finalposition = position % column;
					if (finalposition == 0) {
						hotwordButton.requestFocus();
						return true;
					}
				}
				flag = false;
				break;
			case KeyEvent.KEYCODE_DPAD_RIGHT://右键
				if (event.getAction() == KeyEvent.ACTION_DOWN) {
					int position = tipListView.getSelectedItemPosition();
					int column = tipListView.getNumColumns();
					int finalposition = position % column;
					// RIGHT is swallowed in the last column or on the last item. With 3 columns
					// and 7 tips, position 6 is the last item, so focus stays put.
					if (finalposition == column - 1
							|| tipListView.getSelectedItemPosition() == tipsAdapter
									.getCount() - 1)
						return true;
				}
				flag = false;
				break;
			case  KeyEvent.KEYCODE_DPAD_UP:
				if (event.getAction()==KeyEvent.ACTION_DOWN){
					int row = tipListView.getSelectedItemPosition()/ tipListView.getNumColumns();
					if(row == 0){
						editText.requestFocus();
						return true;
					}
				}
				flag = false;
				break;
			case KeyEvent.KEYCODE_DPAD_DOWN:
				if (event.getAction() == KeyEvent.ACTION_DOWN) {
					int row = tipListView.getSelectedItemPosition()/ tipListView.getNumColumns();
					// With 7 tips in 3 columns, maxrow = 7 / 3 = 2, and position 6 is in row 6 / 3
					// = 2, so DOWN is swallowed there.
					int maxrow = tipListView.getCount()/tipListView.getNumColumns();
					if(row == maxrow)
						return true;
				}
				flag = false;
				break;
			default:
				flag = false;
				break;
			}
			return flag;
		}
	};

	/**
	 * Clicking a tab does the same work as focusing it in onFocusChange.
	 */
	private View.OnClickListener onClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.hotword:// 热搜词
				tipListView.setVisibility(View.GONE);
				gridView.setVisibility(View.VISIBLE);
				gridView.setAdapter(searchAdapter);
				break;
			case R.id.historyword:// 历史词
				tipListView.setVisibility(View.GONE);
				gridView.setVisibility(View.VISIBLE);
				// Cleared first because HisWordsDBHelper.query adds rows to the list it is given.
				historyList.clear();
				HisWordsDBHelper helper = new HisWordsDBHelper(mContext, null,
						1);
				SQLiteDatabase db = helper.getWritableDatabase();
				HisWordsDBHelper.query(db, historyList);
				Collections.reverse(historyList);
				historyWordAdapter.changeData(historyList);
				gridView.setAdapter(historyWordAdapter);
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Focus moving onto a tab with the d-pad switches the grid's content with no click needed.
	 */
	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		if (v == editText) {
			if (hasFocus) {
				// The keyboard is shown 500 ms after the edit box gains focus, through a Handler
				// on the calling thread; losing focus hides it at once.
				new Handler().postDelayed(new Runnable() {
					public void run() {
						imm.showSoftInput(editText, 0);
					}
				}, 500);
			} else {
				imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
			}
		}
		if (hasFocus) {
			if (v instanceof ContainerHotSearchView) {
				editText.requestFocus();
			}
			switch (v.getId()) {
			case R.id.hotword:// 热搜词
				// Resets the grid to unfocusable each time a tab gains focus, so it is reached
				// again only through the key listeners.
				gridView.setFocusable(false);
				tipListView.setVisibility(View.GONE);
				gridView.setVisibility(View.VISIBLE);
				gridView.setAdapter(searchAdapter);
				break;
			case R.id.historyword:// 历史词
				gridView.setFocusable(false);
				tipListView.setVisibility(View.GONE);
				gridView.setVisibility(View.VISIBLE);

				historyList.clear();
				HisWordsDBHelper helper = new HisWordsDBHelper(mContext, null,
						1);
				SQLiteDatabase db = helper.getWritableDatabase();
				HisWordsDBHelper.query(db, historyList);
				Collections.reverse(historyList);
				historyWordAdapter.changeData(historyList);
				gridView.setAdapter(historyWordAdapter);
				break;
			default:
				break;
			}
		}
	}

	/**
	 * 点击搜索按钮,显示搜索结果
	 */
	private View.OnClickListener searchClickListener = new View.OnClickListener() {

		// Text that is empty or only whitespace is ignored. The word keeps the raw text and the
		// link is its UTF-8 URL encoding: "a b" becomes "a+b". If encoding throws, nothing is
		// sent.
		@Override
		public void onClick(View v) {
			String key = editText.getText().toString();
			if (key == null || key.trim().equals(""))
				return;
			SearchListItem item = new SearchListItem();
			item.word = key;
			try {
				item.link = URLEncoder.encode(key, "utf-8");
				selectView = searchImageView;
				showSearchResult(item);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * 插入数据到数据库
	 * 
	 * @param item
	 */
	private void AddSearchKeyToDB(SearchListItem item) {
		// Calls HisWordsDBHelper.delete on the item before the insert, then trims the table after
		// it, so the size check counts the new row.
		DelSameData(item);
		HisWordsDBHelper helper = new HisWordsDBHelper(mContext, null, 1);
		SQLiteDatabase db = helper.getWritableDatabase();
		HisWordsDBHelper.insert(db, item);
		DelHeadData();
	}

	/**
	 * Returns 0 in every case; callers ignore the value.
	 */
	private int DelSameData(SearchListItem item) {
		List<SearchListItem> list = new ArrayList<SearchListItem>();
		HisWordsDBHelper helper = new HisWordsDBHelper(mContext, null, 1);
		SQLiteDatabase db = helper.getWritableDatabase();
		HisWordsDBHelper.delete(db, item);
		return 0;
	}

	/**
	 * Queries every row, and calls delete_headdata once when there are more than nine. For
	 * example, a 10th insert gives 10 > 9 and triggers it. Returns 0 in every case.
	 */
	private int DelHeadData() {
		List<SearchListItem> list = new ArrayList<SearchListItem>();
		HisWordsDBHelper helper = new HisWordsDBHelper(mContext, null, 1);
		SQLiteDatabase db = helper.getWritableDatabase();
		HisWordsDBHelper.query(db, list);
		if (list.size() > 9) {
			helper = new HisWordsDBHelper(mContext, null, 1);
			db = helper.getWritableDatabase();
			HisWordsDBHelper.delete_headdata(db);
		}
		return 0;
	}

	class GetTipsTask extends AsyncTask<String, String, SearchKeyTips> {

		String key = null;

		/**
		 * Encodes the key on the calling thread, before execute; the background step only places
		 * it into the URL.
		 */
		GetTipsTask(String key) {
			try {
				this.key = URLEncoder.encode(key, "utf-8");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		protected SearchKeyTips doInBackground(String... params) {
			SearchKeyTips search = new SearchKeyTips();
			String tipUrl = ContainerHotSearchView.this.search.tip;
			String url = "";
			if (tipUrl.indexOf("http://") == 0) {
				url = tipUrl.replace("/c/{c}", "/c/" + key);
			} else {
				url = CommonDefine.HTTPSITE
						+ tipUrl.replace("/c/{c}", "/c/" + key);
			}
			// A download error is printed, and the object is returned in whatever state downTips
			// left it.
			try {
				DownFileHelper.downTips(url, search);
			} catch (DownFileHelper.ApiException e) {
				e.printStackTrace();
			}
			return search;
		}

		@Override
		protected void onPostExecute(SearchKeyTips search) {
			tipwordList.clear();
			for (int i = 0; i < search.tiplist.size(); i++) {
				SearchListItem item = new SearchListItem();
				item.word = search.tiplist.get(i);
				// Pairs tiplist and tiplink by index, so tiplink must be at least as long as
				// tiplist.
				item.link = search.tiplink.get(i);
				tipwordList.add(item);
			}
			if (tipwordList.size() > 0) {
				if (tipListView.getVisibility() != View.VISIBLE) {
					tipListView.setVisibility(View.VISIBLE);
					gridView.setVisibility(View.GONE);
				}
				// The adapter is created and attached on the first non-empty result; later results
				// refresh it through ChangeData.
				if (tipsAdapter == null) {
					tipsAdapter = new TipsAdapter(mContext, tipwordList);
					tipListView.setAdapter(tipsAdapter);
				} else {
					tipsAdapter.ChangeData(tipwordList);
				}
			} else {
				// An empty result brings back the main grid.
				tipListView.setVisibility(View.GONE);
				gridView.setVisibility(View.VISIBLE);
			}
		}

	}

	class GetHotWordsTask extends AsyncTask<String, String, SearchKeyTips> {

		@Override
		protected SearchKeyTips doInBackground(String... params) {
			String url = "";
			if (search.hot.indexOf("http://") == 0) {
				url = search.hot;
			} else {
				url = CommonDefine.HTTPSITE + search.hot;
			}
			try {
				DownFileHelper.downTips(url, hotwords);
			} catch (DownFileHelper.ApiException e) {
				e.printStackTrace();
			}
			return hotwords;
		}

		@Override
		protected void onPostExecute(SearchKeyTips search) {

			// Cleared and refilled in place, because searchAdapter holds this same list.
			hotwrodlist.clear();
			for (int i = 0; i < search.tiplist.size(); i++) {
				SearchListItem item = new SearchListItem();
				item.word = search.tiplist.get(i);
				item.link = search.tiplink.get(i);
				hotwrodlist.add(item);
			}
			searchAdapter.changeData(hotwrodlist);
		}

	}

	private TextWatcher watcher = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void afterTextChanged(Editable s) {
			String key = s.toString();
			if (key.length() > 0) {
				if (tips_task != null) {
					tips_task.cancel(true);
				}
				tips_task = new GetTipsTask(key);
				tips_task.execute();

			} else {
				editText.requestFocus();
				tipListView.setVisibility(View.GONE);
				gridView.setVisibility(View.VISIBLE);
			}
		}
	};

	/**
	 * Handles BACK when the container itself has focus; other keys go to LinearLayout.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			FactoryUtils.SendBackMessage(mHandler);
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	/**
	 * 恢复焦点
	 */
	public void resetFocus() {
		// Does nothing before any search has been made.
		if (selectView != null) {
			if (selectView instanceof GridView) {
				// Focus returns to the grid only if it still has items, and the saved position is
				// selected again.
				if(gridView.getAdapter() != null && gridView.getAdapter().getCount()>0){
					gridView.setFocusable(true);
					gridView.requestFocus();
					gridView.setSelection(grid_select_position);
				}
			} else {
				selectView.setFocusable(true);
				selectView.requestFocus();
			}
		}
	}

	/**
	 * Empties the history both in memory and in the database, then refreshes historyWordAdapter
	 * with the empty list.
	 */
	public void clearHotSearch() {
		historyList.clear();
		HisWordsDBHelper helper = new HisWordsDBHelper(mContext, null,
				1);
		SQLiteDatabase db = helper.getWritableDatabase();
		HisWordsDBHelper.deleteAll(db);
		
		Collections.reverse(historyList);
		historyWordAdapter.changeData(historyList);
	}
	
}
