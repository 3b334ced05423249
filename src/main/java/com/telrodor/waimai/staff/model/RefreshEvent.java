/*
 * Immutable message object that carries one String, set at construction and read back through
 * getmMsg.
 */
package com.telrodor.waimai.staff.model;

public class RefreshEvent {

    private String mMsg;

    public RefreshEvent(String msg) {
        this.mMsg = msg;
    }

    /**
     * Getter
     */
    public String getmMsg() {
        return mMsg;
    }

}
