/*
 * Downloads a category listing on a background thread, decrypts and parses it into a CateXMLItem,
 * and reports the outcome to a Handler. Callers set the request with
 * DownSpecCateRankXMLToCurrData, which also sets the shared CommonDefine.inface to "cate", then
 * start the thread. run() builds the URL, down_cate_file connects with retries, moving to a backup
 * host for relative links, and ParseCateXml fills the item. A parse result of 0 sends message 10
 * carrying the item, 510 goes back to run() and is sent with the "isfinish" flag, and any other
 * code is sent as the message itself.
 */
package com.obderix.hitv.requestInternet;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.obderix.hitv.activity.R;
import com.obderix.hitv.comclass.JiaMi;
import com.obderix.hitv.comclass.XMLClass.CateXMLItem;
import com.obderix.hitv.parseXML.ReadXML;
import com.obderix.hitv.util.CommonDefine;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

public class DownFileThread extends Thread {
	/**
	 * One Bundle is reused for every message, so keys put by an earlier send, such as "cate", are
	 * still present in later messages.
	 */
	Bundle mBundle = new Bundle();
	Handler m_handler;
	String savepath = null;
	String url = null;
	String site = null;
	String type = null;
	String link = null; // 栏目刷新的链接
	String posterlink = null;
	/**
	 * Sent as "refreshlistview" with each category message and reset to 0 right after.
	 */
	int refreshlistview=0; // 是否刷新listview

	private Context mContext;
	
	/**
	 * A rankmode of -1 means run() never adds a rank query; catepage and catepos are echoed back
	 * in every message.
	 */
	private int rankmode = -1, catepage =1, catepos=0;
	private boolean isNormal = true;
	/**
	 * Messages are sent only while this is 0.
	 */
	private int isCancel = 0;
	private long startTime = 0, endTime = 0;
	private long connectTime1 = 0, getInputTime1 = 0, reStartTime = 0,
			connectTime2 = 0, inputTime2 = 0;
	private long startWriteFileTime = 0, writeTime = 0;
	private long jiemiStartTime = 0, jiemiEndTime = 0;
	private int iscate=0;
	
	/**
	 * Copied into the bundle as "isfinish" only when message 510 is sent.
	 */
	private int isFinish = 0; 
	
	/**
	 * Host used in place of CommonDefine.HTTPSITE once a relative link fails on the default host.
	 */
	private String httpsite2 = "http://v2.backup.example";
	/**
	 * Set to true while the backup host is in use and back to false when both hosts fail.
	 */
	private boolean switchsite = false;
	
	private InputStream cateis = null; 

	public DownFileThread(Handler in_handler) {
		this.m_handler = in_handler;
	}

	@Override
	public void run() {
		int ret = 0;
		System.out.println("downfile Thread create");
		try {
			// Nothing is downloaded unless the shared interface mode is "cate".
			if( CommonDefine.inface.equals("cate") ){
				if(rankmode == -1){
					if(link.indexOf("http://")==0)
						url = link;
					else
						url = link;
				} else {
					// The query is added only when this object's rankmode, isNormal and the global
					// CommonDefine.rankmode all allow it, and the global value is used. For
					// example, link "list.xml" with a global rankmode of 2 gives "list.xml?o=2".
					// Absolute and relative links are built the same way here, and down_cate_file
					// decides how to resolve them.
					if(link.indexOf("http://")==0){
						if(isNormal && CommonDefine.rankmode != -1 )
							url = link+"?o="+CommonDefine.rankmode;
						else
							url = link;	
					} else{
						if(isNormal && CommonDefine.rankmode != -1 )
							url = link+"?o="+CommonDefine.rankmode;
						else
							url = link;
					}
				}

				// 下载栏目文件
				String savepath = "/var/curr_data/cate"+catepage+".dat";
				// 105 is returned unchanged when no connection or stream can be obtained. Only 510
				// is forwarded to the handler here, because the other outcomes were already sent
				// inside down_cate_file.
				ret = down_cate_file(url, savepath, 105);
				if(ret == 510){
					SendMessageToHandle(ret);
				}
			}
			
			
		} catch (IOException e) {
			e.printStackTrace();
		}

	}
	/**
	 * In cate mode the bundle carries the page and position. In any other mode both fields are
	 * overwritten with -1, and they stay -1 for later sends.
	 */
	private void SendMessageToHandle(int mode) {
		if(isCancel==0){
			Message message = new Message();
			message.what = mode;
			if( CommonDefine.inface.equals("cate") ){
				Log.i("DownFileThread ANA", "catepage="+catepage);
				mBundle.putInt("catepage",catepage); // 栏目第几页面
				mBundle.putInt("catepos",catepos); // 栏目跳转到第几位
				
				if(mode == 510){
					mBundle.putInt("isfinish",isFinish);
				}
			}else{
				Log.i("DownFileThread ANA", "catepage="+catepage);
				catepage = -1;
				catepos = -1;
				mBundle.putInt("catepage",catepage); // 栏目第几页面
				mBundle.putInt("catepos",catepos); // 栏目跳转到第几位
			}
			message.setData(mBundle);
			m_handler.sendMessage(message);
		}
	}
	/**
	 * Used for the success message 10, which carries the parsed item along with the page and
	 * position.
	 */
	private void SendMessageToHandle_cate(int mode, CateXMLItem cate) {
		if(isCancel==0){
			Message message = new Message();
			message.what = mode;
			mBundle.putSerializable("cate", cate);
			mBundle.putInt("catepage",catepage); // 栏目第几页面
			mBundle.putInt("catepos",catepos); // 栏目跳转到第几位
			mBundle.putSerializable("refreshlistview",refreshlistview);
			refreshlistview = 0;
			message.setData(mBundle);
			m_handler.sendMessage(message);
		}
	}
	/**
	 * Returns errCode when the connection or stream cannot be obtained, 510 when the parser
	 * reports it, and 0 after sending a message for any other parse result.
	 */
	public int down_cate_file(String httpurl, String filepath, int errCode)
			throws IOException {
		int test = 0;
		URLConnection conn = null;
		boolean connection = false;
		int ret = 0;
		InputStream is = null;
		
		// The original host is kept so it can be restored if the backup host also fails.
		String httpsite = CommonDefine.HTTPSITE;
		
		if(test==1){
			/* category xml 测试 */
			CateXMLItem cate = new CateXMLItem();
			is = mContext.getResources().openRawResource(R.raw.movieposterlist);
			ret = ParseCateXml(is, cate, url);
			try{
				if(cateis!=null)
					cateis.close();
			}catch(Exception e){
				e.printStackTrace();
			}
			if (ret != 0) {
				if (ret == 510) {
					errCode = 510;
					return errCode;
				} else {
					SendMessageToHandle(ret);
				}
			} else {
				SendMessageToHandle_cate(10, cate);
			}
			errCode = 0;
			
		} else{
		String httpurl2;
		// An absolute URL gets one attempt with 2500 ms timeouts and one retry with 3500 ms, and
		// it never falls back to another host.
		if (httpurl.indexOf("http") == 0) {
			Log.i("DownFileThread ANA", "index http = 0");
			httpurl2 = httpurl;
			try {
				conn = new URL(httpurl2).openConnection();
				conn.setConnectTimeout(2500);
				conn.setReadTimeout(2500);
				conn.setDoInput(true);
				conn.connect();
			} catch (Exception e) {
				Log.i("DownFileThread ANA","catch err 1");
				e.printStackTrace();
				try {
					Log.i("DownFileThread ANA","retry Connection -----down_file-----");
					conn = new URL(httpurl2).openConnection();
					conn.setConnectTimeout(3500);
					conn.setReadTimeout(3500);
					conn.setDoInput(true);
					conn.connect();
				} catch (Exception e2) {
					Log.i("DownFileThread ANA",
							"catch retry connect error  -----down_file-----");
					e2.printStackTrace();
					return errCode;
				}
			}
			// If opening the stream fails, the retry builds a completely new connection rather
			// than reusing conn.
			try {
				is = conn.getInputStream();
			} catch (Exception e) {
				Log.i("DownFileThread ANA","catch get inputstream error -----down_file-----");
				e.printStackTrace();
				try {
					if (is != null) {
						is.close();
					}
					Log.i("DownFileThread ANA","retry get inputstream -----down_file-----");
					conn = new URL(httpurl2).openConnection();
					conn.setConnectTimeout(3500);
					conn.setReadTimeout(3500);
					conn.setDoInput(true);
					conn.connect();
					is = conn.getInputStream();
				} catch (Exception e2) {
					Log
							.i("DownFileThread ANA",
									"catch get inputstream error -----down_file-----");
					e2.printStackTrace();
					return errCode;
				}
			}
		}else {
			// A relative link is prefixed with the current global host, which may already be the
			// backup host from an earlier run.
			httpurl2 = CommonDefine.HTTPSITE + httpurl;
			int pass = 0;
			connection = false;
			// Pass 0 uses the default host with two attempts. Pass 1 switches the global HTTPSITE
			// to the backup host, and if that fails too, the host is restored and errCode is
			// returned.
			while (pass < 2 && !connection) {
				if (pass == 1) { // 如果在默认服务器获取数据失败，则换用一台备用服务器
					httpurl2 = "";
					httpurl2 = httpsite2 + httpurl;
					switchsite = true;
					CommonDefine.HTTPSITE = httpsite2;
					Log.i("DownFileThread ANA","Switch to api2 Server");
				}
				connection = true;
				try {
					conn = new URL(httpurl2).openConnection();
					conn.setConnectTimeout(2500);
					conn.setReadTimeout(2500);
					conn.setDoInput(true);
					conn.connect();
				} catch (Exception e) {
					Log.i("DownFileThread ANA","catch err 2");
					e.printStackTrace();
					 
					// connection remains true if the retry below succeeds, which ends the loop.
					connection = true;
					 
					try {
						Log.i("DownFileThread ANA","retry Connection -----down_file-----");
						conn = new URL(httpurl2).openConnection();
						conn.setConnectTimeout(3500);
						conn.setReadTimeout(3500);
						conn.setDoInput(true);
						conn.connect();
					} catch (Exception e2) {
						Log.i("DownFileThread ANA",
								"catch retry connect error  -----down_file-----"+" i = "+pass);
						e2.printStackTrace();
						connection = false;
						if (pass == 1) {
							switchsite = false;
							CommonDefine.HTTPSITE = "";
							CommonDefine.HTTPSITE = httpsite;
							Log.i("DownFileThread ANA","Switch to api Server");
							return errCode;
						}
					}
				}
				if( connection ){
					break;
				}
				pass++;
			}
			 
			// Opening the stream gets two passes as well, and the retry on pass 1 also moves the
			// request to the backup host.
			pass = 0;
			connection = false;
			while ((pass < 2) && !connection) {
				if(is!=null){
					try {
						is.close();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				connection = true;
				try {
					is = conn.getInputStream();
				} catch (Exception e) {
					Log.i("DownFileThread ANA","catch get inputstream error -----down_file-----");
					e.printStackTrace();
					if (is != null) {
						try {
							is.close();
						} catch (Exception e3) {
							e3.printStackTrace();
						}
					}
					try {
						Log.i("DownFileThread ANA","retry get inputstream -----down_file-----");
						if (pass == 1) { 
							httpurl2 = "";
							httpurl2 = httpsite2 + httpurl;
							switchsite = true;
							CommonDefine.HTTPSITE = httpsite2;
							Log.i("DownFileThread ANA","Switch to api2 Server");
						}
						connection = true;
						conn = new URL(httpurl2).openConnection();
						conn.setConnectTimeout(3500);
						conn.setReadTimeout(3500);
						conn.setDoInput(true);
						conn.connect();		 
						is = conn.getInputStream();
					} catch (Exception e2) {
						Log.i("DownFileThread ANA",
								"catch get inputstream error -----down_file-----");
						e2.printStackTrace();
						connection = false;
						if (pass == 1) {
							switchsite = false;
							CommonDefine.HTTPSITE = httpsite;
							Log.i("DownFileThread ANA","Switch to api Server");
							return errCode;
						}
					}
				}
				if(connection){
					break;
				}
				pass++;
			}
		}
		 
		/* category xml */
		CateXMLItem cate = new CateXMLItem();
		if( CommonDefine.inface.equals("cate") ){
			// The response is decrypted with a 10240 argument before parsing. Outside cate mode,
			// ret stays 0, so an empty item is sent as message 10.
			InputStream outis = JiaMi.jiemi(is, 10240);
			ret = ParseCateXml(outis, cate, url);
			if(outis!=null)
				outis.close();
		}

		if (is != null) {
			try {
				is.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// A result of 510 is returned to the caller without sending anything, and any other
		// nonzero code is sent directly.
		if (ret != 0) {
			if (ret == 510) {
				errCode = 510;
				return errCode;
			} else {
				SendMessageToHandle(ret);
			}
		} else {
			SendMessageToHandle_cate(10, cate);
		}
		errCode = 0;

		}
		return errCode;
	}
	// parse category xml
	private int ParseCateXml(InputStream is, CateXMLItem cate, String inurl) {
		// 502 is returned if the reader throws either exception.
		int ret = 502;

		try {
			ret = ReadXML.readCateXML_mvc(is, cate, inurl);
		} catch (IOException e) {
			e.printStackTrace();
		} catch (DownFileHelper.ApiException e) {
			e.printStackTrace();
		}
		return ret;
	}
	
	/* 设置栏目下载参数 */
	public void DownSpecCateRankXMLToCurrData(String clink, int mode, int page, int pos, boolean normal) {
		CommonDefine.inface = "cate";
		link = clink;
		rankmode = mode;
		catepage = page;
		catepos = pos;
		isNormal = normal;
		
	}
	
	public void SetContext(Context c) {
		mContext = c;
	}
	
	/**
	 * Its value is reported only when a 510 result is sent.
	 */
	public void setFinish(int label) {
		isFinish = label;
	}

}
