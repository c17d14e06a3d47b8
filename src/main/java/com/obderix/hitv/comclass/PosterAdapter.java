/*
 * Grid adapter that binds GridPosterItem entries to a poster layout, showing each item's name, a
 * highlight frame when status is 1, and an image from the app assets, a local file or a
 * placeholder. When the local file is missing it can start a GetItemImageTask, which downloads the
 * image in the background and then refreshes the whole adapter so that getView runs again and
 * looks for the file. The first time the last position is bound, it sends a message with what =
 * 1101 to the handler given at construction.
 */
package com.obderix.hitv.comclass;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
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
import android.widget.TextView;

import com.obderix.hitv.activity.R;
import com.obderix.hitv.requestInternet.DownFileHelper;
import com.obderix.hitv.util.CommonDefine;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

public class PosterAdapter extends BaseAdapter{
	Context mContext;
  	Boolean mInternetpic;
	private LayoutInflater mInflater;
	private Handler handler;
	/**
	 * Downloads start only while this equals 1; at 0, items with missing images just keep the
	 * placeholder.
	 */
	int requestnet = 0;
	/**
	 * Set to 1 once the last-item message is sent, so the handler receives it at most once per
	 * adapter.
	 */
	private int ready = 0;
	public List<GridPosterItem> mList;

	public PosterAdapter(Context c,List<GridPosterItem> list,Boolean suggested,Handler _handler)
	{
		mContext = c;		
		mInflater = LayoutInflater.from(mContext);
		mList = list;
		mInternetpic = suggested;
		handler = _handler;
	}
	@Override
	public void notifyDataSetChanged()
	{
	 super.notifyDataSetChanged();
	}
	@Override
	public int getCount() {
		return mList.size();
	}

	@Override
	public Object getItem(int position) {
		return mList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// Views are reused through a ViewHolder stored as the tag, so findViewById runs only when
		// a new view is inflated.
		if(convertView == null)
		{
			convertView = mInflater.inflate(R.layout.poster_item,parent,false);
			holder = new ViewHolder();
			holder.frame = (FrameLayout) convertView.findViewById(R.id.poster_frame);
			holder.textview = (TextView)convertView.findViewById(R.id.textview);
			holder.image = (ImageView) convertView.findViewById(R.id.image);
			convertView.setTag(holder);
		}
		else
		{
			holder = (ViewHolder) convertView.getTag();
		}
		GridPosterItem item = mList.get(position);
		holder.textview.setText(item.name);
		// The else branch must clear the background, because a recycled view may still carry an
		// earlier item's highlight.
		if(item.status == 1)
		 holder.frame.setBackgroundResource(R.drawable.poster_select_bg);
		else holder.frame.setBackgroundDrawable(null);	
		// A nonzero sitepix means pix names a file in the app assets; otherwise pix is a path on
		// the file system.
		if(item.sitepix != 0)
		{
		 AssetManager assetManager = mContext.getAssets();
		 InputStream ims = null;
		   try {
		   ims = assetManager.open(item.pix);
		  } catch (IOException e) {
		   e.printStackTrace();
		  }
		  // A failed open is only logged and leaves ims null, which falls through to the
		  // placeholder image.
		  if(ims == null)
		  {
		   holder.image.setImageResource(R.drawable.obderix);
		  }
		  else
		  {
		   Drawable d = Drawable.createFromStream(ims, null);
		   holder.image.setImageDrawable(d);
		   try {
		    ims.close();
		   } catch (IOException e) {
		    e.printStackTrace();
		   }
		  }
		}
		else
		{
		 File picfile = new File(item.pix);
		 if(picfile.exists()) 
		        {
		            Bitmap photobm;
		            try {
		                photobm = CommonDefine.createOptionsBitmap(holder.image, item.pix);
		                // A null bitmap leaves the image as it was; only an exception switches to
		                // the placeholder.
		                if(photobm != null) 
		                { 
		                    holder.image.setImageBitmap(photobm);
		                } 
		            } catch (Exception e) {
		                e.printStackTrace();
		                holder.image.setImageResource(R.drawable.obderix);
		            }
		        }
		        else 
		        {
		            holder.image.setImageResource(R.drawable.obderix);
		            if(requestnet == 1)
		            {
		             AsyncTask<String, String, String> task = item.task;
		             // A live task on the item blocks a second download for the same poster, while
		             // a null or cancelled one lets a new one start.
		             if(task == null || task.isCancelled())
		             {
		              String imgurl = item.imglink;
		                   // The file name joins site and link; for example, site "a" and link "b"
		                   // give /var/curr_data/pic/a_b.png.
		                   String savefile = "/var/curr_data/pic/"+item.site+"_"+item.link+".png";
		                   item.task = new GetItemImageTask(position).execute(imgurl, savefile);
		             }
		            }
		        }
						
		}
		// tell the owner once that the last item has been laid out
		if (position == mList.size() - 1 && ready == 0)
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
	static class ViewHolder
	{
		FrameLayout frame;
		TextView textview;
		ImageView image;
	}
	/**
	 * Takes two string parameters: the image URL first, then the save path.
	 */
	class GetItemImageTask extends AsyncTask<String, String, String>
	  {
	    int pos;
	    GetItemImageTask(int _pos)
	    {
	      pos = _pos;
	    }
	    @Override
	    protected String doInBackground(String... platformUrl) 
	    {
	      String savefile = "";
	      try 
	      {
	        // Any exception leaves savefile empty, which onPostExecute treats as failure.
	        savefile = DownFileHelper.downFile(platformUrl[0],platformUrl[1]);
	      }
	      catch(Exception e)
	      {
	      }
	      return savefile;
	    }
    
	    @Override
	    protected void onPostExecute(String result) 
	    {
	      // A non-empty result triggers a full refresh, so every visible item is rebound and can
	      // pick up its downloaded file.
	      if(result.length() != 0)
	      {
	    	  PosterAdapter.this.notifyDataSetChanged();
	      }
	    }
	  }
}
