/*
 * Holds process-wide mutable state as public static fields, such as server base addresses, device
 * identity strings, paging values, logo tables and a menu list, together with static helpers that
 * other code calls directly. The helpers map numeric error codes to localized strings, replace
 * substrings, decode image files with a sample size fitted to a target area, send and fetch data
 * over HTTP, and report external storage space. SendDataToServer reads the device identity fields
 * and errUrlList, so those fields need to be filled in before it runs. Nothing here synchronizes
 * access to the shared fields, and every network helper blocks the calling thread.
 */
package com.obderix.hitv.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.os.StatFs;
import android.util.Log;
import android.view.View;

import com.obderix.factory.XMLClass.MenuXMLItem;
import com.obderix.hitv.activity.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

public class CommonDefine {

	
	public static byte[] v_hmret_1 = {0,0,0};
	public static byte[] v_hmret_2 = {0,0,0};
	public static byte[] v_hmret_3 = {0,0,0};
	public static int MACHINETYPE  = 0;
	public static String UPDATEURL = "http://update.vendor.example/";
	public static String HTTPSITE = "http://video.vendor.example";
	public static String VIDEOCACHEHTTPSITE = "http://video.vendor.example";
	public static String HTTPSITEV2 = "http://video2.vendor.example";
	public static String site = null;
	public static String inface = null;
	public static int catepage = 1;//get relates page
	public static int pageSize = 10;//get relates pagesize
	public static String APPNAME = "HiTV_mvc";
	public static int VIDEORESULT = 100;
	public static int MOUSERESULT = 101;
	public static int rankmode = -1;
	public static int PLAYREC = 120;
	public static int FAVORITE = 121;
	
	public static int cate_c = 0;
	public static String ProductVer = "";
	public static String MACAddress = "";
	public static String Boot = "";
	public static String AppVer = "";
	public static String DevVer = "";
	public static String MSN = "";
	public static String HM = "";
	public static String OS = "";
	public static String ChipSet = "";
	/**
	 * Grows by one entry for each distinct URL passed to SendDataToServer. Nothing in this class
	 * removes entries, so a URL is reported at most once for as long as the list keeps it.
	 */
	public static List<String> errUrlList = new ArrayList<String>();
	
	public static int logovalue  = -1;
	/**
	 * Index-aligned with SiteListStrUrl and MyHiTVPixList, and each of the three has eight
	 * entries. The last key here is an empty string, paired with the eighth logo URI and drawable.
	 */
	public static String [] SiteListStr = {"qiyi","qq","sohu","pptv","letv","youku","xunlei",""};
	public static String [] SiteListStrUrl = {
		"content://com.obderix.hitv.activity/logo/qiyi",
		"content://com.obderix.hitv.activity/logo/qq",
		"content://com.obderix.hitv.activity/logo/sohu",
		"content://com.obderix.hitv.activity/logo/pptv",
		"content://com.obderix.hitv.activity/logo/letv",
		"content://com.obderix.hitv.activity/logo/youku",
		"content://com.obderix.hitv.activity/logo/xunlei",
		"content://com.obderix.hitv.activity/logo/obderix",
	};
	public static boolean  connectToServies = true;
	public static int[] MyHiTVPixList = new int[]{
        R.drawable.qiyi_logo,
        R.drawable.qq_logo,
        R.drawable.sohu_logo,
        R.drawable.pptv_logo,
        R.drawable.letv_logo,
        R.drawable.youku_logo,
        R.drawable.xunlei_logo,
        R.drawable.obderix_logo,
    };
	
	public static List<MenuXMLItem> menulist      = new ArrayList<MenuXMLItem>(); 
	/**
	 * Looks up the string resource for one of nine known codes. Any other code returns null, so
	 * callers must handle null. The context is used only to reach its resources.
	 */
	public static String getErrorString(int errorcode,Context context){
		String errStr = null;
		switch(errorcode){
		case 501:{
			errStr = context.getResources().getString(R.string.xml_error_1).toString();
			break;
		}
		case 502:{
			errStr = context.getResources().getString(R.string.xml_error_2).toString();
			break;
		}
		case 505:{
			errStr = context.getResources().getString(R.string.xml_error_7).toString();
			break;
		}
		case 508:{
			errStr = context.getResources().getString(R.string.xml_error_9).toString();
			break;
		}
		case 510:{
			errStr = context.getResources().getString(R.string.xml_error_10).toString();
			break;
		}
		case 105:{
			errStr = context.getResources().getString(R.string.open_net_error_2).toString();
			break;
		}
		case 10002:{
			errStr = context.getResources().getString(R.string.factory_exception).toString();
			break;
		}
		case 10003:{
			errStr = context.getResources().getString(R.string.factory_err_view).toString();
			break;
		}
		case 10100:{
			errStr = context.getResources().getString(R.string.factory_open_net_error_1).toString();
			break;
		}
		}
		return errStr;
	}
	
	/**
	 * Replaces every occurrence of rFix with rRep, scanning left to right. Example:
	 * StrReplace("a.b.c", ".", "--") finds index 1 and builds "a--b.c", resumes the search at 3,
	 * finds index 4 and builds "a--b--c", then finds nothing from 6 and returns.
	 */
	public static String StrReplace(String rStr,String rFix,String rRep){
		String gRtnStr = rStr;
		int pFound = 0;
		int vLen;
		while(true){
			pFound = rStr.indexOf(rFix, pFound);
				if(pFound==-1){
					return gRtnStr.substring(0,gRtnStr.length());
				}
				vLen = rFix.length();
				gRtnStr = rStr.substring(0,pFound) + rRep + rStr.substring(pFound+vLen); 
			
				//执行下一次替换
				rStr = gRtnStr;
				// Resumes the search just past the inserted text, so a replacement that itself
				// contains rFix is not matched again.
				pFound = pFound + rRep.length();
		}
	}
	/**
	 * Decodes an image file in two passes. The first pass, with inJustDecodeBounds, reads only the
	 * dimensions. The second decodes pixels with an integer inSampleSize that shrinks the longer
	 * side toward the target size. Returns null when the file cannot be decoded or decoding
	 * throws.
	 */
	public static Bitmap createOptionsBitmap(int screenWidth, int screenHeight,
			String dataStr) {
		Bitmap b = null;
		BitmapFactory.Options opt = new BitmapFactory.Options();
		opt.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(dataStr, opt);
		int picWidth = opt.outWidth;
		int picHeight = opt.outHeight;
		opt.inSampleSize = 1;
		if (screenWidth == 0 || screenHeight == 0) {
			// With no target size the aim is a width of about 200 pixels. Example: a
			// 1000-pixel-wide image gives 1000/200 = 5. An image narrower than 200 gives 0, which
			// is raised to 1 so it decodes at full size.
			opt.inSampleSize = picWidth / 200;
			if (opt.inSampleSize < 1){
				opt.inSampleSize = 1;
			}
		} else {
			// Only the longer side is compared, and a square image takes the height branch. The
			// ratio is truncated: a 1920x1080 image for a 1280x720 target gives 1920/1280 = 1, so
			// it decodes at full size, while a 640-wide target gives 3.
			if (picWidth > picHeight) {
				if (picWidth > screenWidth)
					opt.inSampleSize = picWidth / screenWidth;
			} else {
				if (picHeight > screenHeight)
					opt.inSampleSize = picHeight / screenHeight;
			}
		}
		// Must be cleared here, or the second decode would again return only bounds and no bitmap.
		opt.inJustDecodeBounds = false;
		try {
			b = BitmapFactory.decodeFile(dataStr, opt);
		} catch (Exception e) {
			Log.i("CommonDefine ANA",".....pix="+dataStr);
		}
		return b;
	}
	
	/**
	 * Uses the same sampling as the other overload, with the target taken from the view's current
	 * size. A view that has not been laid out yet reports 0, so the 200-pixel fallback applies.
	 */
	public static Bitmap createOptionsBitmap( View view,
			String dataStr) {
		Bitmap b = null;
		BitmapFactory.Options opt = new BitmapFactory.Options();
		opt.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(dataStr, opt);
		int picWidth = opt.outWidth;
		int picHeight = opt.outHeight;
		int screenWidth = view.getWidth();
		int screenHeight = view.getHeight();
		opt.inSampleSize = 1;
		if (screenWidth == 0 || screenHeight == 0) {
			opt.inSampleSize = picWidth / 200;
			if (opt.inSampleSize < 1){
				opt.inSampleSize = 1;
			}
		} else {
			if (picWidth > picHeight) {
				if (picWidth > screenWidth)
					opt.inSampleSize = picWidth / screenWidth;
			} else {
				if (picHeight > screenHeight)
					opt.inSampleSize = picHeight / screenHeight;
			}
		}
		opt.inJustDecodeBounds = false;
		try {
			b = BitmapFactory.decodeFile(dataStr, opt);
		} catch (Exception e) {
			Log.i("CommonDefine ANA",".....pix="+dataStr);
		}
		return b;
	}
	
	/**
	 * Posts a form-encoded error report at most once per distinct URL. If inUrl is already in
	 * errUrlList the method returns at once. Otherwise the URL is recorded before any network
	 * work, so a post that fails is not repeated for that URL.
	 */
	public static void SendDataToServer(int code,String inUrl){
		int     i, len;
		String  url;
		
		len = errUrlList.size();
		if(len > 0) {
			for(i = 0;i < len; i++) {
				url = errUrlList.get(i);
				if(inUrl.equals(url)){
					return;
				}
			}
		}
		errUrlList.add(inUrl);
		url = inUrl;
		String sendSaveHttpSite = "http://stats.vendor.example/st/error";
		
		String errcode = "";
		String urls = URLEncoder.encode(url); 
		String MAC  = URLEncoder.encode(CommonDefine.MACAddress);
		// Only codes 502, 505, 10002 and 10003 get an error tag. Any other code sends an empty
		// error field.
		switch(code){
		case 502:{
			errcode = URLEncoder.encode("2-2");
			break;
		}
		case 505:{
			errcode = URLEncoder.encode("2-7");
			break;
		}
		case 10002:{
			errcode = URLEncoder.encode("3-2");
			break;
		}
		case 10003:{
			errcode = URLEncoder.encode("3-3");
			break;
		}
		}
		
		String DEV = URLEncoder.encode(CommonDefine.DevVer);
		String VER = URLEncoder.encode(CommonDefine.AppVer);
		// Each value is URL-encoded on its own, so the & and = separators between fields stay
		// literal.
		String URLstr = "url="+urls+"&mac="+MAC+"&error="+errcode+"&dev="+DEV+"&ver="+VER;
		URL vsend_url = null;
		try {
			vsend_url = new URL(sendSaveHttpSite);		
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
		HttpURLConnection conn = null;
		
		try {
			conn = (HttpURLConnection) vsend_url.openConnection();
		    // The 3000 ms limit covers connecting only; no read timeout is set.
		    conn.setConnectTimeout(3000);
		    conn.setRequestMethod("POST");
		    conn.setDoInput(true);
	        conn.setDoOutput(true);
	        conn.setRequestProperty("Content-Type","application/x-www-form-urlencoded");
	        // After URL encoding the body is pure ASCII, so its byte count equals its character
	        // count and matches Content-Length.
	        byte[] myData = URLstr.getBytes();
	        conn.setRequestProperty("Content-Length", String.valueOf(myData.length));  
	        conn.connect();
	        OutputStream outStream = conn.getOutputStream();
	        outStream.write(myData);
	        outStream.flush();
	        outStream.close();
	        int responseCode = conn.getResponseCode();
	        // The reply body is read and dropped, and the caller gets no result either way.
	        if(responseCode == HttpURLConnection.HTTP_OK) {
	        	InputStream in = conn.getInputStream();
	        	changeInputStream(in, "UTF-8");
	        }
		
		}  catch (Exception e) {		
			// Any failure is printed and swallowed, and the URL stays in errUrlList.
			e.printStackTrace();
			System.out.println("失败了");
		}  finally {
			if (conn != null) {
				conn.disconnect();
				conn = null;
			}
		}
	}
	
	/**
	 * Reads the stream to its end in 1 KB chunks and decodes all the bytes with the named charset.
	 * Returns null for a null stream or on an I/O error. The stream itself is not closed here.
	 */
	private static String changeInputStream(InputStream inputStream, String encode) {
		String result = null;
		ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
		byte[] data = new byte[1024];
		int len = 0;
		if (inputStream != null) {
			try {
				while ((len = inputStream.read(data)) != -1) {
					outputStream.write(data, 0, len);
				}
				result = new String(outputStream.toByteArray(), encode);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return result;

	}
	
	/**
	 * Reads the stream to its end but keeps only the leading chunks whose running total stays
	 * below 2048 bytes; the later bytes are read and dropped. Example: reads of 1500 and then 600
	 * keep 1500 bytes, since 1500 + 600 = 2100 is not below 2048. A single read of exactly 2048
	 * keeps nothing.
	 */
	public static byte[] readStream(InputStream is) throws Exception {
    	ByteArrayOutputStream outStream = new ByteArrayOutputStream();    
        byte[] buffer = new byte[1024 * 2]; 
        int length = 0;    
        int downloadsize = 0;
        while((length = is.read(buffer)) !=-1) {
        	
        	if((downloadsize+length)<(1024* 2)) {
        		outStream.write(buffer, 0, length);    
        	}
            downloadsize+=length;
        }    
        outStream.close();    
        return outStream.toByteArray();    
    }
	/**
	 * Sends a GET with connect and read timeouts of 2.5 seconds each and returns the body as
	 * filtered by readStream, so at most 2047 bytes. Returns null if the request fails before the
	 * body is read. The return inside finally makes data the result on every path.
	 */
	public static byte[] GetLoaltoServer(String output) {
		URL url = null;
		byte[] data = null;
		try {
			url = new URL(output);			
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
        
		 
		HttpURLConnection conn = null;
		
		try {
			
			conn = (HttpURLConnection) url.openConnection();
			conn.setConnectTimeout(2500);
			conn.setReadTimeout(2500);
			conn.setDoInput(true);
			conn.connect();
			InputStream inStream = conn.getInputStream();
			data = readStream(inStream);
			int responseCode = conn.getResponseCode();
			if(responseCode == HttpURLConnection.HTTP_OK) {
				InputStream in = conn.getInputStream();
				changeInputStream(in, "UTF-8");
				
			}		
		}  catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (conn != null) {
				conn.disconnect();
				conn = null;
			}
			return data;
		}   
	}
	/**
	 * Posts senddata as a form-encoded body. Returns 0 only when the server answers 200 with a
	 * body exactly equal to "ok". Returns -1 for null data, any other status or body, or any
	 * exception, since the return in finally overrides the catch.
	 */
	public static int SendLoaltoServer(String urllink,byte[] senddata) {
		URL vsend_url = null;
		int retval = -1;
		if(senddata == null) {
			return retval;
		}
		try {
			vsend_url = new URL(urllink);		
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
		HttpURLConnection conn = null;
		
		try {
			conn = (HttpURLConnection) vsend_url.openConnection();
	        conn.setConnectTimeout(3000);
	        conn.setRequestMethod("POST");
	        conn.setDoInput(true);
	        conn.setDoOutput(true);
	        conn.setRequestProperty("Content-Type","application/x-www-form-urlencoded");
	        conn.setRequestProperty("Content-Length", String.valueOf(senddata.length));  
	        conn.connect();
	        OutputStream outStream = conn.getOutputStream();
	        outStream.write(senddata);
	        outStream.flush();
	        outStream.close();
	        int responseCode = conn.getResponseCode();
	        if(responseCode == HttpURLConnection.HTTP_OK) {
	        	InputStream in = conn.getInputStream();
	        	String res = changeInputStream(in, "UTF-8");
	        	if(res.equals("ok")) {
	        		retval = 0;
	        	}
	        }
		
		}  catch (Exception e) {		
			e.printStackTrace();
			System.out.println("失败了");
		}  finally {
			if (conn != null) {
				conn.disconnect();
				conn = null;
			}
			return retval;
		}
	}
	
	/**
	 * Fills Sizes[0], Sizes[1] and Sizes[2] with the total, used and free megabytes of the primary
	 * external storage, or with zeros when it is not mounted. Sizes must hold at least three
	 * elements. Free counts only the blocks available to apps.
	 */
	public static void GetStorageSize(String path1,int[] Sizes) {
		float frees;
		float alls;
		
		Environment.getExternalStorageState();
		File path = Environment.getExternalStorageDirectory();

        String pathName = path.getPath(); 
        
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            //取得sdcard文件路径
            StatFs sf = new StatFs(pathName);
            //获取单个数据块的大小(Byte)
            long blockSize = sf.getBlockSize();
            //空闲的数据块的数量
            long freeBlocks = sf.getAvailableBlocks();
            //获取所有数据块数
            long allBlocks = sf.getBlockCount();
            
            // The block product is computed as a long and then widened to float, which may round
            // its low digits. Example: 1,000,000 blocks of 4096 bytes give 4,096,000,000 bytes,
            // which is 3906.25 MB and is stored as 3906 by the int casts below.
            float freeBytes = freeBlocks*blockSize;
            float allBytes = allBlocks*blockSize;
            
            
            frees = freeBytes/1024/1024;
            alls = allBytes/1024/1024;
            
            float use = alls-frees;
            
            Sizes[0] = (int)alls;
            Sizes[1] = (int)use;
            Sizes[2] = (int)frees;
            
        }
        else {
        	Sizes[0] = 0;
        	Sizes[1] = 0;
        	Sizes[2] = 0;
        }
	}
	
	/**
	 * Compares free megabytes on the primary external storage against a tenth of its total.
	 * Example: 8000 MB total and 700 MB free give 700 - 800 = -100, so the result is 0.
	 */
	public static int StorageIsFull(String path2) {
		float frees;
		float alls;
		
		Environment.getExternalStorageState();
		File path = Environment.getExternalStorageDirectory();

        String pathName = path.getPath(); 
        int res = 0;  //1: more than a tenth free, 0: a tenth or less free, 2: not mounted
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            //取得sdcard文件路径
            StatFs sf = new StatFs(pathName);
            //获取单个数据块的大小(Byte)
            long blockSize = sf.getBlockSize();
            //空闲的数据块的数量
            long freeBlocks = sf.getAvailableBlocks();
            //获取所有数据块数
            long allBlocks = sf.getBlockCount();
            
            float freeBytes = freeBlocks*blockSize;
            float allBytes = allBlocks*blockSize;
            
            
            frees = freeBytes/1024/1024;
            alls = allBytes/1024/1024;
            
            float use = (alls/10);
            
            float take = frees-use;
            if(take > 0) {
            	res = 1;
            } else {
            	res = 0;
            }
            
        }
        else {
        	res = 2;
        }
        return res;
	}
	
	

}
