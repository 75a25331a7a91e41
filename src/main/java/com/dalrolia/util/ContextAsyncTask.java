package com.dalrolia.util;

import android.content.Context;
import android.os.AsyncTask;

/**
 * An AsyncTask that builds its result from a context in the background and hands it on in the
 * UI thread.
 */
public abstract class ContextAsyncTask extends AsyncTask<Integer, Void, Object> {
    private final Context context;

    public ContextAsyncTask(Context context) {
        this.context = context;
    }

    public abstract Object buildResult(Context context);

    public abstract void onResult(Object result);

    @Override
    protected Object doInBackground(Integer... params) {
        return buildResult(context);
    }

    @Override
    protected void onPostExecute(Object result) {
        onResult(result);
    }
}
