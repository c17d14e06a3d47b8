/*
 * Asks a server whether a newer build of an installed package exists, then downloads, checks and
 * installs it. checkToUpdate posts device details as JSON on a worker thread, and a usable reply
 * reaches myHandler as message 0. The handler parses the reply into the shared fields (updateMode,
 * newVerCode, md5sum, appdownurl, changeLog) and shows a dialog only if the offered version code
 * is higher. Choosing to update creates pBar, then downAppFile streams the APK to a worker thread
 * that posts progress (1) or failure (2) messages, and haveDownLoad hands the install step back to
 * the handler's thread. Failed requests come back after two seconds as message 3, which requests
 * once more.
 */
package com.obderix.hitv.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.obderix.hitv.util.CommonDefine;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.Iterator;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class ObderixUpdateUtils {
	/**
	 * Package whose installed version code and name are compared with the server's offer.
	 */
	private String pkName = "";
	private Context ctx = null;
	private int newVerCode = 0;
	private String newVerName = "";
	private ProgressDialog pBar = null;
	/**
	 * Read only as the update endpoint URL, both by checkToUpdate and by the retry in message 3.
	 */
	private String downPath = "";
	/**
	 * File name under the external storage root, written by the download and read back by
	 * installNewApk.
	 */
	private String apkName = "";
	private String apkVerJson = "";
	private Handler mHandler = null;
	private String changeLog = "";
	private String md5sum = "";
	/**
	 * Set from the reply's "action" key. A value of 2 shows a non-cancelable prompt and installs
	 * without asking again, 1 shows an optional prompt, and any other value shows nothing.
	 */
	private int updateMode = 0;
	private String appdownurl = "";
	/**
	 * Stays 0 until the first retry. It picks message 3 (retry) or 4 (ignored) after a failure,
	 * and is set to 1 by an HTML reply or by handling message 3.
	 */
	int retry = 0;
	
	public ObderixUpdateUtils(Context mContext, String packageName,
			String path, String apkName, String json) {
		this.pkName = packageName;
		this.ctx = mContext;
		this.downPath = path;
		this.apkName = apkName;
		this.apkVerJson = json;
		// The Handler binds to the constructing thread's Looper, so the object must be built on a
		// thread that has one (normally the UI thread), because every dialog is shown from there.
		this.mHandler = new myHandler();
	}

	/**
	 * Returns -1 when the package lookup throws, so any server code of 0 or more counts as newer.
	 */
	private int getCurVerCode() {
		int verCode = -1;
		try {
			verCode = ctx.getPackageManager().getPackageInfo(pkName, 0).versionCode;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return verCode;
	}

	/**
	 * Returns an empty string when the lookup fails, so the dialog's current-version line is
	 * blank.
	 */
	private String getCurVerName() {
		String verName = "";
		try {
			verName = ctx.getPackageManager().getPackageInfo(pkName, 0).versionName;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return verName;
	}

	/**
	 * False when there is no active network or the lookup throws; the update check is skipped in
	 * that case.
	 */
	private boolean isNetworkAvailable() {
		boolean bAvailable = false;
		try {
			ConnectivityManager cm = (ConnectivityManager) ctx
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo netWorkInfo = cm.getActiveNetworkInfo();

			if (netWorkInfo != null) {
				bAvailable = netWorkInfo.isAvailable();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return bAvailable;
	}

	/**
	 * pBar must already exist, since it is shown immediately; the update dialog's button creates
	 * it just before calling here. All network and file work runs on a new thread, and results
	 * return only through mHandler messages.
	 */
	protected void downAppFile(final String url) {
		pBar.show();
		new Thread() {
			public void run() {
				InputStream is = null;
				boolean status_ok = false;
				int len = 0;
				URLConnection conn = null;
				try {
					conn = new URL(url).openConnection();
					conn.setConnectTimeout(2500);
					conn.setDoInput(true);
					conn.connect();
					// The content length is the divisor in the percent calculation below;
					// URLConnection reports -1 when the server sends no length.
					len = conn.getContentLength();

				} catch (Exception e) {
					Log.i("HiTV_MVC ObderixUpdateUtils", "catch err ");
					e.printStackTrace();
					try {
						Log.i("HiTV_MVC ObderixUpdateUtils",
								"retry Connection -----down_file-----");
						conn = new URL(url).openConnection();
						conn.setConnectTimeout(2500);
						conn.setDoInput(true);
						conn.connect();
						len = conn.getContentLength();
					} catch (Exception e2) {
						Log.i("HiTV_MVC ObderixUpdateUtils",
								"catch retry connect error  -----down_file-----");
						e2.printStackTrace();

						// Message 2 dismisses and clears pBar after the connection failed twice
						// with a 2.5 s connect timeout.
						Message msg = mHandler.obtainMessage();
						msg.what = 2;
						mHandler.sendMessage(msg);

						return;
					}
				}

				try {
					is = conn.getInputStream();
				} catch (Exception e) {
					Log.i("HiTV_MVC ObderixUpdateUtils",
							"catch get inputstream error -----down_file-----");
					e.printStackTrace();
					try {
						if (status_ok)
							is.close();
					} catch (Exception e2) {
						status_ok = false;
						e2.printStackTrace();
					}

					// If opening the stream fails, a fresh connection is made with a longer 3.5 s
					// timeout before the download gives up.
					try {
						conn = new URL(url).openConnection();
						conn.setConnectTimeout(3500);
						conn.setDoInput(true);
						conn.connect();
						len = conn.getContentLength();
						is = conn.getInputStream();
						
					} catch (Exception e2) {
						Log.i("HiTV_MVC ObderixUpdateUtils",
								"catch get inputstream error -----down_file-----");
						e2.printStackTrace();
						
						Message msg = mHandler.obtainMessage();
						msg.what = 2;
						mHandler.sendMessage(msg);
						
						return;
					}
				}

				FileOutputStream fos = null;
				try {
					// The download goes to the root of external storage, and an existing file with
					// that name is overwritten.
					File file = new File(Environment
							.getExternalStorageDirectory(), apkName);
					fos = new FileOutputStream(file);
					byte[] buffer = new byte[1024];
					int ch = 0;
					int prepercent = -1, percent = 0;
					// writeSize is a long field reset for each download, so writeSize * 100 cannot
					// overflow int on large files.
					writeSize = 0;
					while ((ch = is.read(buffer)) > 0) {
						fos.write(buffer, 0, ch);

						writeSize += ch;
						// Example: len 2,000,000 after 30,000 bytes gives 1 and posts nothing;
						// after 50,000 bytes it gives 2 and posts. Because a message goes out only
						// when the percent changes, at most about 100 are sent.
						percent = (int) (writeSize * 100 / len);
						if (percent > 1) {
							if (percent != prepercent) {
								Message msg = mHandler.obtainMessage();
								msg.what = 1;
								Bundle b = new Bundle();
								b.putInt("percent", percent);
								msg.setData(b);
								mHandler.sendMessage(msg);
								prepercent = percent;
								Log.i("HiTV_MVC ObderixUpdateUtils", "ch ="
										+ ch + " writeSize=" + writeSize
										+ " percent=" + percent);
							}
						}
					}
					// Both streams are closed before hashing, so matchesMd5 reads the fully
					// flushed file.
					is.close();
					fos.close();
					// A checksum mismatch deletes the file and reports failure, so no install
					// prompt is shown.
					if (!matchesMd5(file)) {
						file.delete();
						Message msg = mHandler.obtainMessage();
						msg.what = 2;
						mHandler.sendMessage(msg);
						return;
					}
					// Install work is posted to the handler thread because dialogs and activity
					// launches need the UI thread.
					haveDownLoad();
				} catch (ClientProtocolException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
					try {
						is.close();
						if (fos != null)
							fos.close();
					} catch (IOException e2) {
						e2.printStackTrace();
					}
					// A read or write error closes the streams and sends message 2 to take down
					// the progress dialog.
					Message msg = mHandler.obtainMessage();
					msg.what = 2;
					mHandler.sendMessage(msg);
				}
			}
		}.start();
	}

	private long writeSize = 0;

	/**
	 * Returns true when the server gave no checksum, so the file is accepted unverified. Otherwise
	 * it hashes the file in 4 KB chunks and returns false on any read error.
	 */
	private boolean matchesMd5(File file) {
		if (md5sum == null || md5sum.trim().length() == 0) {
			return true;
		}
		InputStream in = null;
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			in = new FileInputStream(file);
			byte[] buf = new byte[4096];
			int n;
			while ((n = in.read(buf)) > 0) {
				md.update(buf, 0, n);
			}
			StringBuilder hex = new StringBuilder();
			for (byte b : md.digest()) {
				// Each byte becomes two lowercase hex digits, e.g. 0x0a gives "0a"; the comparison
				// ignores case and trims the server value.
				hex.append(String.format("%02x", b & 0xff));
			}
			return hex.toString().equalsIgnoreCase(md5sum.trim());
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	protected void getUpdataVerJSON(final String url) {
		StringBuilder sb = new StringBuilder();
		// The request runs off the calling thread, so checkToUpdate returns at once and the result
		// arrives later as a handler message.
		new Thread() {
			public void run() {
				postDataToServer(url);
			}
		}.start();
		
	}

	/**
	 * Outcome mapping: a 200 reply with a non-HTML body sends message 0 with that body. An HTML
	 * body only sets retry and sends nothing. A 200 with no entity, a 404 or any exception sends
	 * message 3 (or 4 once retry is set) two seconds later, and other status codes send nothing.
	 */
	private void postDataToServer(String url){
		// The app name is URL-encoded before going into the JSON body, while the other values go
		// in as they are.
		final String appname = URLEncoder.encode(CommonDefine.APPNAME);
		final String appcode = CommonDefine.AppVer;
		final String syspid = CommonDefine.HM;
		final String MACAddress = CommonDefine.MACAddress;
		// The "version" field joins the boot and device version values with a single space.
		final String version = CommonDefine.Boot + " " +CommonDefine.DevVer ;
		final String osname = CommonDefine.OS;
		final String chipset = CommonDefine.ChipSet;
		// 创建HttpClient
		HttpClient httpclient = new DefaultHttpClient();
		try {
		HttpPost httppost = new HttpPost(url);
		JSONObject updateinfo = new JSONObject();
		updateinfo.put("apk_name", appname);
		updateinfo.put("apk_code", appcode);
		updateinfo.put("pid", syspid);
		updateinfo.put("version", version);
		updateinfo.put("chipset", chipset);
		updateinfo.put("os_name", osname);
		updateinfo.put("mac", MACAddress);
		System.out.println(updateinfo.toString());
		System.out.println(updateinfo.toString());
		System.out.println(updateinfo.toString());
		StringEntity se = new StringEntity(updateinfo.toString());
		httppost.setEntity(se);
		HttpResponse response = httpclient.execute(httppost);
		int ret_code = response.getStatusLine().getStatusCode(); 
		
			if (ret_code == HttpStatus.SC_OK) {
				HttpEntity result = response.getEntity();
				if (result != null) {
					String info = EntityUtils.toString(result);
					
					if (info.indexOf("<html>") != -1) {
						retry = 1;
					} else {
						// 发送消息
						Message msg = mHandler.obtainMessage();
						msg.what = 0;
						msg.obj = info;
						mHandler.sendMessage(msg);
					}
				} else {
					Message msg = mHandler.obtainMessage();  					
					msg.what = (retry == 0) ? 3 : 4 ;  
					msg.obj = null ;
					mHandler.sendMessageDelayed(msg, 2 * 1000);  
				}
			} else if (ret_code == HttpStatus.SC_NOT_FOUND) {
				Message msg = mHandler.obtainMessage();  					
				msg.what = (retry == 0) ? 3 : 4 ;  
				msg.obj = ret_code ;
				mHandler.sendMessageDelayed(msg, 2 * 1000);  
			}
		
			} catch (ClientProtocolException e) {

				// The 2 s delay on every failure path gives the network time before message 3
				// triggers the retry.
				Log.d("HiTV_MVC ObderixUpdateUtils", "   Error: http post return: HttpStatus.SC_NOT_FOUND, retry now !!!");
				
				Message msg = mHandler.obtainMessage();  					
				msg.what = (retry == 0) ? 3 : 4 ;  
				msg.obj = "ClientProtocolException" ;
				mHandler.sendMessageDelayed(msg, 2 * 1000);  
			} catch (IOException e) { 

				Log.d("HiTV_MVC ObderixUpdateUtils", "   Error: IOException, retry now !!!");
				
				Message msg = mHandler.obtainMessage();  					
				msg.what = (retry == 0) ? 3 : 4 ;  
				msg.obj = "IOException" ;
				mHandler.sendMessageDelayed(msg, 2 * 1000);  
			}catch (Exception e) { 
				
				Log.d("HiTV_MVC ObderixUpdateUtils", "   Error: Exception, retry now !!!");
				
				Message msg = mHandler.obtainMessage();  					
				msg.what = (retry == 0) ? 3 : 4 ;  
				msg.obj = "Exception" ;
				mHandler.sendMessageDelayed(msg, 2 * 1000);  
			}
	}

	/**
	 * Runs on the Looper of the thread that built this object. Message 0 carries the server reply,
	 * 1 carries progress, 2 reports download failure, 3 asks for a retry, and other codes
	 * (including 4) are ignored.
	 */
	class myHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			switch (msg.what) {
			case 0: {
				try {
					JSONObject map = null;
					try {
						// If parsing fails, map stays null; map.keys() then throws and the outer
						// catch skips straight to the version comparison.
						map = new JSONObject((String) msg.obj);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					Iterator<String> item = map.keys();
					while (item.hasNext()) {
						try {
							String ent = item.next();
							
							// A status other than "ok" or a mismatched apk_name returns from
							// handleMessage, which skips the version check. Keys come in iterator
							// order, so fields read before the rejecting key are already stored.
							if (ent.equalsIgnoreCase("status")) { //status字段则确定是否有升级请求
								String status = map.getString(ent);
								if (!status.equalsIgnoreCase("ok")) {
									return;
								}
							} else if (ent.equalsIgnoreCase("action")) {  //确定升级方式（强制，普通，忽略）
								updateMode = map.getInt(ent);
							} else if (ent.equalsIgnoreCase("apk_name")) { //确定apk名称跟预期一致，不同apk是不会升级的
								String apkname = map.getString(ent);
								if (!apkname
										.equalsIgnoreCase(CommonDefine.APPNAME)) {
									return;
								}
							} else if (ent.equalsIgnoreCase("apk_code")) { //确定apk的版本Code，HiTV只以此值为依据，小于或者等于当前不更新
								// The code arrives as a string; a non-numeric value throws
								// NumberFormatException, which the outer catch handles, ending the
								// key loop early.
								newVerCode = Integer.parseInt(map.getString(ent));
							} else if (ent.equalsIgnoreCase("apk_md5")) {   //apk的md5校验码
								md5sum = map.getString(ent);
							} else if (ent.equalsIgnoreCase("apk_url")) {  //下载地址
								appdownurl = map.getString(ent);
							} else if (ent.equalsIgnoreCase("apk_log")) {  //更新显示的日志
								changeLog = map.getString(ent);
							}

						} catch (JSONException e) {
							e.printStackTrace();
						}
						
					}
				} catch (Exception e) {
					
				}

				// Example: installed code 12 and server code 13 shows the dialog; a server code of
				// 12 shows nothing.
				int verCode = getCurVerCode();

				if (newVerCode > verCode) {
					
					showUpdateDialog();
				}
			}
				break;
			case 1: {
				Bundle b = msg.getData();
				int percent = b.getInt("percent");
				pBar.setProgress(percent);
			}
				break;
			case 2:
				// The null check lets a second failure message arrive after the dialog has already
				// been cleared.
				if(pBar != null){
					pBar.cancel();
					pBar.dismiss();
					pBar = null;
				}
				break;
			case 3:
				// Once retry is 1, failures of this repeated request send message 4, which falls
				// to the default case, so there is at most one automatic retry.
				retry = 1; //联网后，强制刷新
				getUpdataVerJSON(downPath);
				break;				
			default:
				break;
			}
		}
	};

	/**
	 * Posted to the handler's thread because the download thread cannot touch UI. In mode 2 the
	 * installer opens at once; otherwise the user is asked first, and confirming also finishes
	 * ctx, which must be an Activity for that cast.
	 */
	protected void haveDownLoad() {
		mHandler.post(new Runnable() {
			public void run() {
				pBar.cancel();
				if (updateMode == 2) {
					installNewApk();
				} else {
					installDialog = new AlertDialog.Builder(ctx)
							.setTitle("下载完成")
							.setMessage("是否安装新的应用")
							.setPositiveButton("确定",
									new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog,
												int i) {
											installNewApk();
											((Activity)ctx).finish();
										}
									})
							.setNegativeButton("取消",
									new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog,
												int i) {
										}
									}).create();// 创建
					installDialog.show();
				}
			}
		});
	}

	/**
	 * The checksum is verified again right before launch, and on mismatch the file is deleted and
	 * no installer opens. NEW_TASK is set so the intent can start from any Context.
	 */
	protected void installNewApk() {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		File file = new File(Environment.getExternalStorageDirectory(), apkName);
		if (!matchesMd5(file)) {
			file.delete();
			return;
		}
		intent.setDataAndType(Uri.fromFile(file),
				"application/vnd.android.package-archive");
		ctx.startActivity(intent);
	}

	private Dialog installDialog = null;

	private void showUpdateDialog() {
		// Mode 2 offers only an update button and cannot be cancelled, so the user must update to
		// dismiss it; mode 1 adds a decline button that does nothing.
		if (updateMode == 2) {
			StringBuffer sb = new StringBuffer();
			sb.append("当前版本:");
			sb.append(getCurVerName());
			sb.append("\n");
			sb.append("发现新版本:");
			sb.append(newVerName);
			sb.append("\n");
			sb.append(changeLog);
			sb.append("\n");
			sb.append("为了提高HiTV的运行稳定性，请您选择版本更新");
			sb.append("\n");
			
			Dialog dialog = new AlertDialog.Builder(ctx)
					.setTitle("软件更新")
					.setMessage(sb.toString())
					// 设置内容
					.setPositiveButton("更新", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int i) {
									// pBar is created here, before downAppFile, because
									// downAppFile calls show on it right away.
									pBar = new ProgressDialog(ctx);
									pBar.setTitle("正在下载");
									pBar.setMessage("请稍后...");
									pBar.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
									pBar.setProgress(100);
									downAppFile(appdownurl);
								}
							}).create();// 创建
			dialog.setCancelable(false);
			dialog.show();
		} else if (updateMode == 1) {
			StringBuffer sb = new StringBuffer();
			sb.append("当前版本:");
			sb.append(getCurVerName());
			sb.append("\n");
			sb.append("发现新版本:");
			sb.append(newVerName);
			sb.append("\n");
			sb.append(changeLog);
			sb.append("\n");
			sb.append("是否更新");
			Dialog dialog = new AlertDialog.Builder(ctx)
					.setTitle("软件更新")
					.setMessage(sb.toString())
					// 设置内容
					.setPositiveButton("更新", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int i) {
									pBar = new ProgressDialog(ctx);
									pBar.setTitle("正在下载");
									pBar.setMessage("请稍后...");
									pBar.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
									pBar.setProgress(100);
									downAppFile(appdownurl);
								}

							})
					.setNegativeButton("暂不更新",
							new DialogInterface.OnClickListener() {
								public void onClick(
										DialogInterface dialog,
										int whichButton) {
								}
							}).create();// 创建
			dialog.show();
		}
	}
	
	/**
	 * Entry point. With no active network it does nothing and schedules no retry.
	 */
	public void checkToUpdate() throws PackageManager.NameNotFoundException {
		if (isNetworkAvailable()){
		//使用http post获取升级数据
		getUpdataVerJSON(downPath);
		}
	}

}
