/* Stand-in for ActionBar-PullToRefresh's PullToRefreshAttacher: keeps the refreshable views, their
   listeners and the refreshing state; shows no header. A pull (a touch gesture on a device) is
   made by calling pull(). */
package uk.co.senab.actionbarpulltorefresh.library;

import android.app.Activity;
import android.view.View;

import java.util.LinkedHashMap;
import java.util.Map;

public class PullToRefreshAttacher {

    public interface OnRefreshListener {
        /** The user pulled view far enough down to refresh it. */
        void onRefreshStarted(View view);
    }

    private final Map<View, OnRefreshListener> mRefreshableViews = new LinkedHashMap<View, OnRefreshListener>();
    private boolean mRefreshing;

    protected PullToRefreshAttacher(Activity activity) {
    }

    public void addRefreshableView(View view, OnRefreshListener listener) {
        mRefreshableViews.put(view, listener);
    }

    /**
     * What a completed pull on view does: unless a refresh is already running, the state becomes
     * refreshing and the view's listener is told.
     *
     * @return whether a refresh was started.
     */
    public boolean pull(View view) {
        OnRefreshListener listener = mRefreshableViews.get(view);
        if (listener == null || mRefreshing) {
            return false;
        }
        mRefreshing = true;
        listener.onRefreshStarted(view);
        return true;
    }

    /**
     * pull(View) on the first view added.
     */
    public boolean pull() {
        if (mRefreshableViews.isEmpty()) {
            return false;
        }
        return pull(mRefreshableViews.keySet().iterator().next());
    }

    public boolean isRefreshing() {
        return mRefreshing;
    }

    /**
     * Shows or hides the refreshing state without telling any listener.
     */
    public void setRefreshing(boolean refreshing) {
        mRefreshing = refreshing;
    }

    public void setRefreshComplete() {
        setRefreshing(false);
    }
}
