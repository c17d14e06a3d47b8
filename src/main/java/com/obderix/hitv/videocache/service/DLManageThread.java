/*
 * Runs the background download manager. A loop wakes every second, applies user requests queued in
 * the DLManageOperate database, and starts or stops DLVideoThread workers in the m_TGDLVideo group
 * so that one download stays running. Workers report back through the handler, which routes each
 * message to the sending thread or to DelOneTask. Most methods are synchronized on this object, so
 * the loop and handler-driven deletes do not interleave.
 */
package com.obderix.hitv.videocache.service;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.obderix.hitv.comclass.ConnectionDetector;
import com.obderix.hitv.util.CommonDefine;
import com.obderix.hitv.videocache.data.cFileData;
import com.obderix.hitv.videocache.data.cUserOperate;
import com.obderix.hitv.videocache.data.cVideoData;
import com.obderix.hitv.videocache.db.DLManageOperate;

import java.io.File;
import java.util.List;

public class DLManageThread extends Thread {
	private Context m_context = null;
	private ThreadGroup m_TGDLVideo = null;
	/**
	 * This field is static, so every DLManageThread shares one network group, which the first
	 * instance creates. Stop interrupts it too.
	 */
	private static ThreadGroup m_TGNet = null;
	private Boolean m_ThreadDisabel = false;
	private Boolean m_Downloading = true;
	private long m_cleantime = 0;
	/**
	 * The handler is created with the default constructor while DLManageService.onCreate builds
	 * this object. Its messages are therefore handled on the service's main thread, not on this
	 * worker thread.
	 */
	private Handler m_downloadehander = new Handler(){
		@Override
		public void handleMessage(Message msg){
			Bundle b = msg.getData();
			DownloadMSG data = (DownloadMSG)b.getSerializable("download_msg_key");
			DLVideoThread thread = data.m_thread;
			if(data.m_thread == null) {
				return;
			}
			switch(data.m_type){
			case DOWNLOAD_MSG_POS:
				thread.RecvPosMSG(data);
				break;
			case DOWNLOAD_MSG_FINISH:
				thread.RecvFinishMSG(data);
				break;
			case DOWNLOAD_MSG_ERROR:
				thread.RecvErrorMSG(data);
				break;
			case DOWNLOAD_MSG_BREAK:
				thread.RecvBreakMSG(data);
				break;
			// A delete request posted by a worker is carried out the same way as a user delete,
			// under this object's lock.
			case MANAGE_MSG_DELETE:
				DelOneTask(data.m_vid);
				break;
			default:
				break;
			}
		}
	};

	public DLManageThread(Context context) {
		super();
		m_context = context;
		m_TGDLVideo = new ThreadGroup("DLManageThread_DLVideoThreadGroup");
		if( m_TGNet==null ) {
			m_TGNet = new ThreadGroup("DLManageThread_NETThreadGroup");
		}
	}
	
	static public ThreadGroup GetNetThreadGroup() {
		return m_TGNet;
	}

	@Override
	public void run() {
		try {
			if(m_context == null) {
				throw new Exception("m_context is null!");
			}
			// Each pass first applies queued user operations, then checks that a download is
			// running.
			while (!m_ThreadDisabel) {
				CheckUserOperate();
				CheckDownloadTask();
				Thread.sleep(1000);
			}
			QuitAllTask();
		} catch (Exception e) {
			e.printStackTrace();
			Log.i("DLManageThread","DLManageThread maybe have an error!");
		}
	}
	
	/**
	 * Codes 1 to 4 mean pause, start, delete one and delete all. Each row is deleted after
	 * handling whatever its code, so unknown codes are dropped.
	 */
	synchronized private void CheckUserOperate() {
		DLManageOperate muo = new DLManageOperate(m_context);
		List<cUserOperate> lst = muo.QueryUserOperateList();
		for (int index = 0; index < lst.size(); index++) {
			cUserOperate CurData = lst.get(index);
			switch(CurData.m_operate) {
			case 1:
				PauseOneTask(CurData.m_vid);
				break;
			case 2:
				AppendOneTask(CurData.m_vid);
				break;
			case 3:
				DelOneTask(CurData.m_vid);
				break;
			case 4:
				DelALLTask();
				break;
			default:break;	
			}
			muo.DeleteUserOperateByID(CurData.m_ID);
		}
	}

	/**
	 * While downloading is enabled: with no active thread, the next queued video is started; with
	 * more than one, QuitOutTask trims the extras.
	 */
	synchronized void CheckDownloadTask(){

		if (m_Downloading) {
			if (1 > m_TGDLVideo.activeCount()) {
				AppendOneTask(-1);
			}else if(1 < m_TGDLVideo.activeCount()){
				QuitOutTask();
			}
		} else {
			QuitAllTask();
		}
	}

	synchronized void QuitAllTask() {
		if( m_TGDLVideo.activeCount()>0 ) {
			DLVideoThread[] thrds = new DLVideoThread[m_TGDLVideo.activeCount()];
			m_TGDLVideo.enumerate(thrds);
			for(DLVideoThread t : thrds) {
				if( t!=null ) {
					t.MyQuit();
				}
			}
		}
	}
	
	/**
	 * Runs at most once per 5000 ms, timed by m_cleantime, which AppendOneTask also sets so that
	 * threads just told to quit have time to end. All but the last enumerated thread get MyQuit;
	 * for example, with 3 active threads, the first 2 are told to quit.
	 */
	synchronized void QuitOutTask() {
		long now = System.currentTimeMillis();
		if( m_TGDLVideo.activeCount() > 1  && (now-m_cleantime>=5000) ) {
			DLVideoThread[] thrds = new DLVideoThread[m_TGDLVideo.activeCount()];
			m_TGDLVideo.enumerate(thrds);
			int num = m_TGDLVideo.activeCount()-1;
			for(int index=0; index<num; index++) {
				if( thrds[index]!=null ) {
					thrds[index].MyQuit();
				}
			}
			m_cleantime = now;
		}
	}
	
	/**
	 * The run loop ends once it sees the flag, and both thread groups are interrupted.
	 */
	synchronized void Stop(){
		m_ThreadDisabel = true;
		m_TGDLVideo.interrupt();
		m_TGNet.interrupt();
	}

	/**
	 * Linear search of the live download threads by video ID, skipping null slots left by
	 * enumerate. A null result means the video is not being downloaded.
	 */
	synchronized DLVideoThread GetOneDownloadTaskByID(int vid){
		DLVideoThread video_thread = null;
		DLVideoThread[] thrds = new DLVideoThread[m_TGDLVideo.activeCount()];
		m_TGDLVideo.enumerate(thrds);
		int num = m_TGDLVideo.activeCount();
		for(int index=0; index<num; index++) {
			if( thrds[index]!=null ){
				if(vid == thrds[index].GetDownloadVideoData().m_ID ) {
					video_thread = thrds[index];
					break;
				}				
			}
		}
		if(video_thread != null) {
			Log.i("DLManageThread","WXLOG vid= "+vid+"       is downloading..............");
		}
		return video_thread;
	}
	
	/**
	 * A vid of -1 picks the first idle video in state 2, or else in state 1; any other vid is
	 * loaded by ID. Nothing starts without a network, with free space at 50 or below, with no
	 * matching video, or when that video already has a thread.
	 */
	synchronized void AppendOneTask(int vid){
		DLManageOperate mdo = new DLManageOperate(m_context);
		if(!getActiveNetwork()) {
			Log.e("DLManageThread", "Network is not Active!!!");
		} else if(!getFreeDiskSpace()) {
			Log.e("DLManageThread", "Out of disk space!!!");
		} else{
			cVideoData task = null;
			if(-1 == vid) {
				task = GetOneVideoData(2);
				if(task == null) {
					task = GetOneVideoData(1);
				}
			}else {
				task = mdo.QueryVideoByID(vid);
			}
			if(task != null) {
				if(null == GetOneDownloadTaskByID(task.m_ID)){
					String name = "Video_ID_" + task.m_ID;			
					// stop every running download before starting the new one
					if(m_TGDLVideo.activeCount() >= 1){
						int num = m_TGDLVideo.activeCount();
						DLVideoThread[] thrds = new DLVideoThread[m_TGDLVideo.activeCount()];
						num = m_TGDLVideo.enumerate(thrds);
						for(int index=0; index<num; index++) {
							if( thrds[index]!=null ) {
								thrds[index].MyQuit();
							}
						}
						m_cleantime = System.currentTimeMillis();
					}
					DLVideoThread thread = new DLVideoThread(m_TGDLVideo, m_downloadehander, m_context, name, task);
					thread.start();
				}
			}
		}
	}
	
	/**
	 * Returns the first video, in QueryVideoList order, that has the given state and no running
	 * thread, or null if there is none.
	 */
	synchronized cVideoData GetOneVideoData(int State) {
		cVideoData task_data = null;
		DLManageOperate mdo = new DLManageOperate(m_context);
		List<cVideoData> lst = mdo.QueryVideoList();
		for(int index=0; index<lst.size(); index++) {
			cVideoData cur = lst.get(index);
			if( cur.m_State==State ){
				if(null == GetOneDownloadTaskByID(cur.m_ID)){
					task_data = cur;
					break;
				}
			}
		}
		return task_data;
	}
	
	/**
	 * A running download is paused by its own thread; otherwise only the stored state is set to 0.
	 */
	synchronized private void PauseOneTask(int vid) {
		DLVideoThread thrd = GetOneDownloadTaskByID(vid);
		if( thrd != null ) {
			Log.i("DLManageThread","WXLOG PauseOneTask thread.MyPause!!!");
			thrd.MyPause();
		}else{
			DLManageOperate mdo = new DLManageOperate(m_context);
			cVideoData Task = mdo.QueryVideoByID(vid);
			if(Task != null) {
				Task.m_State = 0;
				mdo.UpdateVideoByID(Task.m_ID, Task);
			}
		}
	}
	
	synchronized private void DelALLTask() {
		DLManageOperate mdo = new DLManageOperate(m_context);
		List<cVideoData> lst = mdo.QueryVideoList();
		for(int index=0; index<lst.size(); index++) {
			DelOneTask(lst.get(index).m_ID);
		}
	}
	
	/**
	 * A running task is handed to its thread through MyDel. Otherwise this method removes, in
	 * order, the file log rows, the file rows, the download directory and finally the video row.
	 */
	synchronized private void DelOneTask(int vid) {
		DLVideoThread thread = GetOneDownloadTaskByID(vid);
		if(null != thread){
			DelThreadGroupTask(thread);
		} else {
			DLManageOperate mdo = new DLManageOperate(m_context);
			cVideoData Task = mdo.QueryVideoByID(vid);
			if(Task != null) {
				for (int index_file = 0; index_file < Task.m_FileList.size(); index_file++){
					cFileData cur_filedata = Task.m_FileList.get(index_file);
					mdo.DeleteDLFileLogByFID(cur_filedata.m_ID);
				}
				mdo.DeleteFileByVID(Task.m_ID);
				if(Task.GetDownloadDirectory() != null) {
					File dFile = new File(Task.GetDownloadDirectory());
					DeleteFile(dFile);
				}
				mdo.DeleteVideoByID(Task.m_ID);
			}
		}
	}
	
	private void DelThreadGroupTask(DLVideoThread thread) {
		if( thread!=null ) {
			thread.MyDel();
		}
	}
	
	 private boolean getActiveNetwork() {
		 ConnectionDetector cd = new ConnectionDetector(m_context);
	     return cd.isConnectingToInternet();
	}
	 
	private boolean getFreeDiskSpace() {
		 Boolean isFreeDiskSpace = false;
		 int size[] = {0,0,0};
		 // size[2] starts at 0, so if GetStorageSize leaves it untouched, the check counts as no
		 // free space.
		 CommonDefine.GetStorageSize("/mnt/sdcard/", size);
		 if(size[2] > 50) {
			 isFreeDiskSpace = true;
		 }
		 return isFreeDiskSpace;
	}
	
	/**
	 * Deletes depth-first, because File.delete fails on a non-empty directory, so a directory's
	 * contents go before the directory itself. Errors are only logged.
	 */
	synchronized private void DeleteFile(File file){
		try		{
			if (file.exists()) {
				if (file.isFile()) {
					file.delete();
				} else if (file.isDirectory()) {
					File files[] = file.listFiles();
					for (int i = 0; i < files.length; i++) {
						DeleteFile(files[i]);
					}
				}
				file.delete();
			}
		}catch (Exception e) {
			e.printStackTrace();
			Log.e("DLManageThread","DeleteDirectory "+file.getName()+"fail!");
		}
	}
	
}
