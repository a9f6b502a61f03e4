package ru.rentenix.tasks;

import android.os.AsyncTask;

import ru.rentenix.server.Api;

/**
 * Reloads the passenger's orders from the server in the background. Api tells the result to its
 * all-orders listeners.
 */
public class UpdateOrdersAsyncTask extends AsyncTask<Void, Void, Void> {

    @Override
    protected Void doInBackground(Void... params) {
        Api.getInstance().grabServerAllOrders();
        return null;
    }
}
