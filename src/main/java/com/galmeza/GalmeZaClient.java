/*
 * Drives a two-stage long-polling push connection through one shared client: it signs in to the
 * app server to obtain a comet channel, then repeatedly GETs the comet URL and dispatches each
 * batch of messages. prepare must be given a configuration before startComet, which launches a
 * SubThread running the sign-and-poll loop; stopComet only raises a flag that the loop and its
 * retry waits check. Static flags coordinate the loop: bIsNeedSigned decides whether to sign
 * again, bIsRunning feeds the restart timer, and bIsExit, set by stopConnect, is exposed through
 * isCanExit. The channel's seq and noop in the configuration advance with each batch and are sent
 * back on the next poll.
 */
package com.galmeza;

import android.content.Context;
import android.text.TextUtils;

import com.cydelix.tangphone.NetworkUtil;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * <p>
 * galmeza 客户端启动消息推送封装类
 */
public class GalmeZaClient {
    private static final String TAG = GalmeZaClient.class.getSimpleName();
    /**
     * Supplies the sign URL, comet sub URL, channel and handler; set by prepare and read by every
     * URL builder and by the poll loop.
     */
    private GalmeZaConf mCometConf;

    /**
     * Lazily created by getInstance and never reset, so one client serves the whole process.
     */
    private static GalmeZaClient mClient = null;
    /**
     * Set only by the constructor, so it keeps the Context from the first getInstance call; used
     * for preferences and network checks.
     */
    private static Context currentContext = null;
    //先连接培训平台获取到comet地址，然后才去连接comet地址
    private HttpURLConnection mAppConn;
    private HttpURLConnection mCometConn;
    /**
     * True means the loop must sign before polling; cleared after a successful sign, set again on
     * a 401 message or an exception during sign.
     */
    private static boolean bIsNeedSigned = true;
    /**
     * Checked at the top of the loop, in both retry loops and in the network wait; startComet and
     * stopConnect reset it to false.
     */
    private static volatile boolean bIsNeedQuitThread = false;
    /**
     * Set by stopConnect after the loop quits and reported through isCanExit; startComet clears
     * it.
     */
    private static boolean bIsExit = false;
    /**
     * Set by the loop on each pass and cleared on an exception or stop; the restart timer keeps
     * calling startComet until it turns true.
     */
    private static boolean bIsRunning = false;

    private MessageInputStream mConnAppInputStream;//连接培训平台获取到的InputStream
    private MessageInputStream mConnCometInputStream;//联通comet之后获取到的InputStream
    private PushMessageHandler mPushMsgHandler;

    /**
     * Kept in a field so stopConnect can drop a keep-alive request that is still in flight.
     */
    private HttpURLConnection mSendActiveConn = null;

    private GalmeZaClient(Context context) {
        currentContext = context;
    }

    /**
     * The first caller's Context is the one kept; later arguments are ignored once the instance
     * exists.
     */
    public static GalmeZaClient getInstance(Context context) {
        if (mClient == null) {
            mClient = new GalmeZaClient(context);
        }
        return mClient;
    }

    /**
     * 初始化为了连接comet 服务器要用到的对象
     *
     * @param conf
     */
    public void prepare(GalmeZaConf conf) {
        if (conf == null) {
            LogUtil.i(TAG, "GalmeZaClient prepare() - conf is null.");
        }
        mCometConf = conf;
        // The handler reference is copied out here, so replacing conf.mPushMsgHandler after
        // prepare does not change what the loop calls.
        mPushMsgHandler = conf.mPushMsgHandler;
    }

    /**
     * 启动消息推送功能
     */
    public void startComet() {
        LogUtil.i(TAG, "GalmeZaClient startComet() - sign and startComet");
        // Flags are reset before the thread starts so a previous stop or exit neither makes the
        // new loop quit at once nor lets it skip signing.
        bIsExit = false;
        bIsRunning = false;
        bIsNeedSigned = true;
        bIsNeedQuitThread = false;
        //需要先联通应用服务器是否有返回结果，成功之后去连接comet
        SubThread st = new SubThread();
        st.start();
    }

    /**
     * 标记消息推送线程需要退出
     */
    public void stopComet() {
        LogUtil.i(TAG, "GalmeZaClient stopComet()");
        // Only raises the flag; the loop notices it at its next check and then calls stopConnect
        // itself.
        bIsNeedQuitThread = true;
    }

    /**
     * Rebuilds the sign URL, then tries connectAppServer until it succeeds, waiting longer after
     * each failure; returns false when the URL is empty, the quit flag is seen or an exception is
     * caught, and on success clears bIsNeedSigned so the loop goes straight to polling.
     */
    private boolean sign() {
        boolean bIsSignSuccess = false;
        LogUtil.i(TAG, "begin sign...");
        buildAppServerURL();
        if (mCometConf.appServer_sign_url.length() <= 0) {
            LogUtil.i(TAG, "sign() appServer_sign_url is null.");
        } else {
            int nTryCounts = 1;
            try {
                boolean bIsConSuc = connectAppServer(mCometConf.appServer_sign_url);
                while (!bIsConSuc) {
                    if (bIsNeedQuitThread) {
                        return false;
                    }
                    LogUtil.i(TAG, "sign() sign " + "nTryCounts: " + nTryCounts);
                    bIsConSuc = connectAppServer(mCometConf.appServer_sign_url);
                    if (bIsConSuc) {
                        bIsNeedSigned = false;
                        bIsSignSuccess = true;
                        break;
                    } else {
                        ++nTryCounts;
                        // Backoff grows by 3 s per failure: the first failed retry makes
                        // nTryCounts 2 and sleeps 6000 ms, the next 9000 ms, with no upper limit.
                        Thread.sleep(nTryCounts * 3000);
                    }
                }

                // Reached after a first-try success or after a later success breaks the loop,
                // since the loop ends otherwise only by return or exception.
                bIsNeedSigned = false;
                bIsSignSuccess = true;

            } catch (Exception e) {
                e.printStackTrace();
                bIsSignSuccess = false;
                bIsNeedSigned = true;
            }
        }
        return bIsSignSuccess;
    }

    /**
     * One GET to the sign URL that fills the comet channel and sub URL from the reply; true only
     * for HTTP 200 whose first message is a sign message with a non-empty token.
     */
    public boolean connectAppServer(String strUrl) {
        LogUtil.i(TAG, "connecting app server - " + "strUrl: " + strUrl);
        boolean bIsConnected = false;
        try {
            //检测当前网络是否正常
            isNetworkAvailable();
            LogUtil.i(TAG, "connecting app server - network is normal and begin connectAppServer");
            mAppConn = null;
            URL url = new URL(strUrl);
            mAppConn = (HttpURLConnection) url.openConnection();
            if (mAppConn != null) {
                mAppConn.setRequestMethod("GET");
                mAppConn.setConnectTimeout(15 * 1000);
                mAppConn.setUseCaches(false);

                //get cookie from getSharedPreferences and set to connection
                String strCookie = GalmeZaUtility.getSignMessageCookie(currentContext);
                if (!TextUtils.isEmpty(strCookie)) {
                    mAppConn.setRequestProperty("Cookie", strCookie);
                    LogUtil.i(TAG, "connecting app server - get cookie from getSharedPreferences and set cookie.");
                } else {
                    LogUtil.i(TAG, "connecting app server - get cookie from getSharedPreferences set cookie is null.");
                }

                int nHttpResponseCode = mAppConn.getResponseCode();
                if (nHttpResponseCode == 200) {
                    //连接成功
                    mConnAppInputStream = null;
                    mConnAppInputStream = new MessageInputStream(mAppConn.getInputStream());
                    if (mConnAppInputStream == null) {
                        bIsConnected = false;
                        LogUtil.i(TAG, "connecting app server - mConnAppInputStream is null.");
                    } else {
                        //返回连接结果信息和comet服务器的链接信息
                        Message msg = mConnAppInputStream.readMessage().get(0); // just get first item.
                        if (msg == null) {
                            bIsConnected = false;
                            LogUtil.i(TAG, "connecting app server - msg is null.");
                        } else {
                            if (msg.type.equals(Message.Type.TYPE_SIGN)
                                    && msg.token != null
                                    && msg.token.length() > 0) {
                                //Get Comet Server Channel
                                if (mCometConf.mCometServerChannel == null) {
                                    mCometConf.mCometServerChannel = new Channel();
                                }
                                mCometConf.mCometServerChannel.cname = msg.cname;
                                // seq arrives as text; a non-numeric value throws and ends in the
                                // catch with false.
                                mCometConf.mCometServerChannel.seq = Integer.parseInt(msg.seq);
                                mCometConf.mCometServerChannel.token = msg.token;
                                // noop restarts at 0 for each new channel, while seq comes from
                                // the server.
                                mCometConf.mCometServerChannel.noop = 0;
                                mCometConf.connect_comet_sub_url = msg.sub_url;

                                bIsConnected = true;

                                LogUtil.i(TAG, "sign succ " + "cname: " + mCometConf.mCometServerChannel.cname +
                                        " ,suburl: " + mCometConf.connect_comet_sub_url);
                            } else {
                                LogUtil.i(TAG, "connecting app server - msg.type is error.");
                                bIsConnected = false;
                            }
                        }
                    } // end mConnAppInputStream
                } else if (nHttpResponseCode == 444) {
                    // On 444 the Set-Cookie header is stored for the next attempt, and false is
                    // returned so sign retries with that cookie.
                    String sCookie = mAppConn.getHeaderField("set-cookie");
                    if (!TextUtils.isEmpty(sCookie)) {
                        //write cookie to getSharedPreferences
                        GalmeZaUtility.setSignMessageCookie(currentContext, sCookie);
                        LogUtil.i(TAG, "connecting app server - http httpResponseCode is 4444, need redirect to other server via cokie.");
                    } else {
                        LogUtil.i(TAG, "connecting app server - http httpResponseCode is 4444，cannot get cookie.");
                    }
                    bIsConnected = false;
                } else {
                    bIsConnected = false;
                    LogUtil.i(TAG, "connecting app server - other error, http httpResponseCode is:  " + nHttpResponseCode);
                }
                // The connection is closed after every handled status, once the needed message has
                // been read.
                mAppConn.disconnect();
                mAppConn = null;
            } else {
                bIsConnected = false;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            // mAppConn is non-null here only if the failure came after openConnection, so the
            // connection is closed on that path too.
            if (mAppConn != null) {
                mAppConn.disconnect();
                mAppConn = null;
            }
            bIsConnected = false;
        }
        return bIsConnected;
    }

    /**
     * Builds the poll URL from the current channel state, then connects with the same growing 3 s
     * backoff as sign until it succeeds or the quit flag is seen; success leaves
     * mConnCometInputStream open for the loop to read.
     */
    private boolean getMessageFromComet() {
        LogUtil.i(TAG, "start getMessageFromComet...");
        boolean bIsSuccess = false;
        try {
            int nTryCounts = 1;
            // The URL is built once before the retries, so every retry sends the same seq and
            // noop.
            buildCometServerURL();
            boolean bIsConSuc = connectComet(mCometConf.connect_comet_url);
            while (!bIsConSuc) {
                if (bIsNeedQuitThread) {
                    return false;
                }
                LogUtil.i(TAG, "getMessageFromComet() " + "nTryCounts: " + nTryCounts);
                bIsConSuc = connectComet(mCometConf.connect_comet_url);
                if (bIsConSuc) {
                    bIsSuccess = true;
                    break;
                } else {
                    ++nTryCounts;
                    Thread.sleep(nTryCounts * 3000);
                }
            }
            bIsSuccess = true;
        } catch (Exception e) {
            e.printStackTrace();
            bIsSuccess = false;
        }
        return bIsSuccess;
    }

    /**
     * Replaces any previous comet connection with a new GET and, on HTTP 200, wraps its body in
     * mConnCometInputStream; any other status or an exception gives false.
     */
    public boolean connectComet(String strUrl) {
        LogUtil.i(TAG, "connecting comet server - " + "strUrl: " + strUrl);
        boolean bIsConnected = false;
        try {
            //检测当前网络是否正常
            isNetworkAvailable();

            LogUtil.i(TAG, "connectComet - network is normal and begin connectComet");
            // Closing the last poll first keeps at most one comet connection held by this client.
            if (mCometConn != null) {
                mCometConn.disconnect();
            }
            mCometConn = null;
            URL url = new URL(strUrl);
            mCometConn = (HttpURLConnection) url.openConnection();
            if (mCometConn == null) {
                return false;
            }
            mCometConn.setRequestMethod("GET");
            mCometConn.setConnectTimeout(2 * 60 * 1000);

            int nResponseCode = mCometConn.getResponseCode();
            if (nResponseCode != 200) {
                if (mCometConn != null) {
                    mCometConn.disconnect();
                    mCometConn = null;
                }
                bIsConnected = false;
                LogUtil.i(TAG, "connectComet - nResponseCode: " + nResponseCode);
                return false;
            }
            mConnCometInputStream = new MessageInputStream(mCometConn.getInputStream());
            bIsConnected = true;
            LogUtil.i(TAG, "connect Comet server succeed.");
        } catch (Exception e) {
            bIsConnected = false;
            e.printStackTrace();
            if (mCometConn != null) {
                mCometConn.disconnect();
            }
        }
        return bIsConnected;
    }

    /**
     * Closes whichever of the three connections are open and sets the stopped state: bIsExit true,
     * bIsRunning false and the quit flag cleared.
     */
    public void stopConnect() {
        LogUtil.i(TAG, "start stopConnect()");
        if (mCometConn != null) {
            mCometConn.disconnect();
            mCometConn = null;
        }

        if (mAppConn != null) {
            mAppConn.disconnect();
            mAppConn = null;
        }

        if (mSendActiveConn != null) {
            mSendActiveConn.disconnect();
            mSendActiveConn = null;
        }

        bIsExit = true;
        bIsRunning = false;
        bIsNeedQuitThread = false;
        LogUtil.i(TAG, "stopConnect() end");
    }

    /**
     * True only after stopConnect has run, and false again once startComet is called.
     */
    public boolean isCanExit() {
        LogUtil.i(TAG, "isCanExit " + bIsExit);
        return bIsExit;
    }

    /**
     * After a 2 s delay a one-shot timer calls startComet, then rechecks every 3 s and calls it
     * again while bIsRunning is still false; once the flag is seen true the timer is cancelled,
     * ending its thread. The return value is always true.
     */
    private boolean reStartComet() {
        LogUtil.i(TAG, "reStartComet()");
        final Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                int mReconnTimes = 1;
                try {
                    while (!bIsRunning) {
                        LogUtil.i(TAG, "reStartComet " + "nTryCounts: " + mReconnTimes);
                        startComet();
                        Thread.sleep(3000);
                        ++mReconnTimes;
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
                timer.cancel();
            }
        }, 2 * 1000);
        return true;
    }

    /**
     * Despite returning nothing, this waits: it polls NetworkUtil every 3 s until the network is
     * reported up or the quit flag is set, and an interrupt or other exception ends the wait
     * early.
     */
    public void isNetworkAvailable() {
        boolean bIsNetWorkAvailable = NetworkUtil.getCurrentNetState(currentContext);
        while (!bIsNetWorkAvailable && !bIsNeedQuitThread) {
            try {
                LogUtil.i(TAG, "Please you check your network and if open wifi or 2G/3G/4G.");
                Thread.sleep(3000);
                bIsNetWorkAvailable = NetworkUtil.getCurrentNetState(currentContext);
            } catch (Exception ex) {
                ex.printStackTrace();
                break;
            }
        }
    }

    // 发送一条没什么意义的消息到服务器，确保App和comet一直有数据交互
    public void sendActiveConnectionMsg() {
        LogUtil.i(TAG, "sendActiveConnMsg...");
        // A one-shot Timer runs the request on its own thread 1 ms later, so the caller never
        // blocks; the timer cancels itself after one attempt whatever the outcome.
        final Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                try {
                    // No URL is produced until sign has created the comet channel, so calling this
                    // earlier only logs.
                    String strPushToCometUrl = buildSendActiveMsgURL();
                    if (!TextUtils.isEmpty(strPushToCometUrl)) {
                        LogUtil.i(TAG, "begin sendActiveConnMsg - url: " + strPushToCometUrl);
                        isNetworkAvailable();
                        mSendActiveConn = (HttpURLConnection) new URL(strPushToCometUrl)
                                .openConnection();

                        if (mSendActiveConn != null) {
                            mSendActiveConn.setRequestMethod("GET");
                            mSendActiveConn.setConnectTimeout(60 * 1000);
                            mSendActiveConn.setDoInput(true);
                            mSendActiveConn.setUseCaches(false);

                            mSendActiveConn.connect();
                            // Opening the input stream completes the request; the body is not
                            // read.
                            mSendActiveConn.getInputStream();
                            mSendActiveConn.disconnect();
                            mSendActiveConn = null;

                            LogUtil.i(TAG, "sendActiveConnMsg suc...");
                        }
                    } else {
                        LogUtil.i(TAG, "sendActiveConnMsg - url is null.");
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                timer.cancel();
            }
        }, 1);
    }

    /**
     * Returns a fixed URL whenever a comet channel exists and null otherwise; no channel values go
     * into it.
     */
    private String buildSendActiveMsgURL() {
        String sendActiveUrl = null;
        if (mCometConf != null && mCometConf.mCometServerChannel != null) {
            sendActiveUrl = "http://push.example/rest/message/message/createMessage?msgType=10000&fromUser=1000001&description=2222&toUser=user@mail.example&env=A";
        } else {
            LogUtil.i(TAG, "buildSendActiveMsgURL() mConf.mCometServerChannel is null.");
            return null;
        }
        return sendActiveUrl;
    }

    private boolean buildCometServerURL() {
        boolean bIsBuilt = false;
        // build url
        if (mCometConf != null && mCometConf.mCometServerChannel != null) {
            StringBuilder sb = new StringBuilder();
            mCometConf.connect_comet_url = "";
            if (!TextUtils.isEmpty(mCometConf.connect_comet_sub_url) && !mCometConf.connect_comet_sub_url.startsWith("http://")
                    && !mCometConf.connect_comet_sub_url.startsWith("https://")) {
                sb.append("http://");
            }

            if (!TextUtils.isEmpty(mCometConf.connect_comet_sub_url)) {
                sb.append(mCometConf.connect_comet_sub_url);
            }

            sb.append("?");
            sb.append("cname=").append(mCometConf.mCometServerChannel.cname);
            sb.append("&").append("seq=").append(mCometConf.mCometServerChannel.seq);
            sb.append("&").append("noop=").append(mCometConf.mCometServerChannel.noop);
            sb.append("&").append("token=").append(mCometConf.mCometServerChannel.token);
            mCometConf.connect_comet_url = sb.toString();
            bIsBuilt = true;
        } else {
            LogUtil.i(TAG, "buildCometServerURL() mConf.mCometServerChannel is null.");
            bIsBuilt = false;
        }
        return bIsBuilt;
    }

    // build sign message signUrl
    private boolean buildAppServerURL() {
        boolean bIsBuilt = false;

        if (mCometConf != null && mCometConf.mAppServerSignChannel != null) {
            String strSignUrl = GalmeZaUtility.getSignUrl(currentContext);
            StringBuilder sb = new StringBuilder();

            if (!TextUtils.isEmpty(strSignUrl) && !strSignUrl.startsWith("https://")) {
                sb.append("https://");
            }

            if (!TextUtils.isEmpty(strSignUrl)) {
                sb.append(strSignUrl);
            }
            sb.append("?");
            sb.append("cname=").append(GalmeZaUtility.getCname(currentContext));
            mCometConf.appServer_sign_url = sb.toString();

            LogUtil.i(TAG, "buildAppServerURL - sign url: " + sb.toString());

            bIsBuilt = true;
        } else {
            LogUtil.i(TAG, "buildAppServerURL() mConf.mAppServerSignChannel is null.");
            bIsBuilt = false;
        }
        return bIsBuilt;
    }

    /**
     * Each pass signs if needed, opens one comet poll, reads one batch and handles it, then loops
     * to poll again with the updated seq and noop. A false from sign or getMessageFromComet starts
     * the pass over; leaving through the quit flag calls stopConnect, while an exception clears
     * bIsRunning and hands over to reStartComet instead.
     */
    private class SubThread extends Thread {
        @Override
        public void run() {
            super.run();
            try {
                while (true) {
                    if (bIsNeedQuitThread) {
                        break;
                    }

                    bIsRunning = true;

                    //如果已经标记需要重新登录之后才去重新登录
                    if (bIsNeedSigned && !sign()) {
                        continue;
                    }

                    if (!getMessageFromComet()) {
                        continue;
                    }

                    if (mConnCometInputStream != null) {
                        LogUtil.i(TAG, "Connect comet server succ and wait comet server push message" + " - comet next push message seq: " + mCometConf.mCometServerChannel.seq);
                        List<Message> msgList = mConnCometInputStream.readMessage();

                        if (msgList != null && msgList.size() > 0) {
                            LogUtil.i(TAG, "New push message arrive " + "msgList.size(): " + msgList.size());

                            if (mPushMsgHandler != null) {
                                // The handler receives the whole batch together with seq as it was
                                // before this batch is counted.
                                mPushMsgHandler.onMsgArrived(msgList, mCometConf.mCometServerChannel.seq);
                            }

                            for (int i = 0; i < msgList.size(); i++) {
                                Message msg = msgList.get(i);
                                if (msg != null) {
                                    if (msg.type.equals(Message.Type.TYPE_DATA)
                                            && msg.content != null && msg.content.length() > 0) {
                                        // Data messages move seq: a stale message first lowers it
                                        // to the message's own seq, then seq advances by one. With
                                        // seq 10, message seq 7 gives 8, while message seq 12
                                        // gives 11.
                                        int nMsgSeq = Integer.parseInt(msg.seq);
                                        if (mCometConf.mCometServerChannel.seq > nMsgSeq) {
                                            LogUtil.i(TAG, "run() - seq error, need do some deal - comet msg arrive: " + "msgseq = " + nMsgSeq + " ,currentMsgseq = " + mCometConf.mCometServerChannel.seq);
                                            mCometConf.mCometServerChannel.seq = nMsgSeq;
                                        }

                                        // When the message seq is Integer.MAX_VALUE, seq wraps to
                                        // Integer.MIN_VALUE; otherwise it increments.
                                        if (nMsgSeq == Integer.MAX_VALUE) {
                                            mCometConf.mCometServerChannel.seq = Integer.MIN_VALUE;
                                        } else {
                                            mCometConf.mCometServerChannel.seq++;
                                        }
                                    } else if (msg.type.equals(Message.Type.TYPE_NOOP)) {
                                        // A noop marks an empty poll; the count wraps from
                                        // Integer.MAX_VALUE to Integer.MIN_VALUE and is sent with
                                        // the next poll URL.
                                        LogUtil.i(TAG, "no message push - TYPE_NOOP");
                                        //增加本地记录，便于客户端上下次重新连接comet的时候使用
                                        if (mCometConf.mCometServerChannel.noop == Integer.MAX_VALUE) {
                                            mCometConf.mCometServerChannel.noop = Integer.MIN_VALUE;
                                        } else {
                                            mCometConf.mCometServerChannel.noop++;
                                        }
                                        //当comet超时或者通道中没有消息时候，产生2~20秒的延迟，再重新连接
                                        int nRandom = (int) (Math.random() * 10);
                                        // nRandom is 0 to 9, so the pause is 2000 to 20000 ms in 2
                                        // s steps, taken on this thread before the next poll.
                                        sleep(((nRandom * 2000) + 2000));
                                    } else if (msg.type.equals(Message.Type.TYPE_404)) {
                                        // A 404 is only logged; the loop polls the same channel
                                        // again.
                                        LogUtil.i(TAG, "channel not exists - TYPE_404");
                                    } else if (msg.type.equals(Message.Type.TYPE_429)) {
                                        LogUtil.i(TAG, "too many connections - TYPE_429");
                                        //返回429时候，认为该服务器上建立的链接过多，产生5~50秒的延迟，再重新连接
                                        int nRandom = (int) (Math.random() * 10);
                                        // Same scheme with 5 s steps: 5000 to 50000 ms.
                                        sleep(((nRandom * 5000) + 5000));
                                    } else if (msg.type.equals(Message.Type.TYPE_401)) {
                                        // Setting bIsNeedSigned makes the next pass sign again and
                                        // get a fresh token before polling.
                                        LogUtil.e(TAG, "token error - TYPE_401");
                                        // 当签名验证失败，key与token不匹配，尝试重新登陆
                                        bIsNeedSigned = true;
                                    } else {
                                        //收到数据须由上层决定如何处理
                                        if (mPushMsgHandler != null) {
                                            // Types not matched above go to the handler's error
                                            // callback; null entries in the batch are skipped.
                                            mPushMsgHandler.onErrorMsgArrived(msg);
                                        }
                                    }
                                }
                            }
                        }
                    }

                }
            } catch (Exception e) {
                // Any exception, including from parsing a seq, ends this thread; restart goes
                // through reStartComet rather than stopConnect, so bIsExit is left as it was.
                LogUtil.i(TAG, "TaskThread thow exception...");
                e.printStackTrace();
                bIsRunning = false;
                reStartComet();
                return;
            }

            LogUtil.i(TAG, "TaskThread will quit...");
            // Reached only through the quit flag.
            stopConnect();
        }
    }//SubThread
}
