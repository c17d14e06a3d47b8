/*
 * Shows the favourite records held by a content provider as a paged poster grid of sixteen items
 * per page. getData reads every row, highest _id first, into mPosterArrayList and skips rows with
 * a blank name or onSelect. showView derives the page count and remainder, clamps currentpage, and
 * hands that page's slice to ShowRecordWidget. The grid's page callbacks move currentpage and
 * reuse the same slice arithmetic. Each deletion, from the clear button or from menu messages on
 * childHandler, is followed by getData then showView so the pages match the provider again.
 */
package com.obderix.factory.view;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obderix.factory.adapter.RecordAdapter;
import com.obderix.factory.childview.MyGridView;
import com.obderix.factory.util.FactoryUtils;
import com.obderix.hitv.activity.R;
import com.obderix.hitv.comclass.GridPosterItem;
import com.obderix.hitv.comclass.PosterItem;
import com.obderix.hitv.view.MenuDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * 收藏记录
 */
public class ContainerFavoriteView extends LinearLayout implements View.OnFocusChangeListener {

	private String TAG = "ContainerFavoriteView";

	private View view;

	private TextView pageTextView;

	private MyGridView resultGridView;

	private TextView emptyView;

	private RecordAdapter recordAdapter;

	private Context mContext;

	private Handler mHandler;

	/**
	 * The same URI is used for the query and for every delete.
	 */
	private Uri favorite_uri = Uri.parse("content://com.obderix.hitv.databases.FavoriteProvider/favorites");

	private Button titleButton = null;

	/**
	 * Page size used in every subList bound.
	 */
	private int onepage_count = 16;

	/**
	 * One-based page index; the constructor starts it at 1 and showView pulls it back when the
	 * list shrinks.
	 */
	private int currentpage = 0;

	private int pagecount = 0;

	/**
	 * Item count on a partly filled last page, or 0 when the last page is full; with 35 items it
	 * is 3 and pagecount is 3.
	 */
	private int remainder = 0;

	private List<GridPosterItem> mPosterArrayList;

	/**
	 * Index within the current page's adapter, since the adapter only ever holds one page slice;
	 * resetFocus selects it again.
	 */
	private int select_position;

	public ContainerFavoriteView(Context context, Handler handler) {
		super(context);
		setFocusable(true);
		setOnFocusChangeListener(this);

		mPosterArrayList = new ArrayList<GridPosterItem>();
		view = LayoutInflater.from(context).inflate(R.layout.searchresult, null, false);
		this.addView(view);

		mContext = context;
		mHandler = handler;
		currentpage = 1;

		resultGridView = (MyGridView) this.findViewById(R.id.search_result_grid);
		emptyView = (TextView) this.findViewById(R.id.empty_text);
		resultGridView.setSelector(R.drawable.gridview_item_selector);
		resultGridView.setChildHandler(childHandler);
		resultGridView.setOnItemClickListener(onItemClickListener);
		pageTextView = (TextView) this.findViewById(R.id.result_page);
		titleButton = (Button) this.findViewById(R.id.title_button);
		titleButton.setText(R.string.clear_record);
		titleButton.setOnKeyListener(titlebuttonKeyListener);
		titleButton.setOnClickListener(onClickListener);
		titleButton.setVisibility(View.INVISIBLE);
		// The dialog only opens once an adapter exists, i.e. after some page has been shown; its
		// messages come back to childHandler.
		resultGridView.setOnMenuClick(new MyGridView.OnMenuClick() {

			@Override
			public void menuClick() {
				if (recordAdapter != null) {
					String viewtype = "ContainerFavoriteView";
					MenuDialog dialog = new MenuDialog(mContext, childHandler, viewtype, R.style.dialog);
					Window win = dialog.getWindow();
					WindowManager.LayoutParams params = new WindowManager.LayoutParams();
					params.x = -400;
					params.y = (int) mContext.getResources().getDimension(R.dimen.dip340);
					params.width = 800;
					params.height = 40;

					win.setAttributes(params);
					dialog.show();
				}
			}
		});
		
		resultGridView.setMovePage(new MyGridView.MovePage() {
			
			@Override
			public void pageNext() {
				// With 35 items, going from page 2 gives showpage 3, which equals pagecount, so
				// the slice is 32 to 35; from page 1 it is 16 to 32.
				int showpage = currentpage + 1;
				// Past the last page nothing happens; unlike pagePre this callback reports nothing
				// back.
				if (showpage > pagecount || showpage < 1)
					return;
				if (showpage < pagecount) {
					currentpage = showpage;
					ShowRecordWidget(mPosterArrayList.subList((showpage - 1) * onepage_count, onepage_count * showpage));
				} else {
					currentpage = showpage;
					// A zero remainder means the last page is full, so it takes a whole-page
					// slice.
					if (remainder == 0) {
						ShowRecordWidget(mPosterArrayList.subList((showpage - 1) * onepage_count, onepage_count * showpage));
					} else {
						ShowRecordWidget(mPosterArrayList.subList((showpage - 1) * onepage_count, (showpage - 1) * onepage_count + remainder));
					}
					
				}
			}
			
			@Override
			public boolean pagePre() {
				// Returns false on page 1 so the caller can tell the page did not change.
				if (currentpage - 1 <= 0)
					return false;
				int showpage = currentpage - 1;
				if (showpage > pagecount || showpage < 1)
					return false;
				if (showpage < pagecount) {
					currentpage = showpage;
					ShowRecordWidget(mPosterArrayList.subList((showpage - 1) * onepage_count, onepage_count * showpage));
				} else {
					currentpage = showpage;
					if (remainder == 0) {
						ShowRecordWidget(mPosterArrayList.subList((showpage - 1) * onepage_count, onepage_count * showpage));
					} else {
						ShowRecordWidget(mPosterArrayList.subList((showpage - 1) * onepage_count, (showpage - 1) * onepage_count + remainder));
					}
				}
				return true;
			}
		});

		getData();
		showView();
	}

	private void showView() {
		// With no items the grid and the page label are hidden and the empty text is shown
		// instead.
		if (mPosterArrayList.size() > 0) {
			emptyView.setVisibility(View.GONE);
			resultGridView.setVisibility(View.VISIBLE);
			// For example 32 items give remainder 0 and 2 pages; 33 items give remainder 1 and 3
			// pages.
			remainder = mPosterArrayList.size() % onepage_count;
			if (remainder == 0) {
				pagecount = mPosterArrayList.size() / onepage_count;
			} else {
				pagecount = mPosterArrayList.size() / onepage_count + 1;
			}
			// After a delete the list can shrink: on page 3 with 33 items, deleting one leaves 32,
			// so pagecount becomes 2 and currentpage drops to 2.
			if (currentpage > pagecount) {
				currentpage = pagecount;
			}
			if (currentpage < pagecount) {
				ShowRecordWidget(mPosterArrayList.subList((currentpage - 1) * onepage_count, currentpage * onepage_count));
			} else {
				if (remainder == 0) {
					ShowRecordWidget(mPosterArrayList.subList((currentpage - 1) * onepage_count, currentpage * onepage_count));
				} else {
					ShowRecordWidget(mPosterArrayList.subList((currentpage - 1) * onepage_count, (currentpage - 1) * onepage_count + remainder));
				}
			}
		} else {
			emptyView.setVisibility(View.VISIBLE);
			resultGridView.setVisibility(View.GONE);
			pageTextView.setVisibility(View.GONE);

		}
	}

	private void getData() {
		// Cleared first so each reload replaces the list instead of appending to it.
		mPosterArrayList.clear();
		ContentResolver resolver = mContext.getContentResolver();
		Cursor cursor = resolver.query(favorite_uri, null, null, null, "_id desc");  
		if (cursor != null) {
			// The cursor has to sit on the first row before the do-while reads it; the count check
			// below keeps an empty cursor from being read.
			cursor.moveToFirst();
		} 
		if (cursor != null && cursor.getCount() != 0) {
			do {
				GridPosterItem item = new GridPosterItem();
				item.name = cursor.getString(cursor.getColumnIndex("name"));
				item.site = cursor.getString(cursor.getColumnIndex("site"));
				String pix = cursor.getString(cursor.getColumnIndex("pic"));
				// When pic is blank, a local png path is built from the name
				// FactoryUtils.getImageSaveFile returns for the row's imglink.
				if (pix == null || pix.equals("")) {
					String name = FactoryUtils.getImageSaveFile(cursor.getString(cursor.getColumnIndex("imglink")));
					item.pix = "/var/curr_data/pic/" + name + ".png";
				} else {
					item.pix = cursor.getString(cursor.getColumnIndex("pic"));
				}
				item.link = cursor.getString(cursor.getColumnIndex("url"));
				item.imglink = cursor.getString(cursor.getColumnIndex("imglink"));
				item.recseries = cursor.getString(cursor.getColumnIndex("recseries"));
				item.tag = cursor.getString(cursor.getColumnIndex("seriestag"));
				item.rectm = cursor.getString(cursor.getColumnIndex("rectm"));
				item.onSelect = cursor.getString(cursor.getColumnIndex("onSelect"));
				// Rows with a null or blank name or onSelect are dropped, so the list can be
				// shorter than the cursor.
				if(item.name != null && item.onSelect != null && !item.name.trim().equals("") && !item.onSelect.trim().equals(""))
				mPosterArrayList.add(item);
			} while (cursor != null && cursor.moveToNext());
		} 
		if (cursor != null) {
			cursor.close();
		}
	}

	private void ShowRecordWidget(List<GridPosterItem> list) {
		
		// Shows the position as, for example, "2 / 3".
		pageTextView.setText(currentpage + " / " + pagecount);
		// Only the first call builds the adapter and moves focus to item 0; later calls just swap
		// the data and leave focus alone.
		if (recordAdapter == null) {
			recordAdapter = new RecordAdapter(mContext, list);
			recordAdapter.setRequestNet(1);
			resultGridView.setAdapter(recordAdapter);

			if (recordAdapter.getCount() > 0) {
				resultGridView.setFocusable(true);
				resultGridView.requestFocus();
				resultGridView.setSelection(0);
			}
		} else {
			recordAdapter.ChangeData(list);
		}
	}

	private android.view.View.OnClickListener onClickListener = new android.view.View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Passing no selection removes every favourite; unlike message 9316, no broadcast is
			// sent here.
			mContext.getContentResolver().delete(favorite_uri, null, null); // 删除数据库数据

			getData();
			
			showView();
		}
	};

	private Handler childHandler = new Handler() {

		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// 121 is passed on as a back message, 9316 clears everything and broadcasts, and 9315
			// deletes one item.
			if (msg.what == 121) {
				FactoryUtils.SendBackMessage(mHandler);
			} else if (msg.what == 9316) {
				// 删除所有的收藏记录
				mContext.getContentResolver().delete(favorite_uri, null, null); // 删除数据库数据
				FactoryUtils.SendDelAllFavRecoderBroadcast(mContext);
				getData();
				showView();
			} else if (msg.what == 9315) {
				// With nothing selected, item 0 of the adapter is used, but only if the grid has
				// child views.
				GridPosterItem item = (GridPosterItem) resultGridView.getSelectedItem();
				if (item == null) {
					int len = resultGridView.getChildCount();
					if (len > 0) {
						item = (GridPosterItem) resultGridView.getItemAtPosition(0);
						String name = item.name;
						String where = "name = ?";
						PosterItem posterItem = new PosterItem(item);
						FactoryUtils.SendDelFavRecoderBroadcast(mContext, posterItem);
						// The delete is keyed by name, so the selection covers every row whose
						// name matches.
						mContext.getContentResolver().delete(favorite_uri, where, new String[] { name }); // 删除数据库数据

						getData();
						showView();
					}

				} else {
					String name = item.name;
					String where = "name = ?";
					PosterItem posterItem = new PosterItem(item);
					// The broadcast is sent before the delete and carries a PosterItem built from
					// the grid item.
					FactoryUtils.SendDelFavRecoderBroadcast(mContext, posterItem);
					mContext.getContentResolver().delete(favorite_uri, where, new String[] { name }); // 删除数据库数据

					getData();
					showView();
				}
			}
		}
	};

	private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(final AdapterView<?> parent, View view, final int position, long id) {
			// The item's fields are copied into the shared FactoryUtils.poster, with status reset
			// to 0, before the onSelect message is sent, so whatever handles that message can read
			// the poster.
			RecordAdapter adapter = (RecordAdapter) parent.getAdapter();
			GridPosterItem item = adapter.getItem(position);
			FactoryUtils.poster.name = item.name;
			FactoryUtils.poster.site = item.site;
			FactoryUtils.poster.pix = item.pix;
			FactoryUtils.poster.link = item.link; 
			FactoryUtils.poster.imglink = item.imglink;
			FactoryUtils.poster.recseries = item.recseries;
			FactoryUtils.poster.tag = item.tag;
			FactoryUtils.poster.rectm = item.rectm;
			FactoryUtils.poster.onSelect = item.onSelect;
			FactoryUtils.poster.status = 0;
			FactoryUtils.SendOnSelectMessage(mHandler, item.onSelect);
			// Remembered so resetFocus can put the selection back after the user returns.
			select_position = position;

		}
	};

	private android.view.View.OnKeyListener titlebuttonKeyListener = new android.view.View.OnKeyListener() {

		@Override
		public boolean onKey(View v, int keyCode, KeyEvent event) {
			// The back key is consumed on both down and up, but only the down sends a message, so
			// one press gives one message.
			boolean flag = false;
			if (keyCode == KeyEvent.KEYCODE_BACK) {
				if (event.getAction() == KeyEvent.ACTION_DOWN) {
					FactoryUtils.SendBackMessage(mHandler);
				}
				flag = true;
			}
			return flag;
		}
	};

	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		// Focus that lands on the container is passed on to the grid.
		if (hasFocus) {
			resultGridView.requestFocus();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// Back is consumed here and forwarded to the outer handler instead of being handled by the
		// superclass.
		if (keyCode == KeyEvent.KEYCODE_BACK) {

			FactoryUtils.SendBackMessage(mHandler);
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	public void resetFocus() {
		// Only acts when the adapter has items; if the list got shorter since the click, the
		// remembered position may fall past the current page's end.
		if (resultGridView.getAdapter() != null && resultGridView.getAdapter().getCount() > 0) {
			resultGridView.setFocusable(true);
			resultGridView.requestFocus();
			resultGridView.setSelection(select_position);
		}

	}

}
