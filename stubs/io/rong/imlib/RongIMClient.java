/*
 * Stands in for the RongCloud IM client types (io.rong.imlib.RongIMClient) the app uses: the
 * connect callback, the message listener and the error codes. See io.rong.imkit.RongIM.
 */
package io.rong.imlib;

import io.rong.imlib.model.Message;

public class RongIMClient {

    private RongIMClient() {
    }

    public enum ErrorCode {
        /** connect was called before RongIM.init. */
        NOT_INITIALIZED
    }

    public abstract static class ConnectCallback {
        public abstract void onTokenIncorrect();

        public abstract void onSuccess(String userId);

        public abstract void onError(ErrorCode errorCode);
    }

    public interface OnReceiveMessageListener {
        /**
         * @param message the incoming message
         * @param left    how many messages are still to come
         */
        boolean onReceived(Message message, int left);
    }
}
