/*
 * Plain fields that Gson fills from the server's JSON. type says what kind of message it is, using
 * one of the Type constants: sign, data, noop, or a status code such as 401, 404 or 429. For data
 * messages, content is itself a JSON string that PushMessageHandler parses into Content. It then
 * copies that Content into a NotifyMessage for the status bar.
 */
package com.galmeza;

/**
 * <p>
 * Comet服务器和签名服务器返回的一条消息
 */
public class Message {
    public String type;
    public String cname;
    public String seq;
    public String token;
    public String sub_url;
    public String content;

    public static class Type {
        public static final String TYPE_SIGN = "sign";
        public static final String TYPE_DATA = "data";
        public static final String TYPE_NOOP = "noop";
        public static final String TYPE_401 = "401";
        public static final String TYPE_404 = "404";
        public static final String TYPE_429 = "429";
    }

    /**
     * data 消息的 content 解析后的内容
     */
    public static class Content {
        public int msgid;
        public String title;
        public String text;
    }

    /**
     * 状态栏通知的内容
     */
    public static class NotifyMessage {
        public int msgid;
        public String title;
        public String content;
    }
}
