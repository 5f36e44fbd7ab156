/*
 * Tracks call state with a TelephonyManager listener and turns each state change into a string
 * event for a native notify object. Events are only sent while m_bIsNeedNotify is true. The
 * singleton keeps the context from the first getInstance call, and registerTeleService must run
 * after that to attach the listener. The previous state is kept in a static field and compared
 * with each new callback. That comparison is what tells the hang-up of an unanswered call apart
 * from the hang-up of an answered one. An inner receiver also reports outgoing calls.
 */
package com.cydelix.tangphone;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

public class PhoneState{

	private final static String TAG = PhoneState.class.getSimpleName() + "-->";
	
	private static Context mContext = null;
	
	private static PhoneState instance = null;
	
	private static TelephonyManager teleManager = null;
	
	/**
	 * Starts at IDLE, so a first IDLE callback reports PHONE_STATE_IDLE.
	 */
	private static int nLastState = TelephonyManager.CALL_STATE_IDLE;
	
	// Qt C++层是否需要获取回调状态
	public static boolean m_bIsNeedNotify = false;
	
	public static ExtendsQtNative m_nativeNotify = null;

	private PhoneState(Context context) {
		
		mContext = context;
	}
	
/**
 * Returns the single shared instance; the context passed on later calls is ignored.
 */
public static PhoneState getInstance(Context context){

		// 实例不存在时创建
		if(instance == null){
			
			instance = new PhoneState(context);
		}
        return instance;
    }
	
	public void registerTeleService(){
		
		Log.d(TAG, "registerTeleService");
		
		// Reads mContext, so getInstance must have been called first.
		teleManager = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
		
		teleManager.listen(new MyPhoneStateListener(),PhoneStateListener.LISTEN_CALL_STATE);
	};
	
	public void setIsNeedNotify(boolean bIsNeedNotify) {
		
		m_bIsNeedNotify = bIsNeedNotify;
	}
	
	/**
	 * An inner, non-static class, so it can only be created through a PhoneState instance. It
	 * shares the static flag and notify object with the listener.
	 */
	public class PhoneStateReceiver extends BroadcastReceiver {  
        @Override  
        public void onReceive(Context context, Intent intent) {  
        	
        	if(intent.getAction().equals(Intent.ACTION_NEW_OUTGOING_CALL)){
        		
        		String strNotify = "PHONE_STATE_OUTGOING_CALL";
        		
        		if (m_nativeNotify == null) {
    				
        			m_nativeNotify = new ExtendsQtNative();
    			}
        		
        		if (strNotify != null && m_bIsNeedNotify == true) {
    				
        			m_nativeNotify.OnPhoneStateChangedNotify(strNotify);
    			}
        		
        	}
  
        }  
    }
	
class MyPhoneStateListener extends PhoneStateListener{
	    
	    
		public void onCallStateChanged(int state, String incomingNumber) {  
			
			String strNotify = "";
			// Each event depends on the previous state. RINGING then IDLE gives NOTCALL_HANGUP,
			// OFFHOOK then IDLE gives CALL_HANGUP, and RINGING then OFFHOOK gives CALLING.
			// Example: a call that rings, is answered and is hung up sends RINGING, CALLING and
			// CALL_HANGUP.
			switch(state){
				
			  case TelephonyManager.CALL_STATE_IDLE:
				  
				  if (nLastState == TelephonyManager.CALL_STATE_RINGING) {
					  			  
					  strNotify = "PHONE_STATE_NOTCALL_HANGUP";
				  }
				  else if (nLastState == TelephonyManager.CALL_STATE_OFFHOOK) {
					 
					  strNotify = "PHONE_STATE_CALL_HANGUP";
				  }
				  else {
					  
					  strNotify = "PHONE_STATE_IDLE";
				  }
				  
			      break;
			      
			  case TelephonyManager.CALL_STATE_OFFHOOK:
				  
				  // OFFHOOK straight from IDLE leaves strNotify empty, and nothing is sent.
				  if (nLastState == TelephonyManager.CALL_STATE_RINGING) {
					  
					  strNotify = "PHONE_STATE_CALLING";
				  }
				  
			      break; 
			      
			  case TelephonyManager.CALL_STATE_RINGING:
				  
				  strNotify = "PHONE_STATE_RINGING";
				  
			      break;
			}
			
			// 通知Qt语音拨打/呼入
			if (m_nativeNotify == null) {
				
				m_nativeNotify = new ExtendsQtNative();
			}
			
			if (strNotify.length() > 0 && m_bIsNeedNotify == true) {
				
				m_nativeNotify.OnPhoneStateChangedNotify(strNotify);
			}
			
			// Updated even when no event was sent, so state changes are still tracked while
			// notifications are turned off.
			nLastState = state;
			
			super.onCallStateChanged(state, incomingNumber);  
			 
		}  
	
	  
	};

}
