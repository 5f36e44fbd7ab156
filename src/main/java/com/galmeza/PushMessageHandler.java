/*
 * Handles comet messages by acting only on those of type data; null entries and all other types
 * are skipped. Each data message's content string is parsed into Message.Content and sent as JSON
 * to the native layer through JniUtil. The running app is then notified, and if the app is not in
 * the foreground a status-bar notification is also shown. Error messages and content that can't be
 * parsed are only logged.
 */
package com.galmeza;

import android.content.Context;

import com.cydelix.tangphone.CommonFunUtils;
import com.cydelix.tangphone.JniUtil;
import com.google.gson.Gson;

import java.util.List;

/**
 * <p>
 * 处理 comet 推送过来的消息：交给 Qt C++ 层、通知正在运行的应用，后台时显示状态栏通知
 */
public class PushMessageHandler implements GalmeZaMsgCallback {
    private static final String TAG = PushMessageHandler.class.getSimpleName();
    private static final Gson GSON = new Gson();
    private final Context mContext;

    public PushMessageHandler(Context context) {
        mContext = context;
    }

    @Override
    public void onMsgArrived(List<Message> msgList, int seq) {
        for (Message msg : msgList) {
            if (msg == null || !Message.Type.TYPE_DATA.equals(msg.type)) {
                continue;
            }
            Message.Content content = null;
            try {
                // Gson returns null for null or empty JSON text and throws on malformed text,
                // which the catch turns into null. In either case onMsgFormatError logs it and the
                // loop moves on to the next message.
                content = GSON.fromJson(msg.content, Message.Content.class);
            } catch (Exception e) {
                LogUtil.e(TAG, "onMsgArrived - content parse error: " + e.getMessage());
            }
            if (content == null) {
                onMsgFormatError();
            } else {
                onDataMsgArrived(content);
            }
        }
    }

    @Override
    public void onErrorMsgArrived(Message msg) {
        LogUtil.e(TAG, "onErrorMsgArrived - type: " + msg.type + " ,content: " + msg.content);
    }

    @Override
    public void onMsgFormatError() {
        LogUtil.e(TAG, "onMsgFormatError - data message content is not a message.");
    }

    @Override
    public void onDataMsgArrived(Message.Content content) {
        LogUtil.i(TAG, "onDataMsgArrived - msgid: " + content.msgid);
        JniUtil.sendMessage2c(GSON.toJson(content));
        CommonFunUtils.sendNotifyToTangApp(mContext);
        if (!CommonFunUtils.isAppOnForeground(mContext)) {
            Message.NotifyMessage notifyMsg = new Message.NotifyMessage();
            notifyMsg.msgid = content.msgid;
            notifyMsg.title = content.title;
            notifyMsg.content = content.text;
            CommonFunUtils.showNotify(mContext, notifyMsg);
        }
    }
}
