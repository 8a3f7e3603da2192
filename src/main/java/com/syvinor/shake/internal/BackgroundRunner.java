/*
 * Runs a subclass's compute on AsyncTask's shared thread pool, then passes the result to a
 * callback from onPostExecute, which AsyncTask runs on the main thread. Each runAsync call starts
 * its own task, so several computes can overlap. A null callback means the result is dropped.
 */
package com.syvinor.shake.internal;

import android.os.AsyncTask;

public abstract class BackgroundRunner {

    public interface Callback2<Result> {
        void onResult(Result result);
    }

    public void runAsync(Object input, Callback2 callback) {
        new BackgroundTask(input, callback).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public abstract Object compute(Object input);

    private class BackgroundTask extends AsyncTask<Void, Void, Void> {

        private final Object input;
        private final BackgroundRunner.Callback2 callback;
        /**
         * Written on the worker thread in doInBackground and read in onPostExecute; AsyncTask runs
         * these two steps in that order.
         */
        private Object result;

        public BackgroundTask(Object input, BackgroundRunner.Callback2 callback) {
            this.input = input;
            this.callback = callback;
        }

        @Override
        protected Void doInBackground(Void... args) {
            result = compute(input);
            return null;
        }

        @Override
        protected void onPostExecute(Void x) {
            super.onPostExecute(x);
            if (callback != null) {
                callback.onResult(result);
            }
        }
    }

}
