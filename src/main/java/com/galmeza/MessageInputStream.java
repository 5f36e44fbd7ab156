/*
 * Reads the whole response body as UTF-8 JSON and turns it into Message objects. A top-level array
 * gives one message per element, a single object gives one message, and any other top-level value
 * gives an empty list. try-with-resources closes the reader, and with it the wrapped stream, so
 * each instance can be read only once. Malformed JSON is not caught here and reaches the caller as
 * an exception.
 */
package com.galmeza;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

/**
 * <p>
 * 把服务器返回的 JSON 响应体读成消息列表
 */
public class MessageInputStream {
    private final InputStream mInputStream;

    public MessageInputStream(InputStream inputStream) {
        mInputStream = inputStream;
    }

    public List<Message> readMessage() throws IOException {
        List<Message> msgList = new ArrayList<Message>();
        Gson gson = new Gson();
        try (InputStreamReader reader = new InputStreamReader(mInputStream, "UTF-8")) {
            JsonElement body = JsonParser.parseReader(reader);
            if (body.isJsonArray()) {
                for (JsonElement item : body.getAsJsonArray()) {
                    msgList.add(gson.fromJson(item, Message.class));
                }
            } else if (body.isJsonObject()) {
                msgList.add(gson.fromJson(body, Message.class));
            }
        }
        return msgList;
    }
}
