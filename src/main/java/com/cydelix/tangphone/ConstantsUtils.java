/*
 * String constants shared across the app: the package name, three version-update flag values that
 * Downloadupdate stores after comparing versions, storage keys, API paths, a broadcast action and
 * directories under external storage.
 */
package com.cydelix.tangphone;

import android.os.Environment;

import java.io.File;

/** 
 * 静态类,存放一些常用的常量.
 */
public class ConstantsUtils {

	
	public static final String TANGPHONE_PKG_NAME = "com.cydelix.tangphone";
	
	/**
	 * Flags are stored and compared as strings: "1" forced update, "2" optional update, "0" no
	 * action, as written by Downloadupdate.getServerVersion.
	 */
	public static final String forceversionupdateflag = "1";
	public static final String normalversionupdateflag = "2";
	public static final String donothingversionupdateflag = "0";

	public static final String versionupdateflag = "versionupdateflag";
	public static final String downloadpackageurl = "downloadpackageurl";
	
    public static final String getserverversionapi = "/account/mobile/getVersion/2";
    
    public static final String signurl = "signurl";
    public static final String signmessageapi = "/message/message/signMessage";
    public static final String signMessageCookie = "signMessageCookie";
    
    public static final String tangAppActivity = "tangAppActivity";
    public static final String bootCompleted = "bootCompleted";
    
    /**
     * One badge intent sends this name bare; another prefixes it with the package and a dot.
     */
    public static final String mainActivityName = "MainActivity";
	/*
	 * 向TangA应用发送的广播action
	 */
    public static final String BROADCAST_MSGARRIAVE_TO_TANGA_APP = "com.msgarrive.tang.app.action";
    
    
    public static final String cname = "cname";
    
    public static final String actiionTimeTick = "actiionTimeTick";
    
    public static final String serviceFromStart = "serviceFromStart";
    
    public static final String isLogout="isLogout";
    
    /**
     * The two forms differ only in the trailing slash: the first is handed to DownloadManager as a
     * public directory, the second is appended to the storage root to locate the downloaded file.
     */
    public static final String PACKAGE_DOWNLOAD_SUB_DIR = "/tangclient/packagedownload/";
    public static final String PACKAGE_DOWNLOAD_SUB_DIR1 = "/tangclient/packagedownload";
    /**
	 *Tangclient 程序运行目录
	 */
	public static final String APP_FILE_DIR = Environment.getExternalStorageDirectory()+File.separator+"tangclient"+File.separator;
	/**
	 *用来保存图片文件的文件夹名称
	 */
	public static final String PHOTO_DIR =  APP_FILE_DIR +"photo";
	/**
	 *用来保存推送日志的文件夹名称
	 */
	public static final String LOG_DIR = APP_FILE_DIR+"pushServicelog"+ File.separator;
	/**
	 * 用来保存崩溃日志的文件夹名称
	 */
	public static final String CRASH_LOG_DIR = APP_FILE_DIR+"crashlog"+ File.separator;
	/**
	 * 用来保存缓存文件的文件夹名称
	 */
	public static final String CACHE_DIR = APP_FILE_DIR +"tmp"+ File.separator;

	
	
}
