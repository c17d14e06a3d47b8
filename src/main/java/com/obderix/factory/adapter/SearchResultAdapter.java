/*
 * Shows search results as grid cells with a name and a picture taken from one of three sources
 * chosen per item. Items with a non-zero sitepix load the asset named by pix. Otherwise pix is
 * tried as a file path. If neither applies, a placeholder is shown and, after setRequestNet(1), a
 * GetItemImageTask stored on the item downloads imglink to a cache path. A successful download
 * calls notifyDataSetChanged to redraw the grid, and ChangeData swaps the list and refreshes.
 */
package com.obderix.factory.adapter;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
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
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

public class SearchResultAdapter extends BaseAdapter
{
	Context mContext;
	
	int requestnet=0;
	private int ready=0;
	private LayoutInflater mInflater;
    
    public List<GridPosterItem> mList;
    
    public SearchResultAdapter(Context context, List<GridPosterItem> list) {
        mContext = context;
        mInflater = LayoutInflater.from(mContext);    
        mList = list;        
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
    
    public void setRequestNet(int value)
    {
    	// getView starts downloads only while this is 1.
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
		 * Reached only for tasks that were not cancelled, so only a successful download refreshes
		 * the grid.
		 */
		protected void onPostExecute(String result) {
			if (result.length() != 0) {
				SearchResultAdapter.this.notifyDataSetChanged();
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
            convertView = mInflater.inflate(R.layout.mygridview_item, parent, false);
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

        GridPosterItem item = mList.get(position);

        holder.textview.setText(item.name);

        // Set on every draw so a recycled cell always gets the selector.
        holder.layout.setBackgroundResource(R.drawable.gridview_item_selector);
        	    		        
		// In this branch pix is a path inside the app's assets rather than on disk.
		if(item.sitepix!=0)//是站点
  		{
  			AssetManager assetManager = mContext.getAssets();
  			InputStream ims = null;
  			try {
  				ims = assetManager.open(item.pix);
  			} catch (IOException e) {				
  				e.printStackTrace();
  			}
  			// ims is null only when open threw, which leaves the placeholder.
  			if(ims==null) 
  			{
  					holder.image.setImageResource(R.drawable.obderix);
  			}
  			else
  			{
  				// The stream is closed right after decoding; a close failure is only printed.
  				Drawable d = Drawable.createFromStream(ims, null);				
  				holder.image.setImageDrawable(d);	  					
  				try {
  					ims.close();
  				} catch (IOException e) {
  					e.printStackTrace();
  				}
  			}					
  		}
  		else if (new File(item.pix).exists())
		{
  		    try
			{
  		    	Bitmap photobm= CommonDefine.createOptionsBitmap(holder.image,item.pix);
			    if(photobm!=null)
			    {
			       holder.image.setImageBitmap(photobm);	
			    }
			}
	 		catch(Exception e)
	 		{			 		
	 			// Decode errors fall back to the placeholder without printing anything.
	 			holder.image.setImageResource(R.drawable.obderix);
	 		}
   		}
		else
		{
			holder.image.setImageResource(R.drawable.obderix);
		    if(requestnet==1)
		    {
		    	// At most one download per item: a finished task stays set and is not replaced.
		    	// Only a null or cancelled task lets a new one start.
		    	if((item.task==null)||(item.task.isCancelled()))
		    	{
		    		String imgurl = item.imglink;
		    		String imgfilename =  FactoryUtils.getImageSaveFile(item.imglink);	
		    		// The download target is built from imglink under the fixed picture directory.
		    		String savefile = "/var/curr_data/pic/" + imgfilename +".png";
		    		item.task=new GetItemImageTask(position).execute(new String[] {imgurl,savefile });
		    	}
		    }    	
		}
        return convertView;
    }
    
    /**
     * Replaces the list reference and redraws on the calling thread.
     */
    public void ChangeData(List<GridPosterItem> list) {
        mList = list;
        SearchResultAdapter.this.notifyDataSetChanged();
    }
}
