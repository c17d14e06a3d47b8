/*
 * Serializable record of one download entry's status, progress, speed, names and AsyncTask; the
 * constructor sets vid to -1 and label 0, meaning no download.
 */
package com.obderix.factory.comclass;

import android.os.AsyncTask;

import java.io.Serializable;

public class DLSubView implements Serializable{
	public int status;//当前的下载状态
	public int label;//下面为下载状态的读取
	public int pid;
	public int vid;
	public int speed;
	public String name;
	public String pix;
	public String pixUrl;
	public int percent;
	public AsyncTask<String, String, String> task;
    public long startTime;
	public DLSubView(){
		status =0;
		label =0;//无下载
		pid=0;
		vid=-1;
		name="";
		pix="";
		pixUrl="";
		percent=0;
		startTime=0;
		
	}
	
}
