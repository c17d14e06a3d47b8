/*
 * Hosts the download manager: onCreate starts a DLManageThread and onDestroy stops it.
 */
package com.obderix.hitv.videocache.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class DLManageService extends Service {
	
	private DLManageThread m_thread;
	@Override
	public void onCreate(){
		super.onCreate();
		m_thread = new DLManageThread(getBaseContext());
		m_thread.start();
	}
	
	@Override
	public void onDestroy(){
		m_thread.Stop();
		super.onDestroy();		
	}

	/**
	 * Returning null means clients can only start this service, not bind to it.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

}
