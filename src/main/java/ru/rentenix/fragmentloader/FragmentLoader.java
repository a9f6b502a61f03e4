package ru.rentenix.fragmentloader;

import android.content.Context;
import android.os.Handler;

/**
 * One piece of background work run by a FragmentLoaderManager. runInBackground() runs on its own
 * worker thread and may publish any number of results; each one reaches the manager's callback on
 * the UI thread, followed by onPostExecute() when the run is over. A cancelled loader delivers
 * nothing more.
 */
public abstract class FragmentLoader<T> {

    private final Handler uiHandler;
    private FragmentLoaderManager<T> manager;
    private volatile boolean cancelled;

    public FragmentLoader(Context context) {
        uiHandler = new Handler(context.getMainLooper());
    }

    /**
     * The work itself, on a worker thread. firstRun is true for a fresh start (the first run, or
     * one that replaced a cancelled loader) and false for a follow-up run.
     */
    public abstract void runInBackground(boolean firstRun);

    /**
     * Hands a result to the callback's onResultReceive on the UI thread. Callable from
     * runInBackground.
     */
    protected void publishProgress(final T result) {
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!cancelled) {
                    manager.deliverResult(result);
                }
            }
        });
    }

    /**
     * Runs on the UI thread after each run, once its results have been delivered.
     */
    protected void onPostExecute(Void result) {
    }

    void start(final FragmentLoaderManager<T> manager, final boolean firstRun) {
        this.manager = manager;
        new Thread(getClass().getSimpleName()) {
            @Override
            public void run() {
                try {
                    runInBackground(firstRun);
                } finally {
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (!cancelled) {
                                manager.onLoaderFinished(FragmentLoader.this);
                            }
                        }
                    });
                }
            }
        }.start();
    }

    void cancel() {
        cancelled = true;
    }
}
