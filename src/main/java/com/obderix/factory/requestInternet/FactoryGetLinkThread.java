/*
 * Fetches one server page on a background thread, decodes and parses it as XML, and reports the
 * outcome to the caller's Handler. run calls getHttpLink, which opens the URL, prefixing relative
 * paths with the shared CommonDefine.HTTPSITE and falling back to a second host. It passes the
 * stream through JiaMi.jiemi and FactoryReadXML.readXML, and on viewform 9004 posts the
 * ContentView itself. Other outcomes come back as return codes, which run turns into messages
 * after retrying once on 10003. Every message carries the same mBundle with the request url, and
 * no Handler message is posted once setCancel has been called.
 */
package com.obderix.factory.requestInternet;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.obderix.factory.XMLClass.ChildView;
import com.obderix.factory.XMLClass.ContentView;
import com.obderix.factory.XMLClass.HiView;
import com.obderix.factory.XMLClass.MovieDetail;
import com.obderix.factory.XMLClass.MovieSeries;
import com.obderix.factory.XMLClass.PosterViewXML;
import com.obderix.factory.XMLClass.SearchList;
import com.obderix.factory.XMLClass.ViewList;
import com.obderix.factory.parseXML.FactoryReadXML;
import com.obderix.hitv.activity.R;
import com.obderix.hitv.comclass.JiaMi;
import com.obderix.hitv.requestInternet.DownFileHelper;
import com.obderix.hitv.util.CommonDefine;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

public class FactoryGetLinkThread extends Thread {
	/**
	 * Shared by every message this thread sends, so keys written by an earlier send stay in later
	 * ones; only the url key is rewritten each time.
	 */
	Bundle mBundle = new Bundle();
	String savepath = null;
	/**
	 * Request path or full URL given to the constructor; it is also the url key of every message
	 * and is copied into the parsed ContentView.
	 */
	public String url = null;
	
	String site = null;
	String type = null;
	String link = null;
	String posterlink = null;
	int refreshlistview = 0;
	private int rankmode = -1;
	
	/**
	 * Zero until setCancel is called; both send helpers post only while it is zero.
	 */
	private int isCancel = 0;
	private long startTime = 0;
	private long endTime = 0;
	
	private long connectTime1 = 0;
	private long getInputTime1 = 0;
	private long reStartTime = 0;
	
	private long connectTime2 = 0;
	private long inputTime2 = 0;
	private long startWriteFileTime = 0;
	private long writeTime = 0;
	
	private long jiemiStartTime = 0;
	private long jiemiEndTime = 0;
	
	private int iscate = 0;
	
	private int isFinish = 0;
	
	private Context mContext;

	Handler m_handler;
	
	/**
	 * Backup host used when the host in CommonDefine.HTTPSITE cannot be reached; only paths not
	 * starting with http are ever sent here.
	 */
	private String httpsite2 = "http://v2.portal.example";
	
	/**
	 * Set true when a request moves to httpsite2 and back to false when both hosts fail.
	 */
	private boolean switchsite = false;
	
	/**
	 * Only stores its arguments; nothing is fetched until the thread is started.
	 */
	public FactoryGetLinkThread(Context context, String _httplink, Handler in_handler) {
		url = _httplink;
		m_handler = in_handler;
		mContext = context;
	}

	/**
	 * Each getHttpLink call passes 10100 as the code to return when no connection or stream can be
	 * had. A return of 10100 is posted at once, while 10003 (a reply whose viewform is not 9004)
	 * triggers one more full attempt. That attempt's 10100 or 10003 is posted, and 10003 is also
	 * reported through CommonDefine.SendDataToServer. A return of 0 posts nothing here, since
	 * getHttpLink has already sent the ContentView.
	 */
	public void run() {
		System.out.println("getlink Thread create");
		int result;
		int recode;
		try {
			recode = getHttpLink(this.url, 10100);
			if (recode == 10100) {
				SendMessageToHandle(recode);
			}
			else if (recode == 10003) {
				result = getHttpLink(this.url, 10100);
				if (result == 10100) {
					SendMessageToHandle(result);
				}
				else if (result == 10003) {
					SendMessageToHandle(10003);
					CommonDefine.SendDataToServer(10003, this.url);
				}
			}
				
		} catch (IOException e) {
			e.printStackTrace();
		}
	}	

	/**
	 * Posts the parsed page with what set to its viewform, under the ContentView key together with
	 * url.
	 */
	private void SendMessageToHandle_ContentView(int _msgType, ContentView con) {
		if (isCancel == 0) {
			Message m = new Message();
			m.what = _msgType;
			mBundle.putSerializable("ContentView", con);
			mBundle.putString("url", url);
			m.setData(mBundle);
			m_handler.sendMessage(m);
		}
	}
	
	private void SendMessageToHandle(int _msgType) {
		if (isCancel == 0) {
			Message m = new Message();
			m.what = _msgType;
			mBundle.putString("url", url);
			m.setData(mBundle);
			m_handler.sendMessage(m);
		}
	}

	
	/**
	 * Returns errCode when no connection or stream can be opened, 10003 when the parsed reply has
	 * a viewform other than 9004, and 0 after posting a 9004 ContentView. The shared
	 * CommonDefine.HTTPSITE can be left pointing at httpsite2 when the backup host answered.
	 */
	public int getHttpLink(String _url, int errCode) throws IOException {
		boolean testRes = false;
		int viewform = -1;
		Object object = null;
		URLConnection conn = null;
		InputStream in = null;
		// Host as it stood on entry, written back into CommonDefine.HTTPSITE when both hosts fail
		// or readXML reports viewform -1.
		String httpsite = CommonDefine.HTTPSITE;
		
		if (testRes) {
			// Parse the bundled test resource instead of the server response
			String testUrl = CommonDefine.HTTPSITE + _url;
			in = mContext.getResources().openRawResource(R.raw.content);
			try {
				object = FactoryReadXML.readXML(in, testUrl);
				viewform = FactoryReadXML.viewform;
			} catch (DownFileHelper.ApiException e1) {
				e1.printStackTrace();
			}
			if (in != null) {
				try {
					in.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			
			switch (viewform) {
				case 9004: {
					ContentView contentView = (ContentView) object;
					ChildView cview = contentView.views.get(0);
					SearchList searchlist = (SearchList) cview.object;
					break;
				}
				default: {
					SendMessageToHandle(10003);
					break;
				}
			}
		}
		else {
			String httpurl;
			// A URL starting with http is fetched as given, with no host fallback; anything else
			// is treated as a path, so /list becomes CommonDefine.HTTPSITE + /list.
			boolean isHiTVWeb = _url.indexOf("http") == 0 ? true : false;
			if (isHiTVWeb) {
				httpurl = _url;
				// The first try uses 2500 ms connect and read timeouts, and one retry with 3500 ms
				// follows; if that also throws, the method returns errCode.
				try {
					conn = new URL(httpurl).openConnection();
					conn.setConnectTimeout(2500);
					conn.setReadTimeout(2500);
					conn.setDoInput(true);
					conn.connect();
				} catch (Exception e) {
					e.printStackTrace();
					try {
						conn = new URL(httpurl).openConnection();
						conn.setConnectTimeout(3500);
						conn.setReadTimeout(3500);
						conn.setDoInput(true);
						conn.connect();
					} catch (Exception e1) {
						e1.printStackTrace();
						return errCode;
					}
				}
				
				// A failed getInputStream gets one fresh connection with 3500 ms timeouts before
				// the method gives up with errCode.
				try {
					in = conn.getInputStream();
				} catch (Exception e) {
					e.printStackTrace();
					try {
						conn = new URL(httpurl).openConnection();
						conn.setConnectTimeout(3500);
						conn.setReadTimeout(3500);
						conn.setDoInput(true);
						conn.connect();
						in = conn.getInputStream();
					} catch (Exception e1) {
						e1.printStackTrace();
						return errCode;
					}
				}
			} else {
				httpurl = CommonDefine.HTTPSITE + _url;
				boolean connected = false;
				
				// The second attempt switches to the backup server
				for (int i = 0; i < 2 && !connected; i++) {
					// Switching also rewrites the global CommonDefine.HTTPSITE, so later requests
					// built from it go to httpsite2 as well.
					if (i == 1) {
						httpurl = httpsite2 + _url;
						switchsite = true;
						CommonDefine.HTTPSITE = httpsite2;
					}
					// Assumed true and cleared only when both the 2500 ms try and the 3500 ms
					// retry fail on this host, which sends the loop on to the backup.
					connected = true;
					try {
						conn = new URL(httpurl).openConnection();
						conn.setConnectTimeout(2500);
						conn.setReadTimeout(2500);
						conn.setDoInput(true);
						conn.connect();
					} catch (Exception e) {
						Log.i("FactoryGetLinkThread ANA", "catch err 2");
						e.printStackTrace();
						try {
							Log.i("FactoryGetLinkThread ANA",
									"retry Connection -----down_file-----");
							conn = new URL(httpurl).openConnection();
							conn.setConnectTimeout(3500);
							conn.setReadTimeout(3500);
							conn.setDoInput(true);
							conn.connect();
						} catch (Exception e1) {
							Log.i("FactoryGetLinkThread ANA",
									"catch retry connect error  -----down_file-----");
							e1.printStackTrace();
							connected = false;
							// Both hosts failed, so the saved host is restored before returning
							// errCode.
							if (i == 1) {
								switchsite = false;
								CommonDefine.HTTPSITE = "";
								CommonDefine.HTTPSITE = httpsite;
								Log.i("FactoryGetLinkThread ANA",
										"Switch to api Server");
								return errCode;
							}
						}
					}
				}

				// Gets the stream in up to two rounds: a failed getInputStream reopens the
				// connection once, on the same URL when j is 0 and on httpsite2 when j is 1. A
				// failure on the backup restores the saved host and returns errCode.
				connected = false;
				for (int j = 0; j < 2 && !connected; j++) {
					if (in != null) {
						try {
							in.close();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					connected = true;
					try {
						in = conn.getInputStream();
					} catch (Exception e) {
						Log.i("FactoryGetLinkThread ANA",
								"catch get inputstream error -----down_file-----");
						e.printStackTrace();
						if (null != in) {
							try {
								in.close();
							} catch (Exception ex2) {
								ex2.printStackTrace();
							}
						}
						try {
							Log.i("FactoryGetLinkThread ANA",
									"retry get inputstream -----down_file-----");
							if (j == 1) {
								httpurl = "";
								httpurl = httpsite2 + _url;
								switchsite = true;
								CommonDefine.HTTPSITE = httpsite2;
								Log.i("FactoryGetLinkThread ANA",
										"Switch to api2 Server");
							}
							connected = true;
							conn = new URL(httpurl).openConnection();
							conn.setConnectTimeout(3500);
							conn.setReadTimeout(3500);
							conn.setDoInput(true);
							conn.connect();
							in = conn.getInputStream();
						} catch (Exception e1) {
							Log.i("FactoryGetLinkThread ANA",
									"catch get inputstream error -----down_file-----");
							e1.printStackTrace();
							connected = false;
							if (j == 1) {
								switchsite = false;
								CommonDefine.HTTPSITE = httpsite;
								Log.i("FactoryGetLinkThread ANA",
										"Switch to api Server");
								return errCode;
							}
						}
					}
				}
			}
			
			// The raw stream is wrapped by JiaMi.jiemi, given 1024 * 10 = 10240, and only the
			// wrapped stream is parsed.
			InputStream outis = JiaMi.jiemi(in, 1024 * 10);
			try {
				object = FactoryReadXML.readXML(outis, httpurl);
				// readXML reports the page kind through the static FactoryReadXML.viewform, so it
				// is read straight after the call. If readXML throws instead, the local viewform
				// stays -1 and the method ends with 10003.
				viewform = FactoryReadXML.viewform;
				if (viewform == -1) {
					CommonDefine.HTTPSITE = httpsite;
					Log.i("FactoryGetLinkThread ANA", "Switch to api Server");
				}
			} catch (DownFileHelper.ApiException e) {
				e.printStackTrace();
			}
			// The wrapper and the underlying stream are closed in separate try blocks, so a
			// failure closing one does not skip the other.
			if (outis != null) {
				try {
					outis.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			if (in != null) {
				try {
					in.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			// Only viewform 9004 counts as success: the ContentView gets this thread's url and is
			// posted with what 9004, while any other value returns 10003.
			switch (viewform) {
			case 9004: {
				ContentView contentView = (ContentView) object;
				int count = contentView.views.size();
				ChildView childview = null;
				for (int k = 0; k < count; k++) {
					childview = contentView.views.get(k);
					switch (childview.viewtype) {
					case 9100: {
						SearchList list = (SearchList) childview.object;
						break;
					}
					case 9101:
					case 9102:
					case 9103: {
						ViewList viewlist = (ViewList) childview.object;
						int listsize = viewlist.views.size();
						for (int k2 = 0; k2 < listsize; k2++) {
							HiView hiview = viewlist.views.get(k2);
						}
						break;
					}
					case 9105:
					case 9110: {
						PosterViewXML posterview = (PosterViewXML) childview.object;
						posterview.views.size();
						break;
					}
					case 9106: {
						MovieDetail md = (MovieDetail) childview.object;
						md.rates.size();
						break;
					}
					case 9107: {
						MovieSeries ms = (MovieSeries) childview.object;
						break;
					}
					default:
						break;
					}
				}
				contentView.url = this.url;
				SendMessageToHandle_ContentView(viewform, contentView);
				break;
			}
			default:
				errCode = 10003;
				return errCode;
			}
		}
		
		errCode = 0;
		return errCode;
	}
	/**
	 * Stops later Handler messages from this thread; a fetch already in progress still runs to its
	 * end.
	 */
	public void setCancel(int isCancel) {
		this.isCancel = 1;
	}
}
