/*
 * Static helpers that check whether the package named in ConstantsUtils.TANGPHONE_PKG_NAME has a
 * running task or a foreground process, post a status-bar notification that reopens MainActivity,
 * show popups through WindowUtils on the main looper, and push launcher badge counts. The two
 * alert methods rely on popup state held in WindowUtils: the modal one posts the popup, polls
 * WindowUtils.isShowDlg() until it turns false, then reads WindowUtils.getDlgStatus().
 * sendBadgeNumber and resetBadgeNumber pick one of the private badge senders from
 * Build.MANUFACTURER, and reset always sends "0". Nothing is kept between calls except the log
 * tag.
 */
package com.cydelix.tangphone;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;

import com.galmeza.LogUtil;
import com.galmeza.Message;

import java.lang.reflect.Field;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CountDownLatch;

public class CommonFunUtils {
	private static final String TAG = CommonFunUtils.class.getSimpleName();

	/**
	 * Scans at most 100 running tasks and returns true on the first whose top and base activities
	 * both belong to the package; a task whose top activity alone is in the package does not
	 * count.
	 */
	public static boolean isLauncherRunnig(Context context)
	{
		boolean isAppRunning = false;
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE); 
		if(am != null)
		{
			List<ActivityManager.RunningTaskInfo> list = am.getRunningTasks(100);  
			for (ActivityManager.RunningTaskInfo info : list) {  
				if (info.topActivity.getPackageName().equals(ConstantsUtils.TANGPHONE_PKG_NAME) 
					&& info.baseActivity.getPackageName().equals(ConstantsUtils.TANGPHONE_PKG_NAME)) 
				{  
					isAppRunning = true;  
					break;  
				}  
			}
		}

		return isAppRunning;  
	}

	/**
	 * Returns true only when a process whose name equals the package exactly has foreground
	 * importance; a null process list gives false, and a process with a suffixed name such as
	 * "package:service" never matches because equals is used.
	 */
	public static boolean isAppOnForeground(Context context) {
		boolean isOnForeground = false;

        ActivityManager am = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> appProcesses = am.getRunningAppProcesses();
		if(appProcesses != null)
		{
	        Iterator<ActivityManager.RunningAppProcessInfo> iterator = appProcesses.iterator();
	        ActivityManager.RunningAppProcessInfo appProcess;
	        // In a do/while, continue jumps to the always-true condition and back to the hasNext
	        // check, so the loop ends only when the iterator runs out or on the first foreground
	        // match.
	        do {
	            if(!iterator.hasNext())
	                break;
	            appProcess = iterator.next();
	            
	            if(!appProcess.processName.equals(ConstantsUtils.TANGPHONE_PKG_NAME))
	                continue;

	            if(appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND)
	            {
	            	isOnForeground = true;
	            	break;
	            }
	        } while(true);
		}

        return isOnForeground;
	}
    
    /**
     * The broadcast goes out only when isLauncherRunnig finds a task that lies wholly in the
     * package; otherwise the only effect is a line on standard output.
     */
    public static void sendNotifyToTangApp(Context context){
        Intent intent = new Intent(ConstantsUtils.BROADCAST_MSGARRIAVE_TO_TANGA_APP);
        intent.putExtra("name1", "messagearrive1");
        intent.putExtra("name2", "messagearrive2");
        
        if(isLauncherRunnig(context))
        {
        	System.out.println("isLauncherRunnig true");
    		context.sendBroadcast(intent);
        }else
        {
    		System.out.println("isLauncherRunnig false");
        }
    }

	/**
	 * Returns false for a null context, missing application info, a missing notification manager
	 * or a caught exception. A null msg posts nothing and still returns true.
	 */
	public static boolean showNotify(Context context, Message.NotifyMessage msg) {
		// bRet starts true so that a null msg, which skips the whole block, still reports success.
		boolean bRet = true;

		if(context == null)
		{
			bRet = false;
		}else
		{
			try {			
				// Meta-data is requested because the icon id is read from it below; an unknown
				// package throws NameNotFoundException, which the catch turns into false.
				ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), 
						PackageManager.GET_META_DATA);
				if(appInfo == null)
					return false;
				
				if (msg != null) {
					int nMsgId = msg.msgid;
					String strTitle = msg.title;
					String strContent = msg.content;
					// The ticker joins title and content with a colon, e.g. title "A" and content
					// "B" give "A:B".
					String strTickerText = msg.title + ":" +  msg.content;
										 					 				
					NotificationManager notifyManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
					if (notifyManager == null)
						return false;

					// 创建一个Notification实例
					Notification notification = new Notification();
					if (notification == null)
						return false;

					// A missing meta-data key yields 0, while a null metaData bundle throws and
					// the catch returns false.
					notification.icon = appInfo.metaData.getInt("com.cydelix.tangphone.logo");			 			
					notification.when = System.currentTimeMillis();
					notification.tickerText = strTickerText;
					notification.defaults = Notification.DEFAULT_SOUND;
					// Auto-cancel removes the notification once the user taps it.
					notification.flags |= Notification.FLAG_AUTO_CANCEL;
					Intent msgIntent = new Intent(context, MainActivity.class);
					if (msgIntent == null)
						return false;
					
					// NEW_TASK lets the activity start from a non-activity context; CLEAR_TOP
					// brings an existing MainActivity forward instead of stacking a second one.
					msgIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

					// creates a pending intent to bring the activity to front.
					PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, msgIntent, PendingIntent.FLAG_UPDATE_CURRENT);
					notification.setLatestEventInfo(context, strTitle, strContent, pendingIntent);
					// msgid doubles as the notification id, so a later message with the same msgid
					// replaces this notification instead of adding one.
					notifyManager.notify(nMsgId, notification);
				}

			} catch (Exception e) {
				e.printStackTrace();
				bRet = false;
			}
		}

		return bRet;
	}

   /**
    *
    * 显示提示信息
    */
    public static void showGlobalAlertDialog(final Context context, final int timeout, 
    		final String strMsgTitle, final String strMsgContent) {
    	// Returns at once; the popup is shown on the main looper after timeout seconds, e.g.
    	// timeout 3 becomes a 3000 ms delay and 0 shows it on the next turn of the main loop.
    	LogUtil.i(TAG, "showGlobalAlertDialog: ");
    	Handler mainHandler = new Handler(context.getMainLooper());  
    	Runnable r = new Runnable()  
    	{  
    		public void run()  
    		{	
    			WindowUtils.showPopupWindow(context, strMsgTitle, strMsgContent);
    		}

        };
        
        mainHandler.postDelayed(r, timeout * 1000);
   }

    /**
     * 
     * 模态显示提示信息
     */
    public static boolean showModalGlobalAlertDialog(final Context context, final int timeout, 
    		final String strMsgTitle, final String strMsgContent) {
    	// Blocks the calling thread until the popup has been shown, then sleeps one second at a
    	// time while WindowUtils.isShowDlg() is true. Returns false if the wait throws or the
    	// status is "clickCancel", and true otherwise.
    	LogUtil.i(TAG, "showGlobalAlertDialog: ");
    	// Must be called off the main thread: await() below waits for a runnable queued on the
    	// main looper, so calling from that thread would block it forever.
    	Handler mainHandler = new Handler(context.getMainLooper());  
    	// The latch makes the caller wait until the popup really exists; without it isShowDlg()
    	// could read false before the delayed runnable ran and the method would return
    	// immediately.
    	final CountDownLatch shown = new CountDownLatch(1);
    	Runnable r = new Runnable()  
    	{  
    		public void run()  
    		{	
    			WindowUtils.showPopupWindow(context, strMsgTitle, strMsgContent);
    			shown.countDown();
    		}

         };
         
         mainHandler.postDelayed(r, timeout * 1000);
         try
         {
        	 shown.await();
        	 while(WindowUtils.isShowDlg())
        	 {
        		 // Polling is one second apart, so the user's decision is noticed up to a second
        		 // late.
        		 Thread.sleep(1000);
        		 LogUtil.i(TAG, "showGlobalAlertDialog: wait user give a decision.");
        	 }
         }catch (Exception e)
         {
        	 return false;
         }

         LogUtil.i(TAG, "showGlobalAlertDialog dddd: " + WindowUtils.getDlgStatus());
         // Only the exact status "clickCancel" is treated as a cancel; every other status counts
         // as confirmation.
         if(WindowUtils.getDlgStatus().compareTo("clickCancel") == 0)
         {
        	 // 说明用户选择取消当前操作。
        	 LogUtil.i(TAG, "showGlobalAlertDialog: the user will cancel current action.");
        	 return false;
         }

         return true;
    }

    
    public static boolean isXiaomiDevice()
    {
    	// Exact, case-sensitive comparison, unlike sendBadgeNumber, which compares the same name
    	// ignoring case.
    	String manufacturer = Build.MANUFACTURER;

    	LogUtil.i(TAG, "isXiaomiDevice: " + manufacturer);
    	
    	if(manufacturer.compareTo("Xiaomi") == 0)
    		return true;
    	
    	return false;
    }
    
    public static boolean hasSDCard() {
  	   // Only the fully mounted state counts; a read-only mount returns false.
  	   return Environment.getExternalStorageState().equals(
  	     Environment.MEDIA_MOUNTED);
    }

    
    public static void resetBadgeNumber(Context context)
    {
    	LogUtil.i(TAG, "resetBadgeNumber");
    	
        // The first branch is an exact case-insensitive match, the second a substring test on the
        // lower-cased name; the reflective sender that sendBadgeNumber uses first is never called
        // with zero here.
        if(Build.MANUFACTURER.equalsIgnoreCase("samsung")) {
        	sendToSamsumg(context, "0");
        } else if(Build.MANUFACTURER.toLowerCase().contains("sony")) {
        	sendToSony(context, "0");
        } 
    }
    
    public static void sendBadgeNumber(Context context, String number)
    {
    	LogUtil.i(TAG, "sendBadgeNumber number: " + number);
    	
    	// Manufacturers matching none of the three branches get no badge update.
    	if(Build.MANUFACTURER.equalsIgnoreCase("Xiaomi")) {
        	sendToXiaoMi(context, number);
        } else if(Build.MANUFACTURER.equalsIgnoreCase("samsung")) {
        	sendToSamsumg(context, number);
        } else if(Build.MANUFACTURER.toLowerCase().contains("sony")) {
        	sendToSony(context, number);
        }
    }
    
    
    private static void sendToXiaoMi(Context context, String number)
    {
    	// Any exception from the reflective path, such as a missing class or field, falls through
    	// to the broadcast in the catch block.
    	try {
    	    Class<?> miuiNotificationClass = Class.forName("android.app.MiuiNotification");
    	    Object miuiNotification = miuiNotificationClass.newInstance();
    	    Field field = miuiNotification.getClass().getDeclaredField("messageCount");
    	    field.setAccessible(true);
    	    field.set(miuiNotification, number); 
    	} catch (Exception e) {
    	    Intent localIntent = new Intent("android.intent.action.APPLICATION_MESSAGE_UPDATE");
    	    localIntent.putExtra("android.intent.extra.update_application_component_name", 
    	            context.getPackageName() + "/.MainActivity");
    	    localIntent.putExtra("android.intent.extra.update_application_message_text", number);
    	    context.sendBroadcast(localIntent);
    	}
    }
    
    private static void sendToSony(Context context, String number)
    {
		// A count of "0" hides the badge; any other string shows it.
		boolean isShow = true;   
		if ("0".equals(number)) {   
			isShow = false;   
		}   
		Intent localIntent = new Intent();   
		localIntent.putExtra("com.sonyericsson.home.intent.extra.badge.SHOW_MESSAGE", isShow);   
		localIntent.setAction("com.sonyericsson.home.action.UPDATE_BADGE");   
		// Only the short activity name is sent here, whereas sendToSamsumg prefixes it with the
		// package and a dot.
		localIntent.putExtra("com.sonyericsson.home.intent.extra.badge.ACTIVITY_NAME", 
				ConstantsUtils.mainActivityName);   
		localIntent.putExtra("com.sonyericsson.home.intent.extra.badge.MESSAGE", number);   
		localIntent.putExtra("com.sonyericsson.home.intent.extra.badge.PACKAGE_NAME", 
				context.getPackageName());   
		context.sendBroadcast(localIntent);      	
    }
    
    private static void sendToSamsumg(Context context, String number)
    {
    	LogUtil.i(TAG, "sendToSamsumg number: " + number);
    	
		Intent localIntent = new Intent("android.intent.action.BADGE_COUNT_UPDATE");  
		// A non-numeric string throws NumberFormatException, which nothing here catches, so
		// callers must pass digits only.
		int nNumber = Integer.parseInt(number);
		localIntent.putExtra("badge_count", nNumber);  
		localIntent.putExtra("badge_count_package_name", context.getPackageName());  
		// The class name is the package name, then ".", then MainActivity, for example
		// com.cydelix.tangphone.MainActivity.
		localIntent.putExtra("badge_count_class_name", context.getPackageName() + "." +  ConstantsUtils.mainActivityName); 
		context.sendBroadcast(localIntent);
    }
}
