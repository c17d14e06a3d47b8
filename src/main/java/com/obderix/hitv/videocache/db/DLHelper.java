/*
 * Opens and creates the SQLite database video_cache.db, version 3, that the data classes read
 * from. onCreate issues five CREATE TABLE statements, for programs, videos, files, per-thread
 * download logs and user operations. Rows link downward by ID: a video's PID points to a program,
 * a file's VID to a video, a log's FID to a file and an operation's VID to a video.
 * SQLiteOpenHelper calls onCreate on first open and onUpgrade when the stored version is lower
 * than 3.
 */
package com.obderix.hitv.videocache.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class DLHelper extends SQLiteOpenHelper
{
	public DLHelper(Context context)
	{  
		// Raising the 3 is what triggers onUpgrade on devices that already have the database file.
		super(context, "video_cache.db", null, 3);  
	}  
  
	@Override  
	public void onCreate(SQLiteDatabase db) 
	{  
		// Any failure is caught here and logged, so later statements are skipped and
		// SQLiteOpenHelper sees no exception; tables created before the failure stay.
		try
		{
			String sqlQuery = new String();
			
			// programd data
			sqlQuery = "CREATE TABLE IF NOT EXISTS program_table";
			sqlQuery += "(";
	        // Each table's ID is an autoincrement primary key, which the data classes read back as
	        // the "ID" column.
	        sqlQuery += "ID integer primary key autoincrement ";			// 自生成ID
	        sqlQuery += ", InfoKey  varchar(255) ";						// 资讯链接
	        sqlQuery += ", ProgramName  varchar(255) ";					// 节目名称
	        sqlQuery += ", ThumbnailURL  varchar(255) ";				// 缩略图地址
	        sqlQuery += ", Notes  varchar(255) ";						// 备注
	        sqlQuery += ")";  
	  
	        db.execSQL(sqlQuery);
	        
	        // video data
	        sqlQuery = "CREATE TABLE IF NOT EXISTS video_table";
			sqlQuery += "(";
	        sqlQuery += "ID integer primary key autoincrement ";		// 自生成ID
	        sqlQuery += ", PID INTEGER ";								// 节目ID
	        sqlQuery += ", ShowName  varchar(255) ";					// 显示名字
	        sqlQuery += ", DownloadURL  varchar(255) ";					// 下载地址
	        sqlQuery += ", State INTEGER ";								// 显示状态
	        sqlQuery += ", DwonloadSpeed INTEGER ";						// 下载速度
	        sqlQuery += ", DwonloadPercent INTEGER ";					// 下载百分比
	        sqlQuery += ", MediaType INTEGER ";							// 视频类型(flv,m3u8)
	        sqlQuery += ", AddTime  varchar(255) ";						// 保存时间
	        sqlQuery += ", Notes  varchar(255) ";						// 备注
	        sqlQuery += ")";  
	  
	        db.execSQL(sqlQuery);
	        
	        // file data
	        sqlQuery = "CREATE TABLE IF NOT EXISTS file_table";
			sqlQuery += "(";
			sqlQuery += "ID integer primary key autoincrement ";		// 自生成ID
			sqlQuery += ", VID INTEGER ";								// 视频ID
			sqlQuery += ", DownloadURL  varchar(255) ";					// 文件下载地址
			sqlQuery += ", DownloadPath  varchar(255) ";				// 文件保存路径
			sqlQuery += ", FileSize INTEGER ";							// 文件大小
			sqlQuery += ", CompletedSize INTEGER ";						// 已完成大小
			sqlQuery += ", State INTEGER ";								// 下载状态
			sqlQuery += ", StartTime  varchar(255) ";					// 开始下载时间
			sqlQuery += ", RetryCount INTEGER ";						// 重试次数
			sqlQuery += ", Notes  varchar(255) ";						// 备注
			sqlQuery += ", Error  varchar(255) ";						// 错误
			sqlQuery += ")";

			db.execSQL(sqlQuery);
			
			// download log
			sqlQuery = "CREATE TABLE IF NOT EXISTS download_log_table";
			sqlQuery += "(";
			sqlQuery += "ID integer primary key autoincrement ";		// 自生成ID
			sqlQuery += ", FID INTEGER ";								// 文件ID
			sqlQuery += ", ThreadID INTEGER ";							// 线程ID
			sqlQuery += ", DownLength INTEGER ";						// 下载大小
			sqlQuery += ")";

			db.execSQL(sqlQuery);
			
			// user operate
			sqlQuery = "CREATE TABLE IF NOT EXISTS user_operate";
			sqlQuery += "(";
			sqlQuery += "ID integer primary key autoincrement ";		// 自生成ID
			sqlQuery += ", Operate INTEGER ";							// 操作类型
			sqlQuery += ", VID INTEGER ";								// 视频ID
			sqlQuery += ", AddTime INTEGER ";							// 添加时间
			sqlQuery += ")";

			db.execSQL(sqlQuery);
		}

		catch (Exception e) 
		{  
			e.printStackTrace();  
			Log.e("DLHelper", "Create DB Name " + "video_cache.db" + " error!");
		}  
	}  
  
	@Override  
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) 
	{
		// Drops only a table named person, then reruns onCreate, whose IF NOT EXISTS clauses leave
		// the five existing tables and their rows unchanged.
		db.execSQL("DROP TABLE IF EXISTS person");  
	    onCreate(db);  
	}  
}
