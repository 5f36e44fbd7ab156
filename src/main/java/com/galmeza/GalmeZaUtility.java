/*
 * Static helpers that keep login, sign, cookie and update values as strings in one private
 * SharedPreferences file, each under a key from ConstantsUtils. Login state is written as a group:
 * setLogin stores the sign URL, cname and "login", setLogout blanks the URL and cname and stores
 * "logout", and isLogout reads that marker back. GalmeZaClient reads the sign URL, cname and
 * cookie when it builds and sends sign requests. Every setter uses commit, which writes
 * synchronously, and ignores its result.
 */
package com.galmeza;

import android.content.Context;
import android.content.SharedPreferences;

import com.cydelix.tangphone.ConstantsUtils;

public class GalmeZaUtility {
    private final static String TAG = GalmeZaUtility.class.getSimpleName();

    /**
     * Returns null if setLogin never ran and an empty string after setLogout.
     */
    public static String getSignUrl(Context context) {
        SharedPreferences pref = context.getSharedPreferences(
                "com.cydelix.tangphone", Context.MODE_PRIVATE);
        return pref.getString(ConstantsUtils.signurl, null);
    }

    /**
     * Same null or empty behaviour as getSignUrl; the value becomes the cname query parameter of
     * the sign URL.
     */
    public static String getCname(Context context) {
        SharedPreferences pref = context.getSharedPreferences(
                "com.cydelix.tangphone", Context.MODE_PRIVATE);
        return pref.getString(ConstantsUtils.cname, null);
    }

    public static String getServiceFromStart(Context context) {
        SharedPreferences pref = context.getSharedPreferences(
                "com.cydelix.tangphone", Context.MODE_PRIVATE);
        return pref.getString(ConstantsUtils.serviceFromStart, null);
    }

    public static void setServiceFromStart(Context context, String strServiceFromStart) {
        SharedPreferences.Editor sharedata = context.getSharedPreferences(
                "com.cydelix.tangphone", Context.MODE_PRIVATE).edit();
        sharedata.putString(ConstantsUtils.serviceFromStart, strServiceFromStart);
        sharedata.commit();
    }

    //检测是否需要重新登录
    public static boolean isLogout(Context context) {
        // True only when the marker equals "logout" exactly; "login", "stopService" or a missing
        // value all give false.
        boolean bIsLogout = false;
        SharedPreferences pref = context.getSharedPreferences(
                "com.cydelix.tangphone", Context.MODE_PRIVATE);
        String strIsLogout = pref.getString(ConstantsUtils.isLogout, null);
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
        // The marker is set to "login" in the same commit as the URL and cname, so all three
        // values change together.
        SharedPreferences.Editor sharedata = context.getSharedPreferences(
                "com.cydelix.tangphone", Context.MODE_PRIVATE).edit();
        sharedata.putString(ConstantsUtils.signurl, strSignUrl);
        sharedata.putString(ConstantsUtils.cname, strCname);
        sharedata.putString(ConstantsUtils.isLogout, "login");
        sharedata.commit();
    }

    public static void setLogout(Context context) {
        // Blanks rather than removes, so the getters return "" instead of null afterwards.
        SharedPreferences.Editor sharedata = context.getSharedPreferences(
                "com.cydelix.tangphone", Context.MODE_PRIVATE).edit();
        sharedata.putString(ConstantsUtils.signurl, "");
        sharedata.putString(ConstantsUtils.cname, "");
        sharedata.putString(ConstantsUtils.isLogout, "logout");
        sharedata.commit();
    }

    // 设置系统重新进入登录状态后，停止服务
    public void setStopMsgService(Context context) {
        // Writes a third marker value under the same key as the login state; isLogout reports
        // false for it. This method is not static, so it needs an instance.
        SharedPreferences.Editor sharedata = context.getSharedPreferences(
                "com.cydelix.tangphone", Context.MODE_PRIVATE).edit();
        sharedata.putString(ConstantsUtils.isLogout, "stopService");
        sharedata.commit();
    }

    public static void setVersionUpdateDownloadAdress(Context context,
                                                      String strDownloadAddress) {
        SharedPreferences.Editor sharedata = context.getSharedPreferences(
                "com.cydelix.tangphone", Context.MODE_PRIVATE).edit();
        sharedata.putString(ConstantsUtils.downloadpackageurl, strDownloadAddress);
        sharedata.commit();
    }

    public static String getVersionUpdateDownloadAdress(Context context) {
        SharedPreferences pref = context.getSharedPreferences(
                "com.cydelix.tangphone", Context.MODE_PRIVATE);
        return pref.getString(ConstantsUtils.downloadpackageurl, null);
    }

    public static void setVersionUpdateFlag(Context context,
                                            String strVersionUpdateFlag) {
        SharedPreferences.Editor sharedata = context.getSharedPreferences(
                "com.cydelix.tangphone", Context.MODE_PRIVATE).edit();
        sharedata.putString(ConstantsUtils.versionupdateflag, strVersionUpdateFlag);
        sharedata.commit();
    }

    public static String getVersionUpdateFlag(Context context) {
        SharedPreferences pref = context.getSharedPreferences(
                "com.cydelix.tangphone", Context.MODE_PRIVATE);
        return pref.getString(ConstantsUtils.versionupdateflag, null);
    }

    public static void setSignMessageCookie(Context context, String strCookie) {
        // Stores the raw Set-Cookie header from a 444 sign reply, replacing any earlier cookie.
        SharedPreferences.Editor sharedata = context.getSharedPreferences(
                "com.cydelix.tangphone", Context.MODE_PRIVATE).edit();
        sharedata.putString(ConstantsUtils.signMessageCookie, strCookie);
        sharedata.commit();
    }

    /**
     * Returns null until a 444 reply has stored a cookie; GalmeZaClient sends the value only when
     * it is non-empty.
     */
    public static String getSignMessageCookie(Context context) {
        SharedPreferences pref = context.getSharedPreferences(
                "com.cydelix.tangphone", Context.MODE_PRIVATE);
        return pref.getString(ConstantsUtils.signMessageCookie, null);
    }
}
