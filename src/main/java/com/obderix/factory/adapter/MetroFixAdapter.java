/*
 * Supplies grid cells for a list of HiView items, each showing the item's title, a background
 * picked by position from eight drawables, and a status overlay in image3. Cells are inflated once
 * and reused through a ViewHolder kept in the view's tag. The overlay depends on item.status and
 * on the lose flag. Calling set2Status clears lose, and the change shows on cells drawn afterward,
 * such as after notifyDataSetChanged.
 */
package com.obderix.factory.adapter;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.obderix.factory.XMLClass.HiView;
import com.obderix.hitv.activity.R;

import java.util.List;

public class MetroFixAdapter extends BaseAdapter
{
	Context mContext;
	private Handler handler;
	private int ready = 0;
	/**
	 * True until set2Status is called. Only items with status 2 read it.
	 */
	private boolean lose = true;
	/**
	 * Backgrounds cycle by position: with eight entries, position 10 gets index 10 % 8 = 2, the
	 * third drawable.
	 */
	private int[] image = 
	    {
	   	 R.drawable.metroitembg1,R.drawable.metroitembg2,R.drawable.metroitembg3,R.drawable.metroitembg4,
	   	 R.drawable.metroitembg5,R.drawable.metroitembg6,R.drawable.metroitembg7,R.drawable.metroitembg8
	   	};
	
    private LayoutInflater mInflater;
    
    public List<HiView> mList;
    
    public MetroFixAdapter(Context context, List<HiView> list, Handler _handler) {
        mContext = context;
        mInflater = LayoutInflater.from(mContext);
        mList = list;
        handler=_handler;
    }

    public void notifyDataSetChanged(){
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
        ImageView image2;
        ImageView image3;
    }

    /**
     * Reuses convertView when the list passes one, so the holder replaces repeated findViewById
     * calls. Each view is set again below because a recycled cell still holds the previous item's
     * images and text.
     */
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) 
        {
            convertView = mInflater.inflate(R.layout.factory_metrofix_item, parent, false);
            holder = new ViewHolder(); 
            holder.frame=(FrameLayout)convertView.findViewById(R.id.frame);
            holder.textview = (TextView) convertView.findViewById(R.id.textview);
            holder.image = (ImageView) convertView.findViewById(R.id.image);
            holder.image2 = (ImageView) convertView.findViewById(R.id.image2);
            holder.image3=(ImageView)convertView.findViewById(R.id.image3);
            convertView.setTag(holder);
        } 
        else 
        {
            holder = (ViewHolder) convertView.getTag();
        }
    			
		HiView item =  mList.get(position);
		try{
			// Only status 2 can show the off marker, and only while lose is true. Status 1 and
			// every other value get the null marker.
			if(item.status==1)
			{
				holder.image3.setImageResource(R.drawable.metro_select_null);
			}
			else if(item.status==2)
			{
				if(lose)
				holder.image3.setImageResource(R.drawable.metro_select_off);
				else
				holder.image3.setImageResource(R.drawable.metro_select_null);
			}
			else
			{
				holder.image3.setImageResource(R.drawable.metro_select_null);
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		try 
		{
			// The modulo keeps any non-negative position inside the eight-entry table.
			holder.image.setImageResource( image[position%image.length]);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		holder.textview.setText(item.title);
		
        return convertView;
    }
    
    /**
     * One-way switch: nothing here sets lose back to true.
     */
    public void set2Status()
    {
    	lose = false;
    }
}
