/*
 * Shows the episode picker for one series: a tag row when there is more than one tag, and below it
 * either a grid of ten or two columns or a long list holding the episodes of the chosen tag,
 * picked by the longest episode title. The constructor loads the program record, then either
 * builds the widgets at once or first starts a GetIncludeTask for every tag; message 9310 on
 * m_handler builds them later. Child views report readiness, selections and edge key moves to
 * m_handler, which updates tagposition, tag_v and series_v, moves focus between the tag row and
 * the episode widget, and forwards messages to the parent handler. Each episode is marked cached
 * or caching by matching its first m3u URL against the download list.
 */
package com.obderix.factory.childview;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.obderix.factory.XMLClass.ChildView;
import com.obderix.factory.XMLClass.MovieSeries;
import com.obderix.factory.XMLClass.MovieSeriesTAG;
import com.obderix.factory.adapter.LongSeriesGridAdapter;
import com.obderix.factory.adapter.SeriesGridAdapter;
import com.obderix.factory.comclass.GetIncludeTask;
import com.obderix.factory.comclass.SeriesGridItem;
import com.obderix.factory.util.FactoryUtils;
import com.obderix.hitv.activity.R;
import com.obderix.hitv.comclass.XMLClass.AlbumVideoItem;
import com.obderix.hitv.util.CommonDefine;
import com.obderix.hitv.videocache.data.cProgramData;
import com.obderix.hitv.videocache.data.cVideoData;
import com.obderix.hitv.videocache.db.DLManageOperate;

import java.util.ArrayList;
import java.util.List;

public class SeriesView extends FrameLayout {
	private final String TAG = "SeriesView";
	/**
	 * Incremented on each 1101 ready message from a child view.
	 */
	private int isReady = 0;
	private int nums = 0;
	private int numColumns = 0;
	private Context context = null;
	private Handler handler = null;
	/**
	 * Taken from ChildView.object; each entry of its TAG list holds the episodes of one tag in
	 * vitem_list.
	 */
	MovieSeries movieSeries = null;
	private FrameLayout seriesFrame = null;
	private FrameLayout tagFrame = null;
	private SeriesTAGView seriesTAGView = null;
	private SeriesGridView seriesGridView = null;
	private LongSeriesListView longListView = null;
	private MiddleSeriesView middleSeriesView = null;
	private SeriesGridAdapter seriesAdapter = null;
	private LongSeriesGridAdapter longAdapter = null;
	private List<SeriesGridItem> seriesList = new ArrayList<SeriesGridItem>();

	/**
	 * Layout mode from CheckSeriesType: 0 ten-column grid, 2 two-column grid, 1 long list, -1
	 * while nothing is built or for a lone tag holding one episode.
	 */
	private int isLongList = -1;
	/**
	 * Set to 1 only when the tag row is shown. It decides whether edge keys go to the tag row and
	 * whether the episode widget gets a fixed height.
	 */
	private int showTAG = 0;

	/**
	 * Current episode index and tag index, first read from FactoryUtils.poster and clamped in
	 * BuildSeriesWidget; callers read them through getSeriesV and getTAGV.
	 */
	private int series_v = 0;
	private int tag_v = 0;
	private int tagLen = 0;
	/**
	 * Tag picked through messages 9304 or 9306; the public RefreshSeries rebuilds from it.
	 */
	private int tagposition = 0;
	
	/**
	 * The view that setFocus gives focus back to.
	 */
	private View tmpFocusView = null;
	
	/**
	 * Database access used for the program record and for the download list checked on every
	 * episode build.
	 */
	private DLManageOperate operate = null;
	private cProgramData cProgram = null;
	private String infourl = "";
	/**
	 * 构造函数。
	 */
	public SeriesView(Context _context) {
		super(_context);
		context = _context;
	}
	/**
	 * 构造函数。
	 * 
	 * @param _context
	 * @param _handler
	 * @param childview
	 */
	public SeriesView(Context _context, Handler _handler, ChildView childview,String _infourl) {
		// childview.object must be a MovieSeries, or the cast throws.
		super(_context);
		context = _context;
		handler = _handler;
		movieSeries = (MovieSeries) childview.object;
		infourl = _infourl;
		
		operate = new DLManageOperate(context);
		// cProgram may be null; only the public RefreshSeries checks it.
		cProgram = operate.QueryProgramByInfoKey(infourl);
		
		View v = LayoutInflater.from(context).inflate(R.layout.factory_series, null, false);
		this.addView(v);

		seriesFrame = (FrameLayout) v.findViewById(R.id.seriesframe);
		tagFrame = (FrameLayout) v.findViewById(R.id.tagframe);

		// If any tag has a non-empty include, includes are fetched for all tags and nothing is
		// built yet; otherwise widgets are built now, but only when there is at least one tag.
		tagLen = movieSeries.TAG.size();
		boolean include = false;
		for (int i = 0; i < tagLen; i++) {
			MovieSeriesTAG tag = movieSeries.TAG.get(i);
			if (tag.include != null && tag.include.length() > 0) {
				include = true;
				break;
			}
		}
		
		if (include) {
			getInclude(movieSeries);
		} else {
			int len = movieSeries.TAG.size();
			if (len > 0) {
				BuildSeriesWidget();
			}
		}
	}

	private void SendBackMessage() {
		// Tells the parent handler to go back, using code 9300 with no data.
		Message message = new Message();
		message.what = 9300;
		handler.sendMessage(message);
	}

	private void SendKeyToParent(int what) {
		Message message = new Message();
		message.what = what;
		Bundle mBundle = new Bundle();// 存放数据
		// Marks the message so the parent knows it came from this view.
		mBundle.putString("viewType", "SeriesView");
		message.setData(mBundle);
		handler.sendMessage(message);
	}

	private void ShowTAGWidget(MovieSeries series) {
		// Replaces any earlier tag row; tag_v is passed in as the tag to show selected.
		tagFrame.removeAllViews();
		seriesTAGView = new SeriesTAGView(context, m_handler, series, tag_v);
		tagFrame.addView(seriesTAGView);
	}

	private void ShowSeriesWidget(MovieSeries series, int _tagposition, int position) {
		
		// Each call inflates a new grid into seriesFrame, discarding the previous widget.
		seriesFrame.removeAllViews();
		
		View v = LayoutInflater.from(context).inflate(R.layout.factory_series_gridview, null, false);
		seriesFrame.addView(v);
		seriesGridView = (SeriesGridView) v.findViewById(R.id.gridview);

	
		// Cleared before the bounds check, so a tag index past the end leaves an empty grid with
		// no adapter.
		seriesList.clear();

		int len = series.TAG.size();
		if (_tagposition > (len - 1)) {
			return;
		}

		MovieSeriesTAG tag = series.TAG.get(_tagposition);
		len = tag.vitem_list.size();
		seriesGridView.preposition = position;
		
		List<cVideoData> vDataList = operate.QueryVideoList();
		
		for (int i = 0; i < len; i++) {
			AlbumVideoItem vitem = tag.vitem_list.get(i);
			SeriesGridItem item = new SeriesGridItem();
			
			// Only the first m3u entry counts. A relative path gets the cache site prefix so it
			// can match the full download URLs.
			int len1 = vitem.m3u.size();
			vitem.rates.size();
			vitem.local.size();
			if (len1 > 0) {
				String m3u = vitem.m3u.get(0);
				if (m3u.indexOf("http://") != 0) {
					m3u = CommonDefine.VIDEOCACHEHTTPSITE + m3u;
				}

				// mark the item as cached (3) or caching (2) if it is in the download list
				int vlen = vDataList.size();
				item.check = 0;
				for (int j = 0; j < vlen; j++) {
					
					cVideoData vData = vDataList.get(j);
					// The first matching download entry decides; the comparison ignores case.
					if (m3u.equalsIgnoreCase(vData.m_DownloadURL)) {
						if (vData.m_State == 3) {
							item.check = 3;
						}
						else {
							item.check = 2;
						}
						break;
					}
				}
			}
			// Status 2 marks the selected episode; all others get 0.
			if (i == position) {
				item.status = 2;
			} else {
				item.status = 0;
			}
			
			item.album = vitem;
			seriesList.add(item);
		}
		seriesAdapter = new SeriesGridAdapter(context, seriesList, m_handler, isLongList);
		seriesGridView.setAdapter(seriesAdapter);
		seriesGridView.setIsLongList(isLongList);
		// primalposition is the first index of the row holding position. For example, position 13
		// gives 10 in the ten-column grid and 12 in the two-column grid.
		if (isLongList == 2) {
			seriesGridView.setNumColumns(2);
			seriesAdapter.primalposition = (position - (position % 2));
		} else {
			seriesGridView.setNumColumns(10);
			seriesAdapter.primalposition = (position - (position % 10));
		}
		seriesGridView.setHandler(m_handler);
		seriesGridView.setTag(_tagposition);
		seriesGridView.setContext(context);
		seriesGridView.setSelection(position);
		seriesGridView.preposition = position;
		seriesGridView.setSelector(new ColorDrawable(Color.TRANSPARENT));
		
		// Without a tag row the grid gets a fixed height of dip190.
		if (showTAG == 0) {
			ViewGroup.LayoutParams params = seriesGridView.getLayoutParams();
			params.height = (int) (context.getResources().getDimension(R.dimen.dip190));
			seriesGridView.setLayoutParams(params);
		}
	}

	/**
	 * Builds the long list the same way as the grid, including the download marks, but inside the
	 * factory_longseries layout.
	 */
	private void ShowLongSeriesWidget(MovieSeries series, int _tagposition, int position) {
		
		seriesFrame.removeAllViews();

		View v = LayoutInflater.from(context).inflate(R.layout.factory_longseries, null, false);
		seriesFrame.addView(v);
		longListView = (LongSeriesListView) v.findViewById(R.id.listview);

		seriesList.clear();

		int len = series.TAG.size();
		if (_tagposition > (len - 1)) {
			return;
		}

		MovieSeriesTAG tag = series.TAG.get(_tagposition);
		len = tag.vitem_list.size();
		
		List<cVideoData> vDataList = operate.QueryVideoList();
		
		for (int i = 0; i < len; i++) {
			AlbumVideoItem vitem = tag.vitem_list.get(i);
			SeriesGridItem item = new SeriesGridItem();
			
			int len1 = vitem.m3u.size();
			vitem.rates.size();
			vitem.local.size();
			if (len1 > 0) {
				String m3u = vitem.m3u.get(0);
				if (m3u.indexOf("http://") != 0) {
					m3u = CommonDefine.VIDEOCACHEHTTPSITE + m3u;
				}

				// mark the item as cached (3) or caching (2) if it is in the download list
				int vlen = vDataList.size();
				item.check = 0;
				for (int j = 0; j < vlen; j++) {
					cVideoData vData = vDataList.get(j);
					if (m3u.equalsIgnoreCase(vData.m_DownloadURL)) {
						if (vData.m_State == 3) {
							item.check = 3;
						}
						else {
							item.check = 2;
						}
						break;
					}
				}
			}
			if (i == position) {
				item.status = 2;
			} else {
				item.status = 0;
			}
			
			item.album = vitem;
			seriesList.add(item);
		}

		longAdapter = new LongSeriesGridAdapter(context, seriesList, m_handler);
		// Read before preposition is set below, so it takes the newly inflated list's own starting
		// value.
		longAdapter.primalposition = longListView.preposition;
		longListView.setAdapter(longAdapter);
		longListView.setDivider(null);
		longListView.setHandler(m_handler);
		longListView.setTag(_tagposition);
		longListView.setContext(context);
		longListView.setSelection(position);

		longListView.preposition = position;
		longListView.setSelector(new ColorDrawable(Color.TRANSPARENT));
		
		// Without a tag row the list gets a fixed height of dip205.
		if (showTAG == 0) {
			ViewGroup.LayoutParams params = longListView.getLayoutParams();
			params.height = (int) (context.getResources().getDimension(R.dimen.dip205));
			longListView.setLayoutParams(params);
		}
	}

	/**
	 * Picks the layout by the longest episode title: 0 ten-column grid,
	 * 2 two-column grid, 1 long list, -1 for a single tag with a single item.
	 */
	private int CheckSeriesType(MovieSeries series, int _tagposition) {
		// Measures the titles (vt) of the tag's episodes. For example, titles "1" to "24" give a
		// maxlen of 2, so mode 0; a longest title of 10 characters gives 2; 16 or more gives 1.
		// _tagposition must be a valid index. With no tags the result is -1.
		int isLongList = -1;

		if (series.TAG.size() > 0) {
			int len = series.TAG.size();

			int startIndex = 0;
			int maxlen = 0;

			MovieSeriesTAG movie = series.TAG.get(_tagposition);
			int len2 = movie.vitem_list.size();
			// startIndex is always 0 here, so this returns -1 only for one tag holding one
			// episode.
			if (len2 == 1 && startIndex == 0 && len == 1) {
				return isLongList;
			}

			for (int j = 0; j < len2; j++) {
				int len3 = movie.vitem_list.get(j).vt.length();
				if (len3 > maxlen) {
					maxlen = len3;
				}
			}
			if (maxlen < 5) {
				isLongList = 0;
			} else if (maxlen >= 5 && maxlen < 16) {
				isLongList = 2;
			} else {
				isLongList = 1;
			}
		}
		return isLongList;
	}

	
	/**
	 * Rebuilds only when a program record exists for infourl, at tagposition, with episode 0
	 * selected.
	 */
	public void RefreshSeries() {
		//当返回本页面时需要查询是否有此集的DL_CACHE条目
		cProgram = operate.QueryProgramByInfoKey(infourl);
		if(cProgram != null){
			RefreshSeries(movieSeries, tagposition);
		}
	}
	
	/**
	 * Works on the movieSeries field. It clamps the tag to the last one and series_v to the last
	 * episode, then shows the widget for the mode from position 0 and focuses it. Mode -1 builds
	 * nothing.
	 */
	private void RefreshSeries(MovieSeries series, int _tagposition) {
		int len = movieSeries.TAG.size();
		if (len == 0)
			return;
		
		if (_tagposition > (len - 1))
			_tagposition = (len - 1);

		int series_len = movieSeries.TAG.get(_tagposition).vitem_list.size();
		if (series_v > (series_len - 1))
			series_v = (series_len - 1);

		isLongList = CheckSeriesType(movieSeries, _tagposition);
		if (isLongList == 0 || isLongList == 2) {
			ShowSeriesWidget(movieSeries, _tagposition, 0);
			tmpFocusView = seriesGridView;
			SeriesGridViewRequestFocus(0);
			seriesGridView.setTag(_tagposition);
		} else if (isLongList == 1) {
			ShowLongSeriesWidget(movieSeries, _tagposition, 0);
			tmpFocusView = longListView;
			LongListViewRequestFocus(0);
			longListView.setTag(_tagposition);
		}
	}

	/**
	 * Gives focus back to the remembered view; the grid, if present, is also made focusable.
	 */
	public void setFocus() {
		if (tmpFocusView != null) {
			tmpFocusView.setFocusable(true);
			tmpFocusView.requestFocus();
			if(seriesGridView != null){
				seriesGridView.setFocusable(true);
			}
		}
	}

	private void LongListViewRequestFocus(int position) {
		// preposition is stored before the selection so the list keeps the position that focus
		// returns to.
		longListView.preposition = position;
		longListView.setSelection(position);
		longListView.requestFocus();
		longListView.setFocusable(true);
	}

	private void SeriesGridViewRequestFocus(int position) {
		if(seriesGridView != null){
			seriesGridView.preposition = position;
			seriesGridView.setFocusable(true);
			seriesGridView.setSelection(position);
			seriesGridView.requestFocus();
		}
	}
	/**
	 * Syncs the tag and episode from outside. With a tag row and a long list, the list items are
	 * rebuilt. Without a tag row, only the selection moves. Grids just move their selection.
	 */
	public void refreshView(int tag, int series) {

		if (showTAG == 1) {
			seriesTAGView.refreshView(tag);
			tmpFocusView = seriesTAGView;
		}

		if (isLongList == 1) {
			if (showTAG == 1)
				RefreshLongListView(movieSeries, tag, series);
			else {
				longListView.setTag(tag);
				longListView.setSelection(series);
				longListView.preposition = series;
			}
		} else if (isLongList == 0 || isLongList == 2) {
			if(seriesGridView != null){
				seriesGridView.setTag(tag);
				seriesGridView.setPosition(series);
				seriesGridView.setSelection(series);
			}
		}
	}

	/**
	 * Receives messages from child views and include tasks. The codes are 1101 ready, 9300 back,
	 * 9302 select, 9304 tag chosen, 9306 tag changed, 11000 to 11003 edge key moves keyed by the
	 * sender's viewType, and 9310 rebuild.
	 */
	private Handler m_handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1101:
				isReady++;
				if (isLongList == 1)
					longListView.setReady();
				// Tells whichever episode widget matches the mode that it is ready.
				if (isLongList == 0 || isLongList == 2) {
					seriesGridView.setReady();
				}
				break;
			case 9300:
				Log.i(TAG,"SendBackMessage 1~~");
				SendBackMessage();
				break;
			case 9302:
				String onSelect = msg.getData().getString("onSelect");
				// Passes the onSelect string to the parent handler.
				FactoryUtils.SendOnSelectMessage(handler, onSelect);
				break;
			case 9304:
				Bundle bundle = msg.getData();
				int selectTag = bundle.getInt("selectTAG");
				// Stores the chosen tag, then forwards the tag and position to the parent marked
				// as coming from SeriesView.
				tagposition = selectTag;

				tag_v = tagposition;

				Message message = new Message();
				message.what = 9304;
				Bundle mBundle = new Bundle();
				mBundle.putInt("selectTAG", selectTag);
				mBundle.putInt("position", bundle.getInt("position"));
				mBundle.putString("viewType", "SeriesView");
				message.setData(mBundle);
				handler.sendMessage(message);

				break;
			case 9306:
				Bundle bundle1 = msg.getData();
				String viewType = bundle1.getString("viewType");
				tagposition = bundle1.getInt("position");
			
				tag_v = tagposition;
				// A tag change restarts at episode 0. The return leaves handleMessage when there
				// are no tags, and only a change from the tag row rebuilds the episodes.
				series_v = 0;
				int len = movieSeries.TAG.size();
				if (len == 0)
					return;
				if (viewType.equalsIgnoreCase("SeriesTAGView")) {
					RefreshSeries(movieSeries, tagposition);
				}
				break;
			case 11000:
				String viewType1 = msg.getData().getString("viewType");
				// Code 11000 from an episode widget goes to the tag row when it is shown.
				// Otherwise the sender is remembered as tmpFocusView and the code is passed up, as
				// it always is from the tag row.
				if (viewType1.equalsIgnoreCase("LongSeriesListView")) {
					if (showTAG == 1) {
						seriesTAGView.setFocus();
					} else {
						tmpFocusView = longListView;
						SendKeyToParent(11000);
					}
				} else if (viewType1.equalsIgnoreCase("SeriesGridView")) {
					if (showTAG == 1) {
						seriesTAGView.setFocus();
					} else {
						tmpFocusView = seriesGridView;
						SendKeyToParent(11000);
					}
				} else if (viewType1.equalsIgnoreCase("MiddleSeriesView")) {
					if (showTAG == 1) {
						seriesTAGView.setFocus();
					}
					else {
						tmpFocusView = middleSeriesView;
						SendKeyToParent(11000);
					}
				} else if (viewType1.equalsIgnoreCase("SeriesTAGView")) {
					tmpFocusView = seriesTAGView;
					SendKeyToParent(11000);
				}
				break;
			case 11001:
				String viewType2 = msg.getData().getString("viewType");
				// From the tag row, focus returns to the episode widget at its stored position.
				if (viewType2.equalsIgnoreCase("SeriesTAGView")) {
					if (isLongList == 1) {
						int pos = longListView.preposition;
						LongListViewRequestFocus(pos);
					} else if (isLongList == 0 || isLongList == 2) {
						int pos = seriesGridView.preposition;
						SeriesGridViewRequestFocus(pos);
					}
				}
				break;
			case 11002:
				String viewType3 = msg.getData().getString("viewType");
				if (viewType3.equalsIgnoreCase("SeriesTAGView")) {
					if (isLongList == 1) {
						int pos = longListView.preposition;
						LongListViewRequestFocus(pos);
					} else if (isLongList == 0 || isLongList == 2) {
						int pos = seriesGridView.preposition;
						SeriesGridViewRequestFocus(pos);
					}
				} else if (viewType3.equalsIgnoreCase("LongSeriesListView")) {
					if (showTAG == 1) {
						seriesTAGView.setFocus();
					} else {
						tmpFocusView = longListView;
						SendKeyToParent(11002);
					}
				} else if (viewType3.equalsIgnoreCase("SeriesGridView")) {
					// Without a tag row, focus jumps to the last grid item; with 24 items that is
					// index 23.
					if (showTAG == 1) {
						seriesTAGView.setFocus();
					} else {
						// pos is the grid's last index.
						int pos = seriesGridView.getAdapter().getCount() - 1;
						SeriesGridViewRequestFocus(pos);
					}
				} else if (viewType3.equalsIgnoreCase("MiddleSeriesView")) {
					if (showTAG == 1) {
						seriesTAGView.setFocus();
					}
					else {
						// maxlen is used as the focus index.
						int pos = middleSeriesView.maxlen;
						middleSeriesView.setFocus(pos);
					}
				}
				break;
			case 11003:
				String viewType4 = msg.getData().getString("viewType");
				if (viewType4.equalsIgnoreCase("SeriesTAGView")) {
					if (isLongList == 1) {
						int pos = longListView.preposition;
						LongListViewRequestFocus(pos);
					} else if (isLongList == 0 || isLongList == 2) {
						// Unlike the list, the grid returns to index 0 here instead of its stored
						// position.
						SeriesGridViewRequestFocus(0);
					}
				} else if (viewType4.equalsIgnoreCase("LongSeriesListView")) {
					if (showTAG == 1) {
						seriesTAGView.setFocus();
					} else {
						tmpFocusView = longListView;
						SendKeyToParent(11003);
					}
				} else if (viewType4.equalsIgnoreCase("SeriesGridView")) {
					if (showTAG == 1) {
						seriesTAGView.setFocus();
					} else {
						SeriesGridViewRequestFocus(0);
					}
				} else if (viewType4.equalsIgnoreCase("MiddleSeriesView")) {
					if (showTAG == 1) {
						seriesTAGView.setFocus();
					}
					else {
						middleSeriesView.setFocus(0);
					}
				}
				break;
			case 9310:// 刷新界面
				// Builds the widgets, then tells the parent with an empty bundle.
				BuildSeriesWidget();
				Message message1 = new Message();
				message1.what = 9310;
				Bundle mBundle1 = new Bundle();
				message1.setData(mBundle1);
				handler.sendMessage(message1);
				break;
			default:
				break;
			}
		}
	};
	

	private void getInclude(MovieSeries in) {

		int len = in.TAG.size();

		// Starts one GetIncludeTask for every tag, even one whose include is empty, passing the
		// tag index and object; each task reports to m_handler.
		for (int i = 0; i < len; i++) {
			String url = in.TAG.get(i).include;

			MovieSeriesTAG seriesTAG = in.TAG.get(i);
			GetIncludeTask task = new GetIncludeTask(i, seriesTAG);
			task.setHandler(m_handler);
			task.execute(url);
		}
	}

	private void BuildSeriesWidget() { 

		// parseInt throws NumberFormatException if the poster values are not numbers.
		tag_v = Integer.parseInt(FactoryUtils.poster.tag);
		series_v = Integer.parseInt(FactoryUtils.poster.recseries);
		if (movieSeries.TAG.size() > 1) {
			tagFrame.setVisibility(View.VISIBLE);
			// The tag row is created with tag_v before it is clamped below.
			ShowTAGWidget(movieSeries);
			showTAG = 1;
		} else {
			tagFrame.setVisibility(View.INVISIBLE);
		}

		int len = movieSeries.TAG.size();
		if (len == 0)
			return;

		// For example, with 3 tags a poster tag of 5 becomes 2, and with 24 episodes an episode of
		// 40 becomes 23.
		if (tag_v > (len - 1))
			tag_v = (len - 1);

		int series_len = movieSeries.TAG.get(tag_v).vitem_list.size();
		if (series_v > (series_len - 1))
			series_v = (series_len - 1);

		isLongList = CheckSeriesType(movieSeries, tag_v);
		if (isLongList == 0 || isLongList == 2) {
			ShowSeriesWidget(movieSeries, tag_v, series_v);
		} else if (isLongList == 1) {
			ShowLongSeriesWidget(movieSeries, tag_v, series_v);
		}

		// When the tag row is shown, it gets focus first.
		if (showTAG == 1) {
			tmpFocusView = seriesTAGView;
		} else if (isLongList == 1) {
			tmpFocusView = longListView;
		} else if (isLongList == 0 || isLongList == 2) {
			tmpFocusView = seriesGridView;
		}
	}

	/**
	 * Rebuilds the statuses of the long list in place, without the download check. This works
	 * because longAdapter holds the same seriesList object, and the adapter is then notified.
	 */
	private void RefreshLongListView(MovieSeries series, int intagv, int inseriesv) {

		series_v = inseriesv;
		tag_v = intagv;

		seriesList.clear();

		int len = series.TAG.size();
		if (intagv > (len - 1)) {
			return;
		}

		MovieSeriesTAG tag = series.TAG.get(intagv);
		len = tag.vitem_list.size();
		for (int i = 0; i < len; i++) {
			AlbumVideoItem vitem = tag.vitem_list.get(i);
			SeriesGridItem item = new SeriesGridItem();
			if (i == series_v) {
				item.status = 2;
			} else {
				item.status = 0;
			}
			item.album = vitem;
			seriesList.add(item);
		}
		longListView.setSelection(series_v);
		longListView.preposition = series_v;
		if (showTAG == 0) {
			ViewGroup.LayoutParams params = longListView.getLayoutParams();
			params.height = (int) (context.getResources().getDimension(R.dimen.dip205));
			longListView.setLayoutParams(params);
		}

		longAdapter.notifyDataSetChanged();
	}

	/**
	 * The current episode index, clamped when widgets are built.
	 */
	public int getSeriesV() {
		return series_v;
	}

	public int getTAGV() {
		return tag_v;
	}
}
