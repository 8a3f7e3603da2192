/*
 * Runs on the main handler once the delay has passed. It starts an upload task for the stored path
 * and delay, then quits the current retry thread.
 */
package com.syvinor.shake.internal;

class RetryUploadRunnable implements Runnable {

    final RetryRunnable retryRunnable;

    RetryUploadRunnable(RetryRunnable retryRunnable) {
        this.retryRunnable = retryRunnable;
    }

    @Override
    public void run() {
        new ReportManager.ReportUploadTask(retryRunnable.path, retryRunnable.delay).execute();
        ReportManager.retryThread.quit();
    }
}
