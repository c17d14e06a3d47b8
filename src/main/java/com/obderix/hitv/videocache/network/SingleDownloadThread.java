/*
 * Moves one file from m_DownloadURL to m_DownloadPath. The constructor reads the resume length
 * from the stored log. run asks for the rest with a Range header, writes from that offset and
 * posts POS messages while reading, then one closing message. MyStop runs on another thread and
 * shares the volatile stop flag and connection with run, and the getters let other threads read
 * the sizes while run updates them.
 */
package com.obderix.hitv.videocache.network;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.obderix.hitv.videocache.data.cFileData;
import com.obderix.hitv.videocache.data.cFileDownloadLog;
import com.obderix.hitv.videocache.db.DLManageOperate;
import com.obderix.hitv.videocache.service.DLManageThread;
import com.obderix.hitv.videocache.service.DLVideoThread;
import com.obderix.hitv.videocache.service.DownloadMSG;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

/**
 * Downloads one file of a video over HTTP and reports to the manager's handler the way
 * DLVideoThread.sendMessage does. m_pos of a POS message is the running byte count of the file for
 * this thread id, resume offset included; DLVideoThread stores it as the log's DownLength. It ends
 * with exactly one FINISH, ERROR or BREAK, BREAK only when MyStop stopped it.
 */
public class SingleDownloadThread extends Thread {
	private static final String TAG = "SingleDownloadThread";
	/** Thread id written to the download log for a fresh start. */
	private static final int DEFAULT_THREAD_ID = 1;
	/**
	 * Least gap in ms between POS messages in the read loop.
	 */
	private static final long POS_INTERVAL = 500L;

	private cFileData m_file;
	private DLVideoThread m_owner;
	private Handler m_handler;
	/**
	 * Thread id put in every message and matched against the log rows.
	 */
	private int m_threadId;
	private int m_logLength = 0;		// stored DownLength to resume from, 0 for a fresh start
	private int m_logID = -1;			// ID of the stored log row, -1 when there is none

	private volatile boolean m_stop = false;
	/**
	 * Bytes of the file held so far, resume offset included; run writes it and GetDownloadSize
	 * reads it.
	 */
	private volatile int m_DownloadSize = 0;
	/**
	 * Expected file length: the stored size until the response says otherwise, or 0 when the
	 * server gives no length.
	 */
	private volatile int m_FileSize = 0;
	/**
	 * Set by Open so that MyStop can disconnect it from another thread.
	 */
	private volatile HttpURLConnection m_conn = null;

	/**
	 * threadId is -1 for a fresh start, otherwise the ThreadID of the file's stored download log,
	 * whose DownLength is where the download goes on.
	 */
	public SingleDownloadThread(cFileData file, DLVideoThread owner, Handler handler, int threadId) {
		// The thread name carries the file id.
		super(DLManageThread.GetNetThreadGroup(), "SingleDownload_FID_" + file.m_ID);
		m_file = file;
		m_owner = owner;
		m_handler = handler;
		// Example: threadId -1 gives thread id 1, a log length of 0 and no log row; threadId 3
		// looks for the row whose ThreadID is 3.
		m_threadId = (threadId < 0) ? DEFAULT_THREAD_ID : threadId;
		if (threadId >= 0) {
			List<cFileDownloadLog> logs = new DLManageOperate(null).QueryDLFileLogByFID(file.m_ID);
			// A missing row leaves the length at 0, so the file is fetched from the start under
			// the given id. A negative stored length is clamped to 0.
			for (int i = 0; (logs != null) && (i < logs.size()); i++) {
				if (logs.get(i).m_ThreadID == threadId) {
					m_logLength = Math.max(0, logs.get(i).m_DownLength);
					m_logID = logs.get(i).m_ID;
					break;
				}
			}
		}
		m_DownloadSize = m_logLength;
		m_FileSize = file.m_FileSize;
	}

	public int GetDownloadSize() {
		return m_DownloadSize;
	}

	public int GetFileSize() {
		return m_FileSize;
	}

	/**
	 * Makes run() end soon with a BREAK message; closing the connection wakes a blocked read.
	 */
	public void MyStop() {
		m_stop = true;
		// The flag is set before the connection is read, and Open stores the connection before
		// reading the flag. So either this call disconnects the connection or Open throws, and a
		// stop can't slip between the two.
		HttpURLConnection conn = m_conn;
		if (conn != null) {
			try {
				conn.disconnect();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		interrupt();
	}

	@Override
	public void run() {
		RandomAccessFile out = null;
		boolean writing = false;
		try {
			File file = new File(m_file.m_DownloadPath);
			if (file.getParentFile() != null) {
				file.getParentFile().mkdirs();
			}
			// The log may lag behind the file, so bytes past the logged length are dropped.
			int start = (int) Math.min((long) m_logLength, file.exists() ? file.length() : 0L);

			// A start of 0 sends no Range header. Example: a log of 5000 and a file of 3000 give
			// start 3000, and Open asks for bytes from 3000.
			HttpURLConnection conn = Open(start);
			int code = conn.getResponseCode();
			// 200 means the whole file comes, so writing restarts at 0 and setLength(0) empties
			// the old file. 206 continues at start. Any other code ends as an error.
			if (code == HttpURLConnection.HTTP_OK) {
				start = 0;		// range ignored: the whole body comes again
			} else if (code != HttpURLConnection.HTTP_PARTIAL) {
				throw new IOException("HTTP " + code);
			}
			int length = conn.getContentLength();
			// Example: resuming at 3000 with a Content-Length of 7000 expects 10000 bytes. A
			// missing length (-1) gives 0 and skips the short-body check below.
			m_FileSize = (length >= 0) ? start + length : 0;
			m_DownloadSize = start;

			// writing marks the steps where a failure is a local file error rather than a network
			// one; ErrorString uses it to keep the exception's own message.
			writing = true;
			out = new RandomAccessFile(file, "rw");
			// Truncating to start drops any bytes past the resume point, so no stale data follows
			// the new part.
			out.setLength(start);
			out.seek(start);
			writing = false;

			InputStream is = conn.getInputStream();
			byte[] buf = new byte[16 * 1024];
			long last = 0;
			// m_stop is checked once per buffer. MyStop's disconnect makes a blocked read fail,
			// and the catch turns that failure into BREAK.
			while (!m_stop) {
				int n = is.read(buf);
				if (n < 0) {
					break;
				}
				writing = true;
				out.write(buf, 0, n);
				writing = false;
				m_DownloadSize += n;
				long now = System.currentTimeMillis();
				// last starts at 0, so the first buffer always sends a POS; after that at most one
				// is sent every POS_INTERVAL.
				if (now - last >= POS_INTERVAL) {
					last = now;
					SendPos();
				}
			}
			is.close();
			out.close();
			out = null;
			// A stop seen after the loop gives BREAK, not FINISH, even when the body was complete.
			if (m_stop) {
				Break();
				return;
			}
			// Example: 10000 bytes expected and 9500 received ends as an ERROR.
			if ((length >= 0) && (m_DownloadSize < m_FileSize)) {
				throw new IOException("connection closed early");
			}
			// With no known length, the received size becomes the file size. A last POS carries
			// the final count before FINISH.
			m_FileSize = m_DownloadSize;
			SendPos();
			SendType(DownloadMSG.MSG_TYPE.DOWNLOAD_MSG_FINISH, null);
		} catch (Exception e) {
			// Failures caused by MyStop, such as a closed connection or the stopped check in Open,
			// end as BREAK without logging an error.
			if (m_stop) {
				Break();
			} else {
				e.printStackTrace();
				Log.e(TAG, "download fail! URL=" + m_file.m_DownloadURL);
				// The last position is sent and saved, so a later resume starts from the bytes
				// already written.
				SendPos();
				SaveLog();
				SendType(DownloadMSG.MSG_TYPE.DOWNLOAD_MSG_ERROR, ErrorString(e, writing));
			}
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			// The connection is read from the field because Open may have set it before an
			// exception; a stop before Open leaves it null.
			HttpURLConnection conn = m_conn;
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	private HttpURLConnection Open(int start) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(m_file.m_DownloadURL).openConnection();
		conn.setConnectTimeout(10000);
		conn.setReadTimeout(20000);
		conn.setUseCaches(false);
		// Range asks for everything from start to the end. A server that ignores it answers 200,
		// which run handles.
		if (start > 0) {
			conn.setRequestProperty("Range", "bytes=" + start + "-");
		}
		m_conn = conn;
		if (m_stop) {
			throw new IOException("stopped");
		}
		return conn;
	}

	/** Maps a failure to a string DLManageErr.Parse knows, where one fits. */
	private static String ErrorString(Exception e, boolean writing) {
		// Example: "HTTP 404" thrown before any write gives network, and a write failure whose
		// message has ENOSPC gives No space left on device.
		String msg = (e.getMessage() == null) ? "" : e.getMessage();
		if (msg.contains("No space left on device") || msg.contains("ENOSPC")) {
			return "No space left on device";
		}
		if (writing) {
			// A local failure with no message becomes unknown.
			return msg.length() > 0 ? msg : "unknown";
		}
		return "network";
	}

	/**
	 * Writes the current length to the stored log row, if there is one, so a resume after an
	 * error or stop does not depend on the last position message having been synced.
	 */
	private void SaveLog() {
		DLManageOperate dOperate = new DLManageOperate(null);
		if (m_logID < 0) {
			// A fresh start's row is inserted by DLVideoThread on the first position message.
			List<cFileDownloadLog> logs = dOperate.QueryDLFileLogByFID(m_file.m_ID);
			for (int i = 0; (logs != null) && (i < logs.size()); i++) {
				if (logs.get(i).m_ThreadID == m_threadId) {
					m_logID = logs.get(i).m_ID;
					break;
				}
			}
			if (m_logID < 0) {
				return;
			}
		}
		// Only the length changes; FID and ThreadID are written again with the same values under
		// the row's id.
		cFileDownloadLog log = new cFileDownloadLog();
		log.m_ID = m_logID;
		log.m_FID = m_file.m_ID;
		log.m_ThreadID = m_threadId;
		log.m_DownLength = m_DownloadSize;
		dOperate.UpdateDLFileLogByID(m_logID, log);
	}

	private void Break() {
		// The position is sent and saved before BREAK, so the handler and the log row both hold
		// the bytes written up to the stop.
		SendPos();
		SaveLog();
		SendType(DownloadMSG.MSG_TYPE.DOWNLOAD_MSG_BREAK, null);
	}

	private void SendPos() {
		DownloadMSG msgdata = new DownloadMSG();
		msgdata.m_pos = m_DownloadSize;
		Send(DownloadMSG.MSG_TYPE.DOWNLOAD_MSG_POS, msgdata);
	}

	private void SendType(DownloadMSG.MSG_TYPE type, String error) {
		DownloadMSG msgdata = new DownloadMSG();
		msgdata.m_error = error;
		Send(type, msgdata);
	}

	/** Same layout as DLVideoThread.sendMessage. */
	private void Send(DownloadMSG.MSG_TYPE type, DownloadMSG msgdata) {
		msgdata.m_type = type;
		// Every message carries the owner and the file, video and thread ids, so the handler can
		// tell which download it came from.
		msgdata.m_sendtm = System.currentTimeMillis();
		msgdata.m_thread = m_owner;
		msgdata.m_fid = m_file.m_ID;
		msgdata.m_vid = m_file.m_VID;
		msgdata.m_threadId = m_threadId;
		Message msg = Message.obtain();
		Bundle b = new Bundle();
		b.putSerializable("download_msg_key", msgdata);
		// what is always 1 and the payload sits in the bundle under download_msg_key; without a
		// handler the message is dropped.
		msg.what = 1;
		msg.setData(b);
		if (m_handler != null) {
			m_handler.sendMessage(msg);
		}
	}
}
