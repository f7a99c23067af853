/*
 * Base AsyncTask whose subclasses implement load on the background thread. An exception there is
 * stored rather than thrown. On the UI thread, onPostExecute then calls onSuccess or onError,
 * followed by onFinish in every case, and exceptions from those callbacks are only printed.
 */
package com.obratec.share.library.task;

import android.os.AsyncTask;

/**
 * 异步任务加载
 * 1、子线程中统一处理异常；
 * 2、UI线程中不需要处理异常
 */

public abstract class AsyncLoadTask<T> extends AsyncTask<Void, Integer, T> {
    private Exception error;
    private T result;

    @Override
    protected T doInBackground(Void... params) {
        try {
            result = load();
            error = null;
        } catch (Exception e) {
            result = null;
            error = e;
        }
        return getResult();
    }

    protected abstract T load() throws Exception;

    public Exception getError() {
        return error;
    }

    public T getResult() {
        return result;
    }

    @Override
    protected void onPostExecute(T result) {
        try {
            if (error == null) {
                onSuccess(result);
            } else {
                onError(error);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            onFinish();
        }
    }

    public void onSuccess(T result){ }

    public void onError(Exception e) { }

    public void onFinish() { }
}
