/*
 * Reads and writes a download cache kept behind a content provider in four linked tables:
 * programs, videos tied to a program by PID, files tied to a video by VID, and per-thread download
 * logs tied to a file by FID, plus a separate user-operation log. Every method goes through one
 * static Context that the constructor sets, so an instance must be built with a non-null context
 * before any call does work. Reads build whole trees on the way down: reading a program pulls its
 * videos with QueryVideoListByPID, and that pulls each video's files with QueryFilelistByVID.
 * Inserts check upward first, so a video needs its program row and a download log needs its file
 * row. Exceptions inside the try blocks are logged and swallowed, and most readers then return
 * null.
 */
package com.obderix.hitv.videocache.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.obderix.hitv.videocache.data.cFileData;
import com.obderix.hitv.videocache.data.cFileDownloadLog;
import com.obderix.hitv.videocache.data.cProgramData;
import com.obderix.hitv.videocache.data.cUserOperate;
import com.obderix.hitv.videocache.data.cVideoData;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * All public methods are synchronized on the instance, so two calls exclude each other only when
 * made through the same object, while the context they use is shared by every instance.
 */
public class DLManageOperate {

	/**
	 * Static, so constructing any instance with a non-null context replaces the context used by
	 * all existing instances.
	 */
	private static Context m_context = null;

	public DLManageOperate(Context context) {
		// A null context leaves whatever context an earlier instance stored, so new
		// DLManageOperate(null) still works if one was set before.
		if (null != context) {
			DLManageOperate.m_context = context;
		}
	}

	/**
	 * @Todo : 获取当前时间
	 * @return
	 */
	public synchronized String GetTimestamp() {
		// A new formatter is built on each call, and the method is synchronized as well. The
		// zero-padded, 24-hour pattern in the default time zone gives fixed-width strings, so
		// AddTime values sort by time when compared as text.
		Date          currentTime = new Date();
		SimpleDateFormat formatter           = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		return formatter.format(currentTime);
	}

	/**
	 * @Todo : 查询整个节目列表
	 * @return 节目列表,失败时返回null
	 */
	public synchronized List<cProgramData> QueryList() {
		// Starts as null, so a missing context returns null rather than an empty list, while a
		// null cursor returns an empty list.
		List<cProgramData> list = null;
		try {
			if (null == DLManageOperate.m_context) {
				return list;
			}
			list = new ArrayList<cProgramData>();
			Cursor cursor = DLManageOperate.m_context.getContentResolver()
					.query(DLProvider.URI_PROGRAM_CONTENT, null, null, null, null);
			if (null == cursor) {
				return list;
			} else if (cursor.getCount() <= 0) {
				cursor.close();
				cursor = null;
				return list;
			}
			while (cursor.moveToNext()) {
				cProgramData fdl = new cProgramData();
				// A row that fails to parse closes the cursor and throws, and the catch then
				// discards every program gathered so far and returns null.
				if (true != fdl.Parse(cursor)) {
					cursor.close();
					cursor = null;
					throw new Exception("cFileData Parse fail!");
				}
				// Each program runs one nested video query, and each video runs one file query, so
				// the number of provider calls grows with the total number of videos.
				fdl.m_VideoList = QueryVideoListByPID(fdl.m_ID);
				// A program without videos is deleted and left out of the result, so listing
				// programs also writes to the database. A null video list, meaning the query
				// failed, only leaves the program out.
				if(null == fdl.m_VideoList || fdl.m_VideoList.size() <= 0){//不存在视频,则删除该节目
					if(null != fdl.m_VideoList)
						DeleteProgramByPID(fdl.m_ID);
					continue;
				}
				list.add(fdl);
			}
			cursor.close();
			cursor = null;
		} catch (Exception e) {
			e.printStackTrace();
			list = null;
			Log.e("DLManageOperate", "QueryList Fail");
		}
		return list;
	}
	
	
	/**
	 * @Todo : 插入节目
	 * @param cProgramData pd:插入的节目
	 */
	public synchronized void InsertProgramData(cProgramData pd){
		// A program without an InfoKey, or with an empty one, is ignored, because InfoKey is the
		// only key used to detect duplicates.
		if((null == DLManageOperate.m_context) || (null == pd) || (null == pd.m_InfoKey) || (0 == pd.m_InfoKey.length())){
			return;
		}
		// When a program with this InfoKey already exists, its name, thumbnail and notes are not
		// updated. Only its video list is merged below.
		if(null == QueryProgramByInfoKey(pd.m_InfoKey)){//没有该节目则写入节目
			ContentValues values = new ContentValues();
			values.put("InfoKey", pd.m_InfoKey);
			values.put("ProgramName", pd.m_ProgramName);
			values.put("ThumbnailURL", pd.m_ThumbnailURL);
			values.put("Notes", pd.m_Notes);
			DLManageOperate.m_context.getContentResolver().insert(DLProvider.URI_PROGRAM_CONTENT, values);
		}
		
		if(null != pd.m_VideoList){
		    // The program is read back by InfoKey to learn the row ID the provider assigned, since
		    // the Uri returned by insert is not used.
		    cProgramData pd2 = QueryProgramByInfoKey(pd.m_InfoKey);
		    if(null != pd2)
		    {
		        for(int i=0;i<pd.m_VideoList.size();i++){
		            cVideoData vd = pd.m_VideoList.get(i);
		            // This writes the database ID into the caller's own video objects, so after
		            // the call each video in pd.m_VideoList carries the stored program's ID.
		            vd.m_PID = pd2.m_ID;
		            // InsertVideoData skips any video whose DownloadURL is already stored under
		            // any program, so calling this again with the same list adds nothing.
		            InsertVideoData(vd);
		        }     
		    }   
		}
	}
	
	/**
	 * @Todo : 根据ID查找节目
	 * @param int id:需要查找的节目的id
	 * @return cProgramData 节目
	 */
	public synchronized cProgramData QueryProgramByID(int id){
		cProgramData pd = null;
		try {
			if (null == DLManageOperate.m_context) {
				throw new Exception("QueryProgramByInfoKey param error!");
			}
			// The int ID is passed as a string selection argument. An ID with no matching row
			// yields null, not an exception.
			String StrPID = id+"";
			String selection = "ID =?";
			String[] selectionArgs = { StrPID };
			
			Cursor cursor = DLManageOperate.m_context.getContentResolver().query(DLProvider.URI_PROGRAM_CONTENT,
					null, selection, selectionArgs, null);
			// A null cursor leaves pd null, so the caller sees the same result as for "not found".
			if(null != cursor){
				pd = new cProgramData();
				cursor.moveToFirst();
				// On an empty result, moveToFirst fails and the position does not fall inside [0,
				// count), so null is returned. When several rows match, only the first is used.
				if (cursor.getPosition() >= 0 &&  cursor.getPosition() < cursor.getCount()) {
					if (true != pd.Parse(cursor)) {
						cursor.close();
						cursor = null;
						pd = null;
					}else{
						// A failed video query leaves m_VideoList null but still returns the
						// program, so callers must check the list separately.
						pd.m_VideoList = QueryVideoListByPID(pd.m_ID);
						cursor.close();
						cursor = null;
					}
				}else{
					cursor.close();
					cursor = null;
					pd = null;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			pd = null;
			Log.e("DLManageOperate", "QueryProgramByInfoKey maybe have an error!");
		}
		return pd;
	}
	
	/**
	 * @Todo : 根据id删除节目
	 * @param int iid:需要删除的节目的id
	 */
	public synchronized void DeleteProgramByPID(int iid){
		// Only the program row is deleted. No delete is issued here on the video, file or log
		// tables for this program's ID.
		try {
			if (null == DLManageOperate.m_context) {
				throw new Exception("DeleteProgramByPID param error!");
			}
			String str_id = iid + "";
			String selection = "ID =?";
			String[] selectionArgs = { str_id };

			DLManageOperate.m_context.getContentResolver().delete(DLProvider.URI_PROGRAM_CONTENT, selection,
					selectionArgs);
		} catch (Exception e) {
			e.printStackTrace();
			Log.e("DLManageOperate", "DeleteProgramByPID maybe have an error!");
		}
	}
	
	
	/**
	 * @Todo : 根据InfoKey查找指定的节目
	 * @return 节目,失败时返回null
	 */
	public synchronized cProgramData QueryProgramByInfoKey(String InfoKey){
		cProgramData pd = null;
		try {
			// A null or empty key goes to the catch, which logs an error and returns null.
			// InsertProgramData checks the key first so it never reaches this path.
			if ((null == InfoKey) || (InfoKey.length() <= 0) || (null == DLManageOperate.m_context)) {
				throw new Exception("QueryProgramByInfoKey param error!");
			}
			String selection = "InfoKey =?";
			String[] selectionArgs = { InfoKey };
			
			Cursor cursor = DLManageOperate.m_context.getContentResolver().query(DLProvider.URI_PROGRAM_CONTENT,
					null, selection, selectionArgs, null);
			if(null != cursor){
				pd = new cProgramData();
				cursor.moveToFirst();
				// The same first-row rule as QueryProgramByID applies. The InfoKey lookup also
				// loads the program's videos and their files.
				if (cursor.getPosition() >= 0 &&  cursor.getPosition() < cursor.getCount()) {
					if (true != pd.Parse(cursor)) {
						cursor.close();
						cursor = null;
						pd = null;
					}else{
						pd.m_VideoList = QueryVideoListByPID(pd.m_ID);
						cursor.close();
						cursor = null;
					}
				}else{
					cursor.close();
					cursor = null;
					pd = null;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			pd = null;
			Log.e("DLManageOperate", "QueryProgramByInfoKey maybe have an error!");
		}
		return pd;
	}
	
	
	/**
	 * @Todo : 插入视频文件数据
	 * @return none
	 */
	public synchronized void InsertVideoData(cVideoData vd){
		if((null == vd) || (null == DLManageOperate.m_context)){
			return;
		}
		
		// The parent check goes through QueryProgramByID, which also loads the program's entire
		// video and file tree just to test that the row exists.
		cProgramData pd = QueryProgramByID(vd.m_PID);
		if(null == pd){//不存在该节目
			return;
		}
		// A video without a DownloadURL, or with an empty one, is skipped, and so is a URL already
		// stored anywhere in the video table. DownloadURL therefore acts as a unique key across
		// all programs.
		if((null == vd.m_DownloadURL) || (vd.m_DownloadURL.length() ==0) || (null != QueryVideoByDownloadURL(vd.m_DownloadURL))){
			return;
		}
		
		ContentValues values = new ContentValues();
		values.put("PID", vd.m_PID);
		values.put("ShowName", vd.m_ShowName);
		values.put("DownloadURL", vd.m_DownloadURL);
		// The column names spelled Dwonload must match the provider's schema exactly, since
		// ContentValues keys are column names.
		values.put("State", vd.m_State);
		values.put("DwonloadPercent", vd.m_DwonloadPercent);
		values.put("DwonloadSpeed", vd.m_DwonloadSpeed);
		// AddTime always comes from the clock at insert time. Any value the caller holds is not
		// written.
		String curTime = GetTimestamp();
		values.put("AddTime", curTime);
		values.put("Notes", vd.m_Notes);
		values.put("Notes", vd.m_Notes);
		
		// MediaType is not part of the insert. Only UpdateVideoByID writes it.
		DLManageOperate.m_context.getContentResolver().insert(DLProvider.URI_VIDEO_CONTENT, values);
	}
	
	/**
	 * @Todo : 根据pid查找节目下的视频
	 * @param int pid:节目的id
	 * @return 查找到的所有视频
	 */
	public synchronized List<cVideoData> QueryVideoListByPID(int pid){
		// Returns null on a missing context, a null cursor or a parse failure, and an empty list
		// when the program has no videos. QueryList tells those two cases apart to decide whether
		// to delete the program.
		List<cVideoData> rl = null;
		try {
			if (null == DLManageOperate.m_context) {
				throw new Exception("QueryVideoByID param error!");
			}
			String StrPID = pid+"";
			String selection = "PID =?";
			String[] selectionArgs = { StrPID };
			
			Cursor cursor = DLManageOperate.m_context.getContentResolver().query(DLProvider.URI_VIDEO_CONTENT,
					null, selection, selectionArgs, null);
			if(null != cursor){
				rl = new ArrayList<cVideoData>();
				if(cursor.getCount()<=0){
					cursor.close();
					cursor = null;
				}else{
					while(cursor.moveToNext())
					{
						cVideoData fdl = new cVideoData();
						if(true!=fdl.Parse(cursor))
						{
							// The cursor is closed before the throw, and the catch then turns the
							// whole result into null, even if earlier rows parsed.
							cursor.close();
							throw new Exception("cVideoData Parse fail!");
						}
						// A failed file query only leaves this video's m_FileList null. It does
						// not fail the video list.
						fdl.m_FileList = QueryFilelistByVID(fdl.m_ID);
						rl.add(fdl);
					}
					cursor.close();
					cursor = null;
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
			rl = null;
			Log.e("DLManageOperate", "QueryVideoByID maybe have an error!");
		}
		return rl;
	}
	
	/**
	 * @Todo : 用VID查找视频文件记录
	 * @param int id:视频文件记录的id
	 * @return 查找到的视频文件
	 */
	public synchronized cVideoData QueryVideoByID(int id){
		// Unlike QueryVideoListByPID, this lookup does not fill m_FileList, so callers needing
		// files must call QueryFilelistByVID.
		cVideoData fdl= null;
		try {
			if (null == DLManageOperate.m_context) {
				throw new Exception("QueryVideoByID param error!");
			}
			String StrVID = id+"";
			String selection = "ID =?";
			String[] selectionArgs = { StrVID };
			
			Cursor cursor = DLManageOperate.m_context.getContentResolver().query(DLProvider.URI_VIDEO_CONTENT,
					null, selection, selectionArgs, null);
			if(null != cursor){
				fdl = new cVideoData();
				cursor.moveToFirst();
				if (cursor.getPosition() >= 0 &&  cursor.getPosition() < cursor.getCount()) {
					if (true != fdl.Parse(cursor)) {
						cursor.close();
						cursor = null;
						fdl = null;
					}else{
						cursor.close();
						cursor = null;
					}
				}else{
					cursor.close();
					cursor = null;
					fdl = null;
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
			fdl= null;
			Log.e("DLManageOperate", "QueryVideoByID maybe have an error!");
		}
		return fdl;
	}
	
	/**
	 * @Todo : 用DownloadURL查找视频
	 * @param str:需要查找的视频的URL
	 * @return 查找到的视频
	 */
	public synchronized cVideoData QueryVideoByDownloadURL(String str){
		cVideoData fdl= null;
		try {
			// Only null is rejected, so an empty string is queried as a value. InsertVideoData
			// checks for an empty URL before calling this.
			if ((null == DLManageOperate.m_context) || (null == str)) {
				throw new Exception("QueryVideoByID param error!");
			}
			String selection = "DownloadURL =?";
			String[] selectionArgs = { str };
			
			Cursor cursor = DLManageOperate.m_context.getContentResolver().query(DLProvider.URI_VIDEO_CONTENT,
					null, selection, selectionArgs, null);
			if(null != cursor){
				fdl = new cVideoData();
				cursor.moveToFirst();
				// Only the first matching row is parsed. InsertVideoData keeps URLs unique, so at
				// most one row is expected.
				if (cursor.getPosition() >= 0 &&  cursor.getPosition() < cursor.getCount()) {
					if (true != fdl.Parse(cursor)) {
						cursor.close();
						cursor = null;
						fdl = null;
					}else{
						cursor.close();
						cursor = null;
					}
				}else{
					cursor.close();
					cursor = null;
					fdl = null;
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
			fdl= null;
			Log.e("DLManageOperate", "QueryVideoByID maybe have an error!");
		}
		return fdl;
	}
	
	/**
	 * @Todo : 获取整个视频列表
	 * @return 视频列表
	 */
	public synchronized List<cVideoData> QueryVideoList(){
		// The list is created up front, so every failure path returns an empty list rather than
		// null. Callers cannot tell an error from an empty table.
		List<cVideoData> rl = new ArrayList<cVideoData>();
		try {

			if (null == DLManageOperate.m_context) {
				throw new Exception("QueryVideoList param error!");
			}
			Cursor cursor = DLManageOperate.m_context.getContentResolver().query(DLProvider.URI_VIDEO_CONTENT,
					null, null, null, null);

			if(null != cursor){
				if(cursor.getCount()<=0){
					cursor.close();
					cursor = null;
				}else{
					while(cursor.moveToNext())
					{
						cVideoData fdl = new cVideoData();
						if(true!=fdl.Parse(cursor))
						{
							cursor.close();
							throw new Exception("cVideoData Parse fail!");
						}
						rl.add(fdl);
					}
					cursor.close();
					cursor = null;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			// Clearing drops the rows parsed before the failing one, so a partial list is never
			// returned.
			rl.clear();
			Log.e("DLManageOperate", "QueryVideoList maybe have an error!");
		}
		return rl;
	}
	
	/**
	 * @Todo : 用VID开更新视频文件记录
	 * @param int id:视频文件记录的id
	 * @param cVideoData fl:更新后的视频文件记录
	 * @return none
	 */
	public synchronized void UpdateVideoByID(int id,cVideoData fl){
		try {

			if (null == DLManageOperate.m_context) {
				throw new Exception("UpdateVideoByID param error!");
			}
			if (null == fl) {
				throw new Exception("UpdateVideoByID param error!");
			}
			String strID = id + "";
			String selection = "ID =?";
			String[] selectionArgs = { strID };

			// Only progress, speed, MediaType and State are written. The name, URL and PID stay as
			// inserted. An ID that matches no row changes nothing and reports nothing.
			ContentValues values = new ContentValues();
			values.put("DwonloadPercent", fl.m_DwonloadPercent);
			values.put("DwonloadSpeed", fl.m_DwonloadSpeed);
			values.put("MediaType", fl.m_MediaType);
			values.put("State", fl.m_State);

			DLManageOperate.m_context.getContentResolver().update(DLProvider.URI_VIDEO_CONTENT, values, selection,
					selectionArgs);

		} catch (Exception e) {
			e.printStackTrace();
			Log.e("DLManageOperate", "UpdateVideoByID maybe have an error!");
		}
	}
	
	
	/**
	 * @Todo : 删除视频文件
	 * @param int vid:视频保存记录的id
	 * @return none
	 */
	public synchronized void DeleteVideoByID(int vid){
		try {
			if (null == DLManageOperate.m_context) {
				throw new Exception("DeleteVideoByID param error!");
			}
			String strID = vid + "";
			String selection = "ID =?";
			String[] selectionArgs = { strID };

			// Only the video row goes. Its file rows stay until DeleteFileByVID is called with the
			// same ID.
			DLManageOperate.m_context.getContentResolver().delete(DLProvider.URI_VIDEO_CONTENT, selection,
					selectionArgs);
		} catch (Exception e) {
			e.printStackTrace();
			Log.e("DLManageOperate", "DeleteVideoByID maybe have an error!");
		}

	}
	
	
	/**
	 * @Todo : 保存文件列表
	 * @param int vid:视频id
	 * @param List<cFileData> flist :文件列表
	 * @return none
	 */
	public synchronized void InstallFileList(int vid,List<cFileData> flist){
		// A null or empty list returns before the delete, so the video's existing file rows are
		// kept rather than cleared.
		if ((null == DLManageOperate.m_context) || (null == flist) || (flist.size()==0)) {
			return ;
		}
		// The old rows are deleted first, so after a successful bulkInsert the video has exactly
		// the files in flist; for example, three entries leave three rows for vid.
		DeleteFileByVID(vid);
		ContentValues[] valueslist = new ContentValues[flist.size()];
		ContentValues values = null;
		for(int i=0;i<flist.size();i++){
			cFileData fd = flist.get(i);	
			values = new ContentValues();
			// The vid argument is stored for every row, whatever VID the cFileData objects carry,
			// and no check is made that the video exists.
			values.put("VID", vid);
			
			values.put("DownloadURL", fd.m_DownloadURL);
			values.put("DownloadPath", fd.m_DownloadPath);
			values.put("FileSize", fd.m_FileSize);
			values.put("CompletedSize", fd.m_CompletedSize);
			values.put("State", fd.m_State);
			values.put("StartTime", fd.m_StartTime);
			values.put("RetryCount", fd.m_RetryCount);			
			values.put("Notes", fd.m_Notes);
			
			valueslist[i] = values;
		}
        DLManageOperate.m_context.getContentResolver().bulkInsert(DLProvider.URI_FILE_CONTENT, valueslist);
	}
	
	/**
	 * @Todo : 用FID查找文件记录
	 * @param int fID:文件记录的id
	 * @return 文件记录,查找失败返回null
	 */
	public synchronized cFileData QueryFileByID(int fID){
		cFileData fdl = null;
		Cursor cursor = null;
		try {

			if (null == DLManageOperate.m_context) {
				throw new Exception("QueryFileByID param error!");
			}
			String strID = fID + "";
			String selection = "ID =?";
			String[] selectionArgs = { strID };

			cursor = DLManageOperate.m_context.getContentResolver().query(DLProvider.URI_FILE_CONTENT,
					null, selection, selectionArgs, null);
			if(null != cursor){
				// An empty result returns null here, before the position check below is reached.
				if(cursor.getCount()==0){
					cursor.close();
					cursor = null;
				}else{
					fdl = new cFileData();
					cursor.moveToFirst();
					if (cursor.getPosition() >= 0 &&  cursor.getPosition() < cursor.getCount()) {
						if (true != fdl.Parse(cursor)) {
							cursor.close();
							cursor = null;
							fdl = null;
						}else{
							cursor.close();
							cursor = null;
						}
					}else{
						cursor.close();
						cursor = null;
						fdl = null;
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			fdl= null;
			Log.e("DLManageOperate", "QueryFileByID maybe have an error!");
		}
		return fdl;
		
	}
	
	/**
	 * @Todo : 获取视频包含的所有文件列表
	 * @param int vid:视频id
	 * @return  列表
	 */
	public synchronized List<cFileData> QueryFilelistByVID(int vid){
		List<cFileData> rl = null;
		Cursor cursor = null;
		try {

			if (null == DLManageOperate.m_context) {
				throw new Exception("QueryFilelistByVID param error!");
			}
			String strID = vid + "";
			String selection = "VID =?";
			String[] selectionArgs = { strID };

			cursor = DLManageOperate.m_context.getContentResolver().query(DLProvider.URI_FILE_CONTENT,
					null, selection, selectionArgs, null);

			// Returns an empty list when no file matches, and null when the query or any row's
			// parse fails.
			rl = new ArrayList<cFileData>();
			while(cursor.moveToNext())
			{
				cFileData fdl = new cFileData();
				if(true!=fdl.Parse(cursor))
				{
					cursor.close();
					throw new Exception("cFileData Parse fail!");
				}
				rl.add(fdl);
			}
			cursor.close();

		} catch (Exception e) {
			e.printStackTrace();
			rl = null;
			Log.e("DLManageOperate", "QueryFilelistByVID maybe have an error!");
		}
		return rl;

	}
	
	/**
	 * @Todo : 用FID开更新文件记录
	 * @param int id:文件记录的id
	 * @param cFileData fl:更新后的文件记录
	 * @return none
	 */
	public synchronized void UpdateFileByID(int id,cFileData fl){
		try {

			if (null == DLManageOperate.m_context) {
				throw new Exception("UpdateFileByID param error!");
			}
			if (null == fl) {
				throw new Exception("UpdateFileByID param error!");
			}
			String strID = id + "";
			String selection = "ID =?";
			String[] selectionArgs = { strID };

			ContentValues values = new ContentValues();
			values.put("FileSize", fl.m_FileSize);
			values.put("CompletedSize", fl.m_CompletedSize);
			values.put("State", fl.m_State);
			values.put("StartTime", fl.m_StartTime);
			values.put("RetryCount", fl.m_RetryCount);
			// Besides progress fields, this rewrites DownloadURL and Error. DownloadPath and VID
			// keep their inserted values.
			values.put("DownloadURL", fl.m_DownloadURL);
			values.put("Error", fl.m_Error);
			
			DLManageOperate.m_context.getContentResolver().update(DLProvider.URI_FILE_CONTENT, values, selection,
					selectionArgs);

		} catch (Exception e) {
			e.printStackTrace();
			Log.e("DLManageOperate", "UpdateDLFileLog maybe have an error!");
		}
	}
	
	
	/**
	 * @Todo : 根据vid删除文件
	 * @param int vid:视频id
	 * @return none
	 */
	public synchronized void DeleteFileByVID(int vid){
		try {
			if (null == DLManageOperate.m_context) {
				throw new Exception("DeleteFileByVID param error!");
			}
			String strID = vid + "";
			String selection = "VID =?";
			String[] selectionArgs = { strID };

			// Removes every file row of the video. InstallFileList relies on this to replace a
			// file list.
			DLManageOperate.m_context.getContentResolver().delete(DLProvider.URI_FILE_CONTENT, selection,
					selectionArgs);
		} catch (Exception e) {
			e.printStackTrace();
			Log.e("DLManageOperate", "DeleteFileByVID maybe have an error!");
		}

	}
	
	
	/**
	 * @Todo : 插入一条文件下载记录
	 * @param log
	 * @return none
	 */
	public synchronized void InsertDLFileLog(cFileDownloadLog log) {
		try {
			ContentValues values = new ContentValues();

			if ((null == DLManageOperate.m_context) || (null == log)) {
				throw new Exception("InsertDLFileLog param error!");
			}
			// A log is stored only for an existing file row. Otherwise the exception is logged and
			// nothing is inserted.
			cFileData fd = QueryFileByID(log.m_FID);
			if (null == fd) {
				throw new Exception("InsertDLFileLog param error!");
			}
			// One row records the length downloaded by one thread for one file, so a file
			// downloaded by several threads gets several rows under the same FID.
			values.put("FID", log.m_FID);
			values.put("ThreadID", log.m_ThreadID);
			values.put("DownLength", log.m_DownLength);

			DLManageOperate.m_context.getContentResolver().insert(DLProvider.URI_DOWNLOAD_LOG_CONTENT, values);
		} catch (Exception e) {
			e.printStackTrace();
			Log.e("DLManageOperate", "InsertDLFileLog maybe have an error!");
		}
	}
	
	/**
	 * @Todo : 用FID查找文件下载记录
	 * @param int fid:文件记录的id
	 * @return 文件下载记录列表
	 */
	public synchronized List<cFileDownloadLog> QueryDLFileLogByFID(int fid) {
		List<cFileDownloadLog> rl = null;
		Cursor cursor = null;
		try {

			if (null == DLManageOperate.m_context) {
				throw new Exception("QueryDLFileLogByFID param error!");
			}
			String strID = fid + "";
			String selection = "FID =?";
			String[] selectionArgs = { strID };

			cursor = DLManageOperate.m_context.getContentResolver().query(DLProvider.URI_DOWNLOAD_LOG_CONTENT,
					null, selection, selectionArgs, null);

			// An empty list means the file has no logs yet, and null means the read failed.
			rl = new ArrayList<cFileDownloadLog>();
			while(cursor.moveToNext())
			{
				cFileDownloadLog fdl = new cFileDownloadLog();
				if(true!=fdl.Parse(cursor))
				{
					cursor.close();
					throw new Exception("cFileDownloadLog Parse fail!");
				}
				rl.add(fdl);
			}
			cursor.close();

		} catch (Exception e) {
			e.printStackTrace();
			rl = null;
			Log.e("DLManageOperate", "QueryDLFileLogByFID maybe have an error!");
		}
		return rl;
	}
	
	
	/**
	 * @Todo : 更新文件下载记录
	 * @param int id:文件下载记录ID
	 * @param fdl:文件下载记录
	 * @return none
	 */
	public synchronized void UpdateDLFileLogByID(int id,cFileDownloadLog fdl) {
		try {

			if (null == DLManageOperate.m_context) {
				throw new Exception("QueryFilelistByVID param error!");
			}
			if (null == fdl) {
				throw new Exception("QueryFilelistByVID param error!");
			}
			String strID = id + "";
			// Rows are matched by the log's own ID, not by FID, so only that thread's row changes.
			String selection = "ID =?";
			String[] selectionArgs = { strID };

			ContentValues values = new ContentValues();
			values.put("ThreadID", fdl.m_ThreadID);
			values.put("DownLength", fdl.m_DownLength);

			DLManageOperate.m_context.getContentResolver().update(DLProvider.URI_DOWNLOAD_LOG_CONTENT, values, selection,
					selectionArgs);

		} catch (Exception e) {
			e.printStackTrace();
			Log.e("DLManageOperate", "UpdateDLFileLog maybe have an error!");
		}
	}
	
	/**
	 * @Todo : 删除一条文件下载记录
	 * @param int fid:文件记录的id
	 * @return none
	 */
	public synchronized void DeleteDLFileLogByFID(int fid){
		try {
			if (null == DLManageOperate.m_context) {
				throw new Exception("DeleteDLFileLogByFID param error!");
			}
			String strID = fid + "";
			String selection = "FID =?";
			String[] selectionArgs = { strID };

			// Deletes every thread's log for the file at once.
			DLManageOperate.m_context.getContentResolver().delete(DLProvider.URI_DOWNLOAD_LOG_CONTENT, selection,
					selectionArgs);
		} catch (Exception e) {
			e.printStackTrace();
			Log.e("DLManageOperate", "DeleteDLFileLogByFID maybe have an error!");
		}

	}
	
	/**
	 * @Todo : 查询用户操作数据列表
	 * @return 用户操作数据列表
	 */
	public synchronized List<cUserOperate> QueryUserOperateList() {
		List<cUserOperate> list = null;
		try {
			// The list is created before the context check, so a missing context gives an empty
			// list here, unlike QueryList, which returns null in that case.
			list = new ArrayList<cUserOperate>();
			if (null == DLManageOperate.m_context) {
				return list;
			}

			Cursor cursor = DLManageOperate.m_context.getContentResolver().query(DLProvider.URI_USER_OPERATE_CONTENT,
					null, null, null, null);
			if (null == cursor) {
				return list;
			} else if (cursor.getCount() <= 0) {
				cursor.close();
				cursor = null;
				return list;
			}
			while (cursor.moveToNext()) {
				cUserOperate us = new cUserOperate();
				// A parse failure closes the cursor and throws, and the catch replaces the
				// collected rows with null.
				if (true != us.Parse(cursor)) {
					cursor.close();
					cursor = null;
					throw new Exception("cUserOperate Parse fail!");
				}
				list.add(us);
			}
			cursor.close();
			cursor = null;
		} catch (Exception e) {
			e.printStackTrace();
			list = null;
			Log.e("DLManageOperate", "QueryUserOperateList Fail");
		}
		return list;
	}
	
	
	/**
	 * @Todo : 插入一条用户操作日志
	 * @param cUserOperate uo : 需要保存的用户操作
	 * @return none
	 */
	public synchronized void InsertUserOperate(cUserOperate uo) {
		try {
			ContentValues values = new ContentValues();

			if ((null == DLManageOperate.m_context) || (null == uo)) {
				throw new Exception("InsertUserOperate param error!");
			}
			values.put("Operate", uo.m_operate);
			values.put("VID", uo.m_vid);
			// AddTime is stamped here from the current clock. No check is made that the VID refers
			// to an existing video.
			String curTime = GetTimestamp();
			
			values.put("AddTime", curTime);

			DLManageOperate.m_context.getContentResolver().insert(DLProvider.URI_USER_OPERATE_CONTENT, values);
		} catch (Exception e) {
			e.printStackTrace();
			Log.e("DLManageOperate", "InsertUserOperate maybe have an error!");
		}
	}
	
	/**
	 * @Todo : 根据id删除一条用户操作记录
	 * @param int id:需要删除的用户操作记录的id
	 * @return none
	 */
	public synchronized void DeleteUserOperateByID(int id){
		try {
			if (null == DLManageOperate.m_context) {
				throw new Exception("DeleteUserOperateByID param error!");
			}
			String str_id = id + "";
			String selection = "ID =?";
			String[] selectionArgs = { str_id };

			// An ID that matches no row deletes nothing and raises no error.
			DLManageOperate.m_context.getContentResolver().delete(DLProvider.URI_USER_OPERATE_CONTENT, selection,
					selectionArgs);
		} catch (Exception e) {
			e.printStackTrace();
			Log.e("DLManageOperate", "DeleteUserOperateByID maybe have an error!");
		}
	}
}
