/*
 * Hosts the Qt application inside an Android activity and exposes static entry points that the
 * native side calls for push messaging, version checks, contacts, network state, photos, sharing,
 * window modes and usage statistics. The constructor stores the single instance in m_instance and
 * onCreate stores it again in mContext, and most static methods dereference these, so they depend
 * on the activity already existing. Calls that must touch the window or start services are posted
 * as MESSAGEWHAT_* messages to the instance `handler`, which runs them on the thread that built
 * the activity. Results flow back to Qt through the shared ExtendsQtNative object, which is
 * created lazily wherever it is first needed. A second, static handler, m_handler, places video
 * render surfaces and wakes a thread waiting on its monitor after each message.
 */
package com.cydelix.tangphone;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.galmeza.GalmeZaUtility;
import com.galmeza.LogUtil;
import com.cydelix.tangphone.addressbook.AddressbookGeter;
import com.cydelix.tangphone.service.PushService;
import com.cydelix.tangphone.share.ShareQQ;
import com.cydelix.tangphone.share.ShareWX;
import com.tencent.bugly.crashreport.CrashReport;
import com.tencent.stat.StatConfig;
import com.tencent.stat.StatService;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Properties;

import org.json.JSONObject;
import org.qtproject.qt5.android.bindings.QtActivity;
import org.webrtc.JAVEngine;
import org.webrtc.videoengine.ViERenderer;

public class MainActivity extends QtActivity {

	private static final String TAG = MainActivity.class.getSimpleName();
	/**
	 * Codes for the instance `handler`; each selects one case in its handleMessage. The values 101
	 * and 102 also appear as literal cases in m_handler, but the two handlers are separate
	 * objects, so a message only reaches the one it was sent to.
	 */
	public static final int MESSAGEWHAT_STARTPUSHSERVICE = 100;
	public static final int MESSAGEWHAT_STOPPUSHSERVICE = 101;
	public static final int MESSAGEWHAT_VERSIONUPDATE = 102;
	public static final int MESSAGEWHAT_SETINPUTMODE_RESIZE = 103;
	public static final int MESSAGEWHAT_SETINPUTMODE_PAN = 104;
	public static final int MESSAGEWHAT_TAKEPHOTO_CROP = 105;
	public static final int MESSAGEWHAT_SWITCH_FULLSCREEN = 106;
	public static final int MESSAGEWHAT_TOGGLE_STATUSBAR = 107;
	public static final int MESSAGEWHAT_THIRD_PARTY_APP_CALL = 108;
	/**
	 * hostUri, signUri and cname stay null until startPushMsgService fills them; both the
	 * push-start case of `handler` and GetServerVersionTask read them afterwards.
	 */
	public static String hostUri;
	public static String signUri;
	public static String cname;
	/**
	 * Keep the last title and body passed to showGlobalAlertDialog.
	 */
	public static String strMsgDlgTitle;
	public static String strMsgDlgContent;
	
	/**
	 * Filled by case 101 of m_handler with the local capture renderer view.
	 */
	private static SurfaceView localCaptureView;
	private static SurfaceView localPreview;
	/**
	 * Set to PHOTO_TEMP by takeImageFromCamera; onActivityResult checks it before cropping, and
	 * the crop case passes it to doCropPhoto.
	 */
	private static Uri imageUri = null;
	private static File  imageFile = null;
	private static Bitmap bitmap = null;
	/**
	 * m_instance is set in the constructor and mContext in onCreate; both refer to the same
	 * activity, and static callers that arrive before onCreate see mContext as null.
	 */
	private static Context mContext = null;
	private static Downloadupdate mDownloadUpdate = null;
	private static MainActivity m_instance = null;
	/**
	 * Request codes given to startActivityForResult and matched again in onActivityResult.
	 */
	private static final int FROM_CAMERA = 1;
	private static final int FROM_ALBUM = 2;
	private static final int FROM_CAMERA_CROP = 3;
	public static ExtendsQtNative m_nativeNotify = null;
	private static final String PHOTO_TEMP = "file:///sdcard/temp.png";
	private static final String PHOTO_FILE_TYPE = ".png";	
	/**
	 * Pending join request as a JSON string; thirdPartyAppJoinMeeting writes it and
	 * getThirdPartyAppJoinMeetingParam reads and clears it.
	 */
	private static String param = null;
	private static boolean isThirdPartyAppJniMethodRegister = false;
    
	/**
	 * Kept statically so the register methods can skip a second registration and onDestroy can
	 * unregister exactly what was registered.
	 */
	private static MessageReceiver timeTickReceiver = null;
	private static HeadsetPlugStateReceiver headsetPlugReceiver = null;
	private InputAdjustSizeHelper inputAdjustSizeHelper;
	private JAVEngine ave = null;

    /**
     * Records the instance before any lifecycle callback, so static methods and the handlers can
     * reach the activity as soon as it is constructed.
     */
    public MainActivity() {
        m_instance = this;
        ave = JAVEngine.GetInstance();
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Makes the hardware volume keys adjust the voice-call stream instead of the ringer or
        // media stream.
        m_instance.setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);
        // From KitKat on the status bar is made translucent here; older versions instead get
        // changeStatusBarVisible(true) in onStart.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
        	Window win = getWindow();
            WindowManager.LayoutParams winParams = win.getAttributes();
            final int bits = WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
            winParams.flags |= bits;
            win.setAttributes(winParams);
        }
        mContext = this;
        mDownloadUpdate = Downloadupdate.getInstance(m_instance);
        // Resets the stored update flag on every launch, so getVersionUpdateStatus reports the
        // do-nothing value until a new flag is stored.
        GalmeZaUtility.setVersionUpdateFlag(mContext, ConstantsUtils.donothingversionupdateflag);

        // PhoneState is registered here, while startPhoneStateListener later only switches on its
        // notifications.
        PhoneState.getInstance(m_instance).registerTeleService();
        
        Context appContext = getApplicationContext();
        String appBugylId = "YOUR_BUGLY_APP_ID";
        boolean isDebug = true;
        CrashReport.initCrashReport(appContext, appBugylId, isDebug);
        
        Intent intent = getIntent();
        
        // A launch intent that carries join parameters only stores them in param; nothing is
        // posted, so Qt must pull them with getThirdPartyAppJoinMeetingParam.
        thirdPartyAppJoinMeeting(intent);
        
        final String appWXID = "YOUR_WECHAT_APP_ID";
        LogUtil.i(TAG, "call ShareWX.getInstance(m_instance).registerWXApi(appWXID)");
        // A failure while registering the share API is sent to the crash reporter and swallowed,
        // so the rest of onCreate still runs.
        try {
            ShareWX.getInstance(m_instance).registerWXApi(appWXID);
        } catch (Exception e) {
            CrashReport.postCatchedException(e);
        }

        
        LogUtil.i(TAG, "onCreate end");

        // The status bar height is measured once here and handed to the helper that
        // setInputMehodResizePrivate uses before KitKat.
        inputAdjustSizeHelper = new InputAdjustSizeHelper(getStatusbarHeight());

    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // For a running activity the new intent is parsed and the pending param is consumed at
        // once into the message, so a later getThirdPartyAppJoinMeetingParam returns "" for it; an
        // intent without pcode sends "" unless an earlier unread param is still stored.
        thirdPartyAppJoinMeeting(intent);
        Message msg = new Message();
        msg.what = MESSAGEWHAT_THIRD_PARTY_APP_CALL;
        Bundle bundle = new Bundle();
        bundle.putString("PARAM", getThirdPartyAppJoinMeetingParam());
        msg.setData(bundle);
        handler.sendMessage(msg);
    }

    
    @Override
    protected void onStart() {
        // Before KitKat the status bar is shown again on each start, because the translucent flag
        // from onCreate is not applied there.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            changeStatusBarVisible(true);
        }
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The wake lock is held only while the activity is in the foreground; onPause and
        // onDestroy both release it, each under the activity's own monitor.
        PowerManagerWakeLock.acquireWakeLock(mContext);
    }

    @Override
    protected void onPause() {
        super.onPause();
        synchronized (this) {
            PowerManagerWakeLock.releaseWakeLock();
        }
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
        synchronized (this) {
            PowerManagerWakeLock.releaseWakeLock();
        }
        // Both receivers were registered on mContext, which is this activity, so they are
        // unregistered here and nulled so the register methods can register them again later.
        if (timeTickReceiver != null) {
            unregisterReceiver(timeTickReceiver);
            timeTickReceiver = null;
        }
        if (headsetPlugReceiver != null) {
            unregisterReceiver(headsetPlugReceiver);
            headsetPlugReceiver = null;
        }
    }

    

    /**
     * Read-and-clear: the first call after a join request returns its JSON, and every later call
     * returns "" until thirdPartyAppJoinMeeting stores another one.
     */
    public static String getThirdPartyAppJoinMeetingParam() {
        String result = MainActivity.param;
        MainActivity.param = null;
        if(result == null) {
            result = "";
        }
        return result;
    }

    /**
     * Builds the join JSON either from the query of an ACTION_VIEW data URI or from string extras;
     * for example a URI ending in ?pcode=123&username=u gives
     * {"pcode":"123","username":"u","password":""}. Without a non-empty pcode nothing is stored
     * and any earlier value of param is left as it was.
     */
    public void thirdPartyAppJoinMeeting(Intent intent) {
        
        String username = "";
        String password = "";
        if(intent != null) {
            // Only VIEW intents are read from their data URI; for every other action uri is null,
            // so all three values come from extras.
            Uri uri = Intent.ACTION_VIEW.equals(intent.getAction()) ? intent.getData() : null;
            String pcode = uri != null ? uri.getQueryParameter("pcode") : intent.getStringExtra("pcode");
            if(!TextUtils.isEmpty(pcode)) {
                String tmpUsername = uri != null ? uri.getQueryParameter("username") : intent.getStringExtra("username");
                if(!TextUtils.isEmpty(tmpUsername)) {
                    username = tmpUsername;
                }
                String tmpPassword = uri != null ? uri.getQueryParameter("password") : intent.getStringExtra("password");
                if(!TextUtils.isEmpty(tmpPassword)) {
                    password = tmpPassword;
                }
                // JSONObject.quote adds the surrounding quotes and escapes quotes and backslashes,
                // so user-supplied values cannot break the JSON structure.
                MainActivity.param = "{" +
                        "\"pcode\":" + JSONObject.quote(pcode) +
                        ",\"username\":" + JSONObject.quote(username) +
                        ",\"password\":" + JSONObject.quote(password) +
                        "}";
            }
        }
    }

	/**
	 * System.exit ends the process at once, so onPause and onDestroy do not run and the wake lock
	 * and receivers are not released by this class.
	 */
	public static void closeApplication() {
		LogUtil.i(TAG, "startPushMsgService end");
		System.exit(0);  
	}
	
	/**
	 * Reads the integer "appType" from this package's manifest meta-data; a missing key gives 0,
	 * and any exception, including a null metaData bundle, is printed and also yields 0.
	 */
	public static int getAppType() {
		int appType = 0;
		try {
			ApplicationInfo appInfo = mContext.getPackageManager().getApplicationInfo(mContext.getPackageName(), PackageManager.GET_META_DATA);
			appType = appInfo.metaData.getInt("appType");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return appType;
	}

	/**
	 * The worker thread only posts MESSAGEWHAT_VERSIONUPDATE; the download itself is started from
	 * `handler`, on the thread that created the activity.
	 */
	private void updateVersion(final String downloadUrl) {
        LogUtil.i(TAG, "updateVersion start");

        new Thread(new Runnable()
        {
            public void run() 
            {
                Message msg = new Message();
                msg.what = MESSAGEWHAT_VERSIONUPDATE;
                Bundle bundle = new Bundle();
                bundle.putString("downloadUrl", downloadUrl);
                msg.setData(bundle);
                handler.sendMessage(msg);
            }
        }).start();
    }
	
	/**
	 * Like updateVersion, the thread only posts the start code; service start and receiver
	 * registration happen on the handler's thread.
	 */
	private void loginPushService() {
        new Thread(new Runnable()
        {
            public void run() 
            {
                Message msg = new Message();
                msg.what = MESSAGEWHAT_STARTPUSHSERVICE;
                handler.sendMessage(msg);
            }
        }).start();
    }
	
	/**
	 * Posts the stop code; logout and stopping the service happen in the handler.
	 */
	private void logoutPushService() {
        new Thread(new Runnable()
        {
            public void run() 
            {
                Message msg = new Message();
                msg.what = MESSAGEWHAT_STOPPUSHSERVICE;
                handler.sendMessage(msg);
            }
        }).start();
    }
	
	/**
	 * Created with the no-argument Handler constructor while the activity is being built, so it is
	 * bound to that thread's looper and every case below runs on it.
	 */
	private Handler handler = new Handler() {
        @Override
        public void handleMessage(final Message msg) {
            switch (msg.what) {

            case MESSAGEWHAT_STARTPUSHSERVICE:
            	// Login state is stored before the service is started; the service gets the sign
            	// URL and cname as extras.
            	GalmeZaUtility.setLogin(m_instance, signUri, cname);
                Intent intent = new Intent(m_instance, PushService.class);
                intent.putExtra(ConstantsUtils.signurl, signUri);
                intent.putExtra(ConstantsUtils.cname, cname);
                GalmeZaUtility.setServiceFromStart(m_instance, ConstantsUtils.tangAppActivity);

                // Before onCreate mContext is null, so neither the service nor the time-tick
                // receiver is started, while the login state above has already been saved.
                if(mContext != null) {
                    mContext.startService(intent);
                    registerSysTemTimeTickReceiver();
                }
                // Old log files are removed whether or not the service was started.
                LogUtil.deleteOldLogFile();
                break;
                
            case MESSAGEWHAT_STOPPUSHSERVICE:
            	// Logout clears the stored login and the cookie before the service is stopped;
            	// unlike the start case, mContext is used here without a null check.
            	GalmeZaUtility.setLogout(mContext);
                GalmeZaUtility.setSignMessageCookie(mContext, "");
                Intent stopIntent = new Intent(mContext, PushService.class);
                mContext.stopService(stopIntent);
                break;
                
            case MESSAGEWHAT_VERSIONUPDATE:
            	LogUtil.i(TAG, "handle MESSAGEWHAT_VERSIONUPDATE ");
            	// A request that arrives while a download is running, or before Downloadupdate
            	// exists, is dropped, so repeated calls never start a second download.
            	if (mDownloadUpdate != null && !mDownloadUpdate.isVersionUpdateRunning()) {
            		LogUtil.i(TAG, "handle MESSAGEWHAT_VERSIONUPDATE isVersionUpdateRunning: " + mDownloadUpdate.isVersionUpdateRunning() );
        			String strDownloadUrl  = msg.getData().getString("downloadUrl");
	        		mDownloadUpdate.downloadAndroidPackage(strDownloadUrl);
        		}
                break;
                
            case MESSAGEWHAT_SETINPUTMODE_RESIZE:
                setInputMehodResizePrivate(true);
                break;
                
            case MESSAGEWHAT_SETINPUTMODE_PAN:
                setInputMehodResizePrivate(false);
                break;

            // Second step of the camera flow: onActivityResult posts this after a successful
            // capture so the saved photo can be cropped.
            case MESSAGEWHAT_TAKEPHOTO_CROP:
                doCropPhoto(imageUri);
                break;
            case MESSAGEWHAT_SWITCH_FULLSCREEN:
                // arg1 carries the boolean, 1 meaning true, as encoded by switchFullScreen and
                // toggleStatusBar.
                setFullScreen(msg.arg1 == 1);
                break;
            case MESSAGEWHAT_TOGGLE_STATUSBAR:
                changeStatusBarVisible(msg.arg1 == 1);
                break;
            case MESSAGEWHAT_THIRD_PARTY_APP_CALL:
                Log.d(TAG, "MESSAGEWHAT_THIRD_PARTY_APP_CALL: ENVIRONMENT_VARIABLES=" + ENVIRONMENT_VARIABLES);
                final String strParam = msg.getData().getString("PARAM");
                Log.d(TAG, "MESSAGEWHAT_THIRD_PARTY_APP_CALL: strParam" + strParam + "m_nativeNotify null is" + (m_nativeNotify == null));
                // The notifier is created lazily here and in every other place that reports to Qt,
                // so whichever path runs first creates the shared instance.
                if(m_nativeNotify == null) {
                    m_nativeNotify = new ExtendsQtNative();
                }

                m_nativeNotify.onThirdPartyAppJoinMeeting(strParam);

                Log.d(TAG, "send onThirdPartyAppJoinMeeting");

                break;

            default:
                break;
            }
        }
	};
	
	
	
	/**
	 * Static handler created during class initialisation, so it is bound to the looper of the
	 * thread that first initialises MainActivity. It reads groupID, x, y, w and h from the bundle,
	 * where missing keys read as 0. Case 101 adds the local capture renderer, case 102 stops the
	 * preview, and after every message, known or not, it notifies m_handler's monitor so a thread
	 * waiting on it resumes.
	 */
	public static Handler m_handler = new Handler() {
		@Override
		public void handleMessage(final Message msg) {
			JAVEngine ave = JAVEngine.GetInstance();
			int groupID;
			int x;
			int y;
			int width;
			int height;
			groupID = msg.getData().getInt("groupID");
			x = msg.getData().getInt("x");
			y = msg.getData().getInt("y");
			width = msg.getData().getInt("w");
			height = msg.getData().getInt("h");

			int cmdID = msg.what;
			LogUtil.i(TAG, "Handler, get message:" + cmdID + ":" + groupID
					+ ":" + x + ":" + y + ":" + width + ":" + height + ":");
			switch (msg.what) {
			case 101:
				// The renderer is added at a 1 by 1 size at offset (x, y), with width and height
				// from the bundle unused; placing it under the window matches what SetSurface does
				// for surfaces of that size.
				localCaptureView = ViERenderer.CreateLocalRenderer(m_instance);
				FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
						1, 1);
				params.setMargins(x, y, 0, 0);
				m_instance.addContentView(localCaptureView, params);
				localCaptureView.setZOrderOnTop(false);
				break;
			case 102:
				ave.StopPreview();
				break;
			default:
				break;
			}
			// wake up the thread waiting on m_handler
			synchronized (m_handler) {
				LogUtil.i(TAG, "before notify");
				m_handler.notify();
			}
		}
	};

	/**
	 * Posts a message to m_handler; pair with GetMessage, which returns a message already bound to
	 * m_handler with its code set.
	 */
	public static void SendMessage(Message msg) {
		LogUtil.i(TAG, "SendMessage...." + msg.what);
		m_handler.sendMessage(msg);
	}

	public static Message GetMessage(int msgid) {
		LogUtil.i(TAG, "GetMessage.... " + msgid);
		return m_handler.obtainMessage(msgid);
	}

	/**
	 * Adds the view at the given size, offset by (x, y) from the content's top-left corner.
	 * Surfaces larger than one pixel in both directions are drawn over the window: 320 by 240 goes
	 * on top, while 1 by 1 or 320 by 1 goes beneath it.
	 */
	public void SetSurface(SurfaceView view, int x, int y, int w, int h) {
		LogUtil.i(TAG, "SetSurface....");
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(w, h);
		params.setMargins(x, y, 0, 0);
		m_instance.addContentView(view, params);

		if (w > 1 && h > 1)
			view.setZOrderOnTop(true);
		else
			view.setZOrderOnTop(false);
	}
	
	/**
	 * Only logs; the view stays in the layout.
	 */
	public void RemoveSurface(SurfaceView view) {
        LogUtil.i(TAG, "RemoveSurface....");
    }

	/**
	 * The host is stored as given and the sign URL is host plus signmessageapi; both fields and
	 * cname must be set before the push-start message and the version task run, because both read
	 * them.
	 */
	public static void startPushMsgService(String strSignUri, String strCname) {
		LogUtil.i(TAG, "start startPushMsgService hostUri: " + strSignUri+",strCname: " + strCname);
		hostUri = strSignUri;
        signUri = hostUri + ConstantsUtils.signmessageapi;
        cname = strCname;
		m_instance.loginPushService();
		// Version polling runs on its own thread so its retry sleeps never block the caller.
		m_instance.new GetServerVersionTask().start();
		LogUtil.i(TAG, "startPushMsgService end");
	}
	
	public static void stopPushMsgService() {
		LogUtil.i(TAG, "stopPushMsgService start");
		// The update flag goes back to the do-nothing value before logout is posted, so
		// getVersionUpdateStatus no longer reports a pending update.
		GalmeZaUtility.setVersionUpdateFlag(mContext, ConstantsUtils.donothingversionupdateflag);
		m_instance.logoutPushService();
		LogUtil.i(TAG, "stopPushMsgService end");
	}

	/**
	 * Shows the text either as a notification, when CommonFunUtils.isXiaomiDevice() is true, or as
	 * a global dialog with the given timeout.
	 */
	public static void showGlobalAlertDialog(int timeout, String strMsgTitle, String strMsgContent) {
		LogUtil.i(TAG, "showGlobalAlertDialog: ");
		strMsgDlgTitle = strMsgTitle;
		strMsgDlgContent = strMsgContent;
		if (CommonFunUtils.isXiaomiDevice()) {
			com.galmeza.Message.NotifyMessage msg = new com.galmeza.Message.NotifyMessage();
			// Math.random() * 10 lies in [0, 10), and the cast truncates, so the notification id
			// is a whole number from 0 to 9.
			msg.msgid = (int) (Math.random() * 10);
            msg.title = strMsgDlgTitle;
            msg.content = strMsgDlgContent;
            CommonFunUtils.showNotify(mContext, msg);
		} else {
			CommonFunUtils.showGlobalAlertDialog(mContext, timeout, strMsgDlgTitle, strMsgDlgContent);
		}
	}
	
    /**
     * Registers only once: while timeTickReceiver exists the call returns at once.
     * ACTION_TIME_TICK is delivered every minute to MessageReceiver.
     */
    public static void registerSysTemTimeTickReceiver() {
        LogUtil.i(TAG, "registerSysTemTimeTickReceiver");
        if (timeTickReceiver != null) {
            return;
        }
        IntentFilter filter = new IntentFilter(Intent.ACTION_TIME_TICK);
        timeTickReceiver = new MessageReceiver();
        mContext.registerReceiver(timeTickReceiver, filter);
    }
    
    /**
     * The flag is stored as text; empty or null gives 0, while text that is not a number makes
     * Integer.parseInt throw to the caller.
     */
    public static int getVersionUpdateStatus() {
    	Log.d(TAG, "Get getVersionUpdateStatus.");
    	String strVerFlag = GalmeZaUtility.getVersionUpdateFlag(mContext);
    	return !TextUtils.isEmpty(strVerFlag) ? Integer.parseInt(strVerFlag): 0; 
    }
    
    /**
     * Polls the server version until getServerVersion returns true or 30 calls have failed, then
     * reports the stored update flag to Qt. The wait grows by a second each round: 1 s, 2 s, up to
     * 29 s, 435 s in total before the thirtieth and last call. If Downloadupdate.getInstance
     * returns null, the loop does not run and the flag is reported at once.
     */
    private class GetServerVersionTask extends Thread {
        @Override
        public void run() {
            
            try {
                String strGetVersionUrl = hostUri + ConstantsUtils.getserverversionapi + "/" + cname;
                LogUtil.i(TAG, "GetServerVersionTask -run() strGetVersionUrl: " + strGetVersionUrl);
                int nTryCounts = 1;   // 每次重试等待 nTryCounts 秒，最多尝试到 30 次
                mDownloadUpdate = Downloadupdate.getInstance(m_instance);
                // 此处一直尝试访问服务器，以获取字段正确的版本数据
                while (mDownloadUpdate != null && !mDownloadUpdate.getServerVersion(strGetVersionUrl) && nTryCounts < 30) {
                    // The count is checked only after getServerVersion, so the thirtieth call
                    // still happens even though no sleep follows it.
                    Thread.sleep( nTryCounts * 1000);
                    nTryCounts += 1;
                    LogUtil.i(TAG, "GetServerVersionTask -run() nTryCounts: " + nTryCounts);
                }
                // Runs whether polling succeeded or gave up; a non-numeric flag throws here, the
                // exception is printed below, and Qt receives no notification.
                int nVerFlag = 0;
                String strVerFlag = GalmeZaUtility.getVersionUpdateFlag(mContext);
                if(!TextUtils.isEmpty(strVerFlag)) {
                    nVerFlag = Integer.parseInt(strVerFlag);
                }
                Log.d(TAG, "Java Native will notify up layer - OnVersionUpdateNotify flag: " + nVerFlag);
                if(m_nativeNotify == null) {
                    m_nativeNotify = new ExtendsQtNative();
                }
                m_nativeNotify.OnVersionUpdateNotify(nVerFlag);
            } catch (Exception e) {
                e.printStackTrace();
            }
             
        }
    }

	/**
	 * Only hands the URL to updateVersion, which posts it to `handler`.
	 */
	public static void downloadPackageInstall(String downloadUrl) {
		Log.d(TAG, "Get DownloadPackageInstall...");
		m_instance.updateVersion(downloadUrl);
	}

	public static int getNetworkStatus() {
		Log.d(TAG, "Get getNetworkStatus.");
		return NetworkUtil.getCurrentNetStatus(mContext);
	}
	
	public static int getNetworkType() {
		Log.d(TAG, "Get getNetworkType.");
		return NetworkUtil.getCurrentNetType(mContext);
	}
	
	/**
	 * Above API 10 the general settings screen is opened, and on older versions the wireless
	 * settings.
	 */
	public static void openNetworkSetting() {
		Log.d(TAG, "openNetworkSetting");
        Intent intent;
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
            //3.0以上打开设置界面，也可以直接用ACTION_WIRELESS_SETTINGS打开到wifi界面
            intent = new Intent(android.provider.Settings.ACTION_SETTINGS);
        } else {
            intent = new Intent(android.provider.Settings.ACTION_WIRELESS_SETTINGS);
        }
        m_instance.startActivity(intent);
	}
	
	/**
	 * Like the time-tick receiver, registration happens only once until onDestroy clears the
	 * field.
	 */
	public static void startHeadsetPlugStateReceiver() {
		LogUtil.i(TAG, "register startHeadsetPlugStateReceiver");
		if (headsetPlugReceiver != null) {
			return;
		}
		IntentFilter headsetPlugFilter = new IntentFilter(Intent.ACTION_HEADSET_PLUG);
		headsetPlugReceiver = new HeadsetPlugStateReceiver();
		mContext.registerReceiver(headsetPlugReceiver, headsetPlugFilter);
	}
	
	public static void startPhoneStateListener() {
		Log.d(TAG, "Get startPhoneStateListener.");
		// PhoneState was registered in onCreate; this only turns on its notifications.
		PhoneState.getInstance(m_instance).setIsNeedNotify(true);
	}
	
	
    public static String getPhoneNumber() {
        Log.d(TAG, "Get getPhoneNumber.");
        // getLine1Number returns whatever the SIM or carrier provides, which can be null or empty.
        TelephonyManager tm = (TelephonyManager) m_instance.getSystemService(Context.TELEPHONY_SERVICE);
        return tm.getLine1Number();
    }

    public static void addNewContacts(String strContactsName, String strPhoneNumber) {
        Log.d(TAG, "addNewContacts strContactsName: " + strContactsName + " strPhoneNumber: " + strPhoneNumber);
        AddressbookGeter.getInstance(m_instance).AddNewContacts(strContactsName, strPhoneNumber);
        
    }
    
    public static void deleteContacts(String strContactsName) {
        Log.d(TAG, "deleteContacts strContactsName: " + strContactsName);
        AddressbookGeter.getInstance(m_instance).deleteContact(strContactsName);
        
    }
    
    public static String getAddressbook() {
        Log.d(TAG, "Get getAddressbook.");
        // Without the contacts permission an empty JSON array is returned instead of the address
        // book.
        if (!AddressbookGeter.getInstance(m_instance).requestPermission()) {
        	Log.d(TAG, "Get getAddressbook - not Permission");
        	return "[]"; 
        } else {
        	return AddressbookGeter.getInstance(m_instance).getAddressbook();
        }
    }
    
    public static String getCurrentAppVersion() {
        Log.d(TAG, "Get getCurrentAppVersion.");
        // Returns "" until onCreate has created Downloadupdate, even though the version comes from
        // a static method.
        return (mDownloadUpdate != null) ? Downloadupdate.getCurPackageVersionName() : "";
    }
    
    public static void callNumbers(String strCallNumbers){
    	Log.d(TAG, "callNumbers");
        // ACTION_CALL starts dialing directly, and the number string is appended to "tel:" as
        // given.
        Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + strCallNumbers));
        m_instance.startActivity(intent);
    }
    
    public static void takeImageFromCamera(){
        Log.d(TAG, "Get takeImageFromCamera start...");
        // The camera writes the full photo to PHOTO_TEMP; the FROM_CAMERA result then moves on to
        // cropping that file.
        imageUri = Uri.parse(PHOTO_TEMP);
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
        m_instance.startActivityForResult(intent, FROM_CAMERA);
    }
    
    public static void takeImageFromAlbum(){
        Log.d("MyActivity", "Get getImageFromAlbum start...");
        Intent intent = new Intent();
        /* 开启Pictures画面Type设定为image */
        intent.setType("image/*");
        /* 使用Intent.ACTION_PICK这个Action */
        intent.setAction(Intent.ACTION_PICK);
        // The picker is asked for a 1:1 crop scaled to 200 by 200 and returned in the "data"
        // extra, which onActivityResult reads for FROM_ALBUM.
        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("outputX", 200);
        intent.putExtra("outputY", 200);
        intent.putExtra("return-data", true);
        m_instance.startActivityForResult(intent, FROM_ALBUM);
    }
    
    public static void setInputMehodResize(boolean bResize) {
        Message msg = new Message();
        msg.what = bResize ? MESSAGEWHAT_SETINPUTMODE_RESIZE : MESSAGEWHAT_SETINPUTMODE_PAN ;
        // Posted so that the window change runs on the handler's thread, not on the calling
        // thread.
        m_instance.handler.sendMessage(msg);
    }
    
    public static void setCrashReportUserInfo(String strUserName, String strUserId) {
    	LogUtil.i(TAG, "call setCrashReportUserInfo strUserName: " + strUserName+",strUserId: " + strUserId);
    	// Stored as name(id), so "user" and "42" become "user(42)".
    	CrashReport.setUserId(strUserName +"(" + strUserId +")");
    	LogUtil.i(TAG, "call setCrashReportUserInfo end");
    }
    
    public static void sendTextToQQSceneSession(String title, String summary, String imageUrl, String clickUrl) {
    	ShareQQ.getInstance(m_instance).sendTextToQQSceneSession(title, summary, imageUrl, clickUrl);
    }
    
    public static void sendTextToWXSceneSession(String title, String description, String clickUrl, String imageName) {
    	ShareWX.getInstance(m_instance).sendTextToWXSceneSession(title, description, clickUrl, imageName);
    }
    
    public static boolean isWXAppInstalled() {
    	return ShareWX.getInstance(m_instance).isWXAppInstalled();
    }

    public static boolean isQQAppInstalled() {
        return ShareQQ.getInstance(m_instance).isQQAppInstalled();
    }
    
    /**
     * STATE_UNCHANGED keeps the keyboard's visibility and only switches between resizing the
     * window and panning it; before KitKat the helper is also attached or detached.
     */
    private void setInputMehodResizePrivate(boolean bResize) {
        if(bResize) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT)
                inputAdjustSizeHelper.assist(this);
            modifyInputMethodMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_UNCHANGED
                    | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        } else {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT)
                inputAdjustSizeHelper.unAssist(this);
            modifyInputMethodMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_UNCHANGED
                    | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        }
    }
    
    private void modifyInputMethodMode(int mode) {
        getWindow().setSoftInputMode(mode);
    }

    /**
     * Results other than RESULT_OK are ignored, so Qt gets no image callback when the user
     * cancels. A camera result posts the crop step, while album and crop results save the returned
     * bitmap and send its path to Qt.
     */
    @Override
	    protected void onActivityResult(int requestCode,int resultCode,Intent data) {
	        super.onActivityResult(requestCode, resultCode, data);
	        if(resultCode == RESULT_OK){
	            if(requestCode == FROM_CAMERA){
	                if(imageUri != null) {
	                    Message msg = new Message();
	                    msg.what = MainActivity.MESSAGEWHAT_TAKEPHOTO_CROP ;
	                    m_instance.handler.sendMessage(msg);    
	                }
	            } else if(requestCode == FROM_ALBUM) {
	                // The album result is read from the "data" extra that takeImageFromAlbum
	                // requested; data is used without a null check.
	                bitmap = data.getParcelableExtra("data");
	                if(bitmap != null) {
                        imageFile = saveImage(bitmap);
                        notifyQt(imageFile);
	                }
	            } else if(requestCode == FROM_CAMERA_CROP) {
	                if(imageUri != null) {
                        Bitmap bitmap = data.getParcelableExtra("data");
                        if(bitmap != null) {
                            imageFile = saveImage(bitmap);
                            notifyQt(imageFile);
                        }
    	            }
	            }
	        }
	    }

	    /**
	     * Asks a crop activity for a 200 by 200 PNG of the photo; if starting it throws, for
	     * example when no activity handles the action, the photo is decoded and saved directly,
	     * and Qt receives "" when decoding fails.
	     */
	    private void doCropPhoto(Uri uri) {
            try {
                Intent intent = new Intent("com.android.camera.action.CROP");
                intent.setDataAndType(uri, "image/*");
                intent.putExtra("crop", "true");
                intent.putExtra("aspectX", 1);
                intent.putExtra("aspectY", 1);
                intent.putExtra("outputX", 200);
                intent.putExtra("outputY", 200);
                intent.putExtra("return-data", true);    
                intent.putExtra("outputFormat", Bitmap.CompressFormat.PNG.toString());
                startActivityForResult(intent, FROM_CAMERA_CROP);
            } catch (Exception e) {
                Log.d(TAG, "Get getImageFromCamera fail..");
                Bitmap bitmap = decodeUriAsBitmap(uri);
                imageFile = (bitmap != null) ? saveImage(bitmap) : null;
                notifyQt(imageFile);
            }
	    }
	    
	    /**
	     * Returns null when the URI cannot be opened; BitmapFactory.decodeStream also returns null
	     * for data it cannot decode.
	     */
	    private Bitmap decodeUriAsBitmap(Uri uri){
	        Bitmap bitmap = null;
	        try {
	            bitmap = BitmapFactory.decodeStream(getContentResolver().openInputStream(uri));
	        } catch (FileNotFoundException e) {
	            e.printStackTrace();
	            return null;
	        }
	        return bitmap;
	    }
	    
	    /**
	     * Saves the bitmap as a full-quality PNG in PHOTO_DIR, named by the current time to the
	     * second in yyyy-MM-dd HH:mm:ss form plus ".png", so two saves within one second write the
	     * same path. Returns null when the file cannot be created; the mkdirs result is not
	     * checked.
	     */
	    private File saveImage(Bitmap bitmap) {
            String filePath = ConstantsUtils.PHOTO_DIR;
            File file = new File(filePath);
            file.mkdirs();
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            Date curDate = new Date(System.currentTimeMillis());
            String str = formatter.format(curDate);
            String strFileName = str + MainActivity.PHOTO_FILE_TYPE;
            String strImagePath = filePath + File.separator + strFileName;
            
            FileOutputStream fos = null;
            try{
                fos = new FileOutputStream(strImagePath);
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
                // The returned File is built before the finally block flushes and closes the
                // stream, but the caller only receives it after that block has finished.
                return new File(strImagePath);
            }catch (FileNotFoundException e) {
                e.printStackTrace();
            }finally{
                if(fos != null){
                    try{
                        fos.flush();
                        fos.close();
                    }catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            return null;
	    }
	    
	    private void notifyQt(File imageFile) {
	        if(m_nativeNotify == null) {
                m_nativeNotify = new ExtendsQtNative();
	        }
            String strImageFilePath = "";
	        if(imageFile != null) {
	            strImageFilePath = "file://";
	            strImageFilePath += imageFile.getPath();
	        }
            Log.d(TAG, "Get notifyQt image path..: " + strImageFilePath);
            m_nativeNotify.OnImagePathChangedNotify(strImageFilePath); 
	    }
	    
	    public static void  switchFullScreen(boolean isFullScreen) {
            Log.d(TAG, "MainActivity.switchFullScreen isFullScreen=" + isFullScreen);
            Message msg = new Message();
            // arg1 carries the flag as 1 or 0, which the handler turns back into a boolean.
            msg.arg1 = isFullScreen ? 1 : 0;
            msg.what = MESSAGEWHAT_SWITCH_FULLSCREEN ;
            m_instance.handler.sendMessage(msg);

        }

        public static void toggleStatusBar(boolean isShow) {
            Log.d(TAG, "MainActivity.toggleStatusBar isShow=" + isShow);
            Message msg = new Message();
            msg.arg1 = isShow ? 1 : 0;
            msg.what = MESSAGEWHAT_TOGGLE_STATUSBAR;
            m_instance.handler.sendMessage(msg);

        }

        private void setFullScreen(boolean isFullScreen) {
            Log.d(TAG, "setFullScreen isFullScreen=" + isFullScreen);
            if (isFullScreen) {
                // setSystemUiVisibility replaces all flags, so turning fullscreen off with 0 also
                // clears any layout flags set by changeStatusBarVisible.
                getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
            } else {
                getWindow().getDecorView().setSystemUiVisibility(0);
            }
        }

        private void changeStatusBarVisible(boolean isShow) {
            Log.d(TAG, "toggle status bar isShow=" + isShow);
            if (isShow) {
                // LAYOUT_FULLSCREEN keeps the content drawn under the status bar in both branches,
                // so showing or hiding the bar does not move the layout; hiding adds FULLSCREEN
                // and LOW_PROFILE.
                getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
            } else {
                getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_LOW_PROFILE);
            }
        }

    private int getStatusbarHeight() {
        int statusBarHeight = 0;
        // Looks up the platform's status_bar_height dimension; 0 is returned when the resource id
        // is not found.
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen",
                "android");
        if (resourceId > 0) {
            statusBarHeight = getResources().getDimensionPixelSize(resourceId);
        }
        return statusBarHeight;
    }

    public static void trackCustomEvent(String eventName, String prop) {
        StatService.trackCustomEvent(m_instance, eventName, prop);
    }

    /**
     * Turns a JSON object into Properties, with every value converted by toString, so
     * {"a":1,"b":"x"} becomes a="1" and b="x", and a nested object becomes its JSON text. A null
     * or empty string sends nothing, and invalid JSON is printed and no event is sent.
     */
    public static void trackCustomKVEvent(String eventName, String propString){

        if(propString == null || propString.equals(""))
            return ;

        Properties props = new Properties();
        try {
            JSONObject jsonObj = new JSONObject(propString);

            Iterator<String> it = jsonObj.keys();
            while(it.hasNext()) {
                String key = it.next();
                String value = jsonObj.get(key).toString();
                props.setProperty(key, value);
            }
            StatService.trackCustomKVEvent(m_instance, eventName, props);

        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    public static void onPageStart(String pageName){
        StatService.trackBeginPage(m_instance, pageName);
    }

    public static void onPageEnd(String pageName){
        StatService.trackEndPage(m_instance, pageName);
    }

    /**
     * Enabling turns on debug output, leaves exception catching to the app and starts the service;
     * a start failure is only logged. Disabling only switches the service off.
     */
    public static void setMTAEnable(boolean enable) {
        if (enable) {
            String appKey = "YOUR_MTA_APP_KEY";
            StatConfig.setDebugEnable(true);
            StatConfig.setAutoExceptionCaught(false);//whether to use self defined error handling
            try {
                StatService.startStatService(m_instance, appKey,"2.0.4");
            } catch (Exception e) {
                LogUtil.i("mtasdk", "MTA Service start failed");
            }
        } else {
            StatConfig.setEnableStatService(false);
        }
    }

    /**
     * Same null, empty and JSON-to-Properties handling as trackCustomKVEvent, but reported as the
     * begin of a key-value event.
     */
    public static void trackCustomKVEventBegin(String eventName, String propString){

        if(propString == null || propString.equals(""))
            return ;

        Properties props = new Properties();
        try {
            JSONObject jsonObj = new JSONObject(propString);

            Iterator<String> it = jsonObj.keys();
            while(it.hasNext()) {
                String key = it.next();
                String value = jsonObj.get(key).toString();
                props.setProperty(key, value);
            }
            StatService.trackCustomBeginKVEvent(m_instance, eventName,props);
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same conversion as trackCustomKVEventBegin, reported as the end of the named key-value
     * event.
     */
    public static void trackCustomKVEventEnd(String eventName, String propString){

        if(propString == null || propString.equals(""))
            return ;

        Properties props = new Properties();
        try {
            JSONObject jsonObj = new JSONObject(propString);

            Iterator<String> it = jsonObj.keys();
            while(it.hasNext()) {
                String key = it.next();
                String value = jsonObj.get(key).toString();
                props.setProperty(key, value);
            }
            StatService.trackCustomEndKVEvent(m_instance, eventName,props);
        } catch(Exception e) {
            e.printStackTrace();
        }
    }
}
