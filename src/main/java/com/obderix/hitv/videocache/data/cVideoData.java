/*
 * Holds one row of video_table, a video under the program whose ID is m_PID, and works out where
 * its cached files live. GetDownloadDirectory builds a folder path from m_ID under a fixed sdcard
 * root and creates the folder if it is missing. GetPlayPath appends a file name chosen by
 * m_MediaType. Parse fills the ten fields from the cursor's current row; m_FileList starts empty
 * and is not filled here.
 */
package com.obderix.hitv.videocache.data;

import android.database.Cursor;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class cVideoData
{
	public int							m_ID;
	public int 							m_PID;
	public String						m_ShowName;
	public String						m_DownloadURL;
	/**
	 * Stays 1 until Parse overwrites it with the State column.
	 */
	public int 							m_State = 1;
	public int							m_DwonloadSpeed;
	public int							m_DwonloadPercent;
	/**
	 * 0 falls to GetPlayPath's default branch, so an unparsed video plays obderix.flv.
	 */
	public int							m_MediaType = 0;
	public String						m_AddTime;
	public String						m_Notes;
	
	public List<cFileData> 				m_FileList = new ArrayList<cFileData>();
	
	public cVideoData()
	{
		
	}
	
	/**
	 * Picks the play file inside this video's directory by m_MediaType. 1 gives obderix.m3u8, 2
	 * gives obderix.m3u9, and any other value gives obderix.flv. With m_ID 42 and type 0 the
	 * result is "/mnt/sdcard/hitv/video_cache/42//obderix.flv". It also creates the directory,
	 * through GetDownloadDirectory.
	 */
	public String GetPlayPath()
	{
		String playPath = new String();
		
		switch (m_MediaType) 
		{
		case 1:
			playPath = GetDownloadDirectory() + "/" + "obderix.m3u8";
			break;
			
		case 2:
			playPath = GetDownloadDirectory() + "/" + "obderix.m3u9";
			break;
			
		default:
			playPath = GetDownloadDirectory() + "/" + "obderix.flv";
			break;
		}
		
		return playPath;
	}
	
	/**
	 * Depends only on m_ID, so it must be called after m_ID is set; a fresh object yields
	 * "/mnt/sdcard/hitv/video_cache/0/". The trailing slash is part of the returned string.
	 */
	public String GetDownloadDirectory()
	{
		String downloadDir = "/mnt/sdcard/hitv/video_cache/" + m_ID + "/";
		
		File path = new File(downloadDir);
		// mkdirs also creates missing parent folders such as hitv and video_cache; the returned
		// string is the same either way.
		if( !path.exists())
		{
			path.mkdirs();
		}
		
		return downloadDir;
	}
	
	/**
	 * Follows the same contract as the other Parse methods: the cursor must be on a row, the first
	 * absent column gives false, and fields read before it are already written.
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
				throw new Exception("KEY_VIDEO_ID error!");
			}
			
			columnIndex = cursor.getColumnIndex("PID");  
			if(columnIndex >= 0) 
			{      
				m_PID = cursor.getInt(columnIndex);      
			} 
			else 
			{ 
				throw new Exception("KEY_VIDEO_PID error!");
			}
			
			columnIndex = cursor.getColumnIndex("ShowName");  
			if(columnIndex >= 0) 
			{      
				m_ShowName = cursor.getString(columnIndex);      
			} 
			else 
			{ 
				throw new Exception("KEY_VIDEO_SHOW_NAME error!");
			}
			
			columnIndex = cursor.getColumnIndex("DownloadURL");  
			if(columnIndex >= 0) 
			{      
				m_DownloadURL = cursor.getString(columnIndex);      
			} 
			else 
			{ 
				throw new Exception("KEY_VIDEO_DOWNLOAD_URL error!");
			}
			
			columnIndex = cursor.getColumnIndex("State");  
			if(columnIndex >= 0) 
			{      
				m_State = cursor.getInt(columnIndex);      
			} 
			else 
			{ 
				throw new Exception("KEY_VIDEO_STATE error!");
			}
			
			// Column names must match DLHelper's video_table exactly, including the "Dwonload"
			// spelling, or getColumnIndex returns -1 and Parse fails.
			columnIndex = cursor.getColumnIndex("DwonloadSpeed");  
			if(columnIndex >= 0) 
			{      
				m_DwonloadSpeed = cursor.getInt(columnIndex);      
			} 
			else 
			{ 
				throw new Exception("KEY_VIDEO_DWONLOAD_SPEED error!");
			}
			
			columnIndex = cursor.getColumnIndex("DwonloadPercent");  
			if(columnIndex >= 0) 
			{      
				m_DwonloadPercent = cursor.getInt(columnIndex);      
			} 
			else 
			{ 
				throw new Exception("KEY_VIDEO_DWONLOAD_PERCENT error!");
			}
			
			columnIndex = cursor.getColumnIndex("MediaType");  
			if(columnIndex >= 0) 
			{      
				m_MediaType = cursor.getInt(columnIndex);      
			} 
			else 
			{ 
				throw new Exception("KEY_VIDEO_MEDIA_TYPE error!");
			}

			columnIndex = cursor.getColumnIndex("AddTime");  
			if(columnIndex >= 0) 
			{      
				m_AddTime = cursor.getString(columnIndex);      
			} 
			else 
			{
				throw new Exception("KEY_VIDEO_ADD_TIME error!");
			}
			
			columnIndex = cursor.getColumnIndex("Notes");  
			if(columnIndex >= 0) 
			{      
				m_Notes = cursor.getString(columnIndex);      
			} 
			else 
			{ 
				throw new Exception("KEY_VIDEO_NOTES error!");
			}
			
			return true;
			
		} catch (Exception e) 
		{
			e.printStackTrace();
			
			return false;
		} 
	}
}
