/*
 * Stands in for the Android-PullToRefresh library's loading layout interface (see PullToRefreshBase).
 */
package com.handmark.pulltorefresh.library;

/** What getLoadingLayoutProxy() returns: the labels of both indicators. */
public interface ILoadingLayout {
    void setLastUpdatedLabel(CharSequence label);

    void setPullLabel(CharSequence label);

    void setRefreshingLabel(CharSequence label);

    void setReleaseLabel(CharSequence label);
}
