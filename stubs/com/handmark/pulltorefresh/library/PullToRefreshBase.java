/*
 * Stands in for the Android-PullToRefresh library (com.handmark.pulltorefresh.library, 2.1-era
 * API), which is not available here. Only the members this app calls, plus a real pull gesture.
 */
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A vertical LinearLayout holding the refreshable view between a top and a bottom indicator line
 * (both hidden until a pull). Nothing is added inside the refreshable view itself, so a ListView
 * gets no header row and onItemClick positions are row indexes.
 *
 * A drag down while the view is at its top, released past {@link #PULL_THRESHOLD_DP}, ends in
 * {@link #refreshFromStart()}; a drag up at the bottom ends in {@link #refreshFromEnd()}. Tests
 * may call those two methods directly to run the same path a user's pull runs.
 *
 * The layouts here cannot carry the library's ptrMode attribute, so the default mode is BOTH;
 * screens that want only one end call setMode.
 */
public abstract class PullToRefreshBase<T extends View> extends LinearLayout implements ILoadingLayout {

    /** Pull distance (after friction), in dp, that a release must pass to start a refresh. */
    public static final int PULL_THRESHOLD_DP = 40;

    /** The finger moves this many times farther than the pull counts. */
    private static final float FRICTION = 2.0f;

    public enum Mode {
        DISABLED, PULL_FROM_START, PULL_FROM_END, BOTH;

        boolean allowsStart() {
            return this == PULL_FROM_START || this == BOTH;
        }

        boolean allowsEnd() {
            return this == PULL_FROM_END || this == BOTH;
        }
    }

    public interface OnRefreshListener2<V extends View> {
        void onPullDownToRefresh(PullToRefreshBase<V> refreshView);

        void onPullUpToRefresh(PullToRefreshBase<V> refreshView);
    }

    private final T mRefreshableView;
    private final TextView mHeader;
    private final TextView mFooter;
    private final int mTouchSlop;
    private final float mThreshold;

    private Mode mMode = Mode.BOTH;
    private OnRefreshListener2<T> mOnRefreshListener;
    private boolean mRefreshing;

    private CharSequence mPullLabel = "下拉刷新";
    private CharSequence mReleaseLabel = "放开刷新";
    private CharSequence mRefreshingLabel = "正在载入";
    private CharSequence mLastUpdatedLabel;

    private float mInitialY;
    private boolean mBeingDragged;
    private boolean mFromStart;

    public PullToRefreshBase(Context context) {
        this(context, null);
    }

    public PullToRefreshBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        mThreshold = PULL_THRESHOLD_DP * context.getResources().getDisplayMetrics().density;
        mHeader = createIndicator(context);
        mFooter = createIndicator(context);
        mRefreshableView = createRefreshableView(context, attrs);
        addViewInternal(mHeader, -1, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        addViewInternal(mRefreshableView, -1, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));
        addViewInternal(mFooter, -1, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    /** Builds the view that scrolls and is refreshed (a ListView, a ScrollView). */
    protected abstract T createRefreshableView(Context context, AttributeSet attrs);

    private static TextView createIndicator(Context context) {
        TextView indicator = new TextView(context);
        indicator.setGravity(Gravity.CENTER);
        int pad = (int) (8 * context.getResources().getDisplayMetrics().density);
        indicator.setPadding(pad, pad, pad, pad);
        indicator.setVisibility(GONE);
        return indicator;
    }

    /** Children given in a layout go into the refreshable view, as in the library. */
    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        if (mRefreshableView instanceof ViewGroup) {
            ((ViewGroup) mRefreshableView).addView(child, index, params);
        } else {
            throw new UnsupportedOperationException("Refreshable View is not a ViewGroup");
        }
    }

    protected final void addViewInternal(View child, int index, ViewGroup.LayoutParams params) {
        super.addView(child, index, params);
    }

    public final T getRefreshableView() {
        return mRefreshableView;
    }

    public final void setMode(Mode mode) {
        mMode = mode == null ? Mode.DISABLED : mode;
    }

    public final void setOnRefreshListener(OnRefreshListener2<T> listener) {
        mOnRefreshListener = listener;
    }

    /** The view itself: its label setters are the indicators' labels. */
    public final ILoadingLayout getLoadingLayoutProxy() {
        return this;
    }

    public final boolean isRefreshing() {
        return mRefreshing;
    }

    @Override
    public void setLastUpdatedLabel(CharSequence label) {
        mLastUpdatedLabel = label;
        if (mRefreshing) {
            showRefreshing();
        }
    }

    @Override
    public void setPullLabel(CharSequence label) {
        mPullLabel = label;
    }

    @Override
    public void setRefreshingLabel(CharSequence label) {
        mRefreshingLabel = label;
        if (mRefreshing) {
            showRefreshing();
        }
    }

    @Override
    public void setReleaseLabel(CharSequence label) {
        mReleaseLabel = label;
    }

    /** Ends the refresh: hides the indicator and accepts pulls again. */
    public final void onRefreshComplete() {
        mRefreshing = false;
        mBeingDragged = false;
        mHeader.setVisibility(GONE);
        mFooter.setVisibility(GONE);
    }

    /**
     * What a pull down released past the threshold runs: if the mode allows the start and no
     * refresh is showing, shows the refreshing indicator and calls onPullDownToRefresh.
     * Returns whether the refresh started.
     */
    public final boolean refreshFromStart() {
        return startRefresh(true);
    }

    /** As {@link #refreshFromStart()}, for a pull up at the bottom: calls onPullUpToRefresh. */
    public final boolean refreshFromEnd() {
        return startRefresh(false);
    }

    private boolean startRefresh(boolean fromStart) {
        if (mRefreshing || !(fromStart ? mMode.allowsStart() : mMode.allowsEnd())) {
            return false;
        }
        mRefreshing = true;
        mFromStart = fromStart;
        showRefreshing();
        if (mOnRefreshListener != null) {
            if (fromStart) {
                mOnRefreshListener.onPullDownToRefresh(this);
            } else {
                mOnRefreshListener.onPullUpToRefresh(this);
            }
        }
        return true;
    }

    private void showRefreshing() {
        CharSequence text = mRefreshingLabel;
        if (mFromStart && mLastUpdatedLabel != null && mLastUpdatedLabel.length() > 0) {
            text = text + "\n" + mLastUpdatedLabel;
        }
        showIndicator(text);
    }

    private void showIndicator(CharSequence text) {
        TextView shown = mFromStart ? mHeader : mFooter;
        (mFromStart ? mFooter : mHeader).setVisibility(GONE);
        shown.setText(text);
        shown.setVisibility(VISIBLE);
    }

    /** True when the refreshable view cannot scroll further up. */
    protected boolean isReadyForPullStart() {
        return !mRefreshableView.canScrollVertically(-1);
    }

    /** True when the refreshable view cannot scroll further down. */
    protected boolean isReadyForPullEnd() {
        return !mRefreshableView.canScrollVertically(1);
    }

    private float pullDistance(float y) {
        float dy = y - mInitialY;
        return Math.max(0f, mFromStart ? dy : -dy) / FRICTION;
    }

    /** Starts a drag once the finger has moved past the slop toward an end that is ready. */
    private void checkDragStart(float y) {
        float dy = y - mInitialY;
        if (dy > mTouchSlop && mMode.allowsStart() && isReadyForPullStart()) {
            mBeingDragged = true;
            mFromStart = true;
        } else if (dy < -mTouchSlop && mMode.allowsEnd() && isReadyForPullEnd()) {
            mBeingDragged = true;
            mFromStart = false;
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (mMode == Mode.DISABLED || mRefreshing) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mInitialY = event.getY();
                mBeingDragged = false;
                break;
            case MotionEvent.ACTION_MOVE:
                if (!mBeingDragged) {
                    checkDragStart(event.getY());
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mBeingDragged = false;
                break;
            default:
                break;
        }
        return mBeingDragged;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mMode == Mode.DISABLED || mRefreshing) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mInitialY = event.getY();
                mBeingDragged = false;
                return true;
            case MotionEvent.ACTION_MOVE:
                if (!mBeingDragged) {
                    checkDragStart(event.getY());
                }
                if (mBeingDragged) {
                    showIndicator(pullDistance(event.getY()) >= mThreshold ? mReleaseLabel : mPullLabel);
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (mBeingDragged) {
                    mBeingDragged = false;
                    if (pullDistance(event.getY()) >= mThreshold) {
                        startRefresh(mFromStart);
                    } else {
                        onRefreshComplete();
                    }
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                if (mBeingDragged) {
                    onRefreshComplete();
                }
                return true;
            default:
                return mBeingDragged;
        }
    }
}
