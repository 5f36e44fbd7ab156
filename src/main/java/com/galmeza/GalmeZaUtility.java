package com.galmeza;

import android.content.Context;
import android.content.SharedPreferences;

public class GalmeZaUtility {
    private final static String TAG = GalmeZaUtility.class.getSimpleName();

    public static String getSignUrl(Context context) {
        String strSignUrl = "";
        SharedPreferences pref = context.getSharedPreferences(
                "com.cydelix.tangphone", Context.MODE_PRIVATE);
        strSignUrl = pref.getString("signurl", null);
        return strSignUrl;
    }

    public static String getCname(Context context) {
        String strCname = "";
        SharedPreferences pref = context.getSharedPreferences(
                "com.cydelix.tangphone", Context.MODE_PRIVATE);
        strCname = pref.getString("cname", null);
        return strCname;
    }

    public static String getServiceFromStart(Context context) {
        String strServiceFromStart = "";
        SharedPreferences pref = context.getSharedPreferences(
                "com.cydelix.tangphone", Context.MODE_PRIVATE);
        strServiceFromStart = pref.getString("serviceFromStart", null);
        return strServiceFromStart;
    }

    public static void setServiceFromStart(Context context, String strServiceFromStart) {
        SharedPreferences.Editor sharedata = context.getSharedPreferences(
                "com.cydelix.tangphone", Context.MODE_PRIVATE).edit();
        sharedata.putString("serviceFromStart", strServiceFromStart);
        sharedata.commit();
    }

    //检测是否需要重新登录
    public static boolean isLogout(Context context) {
        boolean bIsLogout = false;
        String strIsLogout = "";
        SharedPreferences pref = context.getSharedPreferences(
                "com.cydelix.tangphone", Context.MODE_PRIVATE);
        strIsLogout = pref.getString("isLogout", null);
        if (strIsLogout != null) {
            if (strIsLogout.compareTo("logout") == 0) {
                LogUtil.i(TAG, "IsLogout - app has logout, wait login...");
                bIsLogout = true;
            }
        }
        return bIsLogout;
    }

    /**
     * 用户登录成功之后，就去获取到用于签名验证的url，(因为这个参数需要应届啊服务器返回的，所以没直接写入配置文件)
     * 还有就是登录的账号信息，用于查询是不是存在用户自动退出，
     *
     * @param context
     * @param strSignUrl 需要返回到培训平台进行签名验证的url
     * @param strCname   用于签名的用户信息
     */
    public static void setLogin(Context context, String strSignUrl, String strCname) {
        SharedPreferences.Editor sharedata = context.getSharedPreferences(
                "com.cydelix.tangphone", Context.MODE_PRIVATE).edit();
        sharedata.putString("signurl", strSignUrl);
        sharedata.putString("cname", strCname);
        sharedata.putString("isLogout", "login");
        sharedata.commit();
    }

    public static void setLogout(Context context) {
        SharedPreferences.Editor sharedata = context.getSharedPreferences(
                "com.cydelix.tangphone", Context.MODE_PRIVATE).edit();
        sharedata.putString("signurl", "");
        sharedata.putString("cname", "");
        sharedata.putString("isLogout", "logout");
        sharedata.commit();
    }

    // 设置系统重新进入登录状态后，停止服务
    public void setStopMsgService(Context context) {
        SharedPreferences.Editor sharedata = context.getSharedPreferences(
                "com.cydelix.tangphone", Context.MODE_PRIVATE).edit();
        sharedata.putString("isLogout", "stopService");
        sharedata.commit();
    }

    public static void setVersionUpdateDownloadAdress(Context context,
                                                      String strDownloadAddress) {
        SharedPreferences.Editor sharedata = context.getSharedPreferences(
                "com.cydelix.tangphone", Context.MODE_PRIVATE).edit();
        sharedata.putString("downloadpackageurl", strDownloadAddress);
        sharedata.commit();
    }

    public static String getVersionUpdateDownloadAdress(Context context) {
        String strDownloadpackageurl = "";
        SharedPreferences pref = context.getSharedPreferences(
                "com.cydelix.tangphone", Context.MODE_PRIVATE);
        strDownloadpackageurl = pref.getString("downloadpackageurl", null);
        return strDownloadpackageurl;
    }

    public static void setVersionUpdateFlag(Context context,
                                            String strVersionUpdateFlag) {
        SharedPreferences.Editor sharedata = context.getSharedPreferences(
                "com.cydelix.tangphone", Context.MODE_PRIVATE).edit();
        sharedata.putString("versionupdateflag", strVersionUpdateFlag);
        sharedata.commit();
    }

    public static String getVersionUpdateFlag(Context context) {
        String strVersionUpdateFlag = "";
        SharedPreferences pref = context.getSharedPreferences(
                "com.cydelix.tangphone", Context.MODE_PRIVATE);
        strVersionUpdateFlag = pref.getString("versionupdateflag", null);
        return strVersionUpdateFlag;
    }

    public static void setSignMessageCookie(Context context, String strCookie) {
        SharedPreferences.Editor sharedata = context.getSharedPreferences(
                "com.cydelix.tangphone", Context.MODE_PRIVATE).edit();
        sharedata.putString("signMessageCookie", strCookie);
        sharedata.commit();
    }

    public static String getSignMessageCookie(Context context) {
        String strCookie = "";
        SharedPreferences pref = context.getSharedPreferences(
                "com.cydelix.tangphone", Context.MODE_PRIVATE);
        strCookie = pref.getString("signMessageCookie", null);
        return strCookie;
    }
}
