/*
 * Stands in for the RongCloud IM user info (io.rong.imlib.model.UserInfo): id, name, portrait.
 * See io.rong.imkit.RongIM.
 */
package io.rong.imlib.model;

import android.net.Uri;

public class UserInfo {

    private final String userId;

    /** Only the id is kept: nothing here reads the name or the portrait. */
    public UserInfo(String userId, String name, Uri portraitUri) {
        this.userId = userId;
    }

    public String getUserId() {
        return userId;
    }
}
