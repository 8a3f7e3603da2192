/*
 * Runs on a RetryThread and schedules the actual retry on ReportManager's main handler after the
 * stored delay.
 */
package com.syvinor.shake.internal;

import com.syvinor.shake.internal.utils.Logger;

final class RetryRunnable implements Runnable  {

    final String path;
    final long delay;

    RetryRunnable(long delay, String path) {
        this.delay = delay;
        this.path = path;
    }

    @Override
    public void run() {
        Logger.debug("Upload failed, retrying in " + delay);
        // The delay is in seconds, so 10 becomes 10,000 ms.
        ReportManager.mainHandler.postDelayed(new RetryUploadRunnable(this), delay * 1000);
        System.out.println();
    }
}
