/*
 * Stores feedback reports on disk and uploads them in the background. Each report gets its own
 * subdirectory of the private "reports" directory, holding copied media and a serialized
 * report.object. An upload sends the screenshot, then the video, then each attached file, trims
 * log events until the JSON is under 5 MB, and finally sends the report. A failure while online
 * schedules a retry along the chain RetryThread, RetryRunnable, mainHandler, RetryUploadRunnable,
 * ReportUploadTask, doubling the delay each time. The delays, retry thread, pending count and
 * count listener are static, so every instance shares them.
 */
package com.syvinor.shake.internal;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import com.syvinor.shake.internal.data.ConsoleLogEvent;
import com.syvinor.shake.internal.data.Log;
import com.syvinor.shake.internal.data.LogEvent;
import com.syvinor.shake.internal.data.NetworkRequest;
import com.syvinor.shake.internal.data.NotificationEventResource;
import com.syvinor.shake.internal.data.RemoteShakeFile;
import com.syvinor.shake.internal.data.RemoteUrl;
import com.syvinor.shake.internal.data.ShakeReport;
import com.syvinor.shake.internal.data.SystemEvent;
import com.syvinor.shake.internal.data.TouchEvent;
import com.syvinor.shake.internal.data.ViewControllerHistoryEvent;
import com.syvinor.shake.internal.utils.BitmapUtils;
import com.syvinor.shake.internal.utils.Logger;
import com.syvinor.shake.internal.utils.NetworkUtils;
import com.syvinor.shake.internal.utils.PrefsUtils;
import com.syvinor.shake.internal.utils.StringUtils;
import com.syvinor.shake.report.ShakeFile;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;

import okhttp3.ResponseBody;

import retrofit2.Response;

public class ReportManager {

    /**
     * Last retry delay per report path, in seconds. It is synchronized because tasks write it on
     * the UI thread while scheduleRetry may read it on a background thread.
     */
    private static final Map<String, Long> pendingRetryDelays = Collections.synchronizedMap(new HashMap<String, Long>());
    /**
     * Bound to the looper of the thread that first initializes ReportManager. Delayed retries are
     * posted here, and cancelPendingUploads clears them.
     */
    static final Handler mainHandler = new Handler();
    /**
     * Only the newest retry thread is kept. Each scheduleRetry call replaces the reference.
     */
    static RetryThread retryThread;
    private static ReportCountListener countListener;
    // Count of pending reports
    private static int pendingCount = 0;

    private static File reportsDir(Context context) {
        // mkdirs on every call makes sure the directory exists even after clearReports has deleted
        // it.
        File dir = context.getDir("reports", Context.MODE_PRIVATE);
        dir.mkdirs();
        return dir;
    }

    private void cancelPendingUploads(Context context) {
        // Acts only when report directories exist. Dropping the stored delays makes later retries
        // start again from the base delay.
        if (countPendingReports(context) > 0) {
            Logger.debug("Stopping all pending report upload tasks and resetting retries count.");
            mainHandler.removeCallbacksAndMessages(null);
            if (retryThread != null)
                retryThread.quit();
            pendingRetryDelays.clear();
        }
    }

    /**
     * Checks for pending reports.
     *
     * @param context Context.
     * @return {@code true} if there are pending reports, {@code false} otherwise.
     */
    public boolean hasPendingReports(Context context) {
        return countPendingReports(context) > 0;
    }

    /**
     * Retries pending report uploads.
     *
     * @param context Context.
     */
    public void retryPendingUploads(Context context) {
        // Older delayed retries are cancelled first so they do not overlap with the fresh scan's
        // attempts on the same files.
        cancelPendingUploads(context);
        new ReportScanTask(context).execute();
    }

    /**
     * A path with no stored delay starts at 5 and is doubled, so the first retry waits 10 seconds.
     * If that retry fails, ReportUploadTask stores 10, so the next wait is 20, then 40. Calls from
     * the scan and send tasks store nothing.
     */
    private static void scheduleRetry(File reportFile) {
        String path = reportFile.getAbsolutePath();
        Long delay = pendingRetryDelays.get(path);
        if (delay == null)
            delay = 5L;
        delay += delay; // exponential backoff
        retryThread = new RetryThread("RetryWorkerThread");
        Runnable runnable = new RetryRunnable(delay, path);
        // start must come before setupHandler, because getLooper has no looper to return until the
        // thread is running.
        retryThread.start();
        retryThread.setupHandler();
        retryThread.post(runnable);
    }

    // returns true if upload was successful
    @SuppressWarnings("ResultOfMethodCallIgnored")
    private static boolean uploadReport(File reportFile) {
        ShakeReport report = readReport(reportFile);
        // An unreadable file counts as a failure, so callers may schedule retries for it.
        if (report == null) {
            // Report file can't be read
            return false;
        }

        AppService service = ServiceRegistry.getAppService();

        // Upload screenshot if it exists
        if (!TextUtils.isEmpty(report.getLocalScreenshot())) {
            File screenshotFile = new File(report.getLocalScreenshot());

            try {
                Response<RemoteUrl> res = service.uploadScreenshot(screenshotFile).execute();
                if (!res.isSuccessful()) {
                    return false;
                } else {
                    report.setLocalScreenshot("");
                    report.setRemoteScreenshot(res.body().getUrl());
                    screenshotFile.delete();
                    // The report file is rewritten right away, so a later attempt sees a remote
                    // screenshot and does not upload it again.
                    writeReportFile(reportFile, report);
                }
            } catch (IOException exception) {
                return false;
            }
        }

        // Upload video if it exists
        if (!TextUtils.isEmpty(report.getLocalVideo())) {
            File videoFile = new File(report.getLocalVideo());
            try {
                // The video goes through the same upload call as screenshots. The report file is
                // not rewritten at this step.
                Response<RemoteUrl> res = service.uploadScreenshot(videoFile).execute();
                if (!res.isSuccessful()) {
                    return false;
                } else {
                    report.setLocalVideo("");
                    report.setRemoteVideo(res.body().getUrl());
                    videoFile.delete();
                }
            } catch (IOException exception) {
                return false;
            }
        }

        try {
            // Each uploaded local file is removed from the local list and added to the remote
            // list. If a later file fails, the saved report lists only the files still pending.
            ListIterator<ShakeFile> iterator = report.getLocalFiles().listIterator();
            ListIterator<RemoteShakeFile> remoteIterator = report.getRemoteFiles().listIterator();

            List<File> uploaded = new ArrayList<>();

            // Upload local files
            while (iterator.hasNext()) {
                File file = iterator.next().getFile();
                Response<RemoteUrl> res = service.uploadScreenshot(file).execute();
                if (!res.isSuccessful()) {
                    return keepReportForRetry(reportFile, report);
                } else {
                    String url = res.body().getUrl();
                    iterator.remove();
                    uploaded.add(file);
                    remoteIterator.add(new RemoteShakeFile(url));
                }
            }

            // Filter out touch events that have an empty timestamp
            if (report.getLog() != null) {
                List<TouchEvent> filtered = new ArrayList<>();
                for (TouchEvent event : report.getLog().getTouchEvents()) {
                    if (!StringUtils.isNullOrEmpty(event.getTimestamp())) {
                        filtered.add(event);
                    }
                }
                report.getLog().setTouchEvents(filtered);

                // Measured as it is sent: only the exposed fields, as RetrofitProvider's Gson writes
                // them.
                com.google.gson.Gson sentJson = new com.google.gson.GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
                try {
                    Logger.info("Report size: " + sentJson.toJson(report).getBytes("UTF-8").length);
                    // The limit is 5 * 1024 * 1024 = 5,242,880 bytes of UTF-8 JSON.
                    if (report.getLog() != null && sentJson.toJson(report).getBytes("UTF-8").length >= 5 * 1024 * 1024) {
                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZZZZZ", Locale.US);
                        sdf.setTimeZone(TimeZone.getDefault());
                        // Each pass keys every non-empty log list by the time of its first event.
                        // It then removes the first event of the list with the earliest key. For
                        // example, if touch events start at 1000 ms and network requests at 500
                        // ms, the first network request is removed. With equal keys, the list put
                        // later replaces the earlier one, so only the later list is considered. A
                        // list whose first timestamp is empty is not trimmed. The loop stops once
                        // the size is under the limit or no list qualifies.
                        while (sentJson.toJson(report).getBytes("UTF-8").length >= 5 * 1024 * 1024) {
                            TreeMap<Long, List<Object>> events = new TreeMap<Long, List<Object>>();
                            Log log = report.getLog();
                            if (log.getTouchEvents() != null && log.getTouchEvents().size() > 0 && !log.getTouchEvents().get(0).getTimestamp().equals(""))
                                events.put(sdf.parse(log.getTouchEvents().get(0).getTimestamp()).getTime(), (List<Object>) (Object) log.getTouchEvents());
                            if (log.getNetworkRequests() != null && log.getNetworkRequests().size() > 0 && !log.getNetworkRequests().get(0).getTimestamp().equals(""))
                                events.put(sdf.parse(log.getNetworkRequests().get(0).getTimestamp()).getTime(), (List<Object>) (Object) log.getNetworkRequests());
                            if (log.getSystemEvents() != null && log.getSystemEvents().size() > 0 && !log.getSystemEvents().get(0).getTimestamp().equals(""))
                                events.put(sdf.parse(log.getSystemEvents().get(0).getTimestamp()).getTime(), (List<Object>) (Object) log.getSystemEvents());
                            if (log.getViewControllerHistory() != null && log.getViewControllerHistory().size() > 0 && !log.getViewControllerHistory().get(0).getTimestamp().equals(""))
                                events.put(sdf.parse(log.getViewControllerHistory().get(0).getTimestamp()).getTime(), (List<Object>) (Object) log.getViewControllerHistory());
                            if (log.getLogEvents() != null && log.getLogEvents().size() > 0 && !log.getLogEvents().get(0).getTimestamp().equals(""))
                                events.put(sdf.parse(log.getLogEvents().get(0).getTimestamp()).getTime(), (List<Object>) (Object) log.getLogEvents());
                            if (log.getConsoleLogEvents() != null && log.getConsoleLogEvents().size() > 0 && !log.getConsoleLogEvents().get(0).getTimestamp().equals(""))
                                events.put(sdf.parse(log.getConsoleLogEvents().get(0).getTimestamp()).getTime(), (List<Object>) (Object) log.getConsoleLogEvents());
                            if (log.getNotificationEvents() != null && log.getNotificationEvents().size() > 0 && !log.getNotificationEvents().get(0).getTimestamp().equals(""))
                                events.put(sdf.parse(log.getNotificationEvents().get(0).getTimestamp()).getTime(), (List<Object>) (Object) log.getNotificationEvents());
                            android.util.Log.i("ReportManager", "events:" + events);
                            if (events.size() > 0)
                                events.firstEntry().getValue().remove(0);
                            else {
                                android.util.Log.i("ReportManager", "break loop");
                                break;
                            }
                        }
                    }
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }

            // Delete uploaded files
            ListIterator<File> uploadedIterator = uploaded.listIterator();
            while (uploadedIterator.hasNext()) {
                uploadedIterator.next().delete();
                uploadedIterator.remove();
            }

            // Report is complete, send it
            Response<ResponseBody> res = service.sendReport(report).execute();
            if (res.isSuccessful()) {
                BitmapUtils.delete(reportFile.getParentFile());
                return true;
            } else if (res.code() == 403) {
                // We received 403 response, Shake account is archived
                return markArchived(reportFile);
            } else {
                return keepReportForRetry(reportFile, report);
            }
        } catch (IOException e) {
            return keepReportForRetry(reportFile, report);
        }
    }

    /**
     * Deletes all pending reports.
     *
     * @param context Context.
     */
    public void clearReports(Context context) {
        // Removes every stored report along with its copied media.
        BitmapUtils.delete(reportsDir(context));
    }

    /**
     * Returns null if the file cannot be opened or deserialized.
     */
    private static ShakeReport readReport(File reportFile) {
        ShakeReport report = null;

        try (FileInputStream fileStream = new FileInputStream(reportFile);
             ObjectInputStream objectStream = new ObjectInputStream(fileStream)) {
            report = (ShakeReport) objectStream.readObject();
        } catch (IOException | ClassNotFoundException e) {
            e.printStackTrace();
        }

        return report;
    }

    /**
     * Copies all report files to directory to prepare
     * them for upload in background.
     * Also fixes local files and stores report.
     */
    @SuppressWarnings("ResultOfMethodCallIgnored")
    private static File prepareReportFiles(ShakeReport report, File targetDir) {
        // Copy screenshot if it exists
        if (!TextUtils.isEmpty(report.getLocalScreenshot())) {
            File screenshotFile = new File(report.getLocalScreenshot());
            File screenshotCopy = new File(targetDir, "screenshot.jpg");

            BitmapUtils.copyFile(screenshotFile, screenshotCopy, true);

            report.setLocalScreenshot(screenshotCopy.getAbsolutePath());
        }

        // Copy video if it exists
        if (!TextUtils.isEmpty(report.getLocalVideo())) {
            File videoFile = new File(report.getLocalVideo());
            File videoCopy = new File(targetDir, "video.mp4");

            BitmapUtils.copyFile(videoFile, videoCopy, true);

            report.setLocalVideo(videoCopy.getAbsolutePath());
        }

        List<ShakeFile> shakeFiles = report.getLocalFiles();
        // A separate list lets missing files be removed without upsetting the index loop over
        // shakeFiles. Both lists hold the same ShakeFile objects, so setFile is seen in each.
        List<ShakeFile> newShakeFiles = new ArrayList<>(report.getLocalFiles());

        for (int i = 0; i < shakeFiles.size(); i++) {
            ShakeFile file = shakeFiles.get(i);
            File originalFile = file.getFile();
            // fix file path and create a new object
            String originalPath = originalFile.getAbsolutePath().replace(" ", "_");
            File newFile = new File(targetDir, file.getName() + "." + MimeTypeMap.getFileExtensionFromUrl(originalPath));
            if (file.exists()) {
                BitmapUtils.copyFile(originalFile, newFile, false);
                file.setFile(newFile);
            } else {
                newShakeFiles.remove(file);
            }
        }

        report.setLocalFiles(ServiceRegistry.getAttachmentFilter().filter(newShakeFiles));

        File targetFile = new File(targetDir, "report.object");
        writeReportFile(targetFile, report);

        return targetFile;
    }

    /**
     * Stores the archived flag and deletes the report directory. Returning true keeps callers from
     * scheduling a retry.
     */
    private static boolean markArchived(File file) {
        SdkState.setEnabled(true);
        PrefsUtils.putBoolean(SdkState.getApplication(), "is_archived", true);
        BitmapUtils.delete(file.getParentFile());
        return true;
    }

    /**
     * Sends a report in background.
     *
     * @param report   Report.
     * @param callback Callback.
     */
    public void sendReport(ShakeReport report, ActionCallback callback) {
        // Runs with the application context, not a caller's context.
        new ReportSendTask(SdkState.getApplication(), report, callback).execute();
    }

    // returns false
    private static boolean keepReportForRetry(File reportFile, ShakeReport report) {
        // Get report directory
        File dir = reportFile.getParentFile();
        // Delete old report file as it will be overwritten
        reportFile.delete();
        prepareReportFiles(report, dir);
        return false;
    }

    public void setCountListener(ReportCountListener listener) {
        ReportManager.countListener = listener;
    }

    /**
     * Counts every entry in the reports directory, whether or not it holds a report.object. A null
     * context or an unlistable directory gives 0.
     */
    private static int countPendingReports(Context context) {
        if (context == null)
            return 0;

        File reportsDir = reportsDir(context);

        File[] reportDirList = reportsDir.listFiles();
        if (reportDirList != null)
            return reportDirList.length;

        return 0;
    }

    private static void writeReportFile(File targetReportFile, ShakeReport report) {
        // Overwrites any existing file. IO errors are printed and otherwise ignored.
        try (FileOutputStream fileStream = new FileOutputStream(targetReportFile);
             ObjectOutputStream objectOutputStream = new ObjectOutputStream(fileStream)) {
            objectOutputStream.writeObject(report);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private static File createReportDir(Context context) {
        // The unique suffix gives each new report a separate directory.
        File reportDir = new File(reportsDir(context), "report" + BitmapUtils.uniqueSuffix());
        reportDir.mkdirs();

        return reportDir;
    }

    /**
     * post depends on setupHandler having run, and setupHandler depends on the thread having been
     * started.
     */
    static class RetryThread extends HandlerThread {

        private Handler handler;

        public RetryThread(String name) {
            super(name);
        }

        public void post(Runnable r) {
            handler.post(r);
        }

        public void setupHandler() {
            handler = new Handler(getLooper());
        }
    }

    /**
     * Before running, sets pendingCount from the directory count and notifies the listener on the
     * UI thread. In the background it uploads each directory's report.object in turn. A success
     * decrements the count and notifies the listener through the handler. A failure while online
     * schedules a retry, and each scheduled retry replaces retryThread.
     */
    private static class ReportScanTask extends AsyncTask<Void, Void, Void> {

        private final WeakReference<Context> contextRef;
        private final Handler handler;

        ReportScanTask(Context context) {
            this.contextRef = new WeakReference<>(context);
            // Created on the thread that builds the task, so count updates from the background
            // loop are delivered there.
            handler = new Handler();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // countPendingReports copes with a cleared reference by returning 0.
            pendingCount = countPendingReports(contextRef.get());
            if (contextRef != null && contextRef.get() != null && countListener != null) {
                countListener.onReportCountChanged(pendingCount);
            }
        }

        @Override
        protected Void doInBackground(Void... voids) {
            if (contextRef == null || contextRef.get() == null)
                return null;
            File reportsDir = reportsDir(contextRef.get());

            for (File reportDirectory : reportsDir.listFiles()) {
                File reportFile = new File(reportDirectory, "report.object");
                // Directories without report.object are skipped, yet they are still included in
                // the count.
                if (reportFile.exists()) {
                    boolean success = uploadReport(reportFile);

                    // Offline failures are not retried here. The report stays on disk until the
                    // next scan.
                    if (!success && NetworkUtils.isConnected(contextRef.get())) {
                        scheduleRetry(reportFile);
                    }

                    if (success) {
                        synchronized (ReportManager.class) {
                            pendingCount--;
                        }
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (contextRef != null && contextRef.get() != null && countListener != null) {
                                    countListener.onReportCountChanged(pendingCount);
                                }
                            }
                        });
                    }
                }
            }

            return null;
        }
    }

    /**
     * A single retry attempt for one report path. On failure it stores its delay for the path, so
     * scheduleRetry doubles it. On success it forgets the delay and decrements the count. Both
     * outcomes notify the listener on the UI thread.
     */
    static class ReportUploadTask extends AsyncTask<Void, Void, Boolean> {

        private final String path;
        private final Long delay;

        ReportUploadTask(String path, Long delay) {
            this.path = path;
            this.delay = delay;
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            return uploadReport(new File(path));
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);

            if (!result) {
                pendingRetryDelays.put(path, delay);
                scheduleRetry(new File(path));
            } else {
                pendingRetryDelays.remove(path);
                synchronized (ReportManager.class) {
                    pendingCount--;
                }
            }

            if (countListener != null)
                countListener.onReportCountChanged(pendingCount);
        }
    }

    /**
     * Stores a new report in its own directory and tries one upload. The else branch also runs
     * when the upload fails while offline, so that case returns true and the callback is accepted,
     * and the report stays on disk. A failure while online schedules a retry and returns false. If
     * the context has been cleared, the callback is skipped.
     */
    private static class ReportSendTask extends AsyncTask<Void, Void, Boolean> {

        private final WeakReference<Context> contextRef;
        private final ShakeReport report;
        private final ActionCallback callback;

        ReportSendTask(Context context, ShakeReport report, ActionCallback callback) {
            this.contextRef = new WeakReference<>(context);
            this.report = report;
            this.callback = callback;
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            Logger.info("Sending report...");
            Logger.info(report.toString());
            if (contextRef != null && contextRef.get() != null) {
                File reportDir = createReportDir(contextRef.get());
                File reportFile = prepareReportFiles(report, reportDir);

                if (!uploadReport(reportFile) && NetworkUtils.isConnected(contextRef.get())) {
                    scheduleRetry(reportFile);
                } else {
                    Logger.info("Report upload succeeded");
                    return true;
                }
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            super.onPostExecute(success);

            if (contextRef != null && contextRef.get() != null) {
                if (callback != null) {
                    if (success)
                        callback.onAccepted();
                    else
                        callback.onDismissed();
                }
            }
        }
    }
}
