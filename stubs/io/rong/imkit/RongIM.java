/*
 * Stands in for the RongCloud IMKit entry point (io.rong.imkit.RongIM), an IM cloud with its own
 * sign-in that is not rebuilt here. It keeps what the app hands it so the app can run and tests
 * can read it; no connection is made and no chat screen exists.
 */
package io.rong.imkit;

import android.content.Context;

import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.UserInfo;

public class RongIM {

    private static RongIM sInstance;
    private static String sAppKey;
    private static String sConnectedUserId;
    private static RongIMClient.OnReceiveMessageListener sReceiveMessageListener;

    private UserInfo mCurrentUserInfo;
    private int mConversationListRequests;

    private RongIM() {
    }

    /** Keeps the app key; from now on getInstance() is non-null. */
    public static void init(Context context, String appKey) {
        sAppKey = appKey;
        if (sInstance == null) {
            sInstance = new RongIM();
        }
    }

    /** Null until init has run. */
    public static RongIM getInstance() {
        return sInstance;
    }

    public static String getAppKey() {
        return sAppKey;
    }

    /**
     * Answers at once, on the calling thread: onError when init has not run, onTokenIncorrect
     * for an empty or null token, otherwise onSuccess with the token itself as the user id.
     */
    public static void connect(String token, RongIMClient.ConnectCallback callback) {
        if (sInstance == null) {
            sConnectedUserId = null;
            if (callback != null) {
                callback.onError(RongIMClient.ErrorCode.NOT_INITIALIZED);
            }
        } else if (token == null || token.length() == 0) {
            sConnectedUserId = null;
            if (callback != null) {
                callback.onTokenIncorrect();
            }
        } else {
            sConnectedUserId = token;
            if (callback != null) {
                callback.onSuccess(token);
            }
        }
    }

    /** The user id of the last successful connect, or null. */
    public static String getConnectedUserId() {
        return sConnectedUserId;
    }

    public static void setOnReceiveMessageListener(RongIMClient.OnReceiveMessageListener listener) {
        sReceiveMessageListener = listener;
    }

    /** The listener set last; an incoming message is delivered by calling its onReceived. */
    public static RongIMClient.OnReceiveMessageListener getOnReceiveMessageListener() {
        return sReceiveMessageListener;
    }

    public void setCurrentUserInfo(UserInfo userInfo) {
        mCurrentUserInfo = userInfo;
    }

    public UserInfo getCurrentUserInfo() {
        return mCurrentUserInfo;
    }

    /** Keeps nothing: nothing here reads it. */
    public void setMessageAttachedUserInfo(boolean attached) {
    }

    /** Opens no chat (there is no IM screen here); only counts the request. */
    public void startConversationList(Context context) {
        mConversationListRequests++;
    }

    public int getConversationListRequests() {
        return mConversationListRequests;
    }
}
