/* Stand-in for ActionBar-PullToRefresh's ActionBarSherlock attacher: one attacher per activity. */
package uk.co.senab.actionbarpulltorefresh.extras.actionbarsherlock;

import android.app.Activity;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * Hands out one attacher per activity, made on first request and kept in a weak map, so an
 * activity's entry can go once that activity is collected.
 */
public class PullToRefreshAttacher extends uk.co.senab.actionbarpulltorefresh.library.PullToRefreshAttacher {

    private static final Map<Activity, PullToRefreshAttacher> ATTACHERS =
            new WeakHashMap<Activity, PullToRefreshAttacher>();

    protected PullToRefreshAttacher(Activity activity) {
        super(activity);
    }

    /**
     * The activity's attacher, made on the first call.
     */
    public static synchronized PullToRefreshAttacher get(Activity activity) {
        PullToRefreshAttacher attacher = ATTACHERS.get(activity);
        if (attacher == null) {
            attacher = new PullToRefreshAttacher(activity);
            ATTACHERS.put(activity, attacher);
        }
        return attacher;
    }
}
