/*
 * Maps an exact error string to a label and an ERR_ID, which GetErrID returns until the next Parse
 * call.
 */
package com.obderix.hitv.videocache.service;

public class DLManageErr {
	public enum ERR_ID {ERROR_ID_DISK_FULL, ERROR_ID_VIDEO_PARSE, ERROR_ID_NETWORK, ERROR_ID_UNKNOWN};
	private ERR_ID	m_ErrID;
	
	public DLManageErr(){
		m_ErrID = ERR_ID.ERROR_ID_UNKNOWN;
	}
	
	public ERR_ID GetErrID() {
		return m_ErrID;
	}
	
	/**
	 * Matching is exact and case-sensitive, and syserr must be non-null. Each call resets the
	 * result, so an unmatched string gives "unknown" and ERROR_ID_UNKNOWN.
	 */
	public String Parse(String syserr){
		String err_id = "unknown";
		m_ErrID = ERR_ID.ERROR_ID_UNKNOWN;
		if(syserr.equals("No space left on device")) {
			err_id = "disk full";
			m_ErrID = ERR_ID.ERROR_ID_DISK_FULL;
		}else if(syserr.equals("disk full")) {
			err_id = "disk full";
			m_ErrID = ERR_ID.ERROR_ID_DISK_FULL;
		}else if(syserr.equals("video parse")) {
			err_id = "video parse";
			m_ErrID = ERR_ID.ERROR_ID_VIDEO_PARSE;
		}else if(syserr.equals("network")) {
			err_id = "network";
			m_ErrID = ERR_ID.ERROR_ID_NETWORK;
		}
		return err_id;
	}
}
