/*
 * Talks to the report server through two Retrofit interfaces: AuthApi for client-credential
 * tokens, and ShakeApi for uploads, registration, reports and branding. Token fetching,
 * registration and branding form a chain. A successful token response stores the key and calls
 * registerApp, and a successful registration retries pending uploads and calls applyBranding.
 * Failed token requests are retried with a growing delay kept in lastTokenRequestTime. Callbacks
 * arrive on the main thread because RetrofitProvider gives Retrofit a main-looper callback
 * executor.
 */
package com.syvinor.shake.internal;

import android.app.Application;
import android.os.Handler;

import com.syvinor.shake.ShakeInfo;
import com.syvinor.shake.internal.data.AppRegister;
import com.syvinor.shake.internal.data.Auth;
import com.syvinor.shake.internal.data.Branding;
import com.syvinor.shake.internal.data.LocalBranding;
import com.syvinor.shake.internal.data.RemoteUrl;
import com.syvinor.shake.internal.data.ShakeReport;

import com.syvinor.shake.internal.utils.BackgroundTask;
import com.syvinor.shake.internal.utils.BitmapUtils;
import com.syvinor.shake.internal.utils.Logger;
import com.syvinor.shake.internal.utils.NetworkUtils;
import com.syvinor.shake.internal.utils.PrefsUtils;

import java.io.File;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.HttpException;
import retrofit2.Response;

public class AppService {

    private final AuthApi apiService;
    private final ShakeApi uploadService;

    /**
     * Delay in seconds before the next token request is posted. It is 0 on first use and after a
     * success, and scheduleTokenRetry grows it.
     */
    private long lastTokenRequestTime = 0;
    /**
     * Wall-clock time at which the latest token request was sent; isTokenFresh uses it to drop a
     * second request within 4 seconds.
     */
    private long lastTokenFailureTime = 0;

    public AppService(AuthApi apiService, ShakeApi uploadService) {
        this.apiService = apiService;
        this.uploadService = uploadService;
    }


    /**
     * Doubles the delay and starts another fetch with the stored credentials. Doubling 0 still
     * gives 0, so it is set to 5. Successive failures then wait 5, 10, 20, 40 seconds, with no
     * upper bound.
     */
    private void scheduleTokenRetry() {
        lastTokenRequestTime += lastTokenRequestTime;

        if (lastTokenRequestTime == 0) {
            lastTokenRequestTime = 5;
        }

        fetchAccessToken(SdkState.getReportToken(), SdkState.getUserEmail());
    }

    /**
     * Returns the call without running it; the caller chooses whether to enqueue or execute it.
     */
    public Call<RemoteUrl> uploadScreenshot(File screenshotFile) {
        MultipartBody.Part filePart = createFilePart(screenshotFile);

        return uploadService.uploadFile(filePart);
    }

    /**
     * Does nothing while offline, and schedules no retry in that case. Otherwise the work is
     * posted on a Handler bound to the calling thread's Looper, so the caller needs a Looper. The
     * delay is read from lastTokenRequestTime at posting time, not when the Runnable runs.
     */
    public void fetchAccessToken(final String clientId, final String clientSecret) {
        if (!NetworkUtils.isConnected(SdkState.getApplication())) {
            return;
        }

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // An existing authentication skips the token request and goes straight to
                // registration.
                if (SdkState.isAuthenticated()) {
                    registerApp();
                    return;
                }

                // Drops this run if a request went out less than 4 seconds ago, so two requests do
                // not overlap. The smallest retry delay of 5 seconds places retries outside that
                // window.
                if (isTokenFresh()) {
                    return;
                }

                // Stamped before sending, so the 4-second window starts when the request leaves,
                // not when its outcome arrives.
                lastTokenFailureTime = System.currentTimeMillis();

                apiService.requestAuthToken("client_credentials", clientId, clientSecret).enqueue(new Callback<Auth>() {
                    @Override
                    public void onResponse(Call<Auth> call, Response<Auth> response) {
                        if (response.isSuccessful() && response.body() != null) {
                            SdkState.setApiKey(response.body().getAccessToken());
                            SdkState.saveAuthTimestamp(System.currentTimeMillis());

                            registerApp();
                            // The delay is reset only after registration has been started, so a
                            // later run of failures begins again at 5 seconds.
                            lastTokenRequestTime = 0;
                        } else {
                            // A 401 means the credentials were rejected, but it still goes through
                            // the same retry path as any other error.
                            if (response.code() == 401) {
                                Logger.error("Wrong APIClientID or APIClientSecret. To find the correct values visit http://app.bugreport.example", new HttpException(response));
                            } else {
                                Logger.error("Fetching access token failed", new HttpException(response));
                            }

                            scheduleTokenRetry();
                        }
                    }

                    @Override
                    public void onFailure(Call<Auth> call, Throwable throwable) {
                        Logger.error("Fetching access token failed", throwable);

                        scheduleTokenRetry();
                    }
                });
            }
        }, TimeUnit.SECONDS.toMillis(lastTokenRequestTime));
    }

    /**
     * Builds the same multipart "file" form as screenshots, but sends it to the crash report
     * endpoint.
     */
    public Call<ResponseBody> uploadLogs(File logsFile) {
        MultipartBody.Part filePart = createFilePart(logsFile);

        return uploadService.uploadCrashReport(filePart);
    }

    /**
     * Sends the OS, the user name from SdkState as bundle id, and the platform from ShakeInfo. The
     * outcome is kept both in SdkState and in preferences under is_archived and app_is_registered.
     */
    public void registerApp() {
        ShakeInfo shakeInfo = SdkState.getShakeInfo();

        AppRegister app = new AppRegister();
        app.setOs("Android");
        app.setBundleId(SdkState.getUserName());
        app.setPlatform(shakeInfo.getPlatform());

        final Application application = SdkState.getApplication();

        uploadService.registerApp(app).enqueue(new retrofit2.Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (response.isSuccessful() && response.body() != null) {
                    Logger.info("Registered app successfully");

                    // Success clears the archived state in memory and in preferences, then enables
                    // notifications and marks the app registered before the follow-up work.
                    SdkState.setEnabled(false);
                    PrefsUtils.putBoolean(application, "is_archived", false);

                    SdkState.setNotificationEnabled(true);
                    PrefsUtils.putBoolean(application, "app_is_registered", true);

                    ServiceRegistry.getReportManager().retryPendingUploads(application);
                    new BackgroundTask(BitmapUtils.getStorageDir(application), application.getResources()).execute();
                    applyBranding();
                } else {
                    Logger.error("Registering app failed", new HttpException(response));

                    // Only a 404 marks the app archived and deletes stored reports; other error
                    // codes are logged and leave every flag as it was.
                    if (response.code() == 404) {
                        SdkState.setEnabled(true);
                        PrefsUtils.putBoolean(application, "is_archived", true);
                        ServiceRegistry.getReportManager().clearReports(application);
                    }
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable throwable) {
                // A transport failure, unlike an HTTP error, marks the app unregistered and turns
                // notifications off.
                Logger.info("Registering app failed");
                SdkState.setNotificationEnabled(false);
                PrefsUtils.putBoolean(application, "app_is_registered", false);
            }
        });
    }

    /**
     * True when fewer than 4000 ms have passed since the last send. For a send at t, a run at
     * t+3000 is skipped and a run at t+5000 proceeds.
     */
    private boolean isTokenFresh() {
        return System.currentTimeMillis() < lastTokenFailureTime + TimeUnit.SECONDS.toMillis(4);
    }

    public Call<ResponseBody> sendReport(ShakeReport report) {
        return uploadService.sendReport(SdkState.getUserName(), report);
    }

    public Call<Branding> fetchBranding() {
        return uploadService.getBranding();
    }

    /**
     * The app's colours from the server tint the SDK's screens.
     */
    private void applyBranding() {
        fetchBranding().enqueue(new Callback<Branding>() {
            @Override
            public void onResponse(Call<Branding> call, Response<Branding> response) {
                // Branding is stored only when the highlighted text color is present, otherwise
                // the previous branding stays. HTTP errors are not logged here; only transport
                // failures are.
                if (response.isSuccessful() && response.body() != null && response.body().getHighlightedTextColor() != null) {
                    SdkState.setBranding(new LocalBranding(response.body().getHighlightedTextColor()));
                }
            }

            @Override
            public void onFailure(Call<Branding> call, Throwable throwable) {
                Logger.error("Fetching the branding failed", throwable);
            }
        });
    }

    /**
     * Builds the multipart part under the form field "file" and keeps the file's own name. An
     * unknown MIME type falls back to application/octet-stream.
     */
    private MultipartBody.Part createFilePart(File file) {
        String mediaType = BitmapUtils.getMimeType(file.getAbsolutePath());
        if (mediaType == null) {
            mediaType = "application/octet-stream";
        }
        RequestBody requestFile = RequestBody.create(MediaType.parse(mediaType), file);

        return MultipartBody.Part.createFormData("file", file.getName(), requestFile);
    }
}
