package com.syvinor.shake.internal;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.syvinor.shake.internal.service.ScreenRecordingService;
import com.syvinor.shake.internal.utils.BitmapUtils;
import com.syvinor.shake.internal.utils.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.ExecutorService;

/**
 * What happens when a report is asked for: the screen is captured (or a system screenshot is
 * taken over), the report is built from everything recorded, and the report screen opens.
 */
public class RecordingController {

    private final Context context;
    private final ScreenshotController screenshotController;
    private final ShakeReportFactory reportFactory;
    private final ReportDraft reportDraft;
    private final CurrentActivityInfo launcher;
    private final ExecutorService executor;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public RecordingController(Context context, ScreenshotController screenshotController, ShakeReportFactory reportFactory,
                               ReportDraft reportDraft, CurrentActivityInfo launcher, ExecutorService executor) {
        this.context = context;
        this.screenshotController = screenshotController;
        this.reportFactory = reportFactory;
        this.reportDraft = reportDraft;
        this.launcher = launcher;
        this.executor = executor;
    }

    /**
     * Captures the current screen, then builds the report and opens the report screen.
     */
    public void invoke() {
        screenshotController.takeScreenshot("screenshot_" + BitmapUtils.uniqueSuffix());
        buildReportAndLaunch();
    }

    public void openReport() {
        invoke();
    }

    /**
     * Ends the screen recording and opens the report with its video (videoPath, or the recorded
     * file when null); discard deletes the video instead.
     */
    public void stopRecording(String videoPath, boolean discard) {
        String recorded = ScreenRecordingService.stop();
        String path = videoPath != null ? videoPath : recorded;
        if (discard) {
            BitmapUtils.delete(path);
            return;
        }
        reportDraft.updateVideoPath(path);
        invoke();
    }

    /**
     * Uses a screenshot the user took with the system: it is copied into the SDK's storage and
     * attached instead of a capture.
     */
    public void handleScreenshot(String uri, boolean systemScreenshot) {
        File copy = new File(BitmapUtils.getStorageDir(context), "screenshot_" + BitmapUtils.uniqueSuffix() + ".jpeg");
        try (InputStream in = context.getContentResolver().openInputStream(Uri.parse(uri));
             OutputStream out = new FileOutputStream(copy)) {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) > 0) {
                out.write(buffer, 0, read);
            }
            reportDraft.setScreenshotPath(copy.getAbsolutePath());
        } catch (Exception e) {
            Logger.error("Reading the screenshot " + uri + " failed", e);
            reportDraft.setScreenshotPath("");
        }
        buildReportAndLaunch();
    }

    /**
     * The report is built off the main thread, because the event store refuses the main thread;
     * the report screen is opened back on it.
     */
    private void buildReportAndLaunch() {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                reportFactory.createReport(ReportDataHolder.getReportData());
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        launcher.launch();
                    }
                });
            }
        });
    }
}
