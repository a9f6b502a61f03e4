/*
 * Adds a FragmentLoaderManager to BaseScreen. The manager is created in onCreate, gets this screen
 * again on each resume, and is told about pause and destroy. executeInLoader passes a flag and
 * optional arguments to it.
 */
package ru.rentenix.screen;

import android.os.Bundle;

import ru.rentenix.fragmentloader.FragmentLoaderManager;

public abstract class BaseWithLoaderScreen<T> extends BaseScreen implements FragmentLoaderManager.Callback<T> {

    private FragmentLoaderManager<T> loaderManager;

    protected void executeInLoader(boolean isCurrentThreadMainThread, FragmentLoaderManager.Flag flag) {
        executeInLoader(isCurrentThreadMainThread, flag, null);
    }

    /**
     * Requires onCreate to have run first, because loaderManager is null until then.
     */
    protected void executeInLoader(boolean isCurrentThreadMainThread, FragmentLoaderManager.Flag flag, Bundle args) {
        loaderManager.run(isCurrentThreadMainThread, flag, args);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        loaderManager = new FragmentLoaderManager<T>(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        loaderManager.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        loaderManager.onPause();
    }

    @Override
    protected void onDestroy() {
        // The manager is released before super.onDestroy tears down the activity.
        loaderManager.onDestroy();
        super.onDestroy();
    }

}
