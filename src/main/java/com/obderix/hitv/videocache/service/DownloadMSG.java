/*
 * Carries one message from a download thread: its type, sender thread id, send time and per-type
 * payload, such as the latest position or an error code, plus video and file ids.
 */
package com.obderix.hitv.videocache.service;

import java.io.Serializable;

public class DownloadMSG implements Serializable {
	private static final long serialVersionUID = 9002461259516851858L;
	
	public enum MSG_TYPE{
		DOWNLOAD_MSG_POS,//下载位置更新消息
		DOWNLOAD_MSG_FINISH,//下载完成消息
		DOWNLOAD_MSG_ERROR,//下载出错消息
		DOWNLOAD_MSG_BREAK,
		MANAGE_MSG_DELETE,//删除任务
	}
	
	public int m_threadId;
	public MSG_TYPE m_type;	
	public long m_sendtm;
	
	//DOWNLOAD_MSG_ERROR消息 错误码
	public String m_error;
	
	public int m_pos;//DOWNLOAD_MSG_POS消息 最新的位置
	public int m_vid;
	public int m_fid;
	
	public DLVideoThread m_thread;
}
