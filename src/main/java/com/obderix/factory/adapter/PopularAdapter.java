/*
 * Feeds a grid of GridPosterItem posters, each showing its name and a picture decoded from a PNG
 * cached on disk. When the file is missing, the cell shows a placeholder. If setRequestNet(1) was
 * called, it also starts a GetItemImageTask that downloads the file and then calls
 * notifyDataSetChanged, so the cell is redrawn from disk. The task is stored on the item itself,
 * so reusing cells does not start duplicate downloads. With setRepeat(true) the grid reports a
 * near-endless count and wraps positions onto the list.
 */
package com.obderix.factory.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obderix.factory.util.FactoryUtils;
import com.obderix.hitv.activity.R;
import com.obderix.hitv.comclass.GridPosterItem;
import com.obderix.hitv.requestInternet.DownFileHelper;
import com.obderix.hitv.util.CommonDefine;

import java.io.File;
import java.util.List;

public class PopularAdapter extends BaseAdapter {
	Context mContext;

	private Handler handler;
	int requestnet = 0;
	private int ready = 0;
	private boolean repeat = false;
	private int selectItem = 0;
	
	private LayoutInflater mInflater;
	Boolean mInternetpic;

	public List<GridPosterItem> mList;

	public PopularAdapter(Context context, List<GridPosterItem> list,
			Boolean suggested, Handler _handler) {
		mContext = context;
		mInflater = LayoutInflater.from(mContext);
		mList = list;
		mInternetpic = suggested;
		handler = _handler;
	}

	public void notifyDataSetChanged() {
		super.notifyDataSetChanged();
	}

	public int getCount() {
		// With repeat on, positions past the list wrap. For a list of 5, position 12 maps to item
		// 12 % 5 = 2 in getItem and getView. The list must then be non-empty, since % 0 throws.
		return repeat ? Integer.MAX_VALUE : mList.size();
	}

	public Object getItem(int position) {
		return mList.get(position % mList.size());
	}

	public long getItemId(int position) {
		return 0;
	}

	/**
	 * Only the value 1 lets getView start downloads. Any other value shows placeholders for
	 * missing files.
	 */
	public void setRequestNet(int value) {
		requestnet = value;
	}

	/**
	 * Downloads params[0] to the file params[1]. Exceptions are swallowed and leave imgPath as "", so an
	 * empty result means the download failed.
	 */
	class GetItemImageTask extends AsyncTask<String, String, String> {

		int pos;

		GetItemImageTask(int pos) {
			this.pos = pos;
		}

		@Override
		protected String doInBackground(String... params) {
			// Send request To Server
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
		 * Runs on the UI thread. A cancelled task gets onCancelled instead, so this is reached
		 * only after a successful download. The refresh makes getView find the saved file.
		 */
		protected void onPostExecute(String result) {
			if (result.length() != 0) {
				PopularAdapter.this.notifyDataSetChanged();
			}
		}
	}

	static class ViewHolder {
		RelativeLayout layout;
		TextView textview;
		ImageView image;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;

		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.mygridview_item, parent,
					false);
			holder = new ViewHolder();
			holder.layout = (RelativeLayout) convertView;
			holder.textview = (TextView) convertView
					.findViewById(R.id.textview);
			holder.image = (ImageView) convertView.findViewById(R.id.image);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// The modulo is applied even when repeat is off, where it leaves in-range positions
		// unchanged.
		GridPosterItem item = mList.get(position % mList.size());

		

		holder.textview.setText(item.name);

		// Set on every draw so a recycled cell always carries the selector background.
		holder.layout.setBackgroundResource(R.drawable.gridview_item_selector);

		
		// The cache path is rebuilt from imglink on each draw. The same path is given to the task
		// as its download target, so a finished download is found here on the next draw.
		String imgfilename = FactoryUtils.getImageSaveFile(item.imglink);
		String savefile = "/var/curr_data/pic/" + imgfilename + ".png";
		

		if (savefile == null || (new File(savefile).exists() == false)) {

			holder.image.setImageResource(R.drawable.obderix);
			if (requestnet == 1) {
				// item.task keeps one download per item. A finished task is neither null nor
				// cancelled, so this adapter starts no second one; a failed download cancels its own.
				if ((item.task == null) || (item.task.isCancelled())) {
					item.task = new GetItemImageTask(position)
							.execute(new String[] { item.imglink, savefile });
				}
			}
		} else {
			try {
				// A decoding exception falls back to the placeholder after printing the stack
				// trace.
				Bitmap photobm = CommonDefine.createOptionsBitmap(holder.image, savefile);
				if (photobm != null) {
					holder.image.setImageBitmap(photobm);
				}
			} catch (Exception e) {
				e.printStackTrace();
				holder.image.setImageResource(R.drawable.obderix);
			}
		}

		return convertView;
	}

	/**
	 * Read by getCount. The list view sees the new count only when it next asks for it, such as
	 * after notifyDataSetChanged.
	 */
	public void setRepeat(boolean value) {
		repeat = value;
	}

	
}
