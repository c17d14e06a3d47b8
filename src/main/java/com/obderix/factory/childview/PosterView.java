/*
 * A FrameLayout that shows a paged grid of movie posters for one category and refreshes it as
 * category data is downloaded. Each download runs on a DownFileThread that is handed m_handler,
 * and all state changes happen in that handler. Message 10 builds or refreshes the grid, 11000 and
 * 11001 step pages, 1103 jumps to a page, error codes open an alert dialog, and 1101 marks the
 * view ready. Page moves update the shared static CommonDefine.catepage, start a download, and
 * send a "current/total" title to the parent as message 9308. They also arm a one-second timer
 * that posts 15 to redraw the grid. Messages meant for the parent go to the handler given to the
 * four-argument constructor.
 */
package com.obderix.factory.childview;

import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;

import com.obderix.factory.XMLClass.ChildView;
import com.obderix.factory.XMLClass.ContentView;
import com.obderix.factory.XMLClass.PosterViewXML;
import com.obderix.factory.adapter.PosterAdapter2;
import com.obderix.factory.util.FactoryUtils;
import com.obderix.hitv.activity.R;
import com.obderix.hitv.comclass.GridPosterItem;
import com.obderix.hitv.comclass.XMLClass.CateXMLItem;
import com.obderix.hitv.comclass.XMLClass.MovieItem;
import com.obderix.hitv.requestInternet.DownFileThread;
import com.obderix.hitv.util.CommonDefine;
import com.obderix.hitv.view.MyAlertDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class PosterView extends FrameLayout {
	private final String TAG = "PosterView";
	private Context context;
	public PosterGridView posterGridView = null;
	private List<GridPosterItem> posterlist;
	private PosterAdapter2 posterAdapter;
	private DownFileThread thread = null;
	private CateXMLItem cate = null;
	/**
	 * Category position that incoming results must match; starts at 1 to match the constructor's
	 * first download, and onShow sets it to 0.
	 */
	private int cateselect = 1;
	/**
	 * sumPages and currPage stay 0 until message 10 parses them from the category's page strings.
	 */
	private int sumPages = 0;
	private int currPage = 0;
	private MetroFixView fixGridView = null;
	private MenuGridView menuGridView = null;
	private GestureDetector mGestureDetector = null;
	private View loadprogress_v = null;
	private FrameLayout contentView;

	public int isReady = 0;
	private MyAlertDialog myAlterDialog = null;

	private int rankmode = 0;
	private int refreshcatelistview = 1;
	/**
	 * Passed to the adapter's setRequestNet on refresh; paging keys clear it and the page timer
	 * sets it back to 1.
	 */
	private int refreshgridview = 1;

	/**
	 * When 1, the page keys 11000 and 11001 are ignored; any non-zero value also blocks 1103 page
	 * jumps.
	 */
	private int unablePage = 0;
	private boolean requestFocus = true;
	private int vSpace = 0;
	/**
	 * Error messages show a dialog only while this is 1.
	 */
	private int errMessage = 1;
	/**
	 * Pending one-shot refresh timer from the last page move; the next page key cancels it, so
	 * quick presses drop stale refreshes.
	 */
	private Timer timer;

	private int[] view_info = new int[] { 0, 0, 0, 0 };
	private int[] preview_info = new int[] { 0, 0, 0, 0 };
	private int initTransImage = 1;
	private Button transimage = null;
	private ContentView C_View = null;
	private int channelmaxsize = 7;

	private Handler m_handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// Previous page: catepage is lowered but never below 1. Example: catepage 3, sumPages
			// 5 gives title "2/5" and a load of page 2. On the first page the key goes to the
			// parent instead.
			case 11000:
				refreshgridview = 0;
				String viewType=msg.getData().getString("viewType");
				if(!viewType.equalsIgnoreCase("PosterGridView")){
					return;
				}
				if(unablePage==1){
					return;
				}
				if (timer != null) {
					timer.cancel();
					timer = null;
				}
				if(CommonDefine.catepage>1)
					CommonDefine.catepage--;
				if (currPage > 1) {
					String title = String.valueOf(CommonDefine.catepage) + "/"
							+ String.valueOf(sumPages);
					SendCurrPageToParent(title);
					getPrevData(cate);
				} else
					SendKeyToParent(11000);

				break;
			// Next page: needs page info, currPage below sumPages and a non-empty nextpage.
			// catepage is capped at sumPages, so catepage 2 of 5 becomes "3/5".
			case 11001:
				refreshgridview = 0;
				String viewType1=msg.getData().getString("viewType");
				if(!viewType1.equalsIgnoreCase("PosterGridView")){
					return;
				}
				if(unablePage==1){
					return;
				}
				if (timer != null) {
					timer.cancel();
					timer = null;
				}
				if (cate != null && cate.page != null) {
					if(currPage<sumPages){
						if (cate.page.nextpage.length() > 0) {
							if(CommonDefine.catepage<sumPages)
								CommonDefine.catepage++;
							String title = String.valueOf(CommonDefine.catepage)
									+ "/" + String.valueOf(sumPages);
							SendCurrPageToParent(title);
							getNextData(cate);
						}
					}
				}
				break;
			case 11003:
				SendKeyToParent(11003);
				break;
			case 11002:
				SendKeyToParent(11002);
				break;
			// Posted by the page timer: redraws from the current cate and keeps the selection; -1
			// (nothing selected) falls back to the first poster.
			case 15:
				posterAdapter.setRequestNet(1);
				int gridviewcurrposition = posterGridView
						.getSelectedItemPosition();
				if (gridviewcurrposition == -1) {
					gridviewcurrposition = 0;
				}
				RefreshGridView(cate, gridviewcurrposition);
				refreshgridview = 1;
				break;
			// Parsed category arrives. Results whose catepos differs from cateselect are dropped.
			// Empty page strings keep the previous counts. The first delivery builds the grid and
			// later ones refresh it.
			case 10:
				Bundle bundle = msg.getData();
				cate = (CateXMLItem) bundle.getSerializable("cate");
				bundle.getInt("catepage");
				int catepos = bundle.getInt("catepos");
				if (catepos == cateselect) {
					if (cate.page.sumPages.length() != 0) {
						sumPages = Integer.parseInt(cate.page.sumPages);
					}
					if (cate.page.currentPage.length() != 0) {
						currPage = Integer.parseInt(cate.page.currentPage);
					}
					if (posterGridView == null) {
						ShowPosterWidget(cate);
					} else {
						posterAdapter
						.setRequestNet(refreshgridview);

						gridviewcurrposition = 0;
						// After onShow the selection is reset to position 0 instead of kept.
						if (isOnShow == 0) {
							gridviewcurrposition = posterGridView
									.getSelectedItemPosition();
							if (gridviewcurrposition == -1) {
								gridviewcurrposition = 0;
							}
						} 
						RefreshGridView(cate, gridviewcurrposition);
						String title = String.valueOf(CommonDefine.catepage)
								+ "/" + String.valueOf(sumPages);
						SendCurrPageToParent(title);
					}
				}
				break;
			// Forwards a poster's selection event and its view to the parent.
			case 9302:
				Bundle postermsgbndl = msg.getData();
				String onSelect = postermsgbndl.getString("onSelect");
				View selectView = (View) msg.obj;
				FactoryUtils.SendOnSelectMessage(handler, onSelect,selectView);
				break;
			// Download error codes; only 510 carries an isfinish flag, and DownFileError decides
			// whether the error concerns what is on screen.
			case 105:
			case 501:
			case 502:
			case 505:
			case 510:
				if (errMessage == 1) {
					isFinish = 0;
					Bundle errormsgbndl = msg.getData();
					if (msg.what == 510)
						isFinish = errormsgbndl.getInt("isfinish");

					int currpagec = errormsgbndl.getInt("catepage");
					int catepos2 = errormsgbndl.getInt("catepos");
					DownFileError(msg.what, currpagec, catepos2);
				}
				break;
			// Jump to the page number carried as a string under "otherspage".
			case 1103:
				if(unablePage!=0){
					return;
				}
				String page = msg.getData().getString("otherspage");
				gotoOthersPage(cate, page);
				break;
			case 9300:
				SendBackMessage();
				break;
			// Readiness is stored and passed to the grid before the parent is told.
			case 1101:
				isReady = 1;
				if (posterGridView != null) {
					posterGridView.setReady(isReady);
				}
				FactoryUtils.SendReadyToParent(handler, "PosterView");
				break;
			}

		}
	};
	private float vScroll = 0;

	boolean connect = false;
	private int isFinish = 0;

	/**
	 * Also used when an error dialog closes before any grid was built.
	 */
	private void SendBackMessage() {
		Message msgback = new Message();
		msgback.what = 9300;
		handler.sendMessage(msgback);
	}

	private int numColumns = 0;

	public void setNumColumns(int numColumns) {
		this.numColumns = numColumns;
	}

	/**
	 * Upper bound on posters taken from a category; with the default 0, no movie posters are
	 * added, so it must be set before data arrives.
	 */
	private int nums = 0;

	public void setNums(int nums) {
		this.nums = nums;
	}

	/**
	 * Inflates the grid layout with six columns in normal mode, otherwise two. A null category
	 * gives 12 placeholder posters with a local default image. Otherwise the first min(list size,
	 * nums) movies are used, e.g. 30 movies with nums 12 gives 12 posters. The first poster is
	 * marked selected (status 1).
	 */
	private void ShowPosterWidget(CateXMLItem cate) {
		View v = LayoutInflater.from(context).inflate(R.layout.factory_poster,
				null, false);
		this.addView(v);
		posterGridView = (PosterGridView) v.findViewById(R.id.gridview);
		posterGridView.setSelector(R.drawable.metro_select_null);
		posterGridView.setFocusable(false);
		if (isNormal) {
			posterGridView.setNumColumns(6);
		} else {
			posterGridView.setNumColumns(2);
		}
		posterlist = new ArrayList<GridPosterItem>();
		if (cate == null) {
			// placeholder posters until the category data arrives
			int len = 12;
			for (int i = 0; i < len; ++i) {
				GridPosterItem gpi = new GridPosterItem();
				if (i == 0)
					gpi.setStatus(1);
				else
					gpi.setStatus(0);
				gpi.setFunc(0);
				gpi.setOrd(i);
				gpi.site = CommonDefine.site;
				gpi.link = "";
				gpi.onSelect = "";
				gpi.imglink = "";
				gpi.pix = "/var/curr_data/pic/obderix.png";
				gpi.name = "";
				gpi.rectm = "0";
				gpi.recseries = "0";
				gpi.tag = "0";
				posterlist.add(gpi);
			}
		} else {
			int len = cate.movielist.size();
			if (len > nums) {
				len = nums;
			}
			for (int i = 0; i < len; ++i) {
				GridPosterItem gpi = new GridPosterItem();
				if (i == 0)
					gpi.setStatus(1);
				else
					gpi.setStatus(0);
				gpi.setFunc(0);
				gpi.setOrd(i);
				gpi.site = CommonDefine.site;
				MovieItem movieitem = cate.movielist.get(i);
				gpi.link = movieitem.link;
				gpi.onSelect = movieitem.onSelect;
				gpi.imglink = movieitem.image;
				String imgfilename = FactoryUtils
						.getImageSaveFile(gpi.imglink);
				// Local image path is derived from the image link through getImageSaveFile.
				gpi.pix = "/var/curr_data/pic/" + imgfilename + ".png";
				gpi.name = movieitem.title;
				gpi.rectm = "0";
				gpi.recseries = "0";
				gpi.tag = "0";
				gpi.setOnPlay(movieitem.onPlay);
				posterlist.add(gpi);
			}

			String title = cate.page.currentPage + "/" + cate.page.sumPages;
			SendCurrPageToParent(title);
		}
		posterAdapter = new PosterAdapter2(context, posterlist,
				true, m_handler);
		// The field, not the parameter, chooses the request mode; both refer to the same object on
		// each call shown.
		if (this.cate == null) {
			posterAdapter.setRequestNet(0);
		} else {
			posterAdapter.setRequestNet(1);
		}
		posterGridView.setAdapter(posterAdapter);
		// Focus is taken only if the owner allowed it through setChildViewRequestFocus.
		if (requestFocus) {
			posterGridView.requestFocus();
			posterGridView.setFocusable(true);
			posterGridView.setSelection(0);
		}
		if (vSpace > 0) {
			posterGridView.setVerticalSpacing(vSpace);
		}
		// The grid reports key and selection events back to m_handler.
		posterGridView.setHandler(m_handler);
		posterGridView.setContext(context);
	}

	/**
	 * Set by onShow so the next refresh marks no poster selected and leaves focus alone;
	 * RefreshGridView resets it.
	 */
	private int isOnShow = 0;

	/**
	 * A null or empty category keeps the old posters. Otherwise the old posters' loads are
	 * cancelled and the list is rebuilt in place for the same adapter. Example: currposition 4
	 * with nums 12 highlights the fifth poster; a currposition past the new length highlights
	 * none.
	 */
	private void RefreshGridView(CateXMLItem cate, int currposition) {
		if (cate == null) {
			return;
		}
		int len = cate.movielist.size();
		if (len == 0) {
			return;
		}
		ClearPosterList(posterlist);
		if (len > nums) {
			len = nums;
		}
		for (int i = 0; i < len; ++i) {
			GridPosterItem gpi = new GridPosterItem();
			if (isOnShow == 1) {
				gpi.setStatus(0);
			} else if (i == currposition) {
				gpi.setStatus(1);
			} else {
				gpi.setStatus(0);
			}
			gpi.setFunc(0);
			gpi.setOrd(i);
			gpi.site = CommonDefine.site;
			MovieItem movieitem = cate.movielist.get(i);
			gpi.link = movieitem.link;
			gpi.onSelect = movieitem.onSelect;
			gpi.imglink = movieitem.image;
			String imgfilename = FactoryUtils.getImageSaveFile(gpi.imglink);
			gpi.pix = "/var/curr_data/pic/" + imgfilename + ".png";
			gpi.name = movieitem.title;
			gpi.rectm = "0";
			gpi.recseries = "0";
			gpi.tag = "0";
			gpi.setOnPlay(movieitem.onPlay);
			posterlist.add(gpi);
		}
		posterAdapter.notifyDataSetChanged();
		if (isOnShow == 0) {
			posterGridView.requestFocus();
			posterGridView.setFocusable(true);
			posterGridView.setSelection(currposition);
		}
		isOnShow = 0;
	}

	/**
	 * Removes the loading view if present. The dialog appears only when the error is for the
	 * current page and category, or when either is -1, meaning the error is not tied to a page.
	 * Any open dialog is dismissed first, so only one shows.
	 */
	private void DownFileError(int errorid, int currpage, int catepos) {
		String err = CommonDefine.getErrorString(errorid,context);
		if (loadprogress_v != null) {
			contentView.removeView(loadprogress_v);
		}
		if ((currpage == CommonDefine.catepage && catepos == cateselect)
				|| (currpage == -1 || catepos == -1)) {
			if (myAlterDialog != null && myAlterDialog.isShowing()) {
				myAlterDialog.dismiss();
			}
			final int errorCode=errorid;
			myAlterDialog = new MyAlertDialog(context, R.style.MyAlertDialog,errorid);
			myAlterDialog.setAlertStr(err);
			myAlterDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				
				@Override
				public void onDismiss(DialogInterface dialog) {
					if (errorCode == 510
							&& isFinish == 1) {
					}
					// With no grid built there is nothing to show, so closing the dialog sends the
					// view back to the parent.
					if (posterGridView == null)
						SendBackMessage();
				}
			});
			myAlterDialog.show();
		}
	}

	
	/**
	 * Cancels each poster's image task before clearing, so a cancelled AsyncTask runs onCancelled
	 * rather than onPostExecute for a poster that no longer exists.
	 */
	private void ClearPosterList(List<GridPosterItem> list) {
		for (int i = 0; i < list.size(); ++i) {
			AsyncTask<String, String, String> nettask = list.get(i).task;
			if (nettask != null) {
				nettask.cancel(true);
			}
		}
		list.clear();
	}

	/**
	 * The caller has already lowered CommonDefine.catepage, so this loads that page. The timer's
	 * task fires after one second, posts 15 and cancels its own timer, so it runs once.
	 */
	private void getPrevData(CateXMLItem cate) {
		String page = "";
		page = page + CommonDefine.catepage;
		String clink = getCateIndexUrl(cate, page);
		DownCateRankXMLAndRefreshWidget(clink, CommonDefine.rankmode,
				CommonDefine.catepage, this.cateselect);
		String title = String.valueOf(CommonDefine.catepage) + "/"
				+ String.valueOf(this.sumPages);
		SendCurrPageToParent(title);
		timer = new Timer();
		final Timer pageTimer = timer;
		TimerTask task = new TimerTask() {
			@Override
			public void run() {
				refreshgridview = 1;
				posterAdapter.setRequestNet(1);
				Message msg = new Message();
				msg.what = 15;
				m_handler.sendMessage(msg);
				pageTimer.cancel();
				// Clears the field only if no newer timer has replaced it.
				if (timer == pageTimer)
					timer = null;
			}
		};
		timer.schedule(task, 1000, 1000);
	}

	/**
	 * Same sequence as getPrevData, for the page already raised by the caller.
	 */
	private void getNextData(CateXMLItem cate) {
		String page = "";
		page = page + CommonDefine.catepage;
		String clink = getCateIndexUrl(cate, page);
		Integer.parseInt(cate.page.sumPages);
		DownCateRankXMLAndRefreshWidget(clink, CommonDefine.rankmode,
				CommonDefine.catepage, this.cateselect);
		String title = String.valueOf(CommonDefine.catepage) + "/"
				+ String.valueOf(this.sumPages);
		SendCurrPageToParent(title);
		timer = new Timer();
		final Timer pageTimer = timer;
		TimerTask task = new TimerTask() {
			@Override
			public void run() {
				refreshgridview = 1;
				posterAdapter.setRequestNet(1);
				Message msg = new Message();
				msg.what = 15;
				m_handler.sendMessage(msg);
				pageTimer.cancel();
				if (timer == pageTimer)
					timer = null;
			}
		};
		timer.schedule(task, 1000, 1000);
	}

	/**
	 * Fills {ps} with the page size, or removes it when the size is empty, and {p} with the page.
	 * Example: "list?ps={ps}&p={p}" with size "20" and page "3" gives "list?ps=20&p=3". A link
	 * with neither placeholder yields an empty string.
	 */
	private String getCateIndexUrl(CateXMLItem cate, String page) {
		String link = "";
		String original = cate.page.indexUrl;
		String ps_v = cate.page.pageSize;
		if (original.indexOf("{ps}") != -1) {
			if (ps_v.length() == 0) {
				link = original.replace("{ps}", "");
			} else {
				link = original.replace("{ps}", ps_v);
			}
			if (link.indexOf("{p}") != -1) {
				link = link.replace("{p}", page);
			}
		} else if (original.indexOf("{p}") != -1) {
			link = original.replace("{p}", page);
		}
		return link;
	}

	/**
	 * Starts a new download thread on each call, handing it m_handler; the finish flag is 0 here
	 * and 1 for the constructor's first download.
	 */
	private void DownCateRankXMLAndRefreshWidget(String clink, int rankmode,
			int catepage, int catepos) {
		thread = new DownFileThread(m_handler);
		thread.SetContext(context);
		thread.DownSpecCateRankXMLToCurrData(clink, rankmode, catepage,
				catepos,isNormal);
		thread.setFinish(0);
		thread.start();
	}

	/**
	 * Message 9308 tells the parent the "current/total" page title.
	 */
	private void SendCurrPageToParent(String title) {
		Message	msgcurrpage= new Message();
		msgcurrpage.what = 9308;
		Bundle mBundle = new Bundle();
		mBundle.putString("title", title);
		msgcurrpage.setData(mBundle);
		handler.sendMessage(msgcurrpage);
	}
	/**
	 * Tags the key with the viewType "PosterView" so the parent can tell where it came from.
	 */
	private void SendKeyToParent(int keycode) {
		Message	msgkeycode= new Message();
		msgkeycode.what = keycode;
		Bundle mBundle = new Bundle();
		mBundle.putString("viewType", "PosterView");
		msgkeycode.setData(mBundle);
		handler.sendMessage(msgkeycode);
	}

	/**
	 * Integer.parseInt throws on a non-numeric page. Pages below 1 are ignored. A page above
	 * sumPages starts no download but still sets the refresh flags. Example: "4" with sumPages 6
	 * sets catepage 4 and sends "4/6".
	 */
	private void gotoOthersPage(CateXMLItem cate, String page) {
		int curpage = Integer.parseInt(page);
		if (curpage < 1) {
			return;
		}
		String clink = getCateIndexUrl(cate, page);
		if (curpage <= sumPages) {
			CommonDefine.catepage = curpage;
			String title = String.valueOf(CommonDefine.catepage) + "/"
					+ String.valueOf(sumPages);
			DownCateRankXMLAndRefreshWidget(clink, CommonDefine.rankmode,
					Integer.parseInt(page), cateselect);
			SendCurrPageToParent(title);
		}
		refreshgridview = 1;
		posterAdapter.setRequestNet(1);
	}
	/**
	 * Reloads from the given link as category position 0. Later category messages must carry
	 * catepos 0 to be accepted.
	 */
	public void onShow(String clink){
		isOnShow = 1;
		refreshgridview = 1;
		this.cateselect = 0;
		DownCateRankXMLAndRefreshWidget(clink, CommonDefine.rankmode,
				CommonDefine.catepage, cateselect);
		String title = String.valueOf(CommonDefine.catepage) + "/"
				+ String.valueOf(sumPages);
		SendCurrPageToParent(title);
	}
	public void setUnAblePageDown(int i) {
		this.unablePage = i;
	}

	public void setErrMessage(int _errMessage) {
		this.errMessage = _errMessage;
	}

	public PosterView(Context _context) {
		super(_context);
		this.context = _context;
	}
	private Handler handler;
	private boolean isNormal=false;
	/**
	 * In normal mode the grid is built at once with placeholders, since cate is still null;
	 * otherwise the first category message builds it. The first listed view is downloaded as page
	 * 1 at position 1, matching the initial cateselect.
	 */
	public PosterView(Context _context,Handler _handler, ChildView child, boolean _isNormal) {
		super(_context);
		this.context = _context;
		this.handler=_handler;
		this.isNormal=_isNormal;
		PosterViewXML posterViewXML= (PosterViewXML)child.object;
		if(isNormal)
			ShowPosterWidget(cate);
		if(posterViewXML.views.size()>0){
			String xml=posterViewXML.views.get(0);
			thread = new DownFileThread(m_handler);
			thread.DownSpecCateRankXMLToCurrData(xml, CommonDefine.rankmode,1,1,isNormal);
			thread.SetContext(context);
			thread.setFinish(1);
			thread.start();
		}
		
	}


	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return super.onKeyDown(keyCode, event);
	}

	public void setChildViewRequestFocus(boolean b) {
		this.requestFocus = b;
	}

	public void setVerticalSpacing(int vSpace) {
		this.vSpace = vSpace;
	}

	/**
	 * Reloads the current page using the current CommonDefine.rankmode; it needs cate to be set
	 * already.
	 */
	public void reSort() {
		String page = "";
		page = page + CommonDefine.catepage;
		String clink = getCateIndexUrl(cate, page);
		DownCateRankXMLAndRefreshWidget(clink, CommonDefine.rankmode,
				CommonDefine.catepage, cateselect);
	}

}
