/*
 * Holds one row of program_table, a program that groups videos. Parse fills the five fields from
 * the cursor's current row and boxes its result as a Boolean. On a missing column it prints the
 * trace, logs an error under the tag "cProgramData" and returns false. m_VideoList starts empty
 * and is not filled by Parse.
 */
package com.obderix.hitv.videocache.data;

import android.database.Cursor;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class cProgramData
{
	/**
	 * Stays -1 until Parse reads the ID column; autoincrement IDs in program_table start at 1, so
	 * -1 never matches a stored row.
	 */
	public int											m_ID = -1;
	public String										m_InfoKey = "";
	public String										m_ProgramName = "";
	public String										m_ThumbnailURL = "";
	public String										m_Notes = "";
	
	public List<cVideoData> 							m_VideoList = new ArrayList<cVideoData>(); 
	
	public cProgramData()
	{
		
	}
	
	public Boolean Parse(Cursor cursor)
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
				throw new Exception("KEY_PROGRAM_ID error!");
			}
			
			columnIndex = cursor.getColumnIndex("InfoKey");  
			if(columnIndex >= 0) 
			{      
				m_InfoKey = cursor.getString(columnIndex);      
			} 
			else 
			{ 
				throw new Exception("KEY_PROGRAM_INFO_KEY error!");
			}
			
			columnIndex = cursor.getColumnIndex("ProgramName");  
			if(columnIndex >= 0) 
			{      
				m_ProgramName = cursor.getString(columnIndex);      
			} 
			else 
			{ 
				throw new Exception("KEY_PROGRAM_PROGRAM_NAME error!");
			}
			
			columnIndex = cursor.getColumnIndex("ThumbnailURL");  
			if(columnIndex >= 0) 
			{      
				m_ThumbnailURL = cursor.getString(columnIndex);      
			} 
			else 
			{ 
				throw new Exception("KEY_PROGRAM_THUMBNAIL_URL error!");
			}
			
			columnIndex = cursor.getColumnIndex("Notes");  
			if(columnIndex >= 0) 
			{      
				m_Notes = cursor.getString(columnIndex);      
			} 
			else 
			{ 
				throw new Exception("KEY_PROGRAM_NOTES error!");
			}
			
			return true;
		} catch (Exception e) 
		{
			e.printStackTrace();
			Log.e("cProgramData", "Parse error!");
			return false;
		} 
	}
}
