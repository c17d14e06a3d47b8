/*
 * Supplies poster cells for a list of GridPosterItem, each showing a name and a picture read from
 * a PNG cached on disk. A missing file shows a placeholder. When setRequestNet(1) is set, it also
 * starts a per-item GetItemImageTask whose success calls notifyData, so getView runs again and
 * decodes the saved file. Drawing the last position also posts one message with what = 1101 to the
 * handler given at construction. The ready flag limits this to once per adapter instance, and the
 * constructor's suggested argument is not stored.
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

public class PosterAdapter2 extends BaseAdapter
{
	Context mContext;
	private Handler handler;
	private String TAG ="PosterAdapter2";
	int requestnet=0;
	private int ready=0;
	
    private LayoutInflater mInflater;
    
    public List<GridPosterItem> mList;
    
    public PosterAdapter2(Context context, List<GridPosterItem> list,Boolean suggested, Handler _handler) {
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
    
    /**
     * Returns the typed item, so callers need no cast.
     */
    public GridPosterItem getItem(int position) {
    	return mList.get(position);
    }

    public long getItemId(int position) {
    	
    	return 0;
    }
    
    /**
     * Only 1 enables downloads in getView.
     */
    public void setRequestNet(int value)
    {
    	requestnet=value;
    }
    
    
    class GetItemImageTask extends AsyncTask<String, String, String> {
    	
    	int pos;
    	GetItemImageTask(int pos)
    	{
    		this.pos=pos;
    	}

		@Override
		protected String doInBackground(String... params) {
			/* Send request To Server */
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
		 * Called on the UI thread, and only when the task was not cancelled, which here means the
		 * download returned a non-empty path.
		 */
		protected void onPostExecute(String result) {
			if (result.length() != 0) {
				PosterAdapter2.this.notifyData();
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
        
        if (convertView == null) 
        {
            convertView = mInflater.inflate(R.layout.factory_poster_item, parent, false);
            holder = new ViewHolder(); 
            holder.layout=(RelativeLayout)convertView;
            holder.textview = (TextView) convertView.findViewById(R.id.textview);
            holder.image = (ImageView) convertView.findViewById(R.id.image);
            convertView.setTag(holder);
        } 
        else 
        {
            holder = (ViewHolder) convertView.getTag();
        }

        // No wrap-around here: position must lie within the list.
        GridPosterItem item = mList.get(position);
              
        holder.textview.setText(item.name);

        // The same path is checked here and passed to the task as its download target, which ties
        // a finished download to this cell's next draw.
        String imgfilename =  FactoryUtils.getImageSaveFile(item.imglink);		
   		String savefile = "/var/curr_data/pic/" + imgfilename +".png";
        
		if (savefile == null || (new File(savefile).exists() == false)) {

			holder.image.setImageResource(R.drawable.obderix);
			if (requestnet == 1) {
				// Allows one download per item unless its task was cancelled, as a failed download
				// cancels its own.
				if ((item.task == null) || (item.task.isCancelled())) {
					item.task = new GetItemImageTask(position).execute(new String[] {
							item.imglink, savefile });
				}
			}
		} else {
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
		}
		// Fires the first time the last cell is drawn, for example position 7 with 8 items. ready
		// stays 1 afterward, so scrolling back, refreshing or a longer list sends nothing more.
		// The handler must be non-null by this point.
		if(position == mList.size() -1 && ready == 0)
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
     * Synchronized on the adapter instance; reached from onPostExecute on the UI thread.
     */
    private synchronized void notifyData(){
		notifyDataSetChanged();
	}
}
