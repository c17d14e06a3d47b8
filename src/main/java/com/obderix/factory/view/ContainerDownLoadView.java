/*
 * Builds a download-management screen: it inflates a layout, shows total, used and free storage,
 * starts DLManageService, loads the saved programs through DLManageOperate and turns each one into
 * a DLSubView row in a DownLoadGridView. The grid, its adapter and the dialogs it opens all report
 * back to the inner m_handler. That handler sends play and back requests on to the outer Handler
 * given to the constructor, and it turns delete requests into queued user operations before
 * removing rows. The views list is the grid's data, so row positions and list indexes must stay
 * aligned.
 */
package com.obderix.factory.view;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obderix.factory.XMLClass.MovieDetail;
import com.obderix.factory.XMLClass.MovieSeries;
import com.obderix.factory.XMLClass.MovieSeriesTAG;
import com.obderix.factory.adapter.DownLoadAdapter;
import com.obderix.factory.childview.DownLoadGridView;
import com.obderix.factory.comclass.DLSubView;
import com.obderix.factory.util.FactoryUtils;
import com.obderix.hitv.activity.R;
import com.obderix.hitv.comclass.PosterItem;
import com.obderix.hitv.comclass.XMLClass.AlbumVideoItem;
import com.obderix.hitv.databases.ContentProviderOperate;
import com.obderix.hitv.util.CommonDefine;
import com.obderix.hitv.videocache.data.cProgramData;
import com.obderix.hitv.videocache.data.cUserOperate;
import com.obderix.hitv.videocache.db.DLManageOperate;
import com.obderix.hitv.videocache.service.DLManageService;
import com.obderix.hitv.view.MenuDialog;
import com.obderix.hitv.view.SubDownLoadDialog;

import java.util.ArrayList;
import java.util.List;

public class ContainerDownLoadView extends LinearLayout
{

	private Context context = null;
	/**
	 * Outer handler from the caller; play requests (9303) and back messages are sent to it.
	 */
	private Handler handler = null;

	private View view = null;
	private FrameLayout frameLayout = null;

	private DownLoadGridView gridview = null;
	private TextView fullText = null;
	private TextView useText = null;
	private TextView freeText = null;

	/**
	 * Programs read once at construction; the grid also receives this same list through
	 * setCProgramList.
	 */
	private List<cProgramData> cProgrameList;
	private DLManageOperate operate = null;

	private DownLoadAdapter adapter = null;
	/**
	 * Grid rows, in the same order as cProgrameList; RefreshGridView removes entries from it by
	 * position.
	 */
	private List<DLSubView> views = new ArrayList<DLSubView>();

	/**
	 * The last sub dialog opened, kept so UsbStateChange can forward storage changes to it while
	 * it is showing.
	 */
	private SubDownLoadDialog subDialog;

	/**
	 * Only calls super; every field except views stays null, so the screen is built only by the
	 * two-argument constructor.
	 */
	public ContainerDownLoadView(Context _context)
	{
		super(_context);
	}

	public ContainerDownLoadView(Context _context, Handler _handler)
	{
		super(_context);

		context = _context;
		handler = _handler;

		view = LayoutInflater.from(context).inflate(R.layout.factory_containerdownloadview, null, false);
		addView(view);

		frameLayout = (FrameLayout) view.findViewById(R.id.downloadframe);
		fullText = (TextView) view.findViewById(R.id.fullsize);
		useText = (TextView) view.findViewById(R.id.usesize);
		freeText = (TextView) view.findViewById(R.id.freesize);

		String fullstr = context.getResources().getString(R.string.sdcardfullsize);
		String usestr = context.getResources().getString(R.string.sdcardusesize);
		String freestr = context.getResources().getString(R.string.sdcardfreesize);

		// total, used and free storage in MB
		int[] size =
		{ 0, 0, 0 };
		// Fills size in place; any entry it does not write shows as 0M.
		CommonDefine.GetStorageSize("/mnt/sdcard/", size);
		fullstr += size[0] + "M";
		usestr += size[1] + "M";
		freestr += size[2] + "M";
		fullText.setText(fullstr);
		useText.setText(usestr);
		freeText.setText(freestr);

		operate = new DLManageOperate(context);
		context.startService(new Intent(context, DLManageService.class));
		cProgrameList = operate.QueryList();
		ShowDownLoadGridView();

	}

	/**
	 * Inflates the grid into the frame and builds one row per program, then wires the adapter,
	 * focus and the menu key.
	 */
	private void ShowDownLoadGridView()
	{
		View view = LayoutInflater.from(context).inflate(R.layout.factory_downloadview, null, false);
		frameLayout.addView(view);

		gridview = (DownLoadGridView) view.findViewById(R.id.gridview);
		views.clear();
		int len = cProgrameList.size();

		// One timestamp is shared by every single-video row built in this pass.
		long startTime = System.currentTimeMillis();
		for (int i = 0; i < len; i++)
		{
			DLSubView subView = new DLSubView();
			cProgramData cProgram = cProgrameList.get(i);
			int vlen = cProgram.m_VideoList.size();
			// A program with one video becomes a row for that video (label 0); with several it
			// becomes a grouped row (label 1, status -1). With no videos, only the fields below
			// are set.
			if (vlen == 1)
			{
				subView.status = cProgram.m_VideoList.get(0).m_State;
				subView.label = 0;
				subView.vid = cProgram.m_VideoList.get(0).m_ID;
				subView.startTime = startTime;
				// Integer division drops the remainder: a stored value of 735 becomes 73.
				subView.percent = cProgram.m_VideoList.get(0).m_DwonloadPercent / 10;
				subView.speed = cProgram.m_VideoList.get(0).m_DwonloadSpeed;
			}
			else if (vlen > 1)
			{
				subView.status = -1;
				subView.label = 1;
			}
			subView.pid = cProgram.m_ID;
			subView.name = cProgram.m_ProgramName;
			subView.pixUrl = cProgram.m_ThumbnailURL;
			subView.pix = FactoryUtils.getImageSaveFile(subView.pixUrl);

			views.add(subView);

		}

		// Adapter and grid both get m_handler, so their messages come back to the switch below.
		adapter = new DownLoadAdapter(context, views, true, m_handler);
		gridview.setAdapter(adapter);
		gridview.setHandler(m_handler);
		adapter.setRequestNet(1);
		// Fully transparent, so the grid draws no default selector.
		gridview.setSelector(new ColorDrawable(Color.TRANSPARENT));
		gridview.setCProgramList(cProgrameList);
		gridview.requestFocus();
		gridview.setFocusable(true);
		gridview.setOnMenuClick(new DownLoadGridView.OnMenuClick()
		{

			@Override
			public void menuClick()
			{
				if (adapter != null)
				{
					String viewtype = "ContainerDownLoadView";
					MenuDialog dialog = new MenuDialog(context, m_handler, viewtype, R.style.dialog);
					Window win = dialog.getWindow();
					WindowManager.LayoutParams params = new WindowManager.LayoutParams();
					// A fresh LayoutParams replaces the window's attributes, so these values alone
					// place and size the menu.
					params.x = -400;
					params.y = (int) context.getResources().getDimension(R.dimen.dip340);
					params.width = 800;
					params.height = 40;
					win.setAttributes(params);
					dialog.show();
				}
			}
		});

	}

	/**
	 * Re-reads storage and rewrites the three size labels; the action string is passed on only to
	 * an open sub dialog.
	 */
	public void UsbStateChange(String action)
	{
		int[] size =
		{ 0, 0, 0 };
		CommonDefine.GetStorageSize("/mnt/sdcard/", size);
		if (subDialog != null && subDialog.isShowing())
		{
			subDialog.UsbStateChange(action);
		}
		String fullstr = context.getResources().getString(R.string.sdcardfullsize);
		String usestr = context.getResources().getString(R.string.sdcardusesize);
		String freestr = context.getResources().getString(R.string.sdcardfreesize);
		fullstr += size[0] + "M";
		usestr += size[1] + "M";
		freestr += size[2] + "M";
		fullText.setText(fullstr);
		useText.setText(usestr);
		freeText.setText(freestr);

	}

	private Handler m_handler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			int what = msg.what;
			switch (what)
			{
			// play a downloaded video, resuming from the play record
			case 9304:
				Bundle bundle = null;
				String playPath;
				String infokey;
				int tagV;
				int seriesV;
				PosterItem poster;
				int rectm;
				MovieDetail movieDetail;
				MovieSeries movieSeries;

				bundle = msg.getData();
				playPath = bundle.getString("playPath");
				infokey = bundle.getString("infoKey");
				tagV = bundle.getInt("tagV");
				seriesV = bundle.getInt("seriesV");

				movieDetail = new MovieDetail();
				movieSeries = new MovieSeries();
				MovieSeriesTAG seriesTAG = new MovieSeriesTAG();
				AlbumVideoItem vItem = new AlbumVideoItem();
				vItem.m3u.add(playPath);
				seriesTAG.vitem_list.add(vItem);
				movieSeries.TAG.add(seriesTAG);

				Message message = new Message();
				message.what = 9303;
				Bundle mBundle = new Bundle();
				poster = QueryPlayRecByUrl(infokey, tagV, seriesV);
				// Playback starts at 0 when there is no record or its time is empty; a non-numeric
				// time makes parseInt throw.
				rectm = 0;
				if (poster != null)
				{
					if (poster.rectm.length() > 0)
					{
						rectm = Integer.parseInt(poster.rectm);
					}
				}
				mBundle.putInt("selectTAG", tagV);
				mBundle.putInt("position", seriesV);
				mBundle.putInt("tm", rectm);
				mBundle.putSerializable("MovieSeries", movieSeries);
				mBundle.putSerializable("MovieDetail", movieDetail);
				message.setData(mBundle);
				handler.sendMessage(message);
				break;

			case 9300:
				FactoryUtils.SendBackMessage(handler);
				break;
			// delete the selected item, or the first one if nothing is selected
			case 9315:
				DLSubView subView = (DLSubView) gridview.getSelectedItem();
				if (subView == null)
				{
					DLSubView oldItem;
					int count = gridview.getChildCount();
					if (count > 0)
					{
						int position = 0;
						oldItem = (DLSubView) gridview.getItemAtPosition(position);
						DelRecord(position);
						RefreshGridView(position);
					}
				}
				else
				{
					int position = gridview.getSelectedItemPosition();
					DelRecord(position);
					RefreshGridView(position);
				}
				break;
			// delete all items
			case 9316:
				 {
					 int count = adapter.getCount();
					 for (int i = 0; i < count; i++)
					 {
						 DelRecord(i);
					 }
					 RefreshGridView(-1);
					 break;
				 }
			case 9319:
				{

					bundle = msg.getData();

					int pid = bundle.getInt("pid");

					// Opens the per-program dialog for a grouped row, with default window
					// attributes.
					subDialog = new SubDownLoadDialog(context, m_handler, pid, R.style.dialog);
					Window win = subDialog.getWindow();
					WindowManager.LayoutParams params = new WindowManager.LayoutParams();
					win.setAttributes(params);
					subDialog.show();
				}
				break;
			case 9320:
				bundle = msg.getData();
				int childCount = bundle.getInt("childCount");
				int position = gridview.getSelectedItemPosition();
				// Refreshes only when the sub dialog reports no children left and a row is selected
				// (-1 would clear every row).
				if (childCount == 0 && position != -1)
				{
					RefreshGridView(position);
				}
				break;
			// Marks the grid ready; the null check covers a message arriving before the grid is
			// built.
			case 1101:
				if (gridview != null)
				{
					gridview.setReady(1);
				}
				break;
			}
		}
	};

	/**
	 * Reads all play records and stops at the first one whose onSelect equals url. It is copied
	 * into the shared FactoryUtils.poster only when its series and tag also match; empty strings
	 * count as 0. Example: tagV 0, seriesV 2 and a record with recseries "2" and tag "" match. An
	 * empty record list returns null; otherwise the shared poster is returned.
	 */
	private PosterItem QueryPlayRecByUrl(String url, int tagV, int seriesV)
	{
		PosterItem poster = null;
		List<PosterItem> list = new ArrayList<PosterItem>();
		ContentProviderOperate.query(context, CommonDefine.PLAYREC, list);

		if (list.size() == 0)
		{
			return poster;
		}
		for (int i = 0; i < list.size(); i++)
		{
			poster = list.get(i);
			String name = poster.name;
			String site = poster.site;
			String link = poster.link;
			String series = poster.recseries;
			String rectm = poster.rectm;
			String tag = poster.tag;
			String onSelect = poster.onSelect;
			if (onSelect.equals(url))
			{
				int sV = 0;
				int tV = 0;
				if (series.length() > 0)
				{
					sV = Integer.parseInt(series);
				}
				if (tag.length() > 0)
				{
					tV = Integer.parseInt(tag);
				}
				if (sV == seriesV && tV == tagV)
				{
					FactoryUtils.poster.setValue(poster);
				}
				break;
			}
			else
			{
				continue;
			}
		}
		return FactoryUtils.poster;
	}

	/**
	 * -1 removes every row; any other value must be a valid index into views, or remove throws.
	 */
	private void RefreshGridView(int position)
	{
		if (position == -1)
		{
			views.clear();
		}
		else
		{
			views.remove(position);
		}
		adapter.notifyDataSetChanged();
	}

	/**
	 * Deletion is queued as user operations with code 3 through DLManageOperate. A label 0 row
	 * queues its one video, and any other label queues every video of the program. Example: a
	 * grouped program with three videos gets three inserts.
	 */
	private void DelRecord(int position)
	{
		DLSubView dlSubView = (DLSubView) adapter.getItem(position);
		int label = dlSubView.label;
		if (label == 0)
		{
			cUserOperate userOperate = new cUserOperate();
			userOperate.m_operate = 3;
			userOperate.m_vid = dlSubView.vid;
			operate.InsertUserOperate(userOperate);
		}
		else
		{
			// Re-reads the program from the store by pid, so the video IDs come from the store at
			// this point rather than from cProgrameList.
			cProgramData cProgram = operate.QueryProgramByID(dlSubView.pid);

			int len = cProgram.m_VideoList.size();
			for (int i = 0; i < len; i++)
			{
				int vid = cProgram.m_VideoList.get(i).m_ID;
				cUserOperate userOperate = new cUserOperate();
				userOperate.m_operate = 3;
				userOperate.m_vid = vid;
				operate.InsertUserOperate(userOperate);
			}
		}
	}
}
