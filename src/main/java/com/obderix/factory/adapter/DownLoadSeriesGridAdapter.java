/*
 * Draws episode cells for download selection in one of three layouts chosen by isLongList (0, 1 or
 * 2). Each cell's text colour, background and status icon come from the item's status and check
 * values, with SetStatusImage setting the icon in the current-item cases. getView also posts
 * message 1101 to the handler when the drawn position reaches primalposition plus a
 * layout-dependent count, or once at the last item.
 */
package com.obderix.factory.adapter;

import android.content.Context;
import android.graphics.Color;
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

public class DownLoadSeriesGridAdapter extends BaseAdapter
{
	Context mContext;
	private LayoutInflater mInflater;
	public List<SeriesGridItem> mList;
	int ready = 0;
	/**
	 * Offset for the 1101 trigger, public so callers can move it; with the default 30 the trigger
	 * needs position 30 plus size.
	 */
	public int primalposition = 30;
	/**
	 * Selects layout and styling and must be 0, 1 or 2, as any other value inflates no layout and
	 * leaves holder null.
	 */
	private int isLongList = 0;               //是否为长列表
    Handler handler;
	
	public DownLoadSeriesGridAdapter(Context c, List<SeriesGridItem> list,Handler _handler, int _isLongList)
	{
		mContext = c;
		mInflater = LayoutInflater.from(mContext);
		mList = list;
		handler = _handler;
		isLongList = _isLongList;
	}
	
	public void notifyDataSetChanged() 
	{
		super.notifyDataSetChanged();
	}

	@Override
	public int getCount() 
	{
		return mList.size();
	}

	@Override
	public Object getItem(int position) 
	{
		return mList.get(position);
	}

	@Override
	public long getItemId(int position) 
	{
		return 0;
	}
	
	static class ViewHolder
	{
		TextView textview;
		ImageView statusimage;
		ImageView image;
		FrameLayout frame;
	}
	
	public View getView(int position, View convertView, ViewGroup parent) 
	{
		    ViewHolder holder = null;
			// Each layout binds different holder fields: mode 0 binds all four, modes 1 and 2 only
			// text and status icon. Unbound fields stay null.
			if (convertView == null)
			{
				if(isLongList == 0)
				{
					convertView = mInflater.inflate(R.layout.factory_download_series_item, parent, false);
					holder = new ViewHolder();
					holder.frame = (FrameLayout)convertView.findViewById(R.id.frame);
					holder.textview = (TextView) convertView.findViewById(R.id.textview);
					holder.image = (ImageView) convertView.findViewById(R.id.image);
					holder.statusimage = (ImageView) convertView.findViewById(R.id.image1);
					convertView.setTag(holder);
				}
				else if(isLongList == 1)
				{
					convertView = mInflater.inflate(R.layout.factory_download_long_series_item, parent, false);
					holder = new ViewHolder();
					holder.textview = (TextView) convertView.findViewById(R.id.textview);
					holder.statusimage = (ImageView) convertView.findViewById(R.id.image1);
					convertView.setTag(holder);
				}
				else if(isLongList == 2)
				{
					convertView = mInflater.inflate(R.layout.factory_middle_series_item, parent, false);
					holder = new ViewHolder();
					holder.textview = (TextView) convertView.findViewById(R.id.textview);
					holder.statusimage = (ImageView) convertView.findViewById(R.id.image1);
					convertView.setTag(holder);
				}
			} 
			else 
			{
				holder = (ViewHolder) convertView.getTag();
			} 
			SeriesGridItem item = mList.get(position);
		    //status: 0 非当前背景          1当前背景非选择           2 非当前背景选择      
			//check: 0 未下载             1断点下载              2 正在下载          3下载完成
			if(isLongList == 0)
			{
				// Mode 0: status 1 turns the text white and sets only the icon, leaving the frame
				// background the recycled view last had; status 0 sets background, colour and icon
				// from check; any other status uses green text.
				if(item.status == 1)
				{
					holder.textview.setTextColor(mContext.getResources().getColor(R.color.white));
					SetStatusImage(holder.statusimage, item.check);
				
				}
				else if(item.status == 0)
				{
					if(item.check == 0)
					{
						// GONE also removes the icon's space from the layout, unlike INVISIBLE.
						holder.statusimage.setVisibility(View.GONE);
						holder.frame.setBackgroundResource(R.drawable.series_bg);
						holder.textview.setTextColor(mContext.getResources().getColor(R.color.black));
					}
					else if(item.check == 1 || item.check == 2)
					{
						holder.statusimage.setVisibility(View.VISIBLE);
						holder.frame.setBackgroundResource(R.drawable.series_downselect_on);
						holder.textview.setTextColor(mContext.getResources().getColor(R.color.downloadgreen));
						holder.statusimage.setImageResource(R.drawable.download);
					}
					else if(item.check == 3)
					{
						holder.statusimage.setVisibility(View.VISIBLE);
						holder.frame.setBackgroundResource(R.drawable.series_downselect_on);
						holder.textview.setTextColor(mContext.getResources().getColor(R.color.downloadgreen));
						holder.statusimage.setImageResource(R.drawable.download_success);
					}
				}
				else
				{
					holder.textview.setTextColor(mContext.getResources().getColor(R.color.downloadgreen));
					SetStatusImage(holder.statusimage, item.check);
					
				}
	
				holder.textview.setText(item.album.vt);
			}
			else if(isLongList == 1 || isLongList == 2)
			{
				holder.textview.setText(item.album.vt);
				// Modes 1 and 2: statuses 0 and 2 start from long_series_bg, then check 0 gives
				// black text and checks 1 to 3 swap in long_series_downselect_on with green text;
				// status 1 uses the select background and white text.
				if(item.status == 0 || item.status == 2)
				{
					holder.textview.setBackgroundDrawable(null);
					convertView.setBackgroundResource(R.drawable.long_series_bg);
					
					if(item.check == 0){
						holder.statusimage.setVisibility(View.GONE);
						holder.textview.setTextColor(Color.BLACK);
						
					}else if(item.check == 1 || item.check == 2){
						holder.statusimage.setVisibility(View.VISIBLE);
						holder.textview.setTextColor(mContext.getResources().getColor(R.color.downloadgreen));
						convertView.setBackgroundResource(R.drawable.long_series_downselect_on);
						holder.statusimage.setImageResource(R.drawable.download);
					}else if(item.check == 3){
						holder.statusimage.setVisibility(View.VISIBLE);
						convertView.setBackgroundResource(R.drawable.long_series_downselect_on);
						holder.textview.setTextColor(mContext.getResources().getColor(R.color.downloadgreen));
						holder.statusimage.setImageResource(R.drawable.download_success);
					}
				}else if(item.status == 1)
				{
					convertView.setBackgroundResource(R.drawable.long_series_select_on);
					holder.textview.setTextColor(Color.WHITE);
					SetStatusImage(holder.statusimage, item.check);
					
				}
			}
			
			
			// size is the offset from primalposition that fires 1101: at most 14, 4 or 9 for modes
			// 0, 1 and 2, or one less than the list size when the list is shorter.
			int size = 0;
			
			if(isLongList == 0)
			{
				if(mList.size() < 15)
				{
					size = mList.size() - 1;
				}else
				{
					size = 14;
				}
			}
			else if(isLongList == 1)
			{
				if(mList.size() < 5)
				{
					size = mList.size() - 1;
				}else
				{
					size = 4;
				}
			}
			else if(isLongList == 2)
			{
				if(mList.size() < 10)
				{
					size = mList.size() - 1;
				}else
				{
					size = 9;
				}
			}


			// && binds tighter than ||, so this is position - primalposition == size, or the last
			// item while ready is 0. Example: mode 1, primalposition 30, 8 items gives size 4 and
			// needs position 34, so only the last row, 7, fires, and only once.
			if (position - primalposition == size || position == (mList.size() - 1) && ready == 0) 
			{
				Bundle mBundle = new Bundle();
				// Setting ready stops the last-item branch from firing again, but the offset
				// branch still fires on each redraw of that position.
				ready = 1;
				Message message = new Message();
				message.what = 1101;
				message.setData(mBundle);
				handler.sendMessage(message);
			}
		return convertView;

	}
	/**
	 * check 0 hides the icon, 1 or 2 shows the download icon, 3 the success icon; other values
	 * leave the view unchanged.
	 */
	private void SetStatusImage(ImageView image, int check)
	{
		   if(check == 0)
		   {
			   image.setVisibility(View.GONE);
		   }
		   else if(check == 1 || check == 2)
		   {
			   image.setVisibility(View.VISIBLE);
			   image.setImageResource(R.drawable.download);
		   }
		   else if(check == 3)
		   {
			   image.setVisibility(View.VISIBLE);
			   image.setImageResource(R.drawable.download_success);
		   }
	}
}
