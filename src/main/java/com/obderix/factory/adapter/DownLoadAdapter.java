/*
 * Draws download entries from a shared DLSubView list: each row shows name, speed and percent, a
 * progress bar, a status icon and a poster read from a local PNG. When the PNG is missing and
 * network requests are enabled, getView starts a GetItemImageTask whose success calls
 * notifyDataSetChanged, so the row is drawn again and finds the file. getView also posts message
 * 1101 to the supplied Handler when a set row count is reached.
 */
package com.obderix.factory.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.obderix.factory.comclass.DLSubView;
import com.obderix.hitv.activity.R;
import com.obderix.hitv.requestInternet.DownFileHelper;
import com.obderix.hitv.util.CommonDefine;

import java.io.File;
import java.util.List;

public class DownLoadAdapter extends BaseAdapter {
	Context mContext;
	private LayoutInflater mInflater;
	public List<DLSubView> mList;

	/**
	 * Only the value 1 lets getView start downloads; it is set through setRequestNet.
	 */
	int requestnet = 0; // 是否需要去网上请求图片
	/**
	 * Becomes 1 after the first 1101 message, which turns off the last-row trigger but not the
	 * size-row trigger.
	 */
	private int ready = 0;
	private boolean repeat = false;

	private int selectItem = 0;
	Boolean mInternetpic;
	private Handler handler;

	public DownLoadAdapter(Context c, List<DLSubView> list, Boolean internetPic,
			Handler _handler) {
		mContext = c;
		mInflater = LayoutInflater.from(mContext);
		mList = list;
		mInternetpic = internetPic;
		handler = _handler;
	}

	public void notifyDataSetChanged() {
		super.notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		// With repeat set the count is effectively endless and positions wrap through the modulo
		// in getItem and getView.
		return repeat ? Integer.MAX_VALUE : mList.size();
	}

	@Override
	public Object getItem(int position) {
		return mList.get(position % mList.size());
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	static class ViewHolder {
		FrameLayout frame;
		TextView textview; // 名字
		TextView rate; // 百分比
		ImageView image; // 图片
		ImageView statusImage; // 开始 成功等的标志
		ProgressBar progressBar;
	}

	public void setRequestNet(int v) {
		requestnet = v;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;

		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.factory_downloadview_item,
					parent, false);
			holder = new ViewHolder();
			holder.frame = (FrameLayout) convertView
					.findViewById(R.id.poster_frame);
			holder.textview = (TextView) convertView
					.findViewById(R.id.textview);
			holder.textview.setMaxWidth(5);
			holder.rate = (TextView) convertView.findViewById(R.id.rate);
			holder.image = (ImageView) convertView.findViewById(R.id.image);
			holder.statusImage = (ImageView) convertView
					.findViewById(R.id.statusimage);
			holder.progressBar = (ProgressBar) convertView
					.findViewById(R.id.roundBar1);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// Position wraps with modulo, so the list must not be empty when a row is drawn.
		DLSubView item = mList.get(position % mList.size());
		holder.textview.setText(item.name);
		String rate = item.speed + "kB/s" + "  " + item.percent + "%";
		holder.rate.setText(rate);
		holder.frame.setBackgroundResource(R.drawable.gridview_item_selector);
		// The poster path comes from item.pix; for example pix "a1" gives
		// /var/curr_data/pic/a1.png.
		String savefile = "/var/curr_data/pic/" + item.pix + ".png";
		// label 0 dims the poster to alpha 100 of 255 and shows progress, rate and status; any
		// other label shows the poster opaque with only the status icon.
		if (item.label == 0) {
			holder.image.setAlpha(100);
			holder.progressBar.setVisibility(View.VISIBLE);
			holder.statusImage.setVisibility(View.VISIBLE);
			holder.rate.setVisibility(View.VISIBLE);
		} else {
			holder.image.setAlpha(255);
			holder.rate.setVisibility(View.INVISIBLE);
			holder.progressBar.setVisibility(View.INVISIBLE);
			holder.statusImage.setVisibility(View.VISIBLE);
		}
		// The status switch runs after the label block and overrides it: statuses 0 and 1 end with
		// the rate hidden, 2 keeps the rate only for label 0, 3 hides every overlay, 4 shows the
		// error icon.
		switch (item.status) {
		case 0:
			holder.rate.setVisibility(View.VISIBLE);
			holder.statusImage.setBackgroundResource(R.drawable.download_pause);
			holder.rate.setVisibility(View.INVISIBLE);
			break;
		case 1:
			holder.rate.setVisibility(View.VISIBLE);
			holder.statusImage
					.setBackgroundResource(R.drawable.download_waiting);
			holder.rate.setVisibility(View.INVISIBLE);
			break;
		case 2:
			holder.rate.setVisibility(View.VISIBLE);
			holder.statusImage.setBackgroundResource(R.drawable.download_start);
			if (item.label == 0) {
				holder.rate.setVisibility(View.VISIBLE);
			} else {
				holder.rate.setVisibility(View.INVISIBLE);
			}
			break;
		case 3:
			holder.image.setAlpha(255);
			holder.progressBar.setVisibility(View.INVISIBLE);
			holder.statusImage.setVisibility(View.INVISIBLE);
			holder.rate.setVisibility(View.INVISIBLE);
			break;
		case 4:
			holder.image.setAlpha(255);
			holder.statusImage.setBackgroundResource(R.drawable.download_error);
			holder.progressBar.setVisibility(View.INVISIBLE);
			holder.rate.setVisibility(View.INVISIBLE);
			break;
		default:
			break;
		}
		// A decoded bitmap replaces the image; a null result leaves the recycled view's previous
		// image, and an exception falls back to the placeholder.
		if ((savefile != null) && (new File(savefile).exists())) {
			try {
				Bitmap photobm = CommonDefine.createOptionsBitmap(holder.image,
						savefile);
				if (photobm != null) {
					holder.image.setImageBitmap(photobm);
				}
			} catch (Exception e) {
				e.printStackTrace();
				holder.image.setImageResource(R.drawable.obderix);
			}
		} else {
			holder.image.setImageResource(R.drawable.obderix);
			if (requestnet == 1) {
				AsyncTask<String, String, String> task = item.task;
				// item.task keeps the running task so repeated draws don't start a second
				// download; only a missing or cancelled task is replaced, and a finished task
				// stays, so no fetch follows a success.
				if (task == null || task.isCancelled()) {
					item.task = new GetItemImageTask(position).execute(item.pixUrl,
							savefile);
				}

			}
		}

		holder.progressBar.setProgress(item.percent);

		int size;
		if (mList.size() < 12) {
			size = mList.size() - 1;
		} else {
			size = 11;
		}

		// 显示到第size项，或最后一项且ready为0时，通知准备完成
		if (position == size || (position == mList.size() - 1 && ready == 0)) {
			Bundle mBundle = new Bundle();
			ready = 1;
			Message message = new Message();
			message.what = 1101;
			message.setData(mBundle);
			handler.sendMessage(message);
		}

		return convertView;

	}

	/**
	 * 下载图片的任务类 pos作为一个图片标记
	 */
	class GetItemImageTask extends AsyncTask<String, String, String> {

		int pos;

		GetItemImageTask(int pos) {
			this.pos = pos;
		}

		protected String doInBackground(String... params) {
			String imgPath = "";
			try {
				imgPath = DownFileHelper.downFile(params[0], params[1]);
			} catch (Exception e) {
			}
			// A failed download cancels the task, so the item's next draw fetches again.
			if (imgPath.length() == 0)
				cancel(false);
			return imgPath;
		}

		/**
		 * Runs on the UI thread; AsyncTask skips it after cancel, so it only sees finished
		 * downloads, and a non-empty path redraws the list.
		 */
		protected void onPostExecute(String result) {
			if (result.length() != 0) {
				notifyDataSetChanged();
			}
		}

	}
}
