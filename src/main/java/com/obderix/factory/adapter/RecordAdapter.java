/*
 * Fills a grid with GridPosterItem records, each drawn with its name, a selector background and a
 * picture from a PNG cached on disk. When that file is missing, the cell shows a placeholder. Once
 * setRequestNet(1) has been called, a GetItemImageTask stored on the item downloads the file. On
 * success the task calls notifyData, and the redraw decodes the saved file. ChangeData swaps in a
 * new list and refreshes the grid through the same notifyData path.
 */
package com.obderix.factory.adapter;

import android.content.Context;
import android.graphics.Bitmap;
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
import java.util.List;

public class RecordAdapter extends BaseAdapter
{
	Context mContext;
	private String TAG="RecordAdapter";
	int requestnet=0;
	
    private LayoutInflater mInflater;
    
    public List<GridPosterItem> mList;
    
    /**
     * The list is kept by reference, so changes made to it elsewhere show up after the next
     * refresh.
     */
    public RecordAdapter(Context context, List<GridPosterItem> list) {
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

    public GridPosterItem getItem(int position) {
    	return mList.get(position);
    }

    public long getItemId(int position) {
    	return 0;
    }
    
    /**
     * getView starts downloads only while this is 1.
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
		 * AsyncTask calls this on the UI thread and skips it for cancelled tasks, so a failed
		 * download never triggers a refresh.
		 */
		protected void onPostExecute(String result) {
			if (result.length() != 0) {
				RecordAdapter.this.notifyData();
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
        	    		
        String imgfilename =  FactoryUtils.getImageSaveFile(item.imglink);	
   		String savefile = "/var/curr_data/pic/" + imgfilename +".png";
        
		if (savefile == null || (new File(savefile).exists() == false)) {

			holder.image.setImageResource(R.drawable.obderix);
			if (requestnet == 1) {
				// Starts at most one download per item. A task that completed is not replaced
				// here; a failed download cancels its own.
				if ((item.task == null) || (item.task.isCancelled())) {
					item.task = new GetItemImageTask(position)
							.execute(new String[] {item.imglink, savefile });
				}
			}
		} else {
			// A decoding exception falls back to the placeholder after printing the stack trace.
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

		
        return convertView;
    }
    
    /**
     * Replaces the list reference and redraws. Each item keeps its own task field, so an item
     * object that also appeared in the old list keeps its download state.
     */
    public void ChangeData(List<GridPosterItem> list) {
        mList = list;
        RecordAdapter.this.notifyData();
    }
    /**
     * Synchronized on the adapter instance; called from onPostExecute and ChangeData.
     */
    private synchronized void notifyData(){
		notifyDataSetChanged();
	}
}
