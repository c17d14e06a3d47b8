/*
 * Builds a video detail page from a ContentView's list of child descriptors: it inflates one of
 * two layouts, depending on whether the series counts as a single movie, then places a detail
 * view, a series view and a grid of similar posters into their frames. The child views report user
 * actions to the private m_handler, which either moves focus between the panes or forwards the
 * action to the outer handler given by the caller. Download requests either store a single video
 * directly through DLManageOperate or open a DownLoadDialog. The constructor must finish before
 * any message arrives, since several cases use movieSeries, movieDetail or detailView without null
 * checks.
 */
package com.obderix.factory.view;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.GestureDetector;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.obderix.factory.XMLClass.ChildView;
import com.obderix.factory.XMLClass.ContentView;
import com.obderix.factory.XMLClass.MovieDetail;
import com.obderix.factory.XMLClass.MovieSeries;
import com.obderix.factory.childview.DetailView;
import com.obderix.factory.childview.PosterView;
import com.obderix.factory.childview.SeriesView;
import com.obderix.factory.dialog.DownLoadDialog;
import com.obderix.factory.util.FactoryUtils;
import com.obderix.hitv.activity.R;
import com.obderix.hitv.comclass.XMLClass.AlbumVideoItem;
import com.obderix.hitv.util.CommonDefine;
import com.obderix.hitv.videocache.data.cProgramData;
import com.obderix.hitv.videocache.data.cVideoData;
import com.obderix.hitv.videocache.db.DLManageOperate;
import com.obderix.hitv.videocache.service.DLManageService;
import com.obderix.hitv.view.MyAlertDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * ClassName: ContainerInfoView <br/>
 * Function: 电影容器信息 <br/>
 */
public class ContainerInfoView extends LinearLayout {
	private Context context;
	/**
	 * Outer handler that receives the back, select, expand and return messages forwarded from
	 * m_handler.
	 */
	private Handler handler;
	private GestureDetector mGestureDetector = null;
	private View view;
	private ImageView image;
	private FrameLayout detailFrame;
	private FrameLayout seriesFrame;
	private FrameLayout similarFrame;
	private View loadprogress_v = null;
	/**
	 * Vertical wheel amount sent by the timer task; zero or positive yields message 1105, negative
	 * yields 1104.
	 */
	private float vScroll = 0;
	/**
	 * Pending scroll timer, replaced on every scroll event so only one is alive at a time.
	 */
	private Timer scrollTimer;
	boolean connect = false;
	/**
	 * Source of the child descriptors, the page url used as a key, and the onReturn action.
	 */
	private ContentView C_View = null;
	private int cateselect = 1;
	private int isFinish = 0;
	private MyAlertDialog myAlterDialog = null;
	private DetailView detailView = null;
	private SeriesView seriesView = null;
	private PosterView posterView = null;
	/**
	 * View that last reported a selection through message 9302, given focus again by resetFocus.
	 */
	private View selectView = null;
	/**
	 * Set from the 9106 and 9107 children in the constructor and left null if that child is
	 * absent.
	 */
	private MovieDetail movieDetail;
	private MovieSeries movieSeries;
	private String appType = "";
	private int[] liststring = { R.string.sitelist, R.string.myfavorites,
			R.string.playrecord, R.string.supersearch, R.string.myHiTV };

	private DLManageOperate operate = null;

	private cProgramData cProgram = null;

	/**
	 * Created with the no-argument Handler constructor, so it runs on the thread whose Looper was
	 * current when this view was built, which lets the timer thread post to it.
	 */
	private Handler m_handler = new Handler() {
		public void handleMessage(Message msg) {
			int what = msg.what;
			switch (what) {
			case 1101:
				if (detailView != null) {
					detailView.setFocus();
				}
				break;
			case 9300:
				// An empty onReturn means plain back navigation, anything else is forwarded as an
				// action string.
				if (C_View.onReturn.length() != 0) {
					FactoryUtils.SendOnReturnMessage(handler, C_View.onReturn);
				} else {
					FactoryUtils.SendBackMessage(handler);
				}
				break;
			case 9302:
				Bundle bundle = msg.getData();
				String onSelect = bundle.getString("onSelect");
				selectView = (View) msg.obj;
				FactoryUtils.SendOnSelectMessage(handler, onSelect);
				break;
			// Only selectTAG, position and tm are copied, together with the current series and
			// detail objects, into a new message for the outer handler.
			case 9304:
				Bundle expandbundle = msg.getData();
				expandbundle.getString("pix");
				int expandtype = expandbundle.getInt("selectTAG");
				int expandposition = expandbundle.getInt("position");
				int expandtm = expandbundle.getInt("tm");
				expandbundle.getString("viewType");
				// A new Message is needed because msg is still being dispatched and cannot be sent
				// again from inside handleMessage.
				Message expandmsg = new Message();
				expandmsg.what = 9304;
				Bundle expandmBundle = new Bundle();
				expandmBundle.putInt("selectTAG", expandtype);
				expandmBundle.putInt("position", expandposition);
				expandmBundle.putInt("tm", expandtm);
				expandmBundle.putSerializable("MovieSeries", movieSeries);
				expandmBundle.putSerializable("MovieDetail", movieDetail);
				expandmsg.setData(expandmBundle);
				handler.sendMessage(expandmsg);
				break;
			case 9310:
				// Same movie rule as the constructor: no tags, or one tag with exactly one item,
				// gives 1; one tag with three items gives 0.
				int isMovies = 0;
				int tagLen = movieSeries.TAG.size();
				if (tagLen == 0) {
					isMovies = 1;
				} else if (tagLen == 1) {
					int len = movieSeries.TAG.get(0).vitem_list.size();
					if (len == 1) {
						isMovies = 1;
					}
				}
				if (detailView != null) {
					detailView.setMoviesLabel(isMovies);
					detailView.setSeries(movieSeries);
				}

				break;
			case 9313:
				if (seriesView != null) {
					seriesView.RefreshSeries();
				}
				break;
			case 9314:
				// Tag and episode indexes default to 0 and 0 when there is no series view.
				int series_v = 0;
				int tag_v = 0;
				if (seriesView != null) {
					series_v = seriesView.getSeriesV();
					tag_v = seriesView.getTAGV();
				}
				int taglen = movieSeries.TAG.size();
				// An index past the last tag does nothing; with 2 tags, tag_v 2 breaks here.
				if (taglen == 0 || tag_v > taglen - 1) {
					break;
				}
				int len = movieSeries.TAG.get(tag_v).vitem_list.size();

				if (len == 0) {
					break;
				}
				// The download service is started before anything is stored, so it is running when
				// the new record appears.
				context.startService(new Intent(context, DLManageService.class));

				// With exactly one tag holding one item, the video is stored at once without
				// showing the dialog.
				if (len == 1 && taglen == 1) {
					AlbumVideoItem item = movieSeries.TAG.get(tag_v).vitem_list
							.get(series_v);
					String name = item.vt;
					// An episode with no address has nothing to queue.
					if (item.m3u.size() == 0) {
						break;
					}
					String m3u = item.m3u.get(0);
					if (m3u.indexOf("http://") != 0) {
						m3u = CommonDefine.VIDEOCACHEHTTPSITE + m3u;
					}
					// Stores a record only when no video with this URL is already stored, so
					// repeated presses create no duplicates.
					cVideoData cVData = operate.QueryVideoByDownloadURL(m3u);
					if (cVData == null) {
						cVideoData c_VideoData = new cVideoData();
						List<cVideoData> videoList = new ArrayList<cVideoData>();

						c_VideoData.m_ShowName = name;
						c_VideoData.m_DownloadURL = m3u;
						// Notes keep the position as "tag,episode", for example "0,0".
						c_VideoData.m_Notes = tag_v + "," + series_v;

						videoList.add(c_VideoData);
						cProgramData data = new cProgramData();
						data.m_ProgramName = movieDetail.title;
						// The program is keyed by the selection string of the shared static
						// poster, not by this page's url.
						data.m_InfoKey = FactoryUtils.poster.onSelect;
						data.m_VideoList = videoList;
						data.m_ThumbnailURL = movieDetail.pic;
						operate.InsertProgramData(data);
					}

					break;
				}
				DownLoadDialog dialog = new DownLoadDialog(context, m_handler,
						movieDetail, movieSeries, R.style.downloaddialog);
				dialog.setValue(FactoryUtils.poster.onSelect, tag_v, series_v);
				Window win = dialog.getWindow();
				// Fresh LayoutParams replace the window attributes, setting x and y to 0.
				WindowManager.LayoutParams params = new WindowManager.LayoutParams();
				params.y = 0;
				params.x = 0;
				win.setAttributes(params);
				dialog.show();
				break;

			case 11000:
				Bundle hpbundle = msg.getData();
				// Messages 11000 to 11003 move focus between the panes; viewType names the pane
				// that sent the message.
				String hpviewType = hpbundle.getString("viewType");
				if (hpviewType.equalsIgnoreCase("SeriesView")) {
					detailView.btn_play.requestFocus();
					detailView.btn_play.setFocusable(true);
				}
				break;
			case 11001:
				Bundle spbundle = msg.getData();
				String spviewType = spbundle.getString("viewType");
				if (spviewType.equalsIgnoreCase("DetailView")) {
					if (seriesView != null) {
						seriesView.setFocus();
					}
				}
				break;
			case 11002:
				Bundle dpbundle = msg.getData();
				String dpviewType = dpbundle.getString("viewType");
				if (dpviewType.equalsIgnoreCase("PosterView")) {
					// The download button gets focus when visible, otherwise the favorite button
					// does.
					if (detailView.btn_download.getVisibility() == View.VISIBLE) {
						detailView.btn_download.requestFocus();
						detailView.btn_download.setFocusable(true);
					} else {
						detailView.btn_favorite.requestFocus();
						detailView.btn_favorite.setFocusable(true);
					}
				} else if (dpviewType.equalsIgnoreCase("DetailView")) {
					// The grid is used only after the poster view sets isReady to 1; with the 2
					// columns set in the constructor, focus lands on position 1, the end of the
					// first row.
					if (posterView != null && posterView.isReady == 1) {
						int numColumns = posterView.posterGridView
								.getNumColumns();
						posterView.posterGridView.setPosition(numColumns - 1);
						posterView.posterGridView.requestFocus();
						posterView.posterGridView.setFocusable(true);
					}
				} else if (dpviewType.equalsIgnoreCase("SeriesView")) {
					detailView.btn_play.requestFocus();
					detailView.btn_play.setFocusable(true);
				}
				break;
			case 11003:
				Bundle apbundle = msg.getData();
				String apviewType = apbundle.getString("viewType");
				if (apviewType.equalsIgnoreCase("DetailView")) {
					if (posterView != null && posterView.isReady == 1) {
						posterView.posterGridView.setFocusable(true);
						posterView.posterGridView.setPosition(0);
						posterView.posterGridView.requestFocus();
					}
				} else if (apviewType.equalsIgnoreCase("SeriesView")) {
					if (posterView != null && posterView.isReady == 1) {
						posterView.posterGridView.setPosition(0);
						posterView.posterGridView.requestFocus();
						posterView.posterGridView.setFocusable(true);
					}
				} else if (apviewType.equalsIgnoreCase("PosterView")) {
					detailView.btn_play.requestFocus();
					detailView.btn_play.setFocusable(true);
				}
				break;
			}
		}
	};

	public ContainerInfoView(Context context) {
		super(context);
	}

	/**
	 * Expects a ContentView whose views list holds the 9105, 9106 and 9107 children; appType
	 * "TopMovie" also fills the shared poster fields.
	 */
	public ContainerInfoView(Context context, Handler handler,
			ContentView contentView, String _appType) {
		super(context);
		this.context = context;
		this.handler = handler;
		this.C_View = contentView;
		appType = _appType;
		operate = new DLManageOperate(context);
		// Looks up the download record stored under this page's url.
		cProgram = operate.QueryProgramByInfoKey(C_View.url);
		int childCount = C_View.views.size();
		int isMovies = 0;
		// A series with no tags, or one tag holding a single item, is shown as a movie
		for (int j = 0; j < childCount; j++) {
			ChildView childview = C_View.views.get(j);
			int vtype = childview.viewtype;
			if (vtype == 9107) {
				MovieSeries movieSeries = (MovieSeries) childview.object;
				int tagLen = movieSeries.TAG.size();
				if (tagLen == 0) {
					isMovies = 1;
				} else if (tagLen == 1) {
					int len = movieSeries.TAG.get(0).vitem_list.size();
					if (len == 1) {
						isMovies = 1;
					}
				}
			}
		}
		// The movie flag picks between the two layouts and is also passed to the DetailView.
		if (isMovies == 0) {
			view = LayoutInflater.from(context).inflate(
					R.layout.factory_containerinfoview, null, false);
		} else {
			view = LayoutInflater.from(context).inflate(
					R.layout.factory_containerinfoview_movies, null, false);
		}
		addView(view);
		image = (ImageView) view.findViewById(R.id.image);
		detailFrame = (FrameLayout) view.findViewById(R.id.detailframe);
		seriesFrame = (FrameLayout) view.findViewById(R.id.seriesframe);
		similarFrame = (FrameLayout) view.findViewById(R.id.similarframe);

		// A logo index of -1 leaves the image without a background.
		if (CommonDefine.logovalue != -1) {
			image.setBackgroundResource(CommonDefine.MyHiTVPixList[CommonDefine.logovalue]);
		}
		// Child views are built in list order, so the detail view gets the series here only if its
		// 9106 entry comes before the 9107 entry.
		for (int i = 0; i < childCount; i++) {
			ChildView childview = C_View.views.get(i);
			int vtype = childview.viewtype;
			switch (vtype) {
			case 9106:
				movieDetail = (MovieDetail) childview.object;
				detailView = new DetailView(context, m_handler, childview,
						isMovies);
				detailFrame.addView(detailView);
				break;
			case 9107:
				movieSeries = (MovieSeries) childview.object;
				if (detailView != null) {
					detailView.setSeries(movieSeries);
				}
				seriesView = new SeriesView(context, m_handler, childview,
						C_View.url);
				seriesFrame.addView(seriesView);
				break;
			case 9105:
				posterView = new PosterView(context, m_handler, childview,
						false);
				// Similar titles are shown as 4 posters in 2 columns.
				posterView.setNumColumns(2);
				posterView.setNums(4);
				posterView.setUnAblePageDown(1);
				posterView.setErrMessage(0);
				posterView.setChildViewRequestFocus(false);
				posterView.setVerticalSpacing(60);
				similarFrame.addView(posterView);
				break;
			}
		}

		// Requires a 9106 child, because movieDetail is read here without a check.
		if (appType.equalsIgnoreCase("TopMovie")) {
			FactoryUtils.poster.name = movieDetail.title;
			FactoryUtils.poster.imglink = movieDetail.pic;
			String name = FactoryUtils.getImageSaveFile(movieDetail.pic);
			// The image path is made from the file name FactoryUtils derives from the picture
			// link.
			FactoryUtils.poster.pix = "/var/curr_data/pic/" + name + ".png";
			FactoryUtils.poster.site = "";
			FactoryUtils.poster.link = "";
		}
	}

	/**
	 * Joystick moves are passed on unconsumed and hover moves are consumed. Each wheel event
	 * cancels the pending timer, clears vScroll and stores only its own axis value, then starts a
	 * new timer that fires after 300 ms, posts 1105 or 1104, and cancels itself, so it runs once.
	 * For example, +1 followed by -1 within 300 ms leaves vScroll at -1 and posts 1104.
	 */
	public boolean onGenericMotionEvent(MotionEvent event) {
		if (0 != (event.getSource() & InputDevice.SOURCE_CLASS_JOYSTICK)
				&& event.getAction() == MotionEvent.ACTION_MOVE) {
			return false;
		}
		if (0 != (event.getSource() & InputDevice.SOURCE_CLASS_POINTER)) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_HOVER_MOVE:
				return true;
			case MotionEvent.ACTION_SCROLL: {
				if (null != scrollTimer) {
					vScroll = 0;
					scrollTimer.cancel();
					scrollTimer = null;
				}
				final Timer timer = new Timer();
				scrollTimer = timer;

				scrollTimer.schedule(new TimerTask() {
					public void run() {
						if (vScroll >= 0) {
							Message message = new Message();
							message.what = 1105;
							m_handler.sendMessage(message);
						} else {
							Message message = new Message();
							message.what = 1104;
							m_handler.sendMessage(message);
						}
						vScroll = 0;
						timer.cancel();
					}
				}, 300, 300);

				event.getActionMasked();
				float v = event.getAxisValue(MotionEvent.AXIS_VSCROLL);
				vScroll += v;

				return true;
			}
			}
		}
		return super.onGenericMotionEvent(event);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * refreshChildViews:(剧集接口重刷视图). <br/>
	 * 
	 * @param tag
	 * @param series
	 */
	public void refreshChildViews(int tag, int series) {
		// Both the detail and series views must exist, since neither is checked for null.
		detailView.refreshView();
		seriesView.refreshView(tag, series);
	}

	/**
	 * resetFocus:(重新设置上一次焦点). <br/>
	 */
	public void resetFocus() {
		// Focusable is set before requesting focus, because a view that is not focusable cannot
		// take focus.
		if (selectView != null) {
			selectView.setFocusable(true);
			selectView.requestFocus();
		}
	}

}
