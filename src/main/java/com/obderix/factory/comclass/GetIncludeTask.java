/*
 * Fills the given MovieSeriesTAG in the background from the URL given as the first execute
 * argument, then reports on the UI thread. Result 0 sends message 9310 with the tag under
 * "SearchResult"; other codes become the message's what. Nothing is sent while the handler is
 * null.
 */
package com.obderix.factory.comclass;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.obderix.factory.XMLClass.MovieSeriesTAG;
import com.obderix.hitv.requestInternet.DownFileHelper;

public class GetIncludeTask extends AsyncTask<String, String, Integer> {
	MovieSeriesTAG seriesTag = null;
	 private Handler handler;
	 int pos;
	 public GetIncludeTask(int pos,MovieSeriesTAG _seriesTAG) {
		 this.pos=pos;
		 this.seriesTag  = _seriesTAG;
	 }
	 @Override
	 protected Integer doInBackground(String... params) {

		 Integer  runStatus= new Integer(0) ;	
	     try
		 {
			 runStatus = DownFileHelper.downSearchResult(params[0],seriesTag);
		 }
		 catch (Exception e)
		 {
			 // Any exception becomes code 10004, which onPostExecute forwards as a what value.
			 runStatus = 10004;
		 }
		 return runStatus;
	 }
	 
	 @Override
	 protected void onPostExecute(Integer result) {
		 
		 if(result==0){
			 if (handler != null)
	         {
	             Message msg = new Message();
	             msg.what = 9310;
	             Bundle mBundle = new Bundle();
	             mBundle.putSerializable("SearchResult", seriesTag);
	             msg.setData(mBundle);
	             handler.sendMessage(msg);
	         }
		 }
		 else if (handler != null){
			 Message msg = new Message();
	         msg.what = result;
	         handler.sendMessage(msg);
		 }
	 }
	 public void setHandler(Handler in){
		 handler=in;
	 }
	 
	 
	 

}
