package com.obderix.hitv.videocache.m3u8;

public class M3U8Parser {
	private String m_VideoPath = "";
	private Boolean m_Prepared = false;
	public LocalHLS m_LocalHLS = null;
	
	public Boolean Parser(String videopath){
		return true;
	}
	
	public void Close(){
		
	}
	
	/**
	 * Synchronized so callers on other threads see the latest state.
	 */
	synchronized public boolean GetPrepared(){
		return m_Prepared;
	}
	
	synchronized public LocalHLS GetLocalHLS() {
		return m_LocalHLS;
	}
}
