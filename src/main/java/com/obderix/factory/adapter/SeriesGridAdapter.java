/*
 * Draws episode cells for a list of SeriesGridItem, choosing the layout by isLongList and styling
 * each cell by the item's status and check values. getView also posts a message with what = 1101
 * to the handler in two cases. One is when a drawn position reaches a threshold derived from
 * primalposition and the layout type. The other is when the last position is drawn for the first
 * time. primalposition is public, so callers can move that threshold.
 */
package com.obderix.factory.adapter;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.obderix.factory.comclass.SeriesGridItem;
import com.obderix.hitv.activity.R;

import java.util.List;

public class SeriesGridAdapter extends BaseAdapter {
	Context mContext;
	/**
	 * Base position for the message threshold in getView; starts at 30.
	 */
	public int primalposition=30;//最初的位置
	private LayoutInflater mInflater;
	public List<SeriesGridItem> mList;
	Handler handler;
	int ready = 0;
	/**
	 * 0 picks the standard item layout and any other value the middle layout. The value 2, versus
	 * other non-zero values, also changes the threshold size in getView.
	 */
	private int isLongList = 0 ;
	

	public SeriesGridAdapter(Context context, List<SeriesGridItem> list,Handler _handler,int _isLongList) {
		mContext = context;
		mInflater = LayoutInflater.from(mContext);
		mList = list;
		handler = _handler;
		isLongList = _isLongList;
		
	}

	public void notifyDataSetChanged() {
		super.notifyDataSetChanged();
	}

	public int getCount() {

		return mList.size();

	}

	public Object getItem(int position) {
		return mList.get(position);
	}

	public long getItemId(int position) {
		return 0;
	}
	static class ViewHolder {
		FrameLayout frame;
		TextView textview;
		ImageView image;
		ImageView statusimage;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;

		if (convertView == null) {
			if(isLongList == 0)
				convertView = mInflater.inflate(R.layout.factory_series_item,
					parent, false);
			else	
				convertView = mInflater.inflate(R.layout.factory_middle_series_item,
						parent, false);
			holder = new ViewHolder();
			
			holder.textview = (TextView) convertView.findViewById(R.id.textview);
			holder.image = (ImageView) convertView.findViewById(R.id.image);
			holder.frame = (FrameLayout) convertView.findViewById(R.id.frame);
			holder.statusimage = (ImageView)convertView.findViewById(R.id.image1);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		SeriesGridItem _mItem = mList.get(position);
		
		// Status 0 gets white text and status 1 green text, both over the null marker. Any other
		// status removes the image and keeps green text. Each branch also sets the status icon, so
		// recycled cells get fresh values.
		if(_mItem.status == 0)
			{
			holder.image.setImageResource(R.drawable.metro_select_null);
			holder.textview.setTextColor(mContext.getResources().getColor(R.color.white));
			SetStatusImage(holder.statusimage,_mItem.check);
			}
		else if(_mItem.status == 1)
		{
			holder.image.setImageResource(R.drawable.metro_select_null);
			holder.textview.setTextColor(mContext.getResources().getColor(R.color.green));
			SetStatusImage(holder.statusimage,_mItem.check);
		}
		else
		{
			holder.image.setImageDrawable(null);
			holder.textview.setTextColor(mContext.getResources().getColor(R.color.green));
			SetStatusImage(holder.statusimage,_mItem.check);
		}
		holder.textview.setText(_mItem.album.vt);
		// size is the offset past primalposition that triggers the message. It is 29 for layout 0,
		// 5 for type 2 and 3 otherwise, capped at list size minus one. For type 2, 4 items give 3
		// and 10 items give 5.
		int size ;
		if(isLongList == 0)
			size = mList.size() <30? mList.size() -1:29;
		else if(isLongList == 2)
			size = mList.size() <6? mList.size() -1:5;
		else
			size = mList.size() <4? mList.size() -1:3;
		// && binds tighter than ||. The offset test therefore fires on every draw of that
		// position, while the last-position test fires only while ready is 0. With primalposition
		// 30 and size 29, the offset test matches position 59.
		if(position  - primalposition == size || position == mList.size() -1 && ready == 0)
		{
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
	 * check 0 hides the icon, 1 and 2 show the download icon, and 3 shows the success icon. Any
	 * other value leaves the recycled cell's icon as it was.
	 */
	private void  SetStatusImage(ImageView image,int check)
	{
		if(check==0)
			image.setVisibility(View.GONE);
		else
			if(check==1||check==2)
			{
				image.setVisibility(View.VISIBLE);
				image.setImageResource(R.drawable.download);
			}
			else if(check==3)
			{
				image.setVisibility(View.VISIBLE);
				image.setImageResource(R.drawable.download_success);
			}
	}
}
