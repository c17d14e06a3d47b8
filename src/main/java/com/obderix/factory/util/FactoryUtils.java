/*
 * Static helpers that build Android Messages and broadcasts for the video UI. Each message helper
 * posts a new Message to the Handler it is given, with a fixed what code and, where needed, a
 * Bundle of named values; receivers match on those codes and keys. The favourite-record methods
 * send broadcasts that share one videoSource value. getImageSaveFile turns a link into a string
 * with no slashes or backslashes.
 */
package com.obderix.factory.util;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;

import com.obderix.factory.XMLClass.MovieSeries;
import com.obderix.hitv.activity.R;
import com.obderix.hitv.comclass.PosterItem;
import com.obderix.hitv.util.CommonDefine;
import com.obderix.hitv.view.MyAlertDialog;

import org.json.JSONException;
import org.json.JSONObject;

public class FactoryUtils {
	/**
	 * Shared mutable instances reachable from anywhere in the process; none of the helpers here
	 * read or write them.
	 */
	public static PosterItem poster = new PosterItem();
	public static MovieSeries series = new MovieSeries();

	/**
	 * The dialog text comes from CommonDefine.getErrorString for the same code that is passed to
	 * MyAlertDialog, and the dialog is shown at once.
	 */
	public static void ShowErrDialog(Context context, int what) {

		String errorString = CommonDefine.getErrorString(what, context);
		MyAlertDialog alertDialog = new MyAlertDialog(context,
				R.style.MyAlertDialog, what);
		alertDialog.setAlertStr(errorString);
		alertDialog.show();
	}

	/**
	 * Carries no Bundle, only what 9300.
	 */
	public static void SendBackMessage(Handler handler) {
		Message msg = null;
		msg = new Message();
		msg.what = 9300;
		handler.sendMessage(msg);
	}

	/**
	 * Puts the onSelect string and request 1 into the Bundle under what 9302; the overload below
	 * also sets the View as obj.
	 */
	public static void SendOnSelectMessage(Handler handler, String onSelect) {
		Message msg = null;
		msg = new Message();
		msg.what = 9302;
		Bundle mBundle = new Bundle();
		mBundle.putString("onSelect", onSelect);
		mBundle.putInt("request", 1);
		msg.setData(mBundle);
		handler.sendMessage(msg);
	}
	
	/**
	 * Sends what 9306 with viewType and position in the Bundle.
	 */
	public static void SendRefreshOthersMessageById(Handler handler, int position, String viewType) {
		Message msg = null;
		msg = new Message();
		msg.what = 9306;
		Bundle mBundle = new Bundle();
		mBundle.putString("viewType", viewType);
		mBundle.putInt("position", position);		
		msg.setData(mBundle);
		handler.sendMessage(msg);
	}

	public static void SendOnSelectMessage(Handler handler, String onSelect,
			View view) {
		Message msg = null;
		msg = new Message();
		msg.what = 9302;
		msg.obj = view;
		Bundle mBundle = new Bundle();
		mBundle.putString("onSelect", onSelect);
		mBundle.putInt("request", 1);
		msg.setData(mBundle);
		handler.sendMessage(msg);
	}

	public static void SendOnReturnMessage(Handler handler, String onreturn) {
		Message msg = null;
		msg = new Message();
		msg.what = 9301;
		Bundle mBundle = new Bundle();
		mBundle.putString("onReturn", onreturn);
		msg.setData(mBundle);
		handler.sendMessage(msg);
	}

	/**
	 * The four key helpers differ only in what: up 11000, down 11001, left 11002, right 11003;
	 * each one passes viewType.
	 */
	public static void SendUpKeyDown(Handler handler, String viewType) {
		Message m = new Message();
		m.what = 11000;
		Bundle mBundle = new Bundle();
		mBundle.putString("viewType", viewType);
		m.setData(mBundle);
		handler.sendMessage(m);
	}

	public static void SendDownKeyDown(Handler handler, String viewType) {
		Message m = new Message();
		m.what = 11001;
		Bundle mBundle = new Bundle();
		mBundle.putString("viewType", viewType);
		m.setData(mBundle);
		handler.sendMessage(m);
	}

	public static void SendRightKeyDown(Handler handler, String viewType) {
		Message m = new Message();
		m.what = 11003;
		Bundle mBundle = new Bundle();
		mBundle.putString("viewType", viewType);
		m.setData(mBundle);
		handler.sendMessage(m);
	}

	public static void SendLeftKeyDown(Handler handler, String viewType) {
		Message m = new Message();
		m.what = 11002;
		Bundle mBundle = new Bundle();
		mBundle.putString("viewType", viewType);
		m.setData(mBundle);
		handler.sendMessage(m);
	}

	/**
	 * Sends what 9304 with selectTAG, position and tm as ints, under keys of the same names.
	 */
	public static void SendOnPlayMessage(Handler handler, int selectTAG,
			int position, int tm) {
		Message m = new Message();
		m.what = 9304;
		Bundle mBundle = new Bundle();
		mBundle.putInt("selectTAG", selectTAG);
		mBundle.putInt("position", position);
		mBundle.putInt("tm", tm);
		m.setData(mBundle);
		handler.sendMessage(m);
	}

	/**
	 * Sends what 1101 with viewType.
	 */
	public static void SendReadyToParent(Handler handler, String viewType) {
		Message m = new Message();
		m.what = 1101;
		Bundle mBundle = new Bundle();

		mBundle.putString("viewType", viewType);
		m.setData(mBundle);
		handler.sendMessage(m);
	}

	public static String getImageSaveFile(String instr) {
		instr = instr.replace("/", "&not");
		instr = instr.replace(":", "&#58");
		instr = instr.replace(".", "&sdot");
		instr = instr.replace("<", "&lt");
		instr = instr.replace(">", "&gt");
		instr = instr.replace("\\", "_");
		return instr;
	}
	
	/**
	 * The record is sent twice: as separate vid, videoName and videoImgUrl extras, and as a JSON
	 * string stored under value with key cmd, which also carries tag, recseries and rectm.
	 */
	public static void SendInsertFavRecoderBroadcast(Context c, PosterItem item) {
		Intent bIntent = new Intent();
		bIntent.setAction("com.obderix.video.action.ACTION_ADD_FAVRECORD");
		Bundle bundle = new Bundle();
		bundle.putString("vid", item.onSelect);
		bundle.putString("videoName", item.name);
		bundle.putString("videoImgUrl", item.imglink);
		bundle.putString("videoSource", "HiTV");
		bundle.putString("videoAction",
				"com.obderix.hitv.activity.main");
		bundle.putString("videoCallback", "startActivity");

		// If a put throws, the exception is only printed, and the fields added up to that point
		// are still sent.
		JSONObject json = new JSONObject();
		try {
			json.put("name", item.name);
			json.put("url", item.onSelect);
			json.put("imglink", item.imglink);
			json.put("tag", item.tag);
			json.put("recseries", item.recseries);
			json.put("rectm", item.rectm);

		} catch (JSONException e) {
			e.printStackTrace();
		}
		String cmd = json.toString();

		bundle.putString("key", "cmd");
		bundle.putString("value", cmd);

		bIntent.putExtras(bundle);
		// Receivers in apps that were never started still get the broadcast.
		bIntent.setFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
		c.sendBroadcast(bIntent);
	}

	/**
	 * Sends only the videoSource extra, with no vid.
	 */
	public static void SendDelAllFavRecoderBroadcast(Context c) {
		Intent intent = new Intent();
		intent.setAction("com.obderix.video.action.ACTION_CLEAR_FAVRECORD");
		Bundle bundle = new Bundle();
		bundle.putString("videoSource", "HiTV");
		intent.putExtras(bundle);
		intent.setFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
		c.sendBroadcast(intent);
	}

	/**
	 * Identifies the record by item.onSelect as vid, the same value the insert broadcast sends.
	 */
	public static void SendDelFavRecoderBroadcast(Context c, PosterItem item) {
		Intent intent = new Intent();
		intent.setAction("com.obderix.video.action.ACTION_DELETE_FAVRECORD");
		Bundle bundle = new Bundle();
		bundle.putString("vid", item.onSelect);
		bundle.putString("videoSource", "HiTV");
		intent.putExtras(bundle);
		intent.setFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
		c.sendBroadcast(intent);
	}
}
