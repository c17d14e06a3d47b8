/*
 * A dialog that lists strings numbered as position/total, scrolls to a chosen index, and reports a
 * tapped item back to the caller. setListData and setListSelect must be called before the dialog
 * is first shown, because onCreate builds the adapter and selection from them. A tap sends message
 * 3 with "list_position" to the handler passed to the three-argument constructor, then dismisses
 * the dialog.
 */
package com.obderix.hitv.activity;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

public class oklistDialog extends Dialog {
 
	public ListView listview = null;
	private List<String> listdata;
	private Handler handler = null;
	private Context context;
	private int index = 0;
	
    public oklistDialog(Context context) {
        super(context);
        this.context = context;
    }

       /**
         * 自定义主题及样式的Dialog
         */
    public oklistDialog(Context context, Handler mHandler, int theme) {
        super(context, theme);
        this.context = context;
        // Only this constructor sets the handler; with the one-argument form, a tap only dismisses
        // the dialog.
        handler = mHandler;
    }
	 
	/**
	 * The list must be non-null before onCreate, because the adapter constructor reads its size.
	 */
	public void setListData(List<String> list){
		this.listdata = list;
	}
	
	/**
	 * Used only once, in onCreate, to scroll to the current entry; later calls don't move an
	 * already created list.
	 */
	public void setListSelect(int _index){
		this.index = _index;
	}
	
	public boolean onKeyDown(int keyCode, KeyEvent event) { 
        System.out.println("22222KeyCode ="+keyCode);
        
        return super.onKeyDown(keyCode, event);
     } 

   @Override 
 protected void onCreate(Bundle savedInstanceState) { 
   super.onCreate(savedInstanceState);
    
   setContentView(R.layout.oklistdialog);
   listview = (ListView) findViewById(R.id.listview);
   Context context = getContext();
   TvUrlListAdapter adapter = new TvUrlListAdapter(context,listdata,false);
   listview.setAdapter(adapter);
   listview.setSelection(index); //初始增加当前播放的列表位置
   listview.setOnItemClickListener(new AdapterView.OnItemClickListener(){
	   public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		   if( handler != null ){
			   Message msg = new Message(); 
	    		msg.what = 3;   	
	    		//传递剧列表项的选项给调用者
	        	Bundle mBundle = new Bundle();  
	        	// The zero-based row index is all the caller receives, so it must map it back into
	        	// its own list.
	        	mBundle.putInt("list_position",position); //list 当前列表项
	        	msg.setData(mBundle);        	
	            handler.sendMessage(msg);
		   }
		   oklistDialog.this.dismiss();
	   }
   });
}
   
   /**
    * mViewArray is sized from the list at construction, so the list must not grow while the
    * adapter is in use.
    */
   public class TvUrlListAdapter extends BaseAdapter {
		Context mContext;
		List<String> mList;
		Boolean mSuggested;
		int currwidget;
		View[] mViewArray;

		private LayoutInflater mInflater;

		public TvUrlListAdapter(Context c,List<String> list, Boolean suggested) {
			mContext = c;
			mInflater = LayoutInflater.from(mContext);
			mList = list;
			mSuggested = suggested;
			mViewArray = new View[mList.size()];
			currwidget = -1;
		}

		@Override
		public void notifyDataSetChanged() {
			super.notifyDataSetChanged();
		}
		
		@Override
		public int getCount() {
			return mList.size();
		}

		@Override
		public Object getItem(int position) {
			return (mList.get(position));
		}

		@Override
		public long getItemId(int position) {
			// Every row reports id 0, so callers rely on the position, not the id.
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v;
			System.out.println("getview");
			// A new row is inflated on every call and convertView is ignored; mViewArray keeps the
			// latest view built for each position.
			v = mInflater.inflate(R.layout.oklistdialogitem, null, false);
			mViewArray[position] = v;
			String str = mList.get(position);
			TextView title = (TextView) v.findViewById(R.id.textview);
			// Example: position 0 in a list of 5 holding "abc" shows "1/5  abc".
			title.setText((position+1)+"/"+mList.size()+"  "+str);
            return v;
		
		}
		
	}
}
