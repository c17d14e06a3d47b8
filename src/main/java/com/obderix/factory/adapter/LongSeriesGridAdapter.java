/*
 * Draws cells in a single long-series layout: each cell shows the album's vt text, a background
 * and text colour picked by status, and a status icon picked by check. getView posts message 1101
 * to the handler at primalposition plus a short offset, or once at the last item.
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
import android.widget.ImageView;
import android.widget.TextView;

import com.obderix.factory.comclass.SeriesGridItem;
import com.obderix.hitv.activity.R;

import java.util.List;

public class LongSeriesGridAdapter extends BaseAdapter
{
	Context mContext;
	private LayoutInflater mInflater;
	public List<SeriesGridItem> mList;
	int ready = 0;
	public int primalposition = 0;
    Handler handler;
	
	public LongSeriesGridAdapter(Context c, List<SeriesGridItem> list,Handler _handler)
	{
		mContext = c;
		mInflater = LayoutInflater.from(mContext);
		mList = list;
		handler = _handler;
		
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

	}
	public View getView(int position, View convertView, ViewGroup parent) 
	{
		    ViewHolder holder;
			if (convertView == null)
			{
				convertView=mInflater.inflate(R.layout.factory_long_series_item, parent, false);		
				holder=new ViewHolder();
				holder.textview=(TextView)convertView.findViewById(R.id.textview);
				holder.statusimage=(ImageView)convertView.findViewById(R.id.image1);
				convertView.setTag(holder);
			} 
			else 
			{
				holder=(ViewHolder)convertView.getTag();
			} 
			SeriesGridItem item = mList.get(position);
			holder.textview.setText(item.album.vt);

			// Status 0 clears both backgrounds with white text, 1 sets long_series_on with white
			// text, 2 clears backgrounds with green text; any other status keeps the recycled
			// view's styling.
			if(item.status == 0)
			{
				convertView.setBackgroundDrawable(null);
				holder.textview.setBackgroundDrawable(null);
				holder.textview.setTextColor(Color.WHITE);
				SetStatusImage(holder.statusimage, item.check);
			}
			else if(item.status == 1)
			{
				convertView.setBackgroundDrawable(null);
				convertView.setBackgroundResource(R.drawable.long_series_on);
				holder.textview.setTextColor(Color.WHITE);
				SetStatusImage(holder.statusimage, item.check);
			}
			else if(item.status == 2)
			{
				convertView.setBackgroundDrawable(null);
				holder.textview.setBackgroundDrawable(null);
				holder.textview.setTextColor(mContext.getResources().getColor(R.color.green));
				SetStatusImage(holder.statusimage, item.check);
			}
			
			int size = 0;
			// size is at most 2: for example 10 items with primalposition 0 fires at position 2 on
			// every draw, while 2 items gives size 1, the last index.
			if(mList.size() < 3)
			{
				size = mList.size() - 1;
			}else
			{
				size = 2;
			}
			
			// && binds before ||, so the last-item case fires only while ready is 0, and the
			// offset case is not gated by ready.
			if (position -  primalposition== size || position == (mList.size() - 1) && ready == 0) 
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
	 * check 0 hides the icon with GONE, 1 or 2 shows the download icon, 3 the success icon; other
	 * values change nothing.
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
