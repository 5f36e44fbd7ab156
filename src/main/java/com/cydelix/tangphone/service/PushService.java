/*
 * Starts the push connection each time the service is started, unless the stored state says the
 * user has logged out. It builds a GalmeZaConf whose sign channel carries the saved cname and
 * whose message handler is a PushMessageHandler for this service. It then prepares the shared
 * GalmeZaClient with that conf and starts its comet loop. START_STICKY asks the system to recreate
 * the service if it is killed, and onDestroy stops the comet loop on the same shared client.
 */
package com.cydelix.tangphone.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.galmeza.Channel;
import com.galmeza.GalmeZaClient;
import com.galmeza.GalmeZaConf;
import com.galmeza.GalmeZaUtility;
import com.galmeza.LogUtil;
import com.galmeza.PushMessageHandler;

/**
 * 消息推送服务：登录后由 MainActivity 启动(带 signurl 和 cname)，或由 TIME_TICK 守护启动(使用保存的登录信息)。
 */
public class PushService extends Service {
    private static final String TAG = PushService.class.getSimpleName();

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (GalmeZaUtility.isLogout(this)) {
            LogUtil.i(TAG, "onStartCommand - app has logout, push service does nothing.");
            // START_NOT_STICKY means the system won't recreate a service that was started after
            // logout.
            return START_NOT_STICKY;
        }
        // GalmeZaClient signs with the saved login, which MainActivity writes before it starts the service.
        String strCname = GalmeZaUtility.getCname(this);
        LogUtil.i(TAG, "onStartCommand - start comet, cname: " + strCname);

        GalmeZaConf conf = new GalmeZaConf();
        conf.mAppServerSignChannel = new Channel();
        conf.mAppServerSignChannel.cname = strCname;
        conf.mPushMsgHandler = new PushMessageHandler(this);

        GalmeZaClient client = GalmeZaClient.getInstance(this);
        client.prepare(conf);
        client.startComet();
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        LogUtil.i(TAG, "onDestroy - stop comet");
        GalmeZaClient.getInstance(this).stopComet();
        super.onDestroy();
    }
}
