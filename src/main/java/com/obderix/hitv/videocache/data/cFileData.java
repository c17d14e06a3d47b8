/*
 * Holds one row of file_table, a single file belonging to a video, plus its per-thread download
 * log entries. Parse copies each column of the cursor's current row into the matching field. Init
 * resets only the progress and status fields, so a record can be restarted while its ID, video
 * link, URL and save path stay. The log list is never filled here; other code adds
 * cFileDownloadLog rows to it.
 */
package com.obderix.hitv.videocache.data;

import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

public class cFileData
{	
	// 下载文件信息
	public int m_ID;							// ID
	public int m_VID;							// 文件对应的Video ID
	public String m_DownloadURL;				// 文件下载地址
	public String m_DownloadPath;				// 文件保存路径
	public int m_FileSize = 0;					// 文件大小
	public int m_CompletedSize = 0;				// 下载完成的大小
	public int m_State = 0;						// 文件下载状态
	public String m_StartTime;					// 开始下载时间
	public int m_RetryCount = 0;				// 重试次数
	public String m_Notes = "FileNotes";		// 备注
	public String m_Error = "";					// 错误信息
	
	// 下载日志
	public List<cFileDownloadLog> m_fileDownloadLogs = new ArrayList<cFileDownloadLog>(); 
	
	public cFileData()
	{
		
	}
	
	/**
	 * Sets m_StartTime to "" rather than back to the null default. It leaves m_ID, m_VID,
	 * m_DownloadURL, m_DownloadPath and the log list untouched.
	 */
	public void Init()
	{		
		m_FileSize = 0;
		m_CompletedSize = 0;
		m_State = 0;
		m_StartTime = "";
		m_RetryCount = 0;
		m_Notes = "FileNotes";
		m_Error = "";
	}
	
	/**
	 * The cursor must already sit on a row. Columns are read in a fixed order, and any missing one
	 * (getColumnIndex returns -1) throws; the catch prints the trace and returns false. Fields
	 * read before the failure keep their new values, so a false result can leave a half-updated
	 * object; for example, a cursor lacking "State" still sets m_ID through m_CompletedSize.
	 */
	public boolean Parse(Cursor cursor)
	{
		try {
			
			int columnIndex;  
			
			columnIndex = cursor.getColumnIndex("ID");  
			if(columnIndex >= 0) 
			{      
				m_ID = cursor.getInt(columnIndex);      
			} 
			else 
			{ 
				throw new Exception("KEY_FILE_ID error!");
			}
			
			columnIndex = cursor.getColumnIndex("VID");  
			if(columnIndex >= 0) 
			{      
				m_VID = cursor.getInt(columnIndex);      
			} 
			else 
			{ 
				throw new Exception("KEY_FILE_VID error!");
			}
			
			columnIndex = cursor.getColumnIndex("DownloadURL");  
			if(columnIndex >= 0) 
			{      
				m_DownloadURL = cursor.getString(columnIndex);      
			} 
			else 
			{ 
				throw new Exception("KEY_FILE_DOWNLOAD_URL error!");
			}
			
			columnIndex = cursor.getColumnIndex("DownloadPath");  
			if(columnIndex >= 0) 
			{      
				m_DownloadPath = cursor.getString(columnIndex);      
			} 
			else 
			{ 
				throw new Exception("KEY_FILE_DOWNLOAD_PATH error!");
			}
			
			columnIndex = cursor.getColumnIndex("FileSize");  
			if(columnIndex >= 0) 
			{      
				m_FileSize = cursor.getInt(columnIndex);      
			} 
			else 
			{ 
				throw new Exception("KEY_FILE_FILE_SIZE error!");
			}
			
			columnIndex = cursor.getColumnIndex("CompletedSize");  
			if(columnIndex >= 0) 
			{      
				m_CompletedSize = cursor.getInt(columnIndex);      
			} 
			else 
			{ 
				throw new Exception("KEY_FILE_COMPLETED_SIZE error!");
			}
			
			columnIndex = cursor.getColumnIndex("State");  
			if(columnIndex >= 0) 
			{      
				m_State = cursor.getInt(columnIndex);      
			} 
			else 
			{ 
				throw new Exception("KEY_FILE_STATE error!");
			}
			
			columnIndex = cursor.getColumnIndex("StartTime");  
			if(columnIndex >= 0) 
			{      
				m_StartTime = cursor.getString(columnIndex);      
			} 
			else 
			{ 
				throw new Exception("KEY_FILE_START_TIME error!");
			}
			
			columnIndex = cursor.getColumnIndex("RetryCount");  
			if(columnIndex >= 0) 
			{      
				m_RetryCount = cursor.getInt(columnIndex);      
			} 
			else 
			{ 
				throw new Exception("KEY_FILE_RETRY_COUNT error!");
			}
			
			columnIndex = cursor.getColumnIndex("Notes");  
			if(columnIndex >= 0) 
			{      
				m_Notes = cursor.getString(columnIndex);      
			} 
			else 
			{ 
				throw new Exception("KEY_FILE_NOTES error!");
			}
			
			columnIndex = cursor.getColumnIndex("Error");  
			if(columnIndex >= 0) 
			{      
				m_Error = cursor.getString(columnIndex);      
			} 
			else
			{ 
				throw new Exception("KEY_FILE_ERROR error!");
			}
			
			// Reached only when all eleven columns exist.
			return true;
		} catch (Exception e) 
		{
			e.printStackTrace();
			
			return false;
		} 
	}
}
