/*
 * Shows the stored play records as a paged grid of 16 items per page and lets the user open,
 * delete or clear them. getData reloads every valid record into mPosterArrayList, newest first.
 * showView then works out the page count and remainder and passes the current page's sublist to
 * ShowRecordWidget. ShowRecordWidget builds the adapter once and afterwards only swaps its data.
 * Grid paging callbacks, the clear button and messages from the grid or its menu dialog all change
 * currentpage or delete rows, then run getData and showView again. Back keys are forwarded to the
 * parent handler.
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
import com.obderix.hitv.view.MenuDialog;

import java.util.ArrayList;
import java.util.List;

public class ContainerRecordView extends LinearLayout implements View.OnFocusChangeListener{


	private TextView emptyView;
	
	private Context mContext;
	private Handler mHandler;
	private RecordAdapter recordAdapter;
	private View view;
	private MyGridView resultGridView;
	private TextView pageTextView;
	private Button titleButton;

	private List<GridPosterItem> mPosterArrayList;
	/**
	 * Every query and delete in this view goes through this provider URI.
	 */
	private Uri playrecord_uri=Uri.parse("content://com.obderix.hitv.databases.PlayRecProvider/playrecs");
	/**
	 * Worked example for these fields: with 35 records, remainder is 35 % 16 = 3 and pagecount is
	 * 3, so the last page shows items 32 to 34.
	 */
	private int onepage_count=16;// 1页显示的数据个数
	private int currentpage=0;// 当前页数
	private int pagecount=0;//总页个数
	private int remainder=0;//余数
	/**
	 * Set on item click and restored by resetFocus, so focus can return to the cell that was last
	 * opened.
	 */
	private int select_position;
	/**
	 * 初始化
	 * @param context
	 * @param handler 父窗口的Handelr,返回上一级窗口的Handler
	 */
	public ContainerRecordView(Context context, Handler handler) {
		super(context);
		setFocusable(true); 
		setOnFocusChangeListener(this);
		mPosterArrayList=new ArrayList<GridPosterItem>();
		LayoutInflater inflater = LayoutInflater.from(context); 
		view = inflater.inflate(R.layout.searchresult, null, false); 
		addView(view);
		mContext =context;
		mHandler=handler;
		// Pages are 1-based; page n covers list indices (n-1)*16 up to n*16.
		currentpage=1;//初始化当前页
		
		resultGridView=(MyGridView)findViewById(R.id.search_result_grid);
		emptyView=(TextView)findViewById(R.id.empty_text);
		resultGridView.setSelector(R.drawable.gridview_item_selector);
		resultGridView.setChildHandler(childHandler);
		resultGridView.setOnItemClickListener(onItemClickListener);
		
		pageTextView=(TextView)findViewById(R.id.result_page);
		
		titleButton=(Button)findViewById(R.id.title_button);
		titleButton.setText(R.string.clear_record);
		titleButton.setOnKeyListener(titlebuttonKeyListener);
		titleButton.setOnClickListener(onClickListener);
		titleButton.setVisibility(View.INVISIBLE);
		
		// The menu key opens a MenuDialog at fixed offsets, but only once an adapter exists. The
		// dialog gets childHandler, so its choices come back as the messages handled there.
		resultGridView.setOnMenuClick(new MyGridView.OnMenuClick(){
			@Override
			public void menuClick() {
				if(recordAdapter != null){
					String viewtype="ContainerRecordView";
	        	 	MenuDialog dialog=new MenuDialog(mContext,childHandler,viewtype, R.style.dialog);  
	        	 	Window win = dialog.getWindow();   
	        	 	WindowManager.LayoutParams params =new WindowManager.LayoutParams();
	        	 	params.x = -400;//设置x坐标
	        	 	params.y = (int)mContext.getResources().getDimension(R.dimen.dip340);// 设置y坐标
	        	 	params.width = 800;//设置长
	        	 	params.height = 40;//设置窗口高
	        	 	win.setAttributes(params);  
	        	 	dialog.show();
				}
			}});
		resultGridView.setMovePage(new MyGridView.MovePage() {
			@Override
			public  boolean pagePre() {
				// On page 1 this returns false and leaves the page unchanged; it returns true only
				// after a page has been shown.
				if(currentpage-1<=0){
					return false;
				}
				else{
					int showpage=currentpage-1;
					if(showpage<=pagecount&&showpage>=1){
						// Pages before the last are always full. The last page holds remainder
						// items, or a full 16 when remainder is 0.
						if(showpage<pagecount){
							currentpage=showpage;
							ShowRecordWidget(mPosterArrayList.subList((showpage-1)*onepage_count, onepage_count*showpage));
						}
						else{
							currentpage=showpage;
							if(remainder==0){
								ShowRecordWidget(mPosterArrayList.subList((showpage-1)*onepage_count, onepage_count*showpage));
							}
							else{
								ShowRecordWidget(mPosterArrayList.subList((showpage-1)*onepage_count, (showpage-1)*onepage_count+remainder));
							}
						}
						return true;
					}
					return false;
				}
			}

			@Override
			public void pageNext() {
				// Past the last page nothing happens: with pagecount 3 and currentpage 3, showpage
				// 4 fails the range check.
				int showpage=currentpage+1;
				if(showpage<=pagecount&&showpage>=1){
					if(showpage<pagecount){
						currentpage=showpage;
						ShowRecordWidget(mPosterArrayList.subList((showpage-1)*onepage_count, onepage_count*showpage));
					}
					else{
						currentpage=showpage;
						if(remainder==0){
							ShowRecordWidget(mPosterArrayList.subList((showpage-1)*onepage_count, onepage_count*showpage));
						}
						else{
							ShowRecordWidget(mPosterArrayList.subList((showpage-1)*onepage_count, (showpage-1)*onepage_count+remainder));
						}
					}
				}
			}

		});

		// The list is loaded and the first page shown during construction, so the view has content
		// before it is attached.
		getData();
		showView();
	}

	private void showView() {
		if(mPosterArrayList.size()>0){
			emptyView.setVisibility(View.GONE);
			resultGridView.setVisibility(View.VISIBLE);
			// Page count uses ceiling division: 32 records give remainder 0 and 2 pages; 33
			// records give remainder 1 and 3 pages.
			remainder=mPosterArrayList.size()%onepage_count;
			if(remainder==0){
				pagecount=mPosterArrayList.size()/onepage_count;
			}
			else{
				pagecount=mPosterArrayList.size()/onepage_count+1;
			}
			// Keeps the page in range after a deletion. On page 3 of 33 records, deleting one
			// leaves 32 records in 2 pages, so page 2 is shown.
			if(currentpage>pagecount){
				currentpage=pagecount;
			}
			if(currentpage<pagecount){
				ShowRecordWidget(mPosterArrayList.subList((currentpage-1)*onepage_count, currentpage*onepage_count));
			}
			else{
				if(remainder==0){
					ShowRecordWidget(mPosterArrayList.subList((currentpage-1)*onepage_count, currentpage*onepage_count));
				}
				else{
					ShowRecordWidget(mPosterArrayList.subList((currentpage-1)*onepage_count, (currentpage-1)*onepage_count+remainder));
				}
			}
		}
		else{
			// With no records the empty text replaces the grid and the page label; the adapter
			// keeps whatever it last held.
			emptyView.setVisibility(View.VISIBLE);
			resultGridView.setVisibility(View.GONE);
			pageTextView.setVisibility(View.GONE);
		}

	}

	/**
	 * 响应View的Click事件
	 */
	private OnClickListener onClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			// A null where-clause deletes every record; the reload then shows the empty state.
			mContext.getContentResolver().delete(playrecord_uri, null, null);
			getData();
			showView();
		}
	};

	private AdapterView.OnItemClickListener onItemClickListener =new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> adapter_view, View view, int position,
				long id){
			// The adapter holds only the current page, so position indexes that page's sublist.
			// The item's fields are copied into the shared FactoryUtils.poster, with status reset
			// to 0, before onSelect is sent to the parent handler.
			RecordAdapter data_adapter=(RecordAdapter)adapter_view.getAdapter();
			GridPosterItem temp_poster=data_adapter.getItem(position);
			FactoryUtils.poster.name=temp_poster.name;
			FactoryUtils.poster.site=temp_poster.site;
			FactoryUtils.poster.pix=temp_poster.pix;
			FactoryUtils.poster.link=temp_poster.link;
			FactoryUtils.poster.imglink=temp_poster.imglink;
			FactoryUtils.poster.recseries=temp_poster.recseries;
			FactoryUtils.poster.tag=temp_poster.tag;
			FactoryUtils.poster.rectm=temp_poster.rectm;
			FactoryUtils.poster.onSelect=temp_poster.onSelect;
			FactoryUtils.poster.status=0;
			FactoryUtils.SendOnSelectMessage(mHandler,temp_poster.onSelect);
			select_position = position;
		}
	};

	private Handler childHandler =new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// This message only forwards a back request to the parent handler.
			if(msg.what==121){
				FactoryUtils.SendBackMessage(mHandler);
			}
			else if(msg.what==9316){
				//清除
				mContext.getContentResolver().delete(playrecord_uri, null, null);
				// Reloading after the delete keeps the list, the page count and the grid in step
				// with the provider.
				getData();
				showView();
			}
			else if(msg.what==9315){
				//删除选中项
				String whereby="";
				// Deletion matches on name, so every record with the same name is removed. With no
				// selection, the first item is used, but only if the grid has child views.
				GridPosterItem item=(GridPosterItem)resultGridView.getSelectedItem();
				if(item==null){
					//得不到已选中的，就删掉第一个
					int len=	resultGridView.getChildCount();
					if(len>0){
						item=(GridPosterItem)resultGridView.getItemAtPosition(0);
						whereby="name = ?";
						mContext.getContentResolver().delete(playrecord_uri, whereby, new String[]{item.name});
						getData();
						showView();
					}
				}
				else{
					//得到已选中的
					whereby="name = ?";
					mContext.getContentResolver().delete(playrecord_uri, whereby, new String[]{item.name});
					getData();
					showView();
				}
			}
		}	
	};

	private void getData(){
		// Clearing first makes each call replace the list instead of appending to it.
		mPosterArrayList.clear();
		String selection=null;
		ContentResolver cr=mContext.getContentResolver();
		// Sorted by descending _id, so higher ids come first in the grid.
		Cursor c=cr.query(playrecord_uri, null, selection,null, "_id desc");
		if (c!=null) {
			c.moveToFirst();
		}
		// The count check keeps the do-while from reading an empty cursor; the cursor was already
		// moved to its first row above.
		if(c!=null&&c.getCount()!=0){
			do{
				GridPosterItem posteritem = new GridPosterItem();
				posteritem.name=c.getString(c.getColumnIndex("name"));
				posteritem.site=c.getString(c.getColumnIndex("site"));
				String pix=c.getString(c.getColumnIndex("pic"));
				// When the pic column is blank, the picture path is built from a file name derived
				// from imglink.
				if(pix==null||pix.trim().equals("")){
					String picname=FactoryUtils.getImageSaveFile(c.getString(c.getColumnIndex("imglink")));
					posteritem.pix="/var/curr_data/pic/"+picname+".png";
				}
				else{
					posteritem.pix=c.getString(c.getColumnIndex("pic"));
				}
				posteritem.link=c.getString(c.getColumnIndex("url"));
				posteritem.imglink=c.getString(c.getColumnIndex("imglink"));
				posteritem.recseries=c.getString(c.getColumnIndex("recseries"));
				posteritem.tag=c.getString(c.getColumnIndex("seriestag"));
				posteritem.rectm=c.getString(c.getColumnIndex("rectm"));
				posteritem.onSelect=c.getString(c.getColumnIndex("onSelect"));
				// Rows with a blank name or onSelect are dropped, so they never count toward
				// pages.
				if(posteritem.name!=null&&posteritem.onSelect!=null&&!posteritem.name.trim().equals("")&&!posteritem.onSelect.trim().equals("")){
					mPosterArrayList.add(posteritem);
				}
			}while(c!=null&&c.moveToNext());
		}
		if(c!=null){
			c.close();
			c=null;
		}

	}
	private void ShowRecordWidget(List<GridPosterItem> poster_result){

		pageTextView.setText(currentpage+" / "+pagecount);

		// The first call creates the adapter and focuses the first cell. Later calls only swap the
		// data, so the grid keeps its focus.
		if(recordAdapter==null){
			recordAdapter=new RecordAdapter(mContext,poster_result);
			recordAdapter.setRequestNet(1);
			resultGridView.setAdapter(recordAdapter);
			if(recordAdapter.getCount()>0){
				resultGridView.setFocusable(true);
				resultGridView.requestFocus();
				resultGridView.setSelection(0);
			}
		}
		else{
			recordAdapter.ChangeData(poster_result);
		}
	}
	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		// Focus given to this container is passed on to the grid.
		if(hasFocus){
			resultGridView.requestFocus();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is consumed here and handled by the parent handler.
		if(keyCode== KeyEvent.KEYCODE_BACK){
			FactoryUtils.SendBackMessage(mHandler);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	private View.OnKeyListener titlebuttonKeyListener = new View.OnKeyListener(){

		@Override
		public boolean onKey(View view, int keyCode, KeyEvent event) {
			Boolean ret=false;
			if(keyCode==KeyEvent.KEYCODE_BACK){
				if(event.getAction() == KeyEvent.ACTION_DOWN){
					FactoryUtils.SendBackMessage(mHandler);
				}
				ret=true;
			}
			return ret;
		}
	};
	
	/**
	 * Does nothing while the grid has no adapter or no items.
	 */
	public void resetFocus(){
		if(resultGridView.getAdapter()!=null&&resultGridView.getAdapter().getCount()>0){
			resultGridView.setFocusable(true);
			resultGridView.requestFocus();
			resultGridView.setSelection(select_position);
		}
	}
}
