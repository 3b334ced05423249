/*
 * Stands in for the RongCloud IM message (io.rong.imlib.model.Message). The app only passes it
 * to its listener, which reads nothing from it. See io.rong.imkit.RongIM.
 */
package io.rong.imlib.model;

public class Message {

    public Message() {
    }
}
