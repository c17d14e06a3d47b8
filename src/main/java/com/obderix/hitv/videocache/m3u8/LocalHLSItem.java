/*
 * One playlist segment: its start and duration in milliseconds, its source URL and its local file
 * name.
 */
package com.obderix.hitv.videocache.m3u8;

public class LocalHLSItem {
	public int		m_start_time;
	public int		m_total_time;
	public String 	m_url;
	private String 	m_name;
	
	public String GetName(){
		return m_name;
	}
	
	public void SetName(String name){
		m_name = name;
	}
}
