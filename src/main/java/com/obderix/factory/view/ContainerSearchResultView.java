/*
 * Shows search results for one keyword as a paged grid, loading each page in the background from
 * every configured search engine. The constructor starts a GetSearchResultTask for page 1. The
 * grid's paging callbacks cancel any running task and start one for the neighbouring page. Each
 * task merges the responses from all engines into one CateXMLItem. onPostExecute passes it to
 * ShowSearchResultWidget, which takes the page number from the response and turns each movie into
 * a poster item. A click copies the item into the shared poster and sends its onSelect to the
 * parent handler.
 */
package com.obderix.factory.view;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obderix.factory.XMLClass.SearchEngine;
import com.obderix.factory.XMLClass.SearchList;
import com.obderix.factory.adapter.SearchResultAdapter;
import com.obderix.factory.childview.MyGridView;
import com.obderix.factory.util.FactoryUtils;
import com.obderix.hitv.activity.R;
import com.obderix.hitv.comclass.GridPosterItem;
import com.obderix.hitv.comclass.SearchListItem;
import com.obderix.hitv.comclass.XMLClass.CateXMLItem;
import com.obderix.hitv.comclass.XMLClass.MovieItem;
import com.obderix.hitv.requestInternet.DownFileHelper;
import com.obderix.hitv.util.CommonDefine;

import java.util.ArrayList;

public class ContainerSearchResultView extends LinearLayout implements View.OnFocusChangeListener{

	private final String TAG="ContainerSearchResultView";
	private Context mContext;
	private Handler mHandler;
	private SearchResultAdapter resultAdapter;
	private View view;
	/**
	 * Holds the latest task. It is cancelled with cancel(true) before being replaced, and an
	 * AsyncTask cancelled before it finishes calls onCancelled rather than onPostExecute, so its
	 * result is not shown.
	 */
	private GetSearchResultTask result_task=null;
	private SearchList mSearchList;
	private MyGridView resultGridView;
	private TextView pageTextView;
	private TextView emptyTextView;
	private Button titleButton;
	/**
	 * Changed only from the page number in a response, not when a request is sent. Paging
	 * therefore counts from the last page actually shown.
	 */
	private int currentPage=1;
	String mKey;
	SearchListItem item;

	/**
	 * 初始化
	 * @param context
	 * @param handler 父窗口的Handelr,返回上一级窗口的Handler
	 */
	public ContainerSearchResultView(Context context, Handler handler,SearchListItem item,String key,SearchList _slist) {
		super(context);
		setFocusable(true); 
		setOnFocusChangeListener(this);
		LayoutInflater inflater = LayoutInflater.from(context); 
		view = inflater.inflate(R.layout.searchresult, null, false); 
		addView(view);
		mContext =context;
		mHandler=handler;
		mSearchList=_slist;

		resultGridView=(MyGridView)findViewById(R.id.search_result_grid);
		resultGridView.setSelector(R.drawable.gridview_item_selector);
		resultGridView.setChildHandler(childHandler);
		resultGridView.setOnItemClickListener(onItemClickListener);
		
		pageTextView=(TextView)findViewById(R.id.result_page);
		
		emptyTextView=(TextView)findViewById(R.id.empty_text);
		emptyTextView.setVisibility(View.GONE);
		
		titleButton=(Button)findViewById(R.id.title_button);
		titleButton.setVisibility(View.GONE);
		mKey=key;
		this.item=item;
		if(result_task!=null){
			result_task.cancel(true);
		}
		result_task=new GetSearchResultTask(key,item,currentPage);
		result_task.execute();
		
		//翻页
		resultGridView.setMovePage(new MyGridView.MovePage() {
			@Override
			public  boolean pagePre() {
					// On page 1 this returns false and sends no request.
					if(currentPage-1<=0){
						return false;
					}
					else{
						if(result_task!=null){
							result_task.cancel(true);
						}
						result_task=new GetSearchResultTask(mKey,ContainerSearchResultView.this.item,currentPage-1);
						result_task.execute();
						return true;
					}
			}

			@Override
			public void pageNext() {
						// There is no upper bound here. A request past the last page returns no
						// movies, and ShowSearchResultWidget ignores an empty page once an adapter
						// exists, so the shown page stays the same.
						if(result_task!=null){
							result_task.cancel(true);
						}
						result_task=new GetSearchResultTask(mKey,ContainerSearchResultView.this.item,currentPage+1);
						result_task.execute();
			}

		});
	}

	private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> adapter_view, View view, int position,
				long id){
			select_position=position;
			SearchResultAdapter result_adapter=(SearchResultAdapter)adapter_view.getAdapter();
			GridPosterItem temp_poster=(GridPosterItem) result_adapter.getItem(position);
			// The shared FactoryUtils.poster receives this item's values before the select message
			// is sent.
			FactoryUtils.poster.setValue(temp_poster);
			FactoryUtils.SendOnSelectMessage(mHandler,temp_poster.onSelect);
		}
	};

	private Handler childHandler =new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if(msg.what==121){
				FactoryUtils.SendBackMessage(mHandler);
			}
		}	
	};
	
	private void ShowSearchResultWidget(String key,SearchListItem searchitem,CateXMLItem result){
		// A null result, or an empty page after results were shown, returns early, leaving the
		// previous page and label unchanged.
		if(result==null||(result.movielist.size()==0&&resultAdapter!=null)){
			return;
		}
		ArrayList<GridPosterItem> posterlist=new ArrayList<GridPosterItem>();
		// The page label and currentPage change only when the response carries a non-blank current
		// page.
		if(result.page.currentPage!=null&&!result.page.currentPage.trim().equals("")){
			currentPage=Integer.valueOf(result.page.currentPage);
			pageTextView.setText(result.page.currentPage+" / "+result.page.sumPages);
		}
		for(int i=0;i<result.movielist.size();i++) {
			GridPosterItem mposter=new GridPosterItem();
			mposter.setStatus(0);
			mposter.setFunc(0);
			// ord is the item's index within this page, starting at 0.
			mposter.setOrd(i);
			mposter.site=CommonDefine.site;
			MovieItem movieItem=result.movielist.get(i);
			mposter.link=movieItem.link;
			mposter.onSelect=movieItem.onSelect;
			mposter.imglink=movieItem.image;
			// The local picture path is derived from the image link; the record fields are fixed
			// at "0" for search results.
			String pic_name=FactoryUtils.getImageSaveFile(mposter.imglink);
			mposter.pix="/var/curr_data/pic/"+pic_name+".png";
			mposter.name=movieItem.title;
			mposter.rectm="0";
			mposter.recseries="0";
			mposter.tag="0";
			mposter.setOnPlay(movieItem.onPlay);
			posterlist.add(mposter);
		}
		if(posterlist.size()>0){
			resultGridView.setVisibility(View.VISIBLE);
			emptyTextView.setVisibility(View.GONE);
			// The first non-empty result creates the adapter and focuses the grid; later results
			// only swap the data.
			if(resultAdapter==null){
				resultAdapter=new SearchResultAdapter(mContext,posterlist);
				resultAdapter.setRequestNet(1);
				resultGridView.setAdapter(resultAdapter);
				resultGridView.requestFocus();
			}
			else{
				resultAdapter.ChangeData(posterlist);
			}	
		}else{
			// Reached only before any adapter exists, so it covers a first search that finds
			// nothing.
			resultGridView.setVisibility(View.GONE);
			emptyTextView.setVisibility(View.VISIBLE);
		}
		
	}
	/**
	 * 获取搜索结果的线程
	 *
	 */
	class GetSearchResultTask extends AsyncTask<String, String, CateXMLItem>{
		private String key;
		private SearchListItem searchitem;
		private int page;
		GetSearchResultTask(String keyword,SearchListItem _item,int currentPage){
			key=keyword;
			searchitem=_item;
			page=currentPage;
		}
		@Override
		protected CateXMLItem doInBackground(String... params) {
			String rqstUrl="";
			CateXMLItem result=new CateXMLItem();
			// Each engine's URL template is filled in turn: keyword, page, and a page size of 16.
			// For example, "/s/c/{c}/page/{p}" with key "abc" and page 2 becomes
			// "/s/c/abc/page/2", prefixed with the site address. All engines add to the same
			// result, and a failing engine is logged and skipped.
			for(int i=0;i<mSearchList.engines.size();i++){
				SearchEngine engine=mSearchList.engines.get(i);
				rqstUrl="";
				if(engine.url.indexOf("/c/{c}")!=-1){
					String replace="/c/"+key;
					rqstUrl=engine.url.replace("/c/{c}", replace);
				}
				if(rqstUrl.indexOf("/page/{p}")!=-1){
					rqstUrl=rqstUrl.replace("/page/{p}", "/page/"+page);
				}
				if(rqstUrl.indexOf("/ps/{s}")!=-1){
					rqstUrl=rqstUrl.replace("/ps/{s}", "/ps/"+16);
				}
				
				if(rqstUrl.indexOf("http://")==-1){
					rqstUrl=CommonDefine.HTTPSITE+rqstUrl;
				}
				try {
					DownFileHelper.downCate(rqstUrl,result);
				} catch (DownFileHelper.ApiException e) {
					e.printStackTrace();
				}
			}
			return result;
		}

		@Override
		protected void onPostExecute(CateXMLItem result) {
			super.onPostExecute(result);
			// Runs on the UI thread, so the views can be updated directly.
			ShowSearchResultWidget(key, searchitem, result);
		}
	}

	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		if(hasFocus){
			resultGridView.requestFocus();
		}
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(keyCode== KeyEvent.KEYCODE_BACK){
			FactoryUtils.SendBackMessage(mHandler);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	/**
	 * Restores the selection to the last clicked position, but only when the grid has items.
	 */
	public void resetFocus(){
		if(resultGridView.getAdapter()!=null&&resultGridView.getAdapter().getCount()>0){
			resultGridView.setFocusable(true);
			resultGridView.requestFocus();
			resultGridView.setSelection(select_position);
		}
	}
	
	private int select_position;
	private OnKeyListener titlebuttonKeyListener = new OnKeyListener(){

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
	
}
