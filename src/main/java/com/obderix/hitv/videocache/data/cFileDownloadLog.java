/*
 * Maps one row of download_log_table, the amount one thread downloaded for the file whose ID is
 * m_FID, onto plain fields. Parse reads the four columns from the cursor's current row. As soon as
 * one is absent it prints the trace and returns false, and the fields read before it keep their
 * values.
 */
package com.obderix.hitv.videocache.data;

import android.database.Cursor;

public class cFileDownloadLog
{
	public int		m_ID;
	public int 		m_FID;
	public int 		m_ThreadID;
	public int 		m_DownLength;
	
	public cFileDownloadLog()
	{
		
	}
	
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
				throw new Exception("KEY_DL_LOG_ID error!");
			}
			
			columnIndex = cursor.getColumnIndex("FID");  
			if(columnIndex >= 0) 
			{      
				m_FID = cursor.getInt(columnIndex);      
			} 
			else 
			{ 
				throw new Exception("KEY_DL_LOG_FID error!");
			}
			
			columnIndex = cursor.getColumnIndex("ThreadID");  
			if(columnIndex >= 0) 
			{      
				m_ThreadID = cursor.getInt(columnIndex);      
			} 
			else 
			{ 
				throw new Exception("KEY_DL_LOG_THREAD_ID error!");
			}
			
			columnIndex = cursor.getColumnIndex("DownLength");  
			if(columnIndex >= 0) 
			{      
				m_DownLength = cursor.getInt(columnIndex);      
			} 
			else 
			{ 
				throw new Exception("KEY_DL_LOG_ID error!");
			}
			
			return true;
			
		} catch (Exception e) 
		{
			e.printStackTrace();
			
			return false;
		} 
	}
}
