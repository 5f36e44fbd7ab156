/*
 * Checks the server for a newer version, then downloads and installs the update package.
 * getServerVersion fetches one JSON line using a stored cookie and records the download address
 * and an update flag through GalmeZaUtility. downloadAndroidPackage registers a completion
 * receiver, derives the file name from the URL and enqueues a DownloadManager request; when the
 * completion broadcast arrives, queryDownloadStatus checks this download's row and on success
 * installApk verifies the signature and starts the installer before exiting the process. The
 * context, the singleton, the running flag and the cookie are static and shared by all of these.
 */
package com.cydelix.tangphone;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.Environment;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import com.google.gson.Gson;
import com.galmeza.GalmeZaUtility;
import com.galmeza.LogUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;

public class Downloadupdate {
	
	private static final String TAG = Downloadupdate.class.getSimpleName();
    /**
     * Static so the static helpers can reach it; it is set by the constructor, which getInstance
     * calls only while no instance exists, and before that getCurPackageVersionName and
     * hasSameSignature fail into their catch blocks.
     */
    private static Context mContext = null;

	private DownloadManager downloadManager;
	private String downloadUrl = null;
    private String apkName = null;
	/**
	 * Stays -1 until enqueue assigns an id; queryDownloadStatus filters the download table on it.
	 */
	private long downloadId = -1;
	private boolean forceUpdate = false;
	/**
	 * Read by the toast timer so it stops re-showing the tip once the download has succeeded.
	 */
	private static boolean isNeedDismissTip = false;
	private static boolean isVersionUpdateRunning = false;
	
	private BufferedReader msgReader;
	private InputStream inputMsgStream;
	
    private static Downloadupdate downloadupdate = null;
    
    private Downloadupdate(Context context)
    {
    	mContext = context;
    }
    
    /**
     * Lazy singleton without synchronization, so it should be created from one thread; the first
     * caller's context is kept for the life of the process and later contexts are ignored.
     */
    public static Downloadupdate getInstance(Context context) 
    {
    	if(downloadupdate == null)
    	{
    		downloadupdate = new Downloadupdate(context);
    	}
    	
    	return downloadupdate;
	}
    
    public boolean isVersionUpdateRunning()
    {
    	return isVersionUpdateRunning;
    }

    /**
     * Sent as the Cookie header on every version request; it starts empty and is rebuilt only
     * after a 444 response.
     */
    private static String sCookies = "";
    
    public boolean getServerVersion(String strUrl) {
    	LogUtil.i(TAG, "getServerVersion - strUrl: " + strUrl);
    	
    	HttpURLConnection mAppConn = null;
    	try {
    		int nResponseCode = 0;
    		URL appUrl = new URL(strUrl);
    		mAppConn = (HttpURLConnection)appUrl.openConnection();
    		mAppConn.setRequestMethod("GET");
    		mAppConn.setConnectTimeout(15000);
    		mAppConn.setRequestProperty("Cookie", sCookies);
    		nResponseCode = mAppConn.getResponseCode();
    		if(nResponseCode == 200) {
    			msgReader = new BufferedReader(new InputStreamReader(mAppConn.getInputStream()));

    			// Only the first line of the body is parsed, so the JSON must arrive on a single
    			// line.
    			String strReturn = msgReader.readLine();
    			if(TextUtils.isEmpty(strReturn))
    			{
    				LogUtil.i(TAG, "getServerVersion return is null.");
    				return false;
    			}
    			
    			LogUtil.i(TAG, "getServerVersion - server return: " + strReturn);

    			Gson gson = new Gson();
    			ServerVersion serverVer = gson.fromJson(strReturn, ServerVersion.class);
                // If Gson yields null, reading status throws and the catch returns false.
                ServerVersion.Status status = serverVer.status;
    			if(status == null)
    			{
    				LogUtil.i(TAG, "getServerVersion - return data is error.");
    				return false;
    			}
    			
    			// The download address is stored before the version checks, so it is saved even
    			// when the method later returns false.
    			GalmeZaUtility.setVersionUpdateDownloadAdress(mContext, status.downloadpackageurl);
    			
    			boolean bIsForceUpdate = status.force_need_update;
    			
    			String strServerVer = status.version_number;
    			String strCurPackageVer = getCurPackageVersionName();
    			// Versions are compared only for string equality, never ordered, so any difference
    			// counts as an update.
    			if(TextUtils.isEmpty(strServerVer) || TextUtils.isEmpty(strCurPackageVer))
    			{
    				LogUtil.i(TAG, "getServerVersion -  get version is error. strServerVer: " + strServerVer + ",strCurPackageVer= "+strCurPackageVer);
    				return false;
    			}
    			
    			// A differing server version stores "1" when forced and "2" otherwise, and equal
    			// versions store "0" either way; e.g. server "2.1" against installed "2.0" with
    			// force_need_update false stores "2".
    			if(bIsForceUpdate)
    			{
    				if(strServerVer.compareTo(strCurPackageVer) != 0)
    				{
    					 // 强制更新
    					LogUtil.i(TAG, "getServerVersion - need force update.");
    					GalmeZaUtility.setVersionUpdateFlag(mContext, ConstantsUtils.forceversionupdateflag);
    				}else
    				{
    					LogUtil.i(TAG, "getServerVersion - do nothing.");
    					GalmeZaUtility.setVersionUpdateFlag(mContext, ConstantsUtils.donothingversionupdateflag);
    				}
    			}else
    			{
    				if(strServerVer.compareTo(strCurPackageVer) == 0)
    				{
    					LogUtil.i(TAG, "getServerVersion - do nothing.");
    					GalmeZaUtility.setVersionUpdateFlag(mContext, ConstantsUtils.donothingversionupdateflag);
    				}else
    				{
    					// 可以选择更新，也可以选择忽略.
    					LogUtil.i(TAG, "getServerVersion - need normal update.");   					
    					GalmeZaUtility.setVersionUpdateFlag(mContext, ConstantsUtils.normalversionupdateflag);
    				}
    			}

    		} else {
    			if (mAppConn != null) {
    				// On 444 the cookie string is rebuilt from every set-cookie header, keeping
    				// only the text before the first semicolon.
    				if(444 == nResponseCode)
    				{
    					sCookies = "";
    					// Index 0 is skipped because it holds the status line, whose key is null;
    					// the loop stops at the first missing key.
    					for (int i = 1; (mAppConn.getHeaderFieldKey(i)) != null; i++) {
    						if (mAppConn.getHeaderFieldKey(i).equalsIgnoreCase("set-cookie")) {
    							String cookieVal = mAppConn.getHeaderField(i);
    							// 只保留 name=value 部分
    							int nSemicolon = cookieVal.indexOf(";");
    							if (nSemicolon >= 0) {
    								// E.g. "sid=abc; Path=/" becomes "sid=abc", and two such
    								// headers give "sid=abc;uid=7;".
    								cookieVal = cookieVal.substring(0, nSemicolon);
    							}
    							sCookies = sCookies + cookieVal + ";";
    						}
    					}
    				}

    				LogUtil.i(TAG, "getServerVersion - cookies length: " + sCookies.length());
    				// Nulled after disconnecting so the finally block does not disconnect a second
    				// time.
    				mAppConn.disconnect();
    				mAppConn = null;
    			}

    			LogUtil.i(TAG, "getServerVersion - nResponseCode: " + nResponseCode);
    			
    			return false;
    		}    		
    	}catch (Exception e) {
    		e.printStackTrace();

    		return false;
    	} finally {
    		if (mAppConn != null) {
    			mAppConn.disconnect();
    		}
    	}

    	// true means the check completed and a flag was stored, not that an update is needed.
    	return true;
    }


    /**
     * Any failure, including a missing context, is logged and yields "", which makes
     * getServerVersion return false.
     */
    public static String getCurPackageVersionName()
    {
    	String version = "";
        try {  
            PackageManager packageManager = mContext.getPackageManager();  
            PackageInfo packInfo = packageManager.getPackageInfo(mContext.getPackageName(),0);  
            version = packInfo.versionName;

            LogUtil.i(TAG, "getCurPackageVersionName: " + version);

        } catch (Exception e) {

        	LogUtil.e(TAG, "getCurPackageVersionName exception == " + e.getMessage());
            e.printStackTrace();  
        }

        return version;
    }       
	
	/**
	 * Gson target for the server reply; getServerVersion reads only status.
	 */
	public static class ServerVersion
    {

        public String result;
        public Status status;
        public String content_type;
        
        public static class Status implements Serializable {
            
            public boolean force_need_update;
            public String version_number;
            public String downloadpackageurl;
            
    		@Override
    		public String toString() {
    			return "Status [force_need_update=" + force_need_update + ", version_number=" + version_number
    					+ ", downloadpackageurl=" + downloadpackageurl + "]";
    		}
            
        }
    }  
	
	

	/**
	 * 下载android 安卓安装包
	 */
	public void downloadAndroidPackage(String downloadUrl) {
		LogUtil.i(TAG, "begin downloadAndroidPackage ...");
		// Below API level 10 or without mounted external storage nothing happens and the running
		// flag stays false.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD_MR1) {
			if(!CommonFunUtils.hasSDCard())
			{
				// 没有SDCARD, 直接返回
				return;
			}
			isVersionUpdateRunning = true;
			// The receiver is registered before the request is enqueued so the completion
			// broadcast cannot be missed.
			onResume();
			downloadManager = (DownloadManager) mContext.getSystemService(Context.DOWNLOAD_SERVICE);
			this.downloadUrl = downloadUrl;
			int searchParamIndex = downloadUrl.lastIndexOf("?");
			int i = downloadUrl.lastIndexOf("/") + 1;
			if (searchParamIndex <= 0) {
				searchParamIndex = downloadUrl.length();
			}
			apkName = downloadUrl.substring(i, searchParamIndex);

			LogUtil.i(TAG, "downloadAndroidPackage downloadUrl: " + downloadUrl + " ,apkName: " + apkName);
			downloadNewApk();
		}

	}

	/**
	 * 下载更新包
	 */
	public void downloadNewApk() {
		LogUtil.i(TAG, "begin downloadNewApk ...");
		// Uses downloadUrl and apkName as last set by downloadAndroidPackage, which must run
		// first.
		Uri resource = Uri.parse(downloadUrl);
		DownloadManager.Request request = new DownloadManager.Request(resource);
		request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE
				| DownloadManager.Request.NETWORK_WIFI);
		// Allowed over mobile data or Wi-Fi, but not while roaming.
		request.setAllowedOverRoaming(false);
		MimeTypeMap mimeTypeMap = MimeTypeMap.getSingleton();
		String mimeString = mimeTypeMap.getMimeTypeFromExtension(MimeTypeMap
				.getFileExtensionFromUrl(downloadUrl));
		request.setMimeType(mimeString);
		request.setShowRunningNotification(true);
		request.setVisibleInDownloadsUi(true);
		try {
			// setDestinationInExternalPublicDir throws IllegalStateException when the directory
			// cannot be created, which sends control to the viewer fallback below.
			request.setDestinationInExternalPublicDir(
					ConstantsUtils.PACKAGE_DOWNLOAD_SUB_DIR, apkName);
			String localUrl = Environment.getExternalStorageDirectory()+ConstantsUtils.PACKAGE_DOWNLOAD_SUB_DIR1;

			File apkfile = new File(localUrl, apkName);

			// A leftover file with the same name is deleted first so the download lands under
			// apkName instead of a renamed copy that installApk would not find.
			if (apkfile.exists()) {
				apkfile.delete(); // 删除无用包
			}
			request.setTitle("会议客户端");
			request.setDescription("下载更新安装包");
			downloadId = downloadManager.enqueue(request);

		} catch (Exception e) {
			e.printStackTrace();

			// If the request cannot be set up, the URL is handed to any app that can view it; if
			// that also fails, the receiver is unregistered and the running flag cleared.
			try {
				// 设置下载目录报错，直接使用浏览器下载
				Uri uri = Uri.parse(downloadUrl);
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				mContext.startActivity(intent);
			} catch (Exception be) {
				LogUtil.i(TAG, "no browser " + be.getMessage());
				onStop();
				isVersionUpdateRunning = false;
			}
		}

	}

	/**
	 * Re-shows a long toast every second for up to 120 seconds and cancels it on the next tick
	 * after isNeedDismissTip becomes true.
	 */
	private static void showCustomeToast() {

		final Toast toast = Toast.makeText(mContext, "有新版本,正在下载安装包...",Toast.LENGTH_LONG);

		isNeedDismissTip = false;
		CountDownTimer countDownTimer = new CountDownTimer(1000 * 120, 1000) {

			public void onTick(long millisUntilFinished) {
				if (isNeedDismissTip)
					toast.cancel();
				else
					toast.show();// 显示Toast
			}

			public void onFinish() {
				toast.cancel();
			}
		};

		countDownTimer.start();// 开始计时
	}

	/**
	 * 下载apk文件广播接收器
	 */
	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The receiver hears completions of every download; queryDownloadStatus narrows them
			// to downloadId.
			if (intent.getAction().equals(DownloadManager.ACTION_DOWNLOAD_COMPLETE)) {
				queryDownloadStatus();
			}
		}
	};

	/**
	 * Guarded by the same API level and storage checks as downloadAndroidPackage, so registration
	 * happens exactly when a download can start.
	 */
	protected void onResume() {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD_MR1) {
			return;
		}
		
		if(!CommonFunUtils.hasSDCard())
		{
			return;
		}
		
		mContext.registerReceiver(receiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
	};

	/**
	 * unregisterReceiver throws IllegalArgumentException for a receiver that is not registered, so
	 * each call must follow a matching onResume.
	 */
	protected void onStop() {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD_MR1) {
			return;
		}
		
		if(!CommonFunUtils.hasSDCard())
		{
			return;
		}
		
		if (receiver != null) {
			mContext.unregisterReceiver(receiver);
		}
	};

	private void queryDownloadStatus() {
		DownloadManager.Query query = new DownloadManager.Query();
		// Only the row of the update download is examined.
		query.setFilterById(downloadId);
		Cursor c = downloadManager.query(query);
		// An empty cursor, e.g. when the id is unknown, is only closed; pending and paused states
		// fall through the switch unhandled.
		if (c.moveToFirst()) {
			int status = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS));
			switch (status) {
			case DownloadManager.STATUS_RUNNING:
				LogUtil.i("down", "STATUS_RUNNING");
				break;
			case DownloadManager.STATUS_SUCCESSFUL:
				LogUtil.i("down", "download finish and will install apk");
				isNeedDismissTip = true;
				// Same directory as the destination given to DownloadManager in downloadNewApk.
				String localUrl = Environment.getExternalStorageDirectory()
						+ ConstantsUtils.PACKAGE_DOWNLOAD_SUB_DIR1;
				installApk(localUrl);
				break;
			case DownloadManager.STATUS_FAILED:
				// On failure the receiver is dropped and the flag cleared; the process exits only
				// when forceUpdate is true.
				onStop();
				isVersionUpdateRunning = false;
				if(forceUpdate) {
					System.exit(0);
					LogUtil.i(TAG, "DownloadManager.STATUS_FAILED");
				}
				break;
			}
		}
		c.close();
    }

    /** 
     * 安装下载完成的更新包
     **/  
    private void installApk(String localUrl) {
    	LogUtil.i(TAG, "installApk begin localUrl: " + localUrl);
    	File apkfile = new File(localUrl, apkName);  

		// A missing file changes nothing, leaving the receiver registered and
		// isVersionUpdateRunning true.
		if (!apkfile.exists())
		{
			LogUtil.i(TAG, "installApk !apkfile.exists()");
		}
		else if (!hasSameSignature(apkfile))
		{
			// A package whose name or signatures differ from the installed app is deleted and the
			// update ends.
			LogUtil.i(TAG, "installApk package signature does not match the installed application");
			apkfile.delete();
			onStop();
			isVersionUpdateRunning = false;
		}
		else 
		{
			Intent i = new Intent(Intent.ACTION_VIEW);
			i.setDataAndType(Uri.parse("file://" + localUrl + "/" + apkName), "application/vnd.android.package-archive");
			mContext.startActivity(i);
			onStop();
			isVersionUpdateRunning = false;
			// The process exits right after the installer activity is started.
			System.exit(0);

			LogUtil.i(TAG, "installApk end");
		}

	}

    /**
     * Accepts only an archive that parses, has at least one signature, carries this app's package
     * name, and whose signature array equals the installed one element by element in order; any
     * exception gives false.
     */
    private static boolean hasSameSignature(File apkfile) {
        try {
            PackageManager pm = mContext.getPackageManager();
            PackageInfo archiveInfo = pm.getPackageArchiveInfo(apkfile.getAbsolutePath(), PackageManager.GET_SIGNATURES);
            if (archiveInfo == null || archiveInfo.signatures == null || archiveInfo.signatures.length == 0
                    || !mContext.getPackageName().equals(archiveInfo.packageName)) {
                return false;
            }
            PackageInfo installedInfo = pm.getPackageInfo(mContext.getPackageName(), PackageManager.GET_SIGNATURES);
            return installedInfo.signatures != null && Arrays.equals(installedInfo.signatures, archiveInfo.signatures);
        } catch (Exception e) {
            LogUtil.e(TAG, "hasSameSignature exception == " + e.getMessage());
            return false;
        }
    }

}
