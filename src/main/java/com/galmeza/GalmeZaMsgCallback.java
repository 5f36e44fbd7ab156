/*
 * Callbacks for arriving message batches with their seq, error messages, format errors and data
 * content.
 */
package com.galmeza;

import java.util.List;

public interface GalmeZaMsgCallback {

    void onMsgArrived(List<Message> msgList, int seq);

    void onErrorMsgArrived(Message msg);

    void onMsgFormatError();

    void onDataMsgArrived(Message.Content content);
}
