/*
 * Runs one video's download as a polling state machine on its own thread. It first turns the video
 * URL into a file list: the segments of a parsed playlist, or the URL itself as one file. It
 * stores that list in the database, then downloads the files one at a time through a
 * SingleDownloadThread, saving progress, speed and per-thread logs as it goes. The downloader
 * reports back through the Recv*MSG methods, and MyQuit, MyPause and MyDel force STATE_OVER from
 * outside. The run loop acts on m_State every 500 ms until ByStateVideoOver sets m_ThreadDisabel.
 */
package com.obderix.hitv.videocache.service;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.obderix.hitv.comclass.ConnectionDetector;
import com.obderix.hitv.videocache.data.cFileData;
import com.obderix.hitv.videocache.data.cFileDownloadLog;
import com.obderix.hitv.videocache.data.cVideoData;
import com.obderix.hitv.videocache.db.DLManageOperate;
import com.obderix.hitv.videocache.m3u8.LocalHLSItem;
import com.obderix.hitv.videocache.m3u8.M3U8Parser;
import com.obderix.hitv.videocache.network.SingleDownloadThread;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class DLVideoThread extends Thread {
    public String TAG = DLVideoThread.class.getSimpleName();
    private Context m_context = null;

    /**
     * Receives DownloadMSG notifications built by sendMessage; when null, those notifications are
     * dropped.
     */
    private Handler m_hander = null;
    /**
     * Set only by ByStateVideoOver once the downloader has stopped; run reads it under the object
     * lock and leaves its loop.
     */
    private boolean m_ThreadDisabel = false;
    /**
     * Set by MyPause and MyDel; ByStateVideoOver reads them to decide whether the video is marked
     * paused, deleted or finished.
     */
    private boolean m_pasue = false;
    private boolean m_del = false;

    private cVideoData m_DownloadVideo;//selected data
    /**
     * The file now being downloaded, or null between files; the Recv*MSG handlers ignore messages
     * whose file id differs from this one's.
     */
    private cFileData m_DownloadFile = null;
    private M3U8Parser m_m3u8Parser = null;
    /**
     * A null value makes the next STATE_FILE_DOWNLOAD pass start a new downloader for
     * m_DownloadFile.
     */
    private SingleDownloadThread m_FileDownloader = null;

    private long m_idleTime = 0;
    /**
     * Time of the last speed sample, with m_DownloadByte holding the bytes counted since then;
     * GetDownloadSpeed divides one by the other and resets both.
     */
    private long m_Downloadtm = 0;
    private int m_DownloadByte = 0;
    /**
     * Recent speed samples; GetDownloadSpeed keeps at most 11 and averages them.
     */
    private List<Integer> m_DownloadSpeed = new ArrayList<Integer>();
    /**
     * Error text handed to DLManageErr when STATE_FILE_ERROR is processed.
     */
    private String m_error = "";

    private VIDEO_STATE             m_State = VIDEO_STATE.STATE_M3U8;

    private enum VIDEO_STATE {
        STATE_M3U8,
        STATE_FILE_BEGIN,
        STATE_FILE_DOWNLOAD,
        STATE_FILE_FINISH,
        STATE_FILE_ERROR,
        STATE_VIDEO_REM3U8,
        STATE_OVER,
    }

    /**
     * Loads the video's stored file list first. If rows already exist, the playlist was parsed
     * before, so the download resumes at STATE_FILE_BEGIN. Otherwise it starts at STATE_M3U8. The
     * video is written back with state 2 and zero speed.
     */
    public DLVideoThread(ThreadGroup group, Handler hander, Context context, String thread_name, cVideoData data) {
        super(group, thread_name);
        m_hander = hander;
        m_DownloadVideo = data;
        m_context = context;
        m_pasue = false;
        m_del = false;
        m_ThreadDisabel = false;

        m_idleTime = System.currentTimeMillis();

        m_DownloadFile = null;
        m_m3u8Parser = null;
        m_FileDownloader = null;

        DLManageOperate dOperate = new DLManageOperate(m_context);
        m_DownloadVideo.m_FileList = dOperate.QueryFilelistByVID(m_DownloadVideo.m_ID);
        if(m_DownloadVideo.m_FileList.size() > 0){
            m_State = VIDEO_STATE.STATE_FILE_BEGIN;
        }else{
            m_State = VIDEO_STATE.STATE_M3U8;
        }
        m_DownloadVideo.m_State = 2;///< start download
        m_DownloadSpeed.clear();
        m_DownloadVideo.m_DwonloadSpeed = 0;

        UpdateVideoData();

    }
    public cVideoData GetDownloadVideoData(){
        return m_DownloadVideo;
    }
    private void UpdateVideoData(){
        DLManageOperate dOperate = new DLManageOperate(m_context);
        dOperate.UpdateVideoByID(m_DownloadVideo.m_ID, m_DownloadVideo);
    }

    /**
     * Looks up the log entry for threadId and sets its length to pos. The growth is added to the
     * bytes counted since the last speed sample, e.g. a stored 4000 and a pos of 6500 add 2500.
     */
    private void UpdateDLFileLog(int threadId, int pos){
        cFileDownloadLog DownLog = null;
        if((m_DownloadFile != null) && (m_FileDownloader != null)){
            m_DownloadFile.m_CompletedSize = m_FileDownloader.GetDownloadSize();
            m_DownloadFile.m_FileSize      = m_FileDownloader.GetFileSize();
        }
        for(int i=0; i<m_DownloadFile.m_fileDownloadLogs.size(); i++){
            DownLog = m_DownloadFile.m_fileDownloadLogs.get(i);
            // DownLog is reset on every miss, so after the loop a null value means no entry
            // matched threadId.
            if((DownLog == null) || (DownLog.m_ThreadID != threadId)){
                DownLog = null;
                continue;
            }
            // Only forward movement is counted; a position that goes backwards updates the entry
            // but does not lower the byte counter.
            if((pos - DownLog.m_DownLength) > 0) {
                m_DownloadByte += (pos - DownLog.m_DownLength);
            }
            DownLog.m_DownLength = pos;
            break;
        }
        // No entry for this thread yet: all pos bytes count as new. The list is reloaded from the
        // database so the new entry carries the id that SyncDLFileLog later updates by.
        if(DownLog == null){
            DLManageOperate dMOperate = new DLManageOperate(m_context);
            DownLog = new cFileDownloadLog();
            DownLog.m_FID = m_DownloadFile.m_ID;
            DownLog.m_ThreadID = threadId;
            DownLog.m_DownLength = pos;
            m_DownloadByte +=pos;
            dMOperate.InsertDLFileLog(DownLog);
            m_DownloadFile.m_fileDownloadLogs = dMOperate.QueryDLFileLogByFID(m_DownloadFile.m_ID);
        }
    }
    /**
     * Writes every in-memory log entry of the current file back by its id; m_DownloadFile must be
     * non-null here.
     */
    public void SyncDLFileLog(){
        DLManageOperate dMOperate = new DLManageOperate(m_context);
        for(int i=0; i<m_DownloadFile.m_fileDownloadLogs.size(); i++){
            cFileDownloadLog DownLog = m_DownloadFile.m_fileDownloadLogs.get(i);
            dMOperate.UpdateDLFileLogByID(DownLog.m_ID, DownLog);
        }
    }
    
    /**
     * Only forces STATE_OVER; with neither flag set, ByStateVideoOver takes its normal path and
     * marks the video finished or not from its files.
     */
    public synchronized void MyQuit() {
        if(m_FileDownloader != null)
            m_FileDownloader.MyStop();
        SetSate(VIDEO_STATE.STATE_OVER);
    }

    public synchronized void MyPause() {
        if(m_FileDownloader != null)
            m_FileDownloader.MyStop();
        SetSate(VIDEO_STATE.STATE_OVER);
        // The flag is set after the state change, but ByStateVideoOver only reads it on a later
        // loop pass, once the downloader has stopped.
        m_pasue = true;
    }

    public synchronized void MyDel() {
        if(m_FileDownloader != null)
            m_FileDownloader.MyStop();
        SetSate(VIDEO_STATE.STATE_OVER);
        m_del = true;
    }

    /**
     * STATE_OVER is final. A finish or error message that arrives after a quit, pause or delete
     * cannot start the video again.
     */
    private synchronized void SetSate(VIDEO_STATE state){
        if(m_State != VIDEO_STATE.STATE_OVER)
            m_State = state;
    }

    private void ShowIdleBegin(){
        m_idleTime = System.currentTimeMillis();
    }
    private void ShowIdleExit(VIDEO_STATE state){

        long tm = System.currentTimeMillis();
        Log.i(TAG, "ShowIdle ["+state+"]   time="+(tm-m_idleTime));
    }

    private boolean getActiveNetwork(){
        ConnectionDetector cd = new ConnectionDetector(m_context);
        return cd.isConnectingToInternet();
    }

    /**
     * One sample is bytes since the last sample divided by the elapsed milliseconds. For samples
     * 100, 200, 300 the mean is 200; a current 300 is reported because the larger of the two wins.
     * While the video state is not 2, it reports 0.
     */
    private int GetDownloadSpeed(){
        int retSpeed = 0;
        int Speed = 0;
        long tm = System.currentTimeMillis();
        Integer AvgSpeed = new Integer(0);
        Integer speed = new Integer((int)(m_DownloadByte/(tm - m_Downloadtm)));
        // keep a sliding window of recent speed samples
        if(m_DownloadSpeed.size() > 10){
            m_DownloadSpeed.remove(0);
        }
        m_DownloadSpeed.add(speed);
        for(int i=0; i<m_DownloadSpeed.size(); i++){
            Speed += m_DownloadSpeed.get(i);
        }
        Speed = Speed / m_DownloadSpeed.size();
        AvgSpeed = new Integer(Speed);

        if(2 == m_DownloadVideo.m_State) {
            if (speed > AvgSpeed) {
                retSpeed = speed;
            } else {
                retSpeed = AvgSpeed;
            }
        }
        m_Downloadtm = tm;
        m_DownloadByte = 0;
        return retSpeed;
    }

    /**
     * Unless sync is true, it runs at most once a second, since the speed sample and the database
     * writes share the same timer.
     */
    private void CalculateSchedule(boolean sync){
        int finsh = 0;
        long Schedule = 0;
        long tm = System.currentTimeMillis();
        if((tm - m_Downloadtm) > 1000 || sync){
            int size = m_DownloadVideo.m_FileList.size();
            m_DownloadVideo.m_DwonloadSpeed = GetDownloadSpeed();
            for(int i=0; i<size; i++){
                if(2 == m_DownloadVideo.m_FileList.get(i).m_State){
                    finsh++;
                }
            }

            // percent in tenths: finished files plus the share of the current file
            if(size > 0) {
                // Example: 10 files with 3 finished give 300. A current file at 500 of 2000 bytes
                // adds 500*1000/(2000*10) = 25, so 325 is stored, meaning 32.5 percent.
                Schedule = (finsh*1000/size);
                // A finished current file is already counted in finsh. A zero size is skipped here
                // so the share of the current file is never divided by zero.
                if((m_DownloadFile != null) && (2 != m_DownloadFile.m_State) && (m_DownloadFile.m_CompletedSize!=0) && (m_DownloadFile.m_FileSize!=0)) {
                    // The file size is widened to long before the multiply, so size times file
                    // count cannot overflow int.
                    Schedule += (m_DownloadFile.m_CompletedSize * 1000L / ((long)m_DownloadFile.m_FileSize * size));
                }
            }
            m_DownloadVideo.m_DwonloadPercent = (int)Schedule;
            UpdateVideoData();
            if(m_DownloadFile != null)
                SyncDLFileLog();
        }

    }


    /**
     * Synchronized with the state handlers, so log entries and progress are not changed while a
     * file is being started or finished.
     */
    public synchronized void RecvPosMSG(DownloadMSG msg){
        if(m_DownloadFile == null){
            Log.e(TAG, "RecvDownloadPos m_DownloadFile is null!");
            return;
        }
        if(msg == null){
            Log.e(TAG, "RecvDownloadPos DownloadMSGPos is null!");
            return;
        }
        if(m_DownloadFile.m_ID != msg.m_fid){
            Log.e(TAG, "RecvDownloadPos FID is error!"+m_DownloadFile.m_ID+"  "+msg.m_fid);
            return;
        }

        // The log is updated before the progress is computed, so the bytes of this message are
        // counted in the speed sample.
        UpdateDLFileLog(msg.m_threadId, msg.m_pos);
        CalculateSchedule(false);
    }

    /**
     * A finish only counts while a file is downloading; in any other state it is logged and
     * ignored.
     */
    public void RecvFinishMSG(DownloadMSG msg){
        if(m_DownloadFile == null){
            Log.e(TAG, "RecvFinishMSG m_DownloadFile is null!");
            return;
        }
        if(msg == null){
            Log.e(TAG, "RecvFinishMSG DownloadMSGPos is null!");
            return;
        }
        if(m_DownloadFile.m_ID != msg.m_fid){
            Log.e(TAG, "RecvFinishMSG FID is error!"+m_DownloadFile.m_ID+"  "+msg.m_fid);
            return;
        }
        switch(m_State){
            case STATE_FILE_DOWNLOAD:{
                SetSate(VIDEO_STATE.STATE_FILE_FINISH);
            }break;
            default:{
                Log.e(TAG, "RecvFinishMSG error State="+m_State);
            }break;
        }
    }

    /**
     * Unlike the other handlers, it takes an error for any file id. When the device has no
     * connection, the downloader's text is replaced by the same "network" string the other network
     * checks store.
     */
    public void RecvErrorMSG(DownloadMSG msg){
        if(msg == null){
            Log.e(TAG, "RecvErrorMSG DownloadMSGPos is null!");
            return;
        }
        String error = msg.m_error;
        if(!getActiveNetwork()){// check network
            error = "network";
        }
        m_error = error;
        SetSate(VIDEO_STATE.STATE_FILE_ERROR);
    }

    /**
     * Drops the downloader reference and ends the video; ByStateVideoOver then does not wait for
     * that downloader.
     */
    public void RecvBreakMSG(DownloadMSG msg){
        if(m_DownloadFile == null) {
            Log.e(TAG, "RecvBreakMSG m_DownloadFile is null!");
            return;
        }
        if(msg == null){
            Log.e(TAG, "RecvBreakMSG DownloadMSGPos is null!");
            return;
        }
        if(m_DownloadFile.m_ID != msg.m_fid){
            Log.e(TAG, "RecvBreakMSG FID is error!"+m_DownloadFile.m_ID+"  "+msg.m_fid);
            return;
        }
        m_FileDownloader = null;
        SetSate(VIDEO_STATE.STATE_OVER);

    }

    /**
     * Stamps the message with its type and send time and carries it in a Bundle under
     * "download_msg_key" with what = 1.
     */
    private void sendMessage(DownloadMSG.MSG_TYPE type , DownloadMSG msgdata) {
        Message msg = Message.obtain();
        Bundle b = new Bundle();

        Log.i(TAG, "WXLOG sendMessage type="+type);
        msgdata.m_type = type;
        msgdata.m_sendtm = System.currentTimeMillis();
        b.putSerializable("download_msg_key", msgdata);
        msg.what = 1;
        msg.setData(b);
        if(m_hander!=null) {
            m_hander.sendMessage(msg);
        }
    }
    /**
     * Directories are emptied first, because File.delete does not remove a directory that still
     * has entries.
     */
    private synchronized void DeleteFile(File file) {
        try {
            Log.i(TAG, "DeleteFile name =" + file.getName());
            if (file.exists()) {
                if (file.isFile()) {
                    file.delete();
                } else if (file.isDirectory()) {
                    File files[] = file.listFiles();
                    for (int i = 0; i < files.length; i++) {
                        DeleteFile(files[i]);
                    }
                }
                // Removes the plain file or the now-empty directory itself.
                file.delete();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            Log.e(TAG, "DeleteDirectory " + file.getName() + "fail!");
        }
    }

    /**
     * Any exception thrown out of a state handler, or a bad state, ends the thread with no further
     * state processing.
     */
    @Override
    public void run() {
        Log.i(TAG, "WXLOG "+ Thread.currentThread().getName() + " starting.");
        try {
            if((m_context == null)||(m_DownloadVideo == null)){
                throw new Exception("run param is null!");
            }
            DLManageOperate dMOperate = new DLManageOperate(m_context);
            // The file list is read again here, because it may have changed between construction
            // and the thread's start.
            m_DownloadVideo.m_FileList = dMOperate.QueryFilelistByVID(m_DownloadVideo.m_ID);
            while(true){
                Log.i(TAG, "WXLOG " + Thread.currentThread().getName() + " ...." + m_State);
                switch(m_State){
                    case STATE_FILE_DOWNLOAD:{
                        ByStateFileDownload();
                    }break;
                    case STATE_M3U8:{
                        ByStateM3U8();
                    }break;
                    case STATE_FILE_BEGIN:{
                        ByStateFileBegin();
                    }break;
                    case STATE_FILE_FINISH:{
                        ByStateFileFinish();
                    }break;
                    case STATE_FILE_ERROR:{
                        ByStateFileError();
                    }break;
                    case STATE_VIDEO_REM3U8:{
                        ByStateVideoReM3U8();
                    }break;
                    case STATE_OVER:{
                        ByStateVideoOver();
                    }break;
                    default:{
                        throw new Exception("error m_State ="+m_State);
                    }
                }
                // The flag is read under the same lock the synchronized methods use.
                synchronized(this){
                    if(m_ThreadDisabel)break;
                }
                Thread.sleep(500L);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "DLVideoThread have an error!");
        }

    }
    /**
     * Parses the video URL and builds one file entry per playlist item, under the video's download
     * directory. If the parse produced no playlist, it builds one entry for the whole URL at the
     * play path. Any failure stores "video parse" and moves to STATE_FILE_ERROR.
     */
    private void ByStateM3U8(){
        try{
            ShowIdleBegin();
            m_m3u8Parser = new M3U8Parser();
            if(!m_m3u8Parser.Parser(m_DownloadVideo.m_DownloadURL)){
                throw new Exception("video parse");
            }
            m_DownloadVideo.m_FileList.clear();
            // A media type of 0 means "no playlist result yet"; it stays 0 and selects the
            // single-file path below unless the playlist type sets it.
            m_DownloadVideo.m_MediaType = 0;

            // busy-wait until the parser has finished
            while(!m_m3u8Parser.GetPrepared()){
            }

            if(m_m3u8Parser.GetLocalHLS() != null){
                Iterator<LocalHLSItem> iterator = m_m3u8Parser.GetLocalHLS().m_list.iterator();
                String Directory = m_DownloadVideo.GetDownloadDirectory();
                while(iterator.hasNext()){
                    LocalHLSItem item = iterator.next();
                    cFileData fdata = new cFileData();
                    fdata.Init();
                    fdata.m_VID = m_DownloadVideo.m_ID;
                    fdata.m_DownloadURL = item.m_url;
                    fdata.m_DownloadPath = Directory + item.GetName();
                    // An item whose name resolves outside the download directory, such as one
                    // holding "../", fails the whole parse.
                    if(!isInsideDirectory(Directory, fdata.m_DownloadPath)){
                        throw new Exception("video parse");
                    }
                    m_DownloadVideo.m_FileList.add(fdata);
                }
                // Writes the local playlist into the same directory the segment files go to.
                m_m3u8Parser.GetLocalHLS().CreateLocalHLS(Directory);
                // Playlist type 0 becomes media type 1 and type 1 becomes media type 2; any other
                // type leaves 0.
                switch (m_m3u8Parser.GetLocalHLS().m_playlist_type){
                    case 0:{
                        m_DownloadVideo.m_MediaType = 1;
                    }break;
                    case 1:{
                        m_DownloadVideo.m_MediaType = 2;
                    }break;
                    default:
                        break;
                }
            }

            // not an HLS playlist: download the URL as a single file
            if(m_DownloadVideo.m_MediaType == 0){
                cFileData fdata = new cFileData();
                m_DownloadVideo.m_FileList.clear();
                String Path = m_DownloadVideo.GetPlayPath();
                fdata.Init();
                fdata.m_VID =m_DownloadVideo.m_ID;
                fdata.m_DownloadURL = m_DownloadVideo.m_DownloadURL;
                fdata.m_DownloadPath = Path;
                m_DownloadVideo.m_FileList.add(fdata);
            }

            DLManageOperate dOperate = new DLManageOperate(m_context);
            dOperate.UpdateVideoByID(m_DownloadVideo.m_ID, m_DownloadVideo);
            // After the list is stored, it is read back so each entry carries its database id,
            // which later updates and log rows use.
            dOperate.InstallFileList(m_DownloadVideo.m_ID, m_DownloadVideo.m_FileList);
            m_DownloadVideo.m_FileList = dOperate.QueryFilelistByVID(m_DownloadVideo.m_ID);
            m_m3u8Parser.Close();
            m_m3u8Parser = null;
            SetSate(VIDEO_STATE.STATE_FILE_BEGIN);
            ShowIdleExit(VIDEO_STATE.STATE_M3U8);
        }catch(Exception e){
            Log.e(TAG, "WXLOG DLVideoThread ByStateM3U8 have an error!");
            m_error = "video parse";
            SetSate(VIDEO_STATE.STATE_FILE_ERROR);
        }
    }
    /**
     * Canonical paths resolve ".." and links before comparing. The separator is appended so that
     * "/d/videoX/a" is not taken as inside "/d/video".
     */
    private static boolean isInsideDirectory(String directory, String path) throws IOException {
        String base = new File(directory).getCanonicalPath();
        String target = new File(path).getCanonicalPath();
        String prefix = base.endsWith(File.separator) ? base : base + File.separator;
        return target.startsWith(prefix);
    }
    /**
     * Picks the first file whose state is not 2 (finished). Files that were retried are in state
     * 3, so they are picked again. When every file is finished, the video becomes 3 and the thread
     * heads to STATE_OVER. With no connection it goes to STATE_FILE_ERROR instead.
     */
    private synchronized void ByStateFileBegin(){
        DLManageOperate dOperate = new DLManageOperate(m_context);
        ShowIdleBegin();
        if(!getActiveNetwork()){// check network
            m_error = "network";
            SetSate(VIDEO_STATE.STATE_FILE_ERROR);
        }else{
            m_DownloadFile = null;
            m_DownloadVideo.m_State = 2;///< start download
            if(m_DownloadVideo.m_FileList != null) {
                for (int i = 0; i < m_DownloadVideo.m_FileList.size(); i++) {
                    cFileData fdata = m_DownloadVideo.m_FileList.get(i);
                    if (2 != fdata.m_State) {
                        m_DownloadFile = fdata;
                        break;
                    }
                }
            }
            if(m_DownloadFile == null){
                m_DownloadVideo.m_State = 3;///< finish download
                dOperate.UpdateVideoByID(m_DownloadVideo.m_ID, m_DownloadVideo);
                SetSate(VIDEO_STATE.STATE_OVER);
            }else{
                // Clearing the downloader makes the next STATE_FILE_DOWNLOAD pass start a fresh
                // one for the chosen file.
                m_FileDownloader = null;
                SetSate(VIDEO_STATE.STATE_FILE_DOWNLOAD);
            }
            ShowIdleExit(VIDEO_STATE.STATE_FILE_BEGIN);
        }
    }
    /**
     * The first pass for a file starts the downloader; later passes only check the connection
     * while the downloader reports through the Recv*MSG methods.
     */
    private void ByStateFileDownload(){
        try{
            if(m_FileDownloader==null) {
                int nthreadID = -1;
                DLManageOperate dOperate = new DLManageOperate(m_context);
                // The start time is set only once, so a resumed or retried file keeps its first
                // start time.
                if(m_DownloadFile.m_StartTime.length() == 0) {
                    m_DownloadFile.m_StartTime = dOperate.GetTimestamp();
                }
                m_DownloadFile.m_State = 1;
                m_DownloadFile.m_fileDownloadLogs = dOperate.QueryDLFileLogByFID(m_DownloadFile.m_ID);
                Log.i(TAG, "WXLOG START FileDownloader! size ="+m_DownloadFile.m_fileDownloadLogs.size());
                int fid = m_DownloadFile.m_ID;
                List<cFileDownloadLog> fdlogs = dOperate.QueryDLFileLogByFID(fid);
                // With exactly one stored log entry, that entry's thread id is passed on for the
                // resume; any other count passes -1.
                if(1 == fdlogs.size()) {
                    cFileDownloadLog fdlog = fdlogs.get(0);
                    nthreadID = fdlog.m_ThreadID;
                }

                m_FileDownloader = new SingleDownloadThread(m_DownloadFile,this, m_hander, nthreadID);
                m_FileDownloader.start();
                // The speed counter starts from zero at the moment the downloader starts.
                m_DownloadByte = 0;
                m_Downloadtm = System.currentTimeMillis();
                dOperate.UpdateFileByID(m_DownloadFile.m_ID, m_DownloadFile);
            }else{
                boolean enable = getActiveNetwork();
                if(enable==false){
                    m_error = "network";
                    SetSate(VIDEO_STATE.STATE_FILE_ERROR);
                }
            }
        }catch(Exception e){
            e.printStackTrace();
            Log.i(TAG, "WXLOG ByStateFileDownload ERROR!");
            boolean enable = getActiveNetwork();
            // With a connection, a failure here leads to STATE_VIDEO_REM3U8, which reparses the
            // playlist. Without one, an error message goes to the handler and the video ends.
            if(enable){
                SetSate(VIDEO_STATE.STATE_VIDEO_REM3U8);
            }else{
                DownloadMSG msgdata = new  DownloadMSG();
                msgdata.m_type = DownloadMSG.MSG_TYPE.DOWNLOAD_MSG_ERROR;
                msgdata.m_error = "video parse";
                sendMessage(DownloadMSG.MSG_TYPE.DOWNLOAD_MSG_ERROR, msgdata);

                SetSate(VIDEO_STATE.STATE_OVER);
            }
        }
    }
    /**
     * Marks the current file finished (state 2), stores the final sizes and deletes its log rows,
     * since the file no longer needs a resume. It then forces a progress update and returns to
     * STATE_FILE_BEGIN to pick the next file.
     */
    private synchronized void ByStateFileFinish(){

        DLManageOperate dOperate = new DLManageOperate(m_context);
        m_DownloadFile.m_State = 2;
        if((m_DownloadFile != null) && (m_FileDownloader != null)){
            m_DownloadFile.m_CompletedSize = m_FileDownloader.GetDownloadSize();
            m_DownloadFile.m_FileSize      = m_FileDownloader.GetFileSize();
        }
        dOperate.UpdateFileByID(m_DownloadFile.m_ID, m_DownloadFile);
        dOperate.DeleteDLFileLogByFID(m_DownloadFile.m_ID);
        CalculateSchedule(true);
        m_DownloadFile = null;
        m_FileDownloader = null;
        SetSate(VIDEO_STATE.STATE_FILE_BEGIN);
    }
    /**
     * Stops any running downloader and keeps the sizes it reached. A network error lets a file
     * retry while its count is below 5, so at most 5 retries. Every other case stops the video
     * with state 4 and records the parsed error on the file.
     */
    private void ByStateFileError(){
        DLManageErr Parser = new DLManageErr();
        String error = Parser.Parse(m_error);
        if(m_FileDownloader != null) {
            if(m_DownloadFile != null) {
                m_DownloadFile.m_CompletedSize = m_FileDownloader.GetDownloadSize();
                m_DownloadFile.m_FileSize = m_FileDownloader.GetFileSize();
            }
            m_FileDownloader.MyStop();
            m_FileDownloader = null;
        }
        switch(Parser.GetErrID()){
            case ERROR_ID_NETWORK:{
                if((m_DownloadFile != null)&&(m_DownloadFile.m_RetryCount < 5)) {
                    m_DownloadFile.m_RetryCount++;
                    // State 3 is not 2, so ByStateFileBegin picks this same file again.
                    m_DownloadFile.m_State = 3;
                    SetSate(VIDEO_STATE.STATE_FILE_BEGIN);
                    break;
                }
            }
            // retries used up: falls through
            default:{
                m_DownloadVideo.m_State = 4;///< stop
                if(m_DownloadFile != null) {
                    m_DownloadFile.m_Error = error;
                }
                SetSate(VIDEO_STATE.STATE_OVER);
            }break;
        }
        // Runs for both outcomes, so the stored progress and speed reflect the stop or the retry.
        CalculateSchedule(true);
    }
    /**
     * Reparses the video URL and pairs each playlist item with the stored file at the same index.
     * Unfinished files get the new URL, state 0 and a completed size of 0. Finished files keep
     * what they have. Any failure stores "video parse" and moves to STATE_FILE_ERROR.
     */
    private void ByStateVideoReM3U8(){
        try{
            DLManageOperate dOperate = new DLManageOperate(m_context);
            m_m3u8Parser = new M3U8Parser();
            if(!m_m3u8Parser.Parser(m_DownloadVideo.m_DownloadURL)){
                throw new Exception("video parse");
            }
            m_DownloadVideo.m_FileList = dOperate.QueryFilelistByVID(m_DownloadVideo.m_ID);

            while(!m_m3u8Parser.GetPrepared()){
            }
            if(m_m3u8Parser.GetLocalHLS() == null){
                throw new Exception("video parse");
            }
            // refresh the URLs of all unfinished segments
            for(int i=0; i<m_m3u8Parser.GetLocalHLS().m_list.size(); i++){
                LocalHLSItem item = m_m3u8Parser.GetLocalHLS().m_list.get(i);
                cFileData fdata = m_DownloadVideo.m_FileList.get(i);
                if(2 != fdata.m_State){
                    fdata.m_State = 0;///< reset state
                    fdata.m_CompletedSize = 0;///< reset CompletedSize

                    fdata.m_DownloadURL = item.m_url;
                    dOperate.UpdateFileByID(fdata.m_ID, fdata);
                }

            }
            SetSate(VIDEO_STATE.STATE_FILE_BEGIN);
            m_m3u8Parser.Close();
            m_m3u8Parser = null;
        }catch(Exception e){
            e.printStackTrace();
            Log.e(TAG, "DLVideoThread ByStateM3U8 have an error!");
            m_error = "video parse";
            SetSate(VIDEO_STATE.STATE_FILE_ERROR);
        }
    }
    /**
     * Returns without ending the loop while a downloader is still alive, so run calls it again
     * every 500 ms until the downloader exits.
     */
    private void ByStateVideoOver(){
        if((m_FileDownloader == null)||(!m_FileDownloader.isAlive())) {
            // Delete: notifies the handler first, then removes the log rows of each file, the file
            // rows, the download directory and finally the video row.
            if(m_del) {
                DownloadMSG msgdata = new  DownloadMSG();
                DLManageOperate dOperate = new DLManageOperate(m_context);
                msgdata.m_vid = m_DownloadVideo.m_ID;
                sendMessage(DownloadMSG.MSG_TYPE.MANAGE_MSG_DELETE, msgdata);
                if(m_DownloadVideo != null){
                    cVideoData vdata = m_DownloadVideo;
                    for(int i=0; i<vdata.m_FileList.size(); i++){
                        cFileData fdata = vdata.m_FileList.get(i);
                        dOperate.DeleteDLFileLogByFID(fdata.m_ID);
                    }
                    dOperate.DeleteFileByVID(vdata.m_ID);
                    if(vdata.GetDownloadDirectory() != null) {
                        File dFile = new File(vdata.GetDownloadDirectory());
                        DeleteFile(dFile);
                    }
                    dOperate.DeleteVideoByID(vdata.m_ID);
                }
            }else if(m_pasue){
                DLManageOperate dOperate = new DLManageOperate(m_context);
                m_DownloadVideo.m_State = 0;///< pause
                dOperate.UpdateVideoByID(m_DownloadVideo.m_ID, m_DownloadVideo);

            }else{

                // A stopped video (state 4) keeps its state. Otherwise the state is 3 only when
                // the list is non-empty and every file is in state 2; an empty list or any
                // unfinished file gives 1.
                if(4 != m_DownloadVideo.m_State){
                    int state = 1;
                    if(m_DownloadVideo.m_FileList.size() > 0 ){
                        state = 3;///< complete
                    }
                    for(int i=0; i<m_DownloadVideo.m_FileList.size(); i++){
                        if(2 != m_DownloadVideo.m_FileList.get(i).m_State){
                            state = 1;
                            break;
                        }
                    }
                    m_DownloadVideo.m_State = state;
                }
                CalculateSchedule(true);
            }
            // Set only after the outcome above is written, so the run loop exits with the database
            // already updated.
            m_ThreadDisabel = true;
        }
    }
}
