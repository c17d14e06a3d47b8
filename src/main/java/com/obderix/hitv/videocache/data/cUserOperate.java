/*
 * Holds one row of the user_operate table, an operation code tied to a video ID, with its add
 * time. Parse reads ID, Operate, VID and AddTime in that order from the cursor's current row. A
 * missing column makes it print the trace and return false, with the fields read before it already
 * overwritten.
 */
package com.obderix.hitv.videocache.data;

import android.database.Cursor;

public class cUserOperate {

	/**
	 * Stays -1 until Parse reads the ID column.
	 */
	public int m_ID = -1;
	public int m_vid;
	public int m_operate;
	public String m_AddTime;
	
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
				throw new Exception("KEY_OPERATE_ID error!");
			}

			columnIndex = cursor.getColumnIndex("Operate");  
			if(columnIndex >= 0) 
			{      
				m_operate = cursor.getInt(columnIndex);      
			} 
			else 
			{ 
				throw new Exception("KEY_OPERATE_OPERATE error!");
			}
			
			columnIndex = cursor.getColumnIndex("VID");  
			if(columnIndex >= 0) 
			{      
				m_vid = cursor.getInt(columnIndex);      
			} 
			else 
			{ 
				throw new Exception("KEY_OPERATE_OPERATE error!");
			}

			columnIndex = cursor.getColumnIndex("AddTime");  
			if(columnIndex >= 0) 
			{      
				m_AddTime = cursor.getString(columnIndex);      
			} 
			else 
			{
				throw new Exception("KEY_OPERATE_ADD_TIME error!");
			}
			
			return true;
			
		} catch (Exception e) 
		{
			e.printStackTrace();
			
			return false;
		} 
	}
}
