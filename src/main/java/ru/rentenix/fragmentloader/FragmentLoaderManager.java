package ru.rentenix.fragmentloader;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * Runs a screen's background work one loader at a time and hands the results to the screen.
 * Every run gets a new loader from the callback's onCreateLoader(). Results and post-execute steps
 * that arrive while the screen is paused (or not yet resumed) are kept and delivered, in order, on
 * onResume(). All methods are called on the UI thread.
 */
public class FragmentLoaderManager<T> {

    public enum Flag {
        /** Starts a run unless one is going on; the run continues from the previous one. */
        RUN_IF_NOT_EXIST,
        /** Cancels the run going on, if any, and starts over. */
        CANCEL_LAST_AND_RUN
    }

    public interface Callback<T> {
        FragmentLoader<T> onCreateLoader(Bundle args);

        void onResultReceive(T result);
    }

    private final Handler uiHandler = new Handler(Looper.getMainLooper());
    private final List<Runnable> pending = new ArrayList<Runnable>();
    private Callback<T> callback;
    private FragmentLoader<T> loader;
    private boolean hasRun;
    private boolean resumed;

    public FragmentLoaderManager(Callback<T> callback) {
        this.callback = callback;
    }

    /**
     * Starts a run as the flag says. When not called on the UI thread (isCurrentThreadMainThread
     * false) the start is posted to it. args go to onCreateLoader().
     */
    public void run(boolean isCurrentThreadMainThread, final Flag flag, final Bundle args) {
        if (isCurrentThreadMainThread) {
            start(flag, args);
        } else {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    start(flag, args);
                }
            });
        }
    }

    private void start(Flag flag, Bundle args) {
        if (callback == null) {
            return;
        }
        boolean firstRun;
        if (flag == Flag.CANCEL_LAST_AND_RUN) {
            if (loader != null) {
                loader.cancel();
            }
            firstRun = true;
        } else {
            if (loader != null) {
                return;
            }
            firstRun = !hasRun;
        }
        hasRun = true;
        loader = callback.onCreateLoader(args);
        loader.start(this, firstRun);
    }

    void deliverResult(final T result) {
        deliver(new Runnable() {
            @Override
            public void run() {
                callback.onResultReceive(result);
            }
        });
    }

    void onLoaderFinished(final FragmentLoader<T> finished) {
        if (loader == finished) {
            loader = null;
        }
        deliver(new Runnable() {
            @Override
            public void run() {
                finished.onPostExecute(null);
            }
        });
    }

    private void deliver(Runnable action) {
        if (callback == null) {
            return;
        }
        if (resumed) {
            action.run();
        } else {
            pending.add(action);
        }
    }

    public void onResume(Callback<T> callback) {
        this.callback = callback;
        resumed = true;
        List<Runnable> actions = new ArrayList<Runnable>(pending);
        pending.clear();
        for (Runnable action : actions) {
            action.run();
        }
    }

    public void onPause() {
        resumed = false;
    }

    /**
     * Cancels the run going on and drops whatever was not delivered yet.
     */
    public void onDestroy() {
        if (loader != null) {
            loader.cancel();
            loader = null;
        }
        pending.clear();
        callback = null;
    }
}
