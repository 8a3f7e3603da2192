/*
 * Finalizes a report off the caller's thread and hands it to the report manager. submitReport runs
 * on the executor. It adds the last touch event, picks the screenshot and video from the
 * attachments, and adds the rest as extra files. It then filters those files, sends the report and
 * calls the callback.
 */
package com.syvinor.shake.internal;

import com.syvinor.shake.internal.data.ShakeReport;
import com.syvinor.shake.internal.data.TouchEvent;
import com.syvinor.shake.internal.utils.BitmapUtils;
import com.syvinor.shake.report.ShakeFile;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;

public class ReportSubmitter {

    private final ExecutorService executor;
    private final ReportManager reportSender;
    private final AttachmentFilter fileManager;
    private final BugReportTracker touchEventSource;

    public ReportSubmitter(ExecutorService executor,
                           BugReportTracker touchEventSource,
                           ReportManager reportSender,
                           AttachmentFilter fileManager) {
        this.executor = executor;
        this.touchEventSource = touchEventSource;
        this.reportSender = reportSender;
        this.fileManager = fileManager;
    }

    /**
     * Returns the path of the first captured attachment whose file still exists, or null if none
     * does. findVideoPath applies the same rule to videos.
     */
    private String findScreenshotPath(List<FeedbackAttachment> attachments) {
        for (FeedbackAttachment attachment : attachments) {
            if (attachment.isCaptured() && BitmapUtils.exists(attachment.getPath())) {
                return attachment.getPath();
            }
        }
        return null;
    }

    private String findVideoPath(List<FeedbackAttachment> attachments) {
        for (FeedbackAttachment attachment : attachments) {
            if (attachment.isVideo() && BitmapUtils.exists(attachment.getPath())) {
                return attachment.getPath();
            }
        }
        return null;
    }

    public void submitReport(final String title, final String description, final List<FeedbackAttachment> attachments, final ShakeReport report, final ReportCallback callback) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                TouchEvent touchEvent = touchEventSource.getLastTouchEvent();
                if (touchEvent != null) {
                    report.getLog().addTouchEvent(touchEvent);
                }

                // pick first attachment designated as screenshot
                String screenshotPath = findScreenshotPath(attachments);
                String videoPath = findVideoPath(attachments);

                report.setDescription(description);
                report.setTitle(title);
                report.setLocalScreenshot(screenshotPath);
                report.setLocalVideo(videoPath);

                // Copies the report's current files, so existing entries are kept and the list the
                // report returned is not modified.
                List<ShakeFile> files = new ArrayList<>(report.getLocalFiles());

                // Every attachment whose path is neither the chosen screenshot nor the video
                // becomes a file. Example: captured image A, video B and document C give
                // screenshot A, video B, and C added to the files. With no video found, the video
                // path is null and no attachment path equals it.
                for (FeedbackAttachment attachment : attachments) {
                    if (!attachment.getPath().equals(report.getLocalScreenshot()) && !attachment.getPath().equals(report.getLocalVideo())) {
                        files.add(new ShakeFile(attachment.getName(), attachment.getPath()));
                    }
                }

                report.setLocalFiles(fileManager.filter(files));
                // The callback runs only after sendReport returns, and on the executor thread, so
                // UI work in it must be posted to the main thread.
                reportSender.sendReport(report, null);
                callback.onComplete();
            }

        });
    }

    interface ReportCallback {
        void onComplete();
    }

}
