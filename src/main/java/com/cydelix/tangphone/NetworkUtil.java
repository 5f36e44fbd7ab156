/*
 * Classifies the active network connection into integer codes, using Android's ConnectivityManager
 * and TelephonyManager. getCurrentNetStatus gives a broad code (invalid, WAP, 2G, 3G, 4G or WiFi),
 * and the two boolean helpers are built on it. getCurrentNetType sorts mobile links into radio
 * families, then folds them into SINGLE or BOTH. The two code sets overlap in value: SINGLE equals
 * WAP (1) and BOTH equals 2G (2). A caller must therefore know which method produced a code before
 * comparing it.
 */
package com.cydelix.tangphone;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Proxy;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

public class NetworkUtil {
	
    /**
     * Codes 0 to 5 are what getCurrentNetStatus returns. Codes 6 to 8 are only used inside
     * getCurrentNetType, before it folds its result.
     */
    public static final int NETWORKTYPE_INVALID = 0;
    public static final int NETWORKTYPE_WAP = 1;
    public static final int NETWORKTYPE_2G = 2;
    public static final int NETWORKTYPE_3G = 3;
    public static final int NETWORKTYPE_4G = 4;
    public static final int NETWORKTYPE_WIFI = 5;
    public static final int NETWORKTYPE_UNICOM_3G = 6;		//联通
    public static final int NETWORKTYPE_MOBILE_3G = 7;		//移动
    public static final int NETWORKTYPE_TELCOM_3G = 8;		//电信
	
    /**
     * These are the final results of getCurrentNetType; they reuse values 1 and 2 from the set
     * above.
     */
    public static final int NETWORKTYPE_SINGLE = 1;        // 2G、移动3G、电信3G
    public static final int NETWORKTYPE_BOTH = 2;          // 联通3G、4G
    
    public static int getCurrentNetStatus(Context context) {
        
        int nNetWorkType = NETWORKTYPE_INVALID;
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(
            Context.CONNECTIVITY_SERVICE);
        
        // A missing connectivity service, or an active network that is absent or not connected,
        // gives NETWORKTYPE_INVALID (0).
        if (connectivity == null) {
            return nNetWorkType;
        }
        
        NetworkInfo activeNetInfo = connectivity.getActiveNetworkInfo();
        if (activeNetInfo == null || !activeNetInfo.isConnected()) {
            return nNetWorkType;
        }
        
        // Only WiFi and mobile are classified. Any other connected type keeps 0, so
        // getCurrentNetState reports it as no network.
        if (activeNetInfo.getType() == ConnectivityManager.TYPE_WIFI) {
            nNetWorkType = NETWORKTYPE_WIFI;
        }
        else if (activeNetInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
            
            // A non-empty default proxy host marks the mobile link as WAP before its subtype is
            // looked at. Example: with no proxy and subtype EDGE, the result is NETWORKTYPE_2G
            // (2); with subtype HSPAP it is NETWORKTYPE_3G (3).
            String proxyHost = Proxy.getDefaultHost();
            int networkType;
            // NR (5G) counts as 4G, and a connected link of any subtype not listed, such as
            // TD-SCDMA, counts as 3G, as it does in getCurrentNetType.
            nNetWorkType = !TextUtils.isEmpty(proxyHost) ? NETWORKTYPE_WAP
                : ((networkType = activeNetInfo.getSubtype()) == TelephonyManager.NETWORK_TYPE_GPRS
                   || networkType == TelephonyManager.NETWORK_TYPE_CDMA
                   || networkType == TelephonyManager.NETWORK_TYPE_IDEN
                   || networkType == TelephonyManager.NETWORK_TYPE_1xRTT || networkType == TelephonyManager.NETWORK_TYPE_EDGE) ? NETWORKTYPE_2G
                   : ((networkType == TelephonyManager.NETWORK_TYPE_UMTS
                       || networkType == TelephonyManager.NETWORK_TYPE_HSUPA
                       || networkType == TelephonyManager.NETWORK_TYPE_HSDPA
                       || networkType == TelephonyManager.NETWORK_TYPE_EVDO_0
                   	   || networkType == TelephonyManager.NETWORK_TYPE_HSPA
                   	   || networkType == TelephonyManager.NETWORK_TYPE_EVDO_A
        		       || networkType == TelephonyManager.NETWORK_TYPE_EVDO_B
        		       || networkType == TelephonyManager.NETWORK_TYPE_EHRPD
        		       || networkType == TelephonyManager.NETWORK_TYPE_HSPAP
                      )
                      ) ? NETWORKTYPE_3G : (networkType == TelephonyManager.NETWORK_TYPE_LTE
                       || networkType == TelephonyManager.NETWORK_TYPE_NR) ? NETWORKTYPE_4G : NETWORKTYPE_3G;
        
        }
        return nNetWorkType;
    }
    
    public static int getCurrentNetType(Context context) {
        
        // Also starts at 0, and stays 0 for WiFi and every other non-mobile type, because the
        // folding below leaves 0 unchanged.
        int nNetWorkType = NETWORKTYPE_INVALID;
        int networkType;
        
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(
            Context.CONNECTIVITY_SERVICE);
        
        if (connectivity == null) {
            return nNetWorkType;
        }
        
        // 检查网络连接，如果无网络可用，就不需要进行连网操作等
        NetworkInfo activeNetInfo = connectivity.getActiveNetworkInfo();
        if (activeNetInfo == null || !activeNetInfo.isConnected()) {
            return nNetWorkType;
        }
        
        if (activeNetInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
            
            networkType = activeNetInfo.getSubtype();
	        // Mobile subtypes fall into five groups: GSM and CDMA 2G, the UMTS/HSPA family, the
	        // EVDO/eHRPD family, LTE, and everything else.
	        if ( networkType == TelephonyManager.NETWORK_TYPE_GPRS 
	        	|| networkType == TelephonyManager.NETWORK_TYPE_EDGE
	        	|| networkType == TelephonyManager.NETWORK_TYPE_CDMA 
	                || networkType == TelephonyManager.NETWORK_TYPE_1xRTT
	                || networkType == TelephonyManager.NETWORK_TYPE_IDEN )
	        {   //2g				
				nNetWorkType = NETWORKTYPE_2G;
	        }
	        else if ( networkType == TelephonyManager.NETWORK_TYPE_HSPA // 3G
	                || networkType == TelephonyManager.NETWORK_TYPE_UMTS
	                || networkType == TelephonyManager.NETWORK_TYPE_HSDPA
	    	        || networkType == TelephonyManager.NETWORK_TYPE_HSUPA
	    	        || networkType == TelephonyManager.NETWORK_TYPE_HSPAP
			       ){
	           //MOBILE_3G_UNICOM
	           nNetWorkType = NETWORKTYPE_UNICOM_3G;               
	        }
	        else if ( networkType == TelephonyManager.NETWORK_TYPE_EVDO_0
	                 || networkType == TelephonyManager.NETWORK_TYPE_EVDO_A
	                 || networkType == TelephonyManager.NETWORK_TYPE_EVDO_B
	                 || networkType == TelephonyManager.NETWORK_TYPE_EHRPD
	                 ){
	    	   //CDMA3G
	    	   nNetWorkType = NETWORKTYPE_TELCOM_3G;
	        }
	        else if (networkType == TelephonyManager.NETWORK_TYPE_LTE) {
				
				nNetWorkType = NETWORKTYPE_4G;
			}
	        else {
				
				// Unlisted subtypes land here, including NR and TD-SCDMA. They later fold to
				// SINGLE, whereas getCurrentNetStatus counts NR as 4G.
				nNetWorkType = NETWORKTYPE_MOBILE_3G;
			}
        }
        
		// Folding step: the HSPA family and LTE become BOTH (2); 2G, the EVDO family and the
		// fallback become SINGLE (1). Example: subtype EVDO_A gives NETWORKTYPE_TELCOM_3G (8),
		// which then becomes SINGLE (1).
		if (nNetWorkType == NETWORKTYPE_UNICOM_3G || nNetWorkType == NETWORKTYPE_4G) {
			
			nNetWorkType = NETWORKTYPE_BOTH;
		}
		else if (nNetWorkType == NETWORKTYPE_2G || nNetWorkType == NETWORKTYPE_MOBILE_3G 
				|| nNetWorkType == NETWORKTYPE_TELCOM_3G) {
			
			nNetWorkType = NETWORKTYPE_SINGLE;
		}
        
        return nNetWorkType;
    }
    
    /**
     * get current net state
     * 
     * @param context
     *            context
     * @return boolean false:no net; true:net
     */
    public static boolean getCurrentNetState(Context context) {
        
        int nNetWorkType;
        boolean bHasValidNetwork = false;
        
        // Any nonzero status counts as a network, WAP and 2G included.
        nNetWorkType = NetworkUtil.getCurrentNetStatus(context);
        if (nNetWorkType != NetworkUtil.NETWORKTYPE_INVALID) {
            bHasValidNetwork = true;
        }
        else {
            bHasValidNetwork = false;
        }
        
        return bHasValidNetwork;
    }
    
    /**
     * get current net is wifi state
     * 
     * @param context
     *            context
     * @return boolean false:not wifi; true:wifi
     */
    public static boolean isWifiNetwork(Context context) {
        
        int nNetWorkType;
        boolean bIsWifi = false;
        
        // True only when the active, connected network is WiFi.
        nNetWorkType = NetworkUtil.getCurrentNetStatus(context);
        if (nNetWorkType == NetworkUtil.NETWORKTYPE_WIFI) {
            bIsWifi = true;
        }
        
        return bIsWifi;
    }
}
