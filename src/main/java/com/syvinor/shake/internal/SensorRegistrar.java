package com.syvinor.shake.internal;

import android.content.Context;

import com.syvinor.shake.internal.utils.BitmapUtils;
import com.syvinor.shake.internal.utils.Logger;

import java.io.File;

import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Uploads the SDK's log file to the report server.
 */
public class SensorRegistrar {

    private final Context context;
    private final AppService appService;
    private final LogsUploadedCallback onUploaded;

    /**
     * onUploaded runs after a successful upload; it shows the success bar.
     */
    public SensorRegistrar(Context context, AppService appService, LogsUploadedCallback onUploaded) {
        this.context = context;
        this.appService = appService;
        this.onUploaded = onUploaded;
    }

    /**
     * The listener hears when the upload has ended, whether it succeeded or not.
     */
    public void uploadLogs(final LogUpload.Listener listener) {
        // Logger rewrites its file, under its own lock, with each entry, so a copy taken under that lock is sent
        File log = LogFileLocator.getLogFile(context);
        File copy = new File(context.getCacheDir(), log.getName());
        synchronized (Logger.class) {
            BitmapUtils.copyFile(log, copy, false);
        }
        appService.uploadLogs(copy).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (!response.isSuccessful()) {
                    Logger.error("Uploading logs failed with HTTP " + response.code());
                } else {
                    onUploaded.onAction();
                }
                listener.onFinished();
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable throwable) {
                Logger.error("Uploading logs failed", throwable);
                listener.onFinished();
            }
        });
    }
}
