/*
 * Builds the SDK's HTTP stack: one OkHttp client with 60-second timeouts, a logging interceptor
 * and a header interceptor, plus a copy of that client that adds the auth interceptor. Both
 * Retrofit instances parse with Gson limited to @Expose fields and deliver callbacks on the main
 * thread. AuthApi comes from the unauthenticated instance, so the token refresh made inside the
 * auth interceptor does not pass through that interceptor again.
 */
package com.syvinor.shake.internal;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.gson.GsonBuilder;
import com.syvinor.shake.internal.data.Auth;
import com.syvinor.shake.internal.utils.PrefsUtils;

import java.io.IOException;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Two Retrofit instances share one base URL, the report server's address given at start. One has
 * no auth and serves token requests; the other sends a Bearer token and retries once on 401.
 */
public class RetrofitProvider {

    private final Retrofit apiRetrofit;
    private final Retrofit uploadRetrofit;

    public RetrofitProvider(String baseUrl) {
        // Interceptors run in the order they are added, so the logging interceptor sees each
        // request before the header interceptor adds the X- headers.
        OkHttpClient okClient = new OkHttpClient.Builder()
                .connectTimeout(60, TimeUnit.SECONDS)
                .readTimeout(60, TimeUnit.SECONDS)
                .writeTimeout(60, TimeUnit.SECONDS)
                .addInterceptor(createLoggingInterceptor())
                .addInterceptor(createHeaderInterceptor())
                .build();

        // AppService's callbacks make Handlers and post to them, so they run on the main thread.
        Executor mainThread = new Executor() {
            private final Handler handler = new Handler(Looper.getMainLooper());

            @Override
            public void execute(Runnable runnable) {
                handler.post(runnable);
            }
        };

        apiRetrofit = new Retrofit.Builder()
                .baseUrl(baseUrl)
                .callbackExecutor(mainThread)
                .client(okClient)
                .addConverterFactory(createGsonConverter())
                .build();

        // newBuilder keeps okClient's timeouts and interceptors, the header one included. The auth
        // interceptor added here runs after those.
        OkHttpClient authenticatedClient = okClient.newBuilder()
                .addInterceptor(createAuthInterceptor())
                .build();

        uploadRetrofit = new Retrofit.Builder()
                .baseUrl(baseUrl)
                .callbackExecutor(mainThread)
                .addConverterFactory(createGsonConverter())
                .client(authenticatedClient)
                .build();
    }

    private Interceptor createAuthInterceptor() {
        return new Interceptor() {
            @Override
            public Response intercept(Chain chain) throws IOException {
                // The key is read from SdkState on every request, so a key stored later by
                // AppService applies to the next call without rebuilding the client.
                Request authenticatedRequest = chain.request().newBuilder()
                        .addHeader("Authorization", "Bearer " + SdkState.getApiKey())
                        .build();
                Response response = chain.proceed(authenticatedRequest);

                // Retries only once: the second response is returned as it is, even if it is
                // another 401.
                if (!response.isSuccessful() && response.code() == 401) {
                    // Close the failed response before retrying
                    response.close();

                    // Runs synchronously on the thread executing this call, blocking it until the
                    // token request finishes. An IOException from it fails the original call.
                    refreshToken();

                    // Same request as before but with refreshed auth token
                    Request newAuthenticatedRequest = chain.request().newBuilder()
                            .addHeader("Authorization", "Bearer " + SdkState.getApiKey())
                            .build();
                    return chain.proceed(newAuthenticatedRequest);
                }

                return response;
            }
        };
    }

    /**
     * Uses the same stored credentials as AppService.fetchAccessToken. On a failed response the
     * key is left unchanged, so the retry goes out with the old token, and the auth timestamp is
     * never updated here.
     */
    private void refreshToken() throws IOException {
        retrofit2.Response<Auth> response = getApiService().requestAuthToken(
                "client_credentials",
                SdkState.getReportToken(),
                SdkState.getUserEmail()
        ).execute();

        if (response.isSuccessful() && response.body() != null) {
            SdkState.setApiKey(response.body().getAccessToken());
        }
    }

    private GsonConverterFactory createGsonConverter() {
        // Only fields marked @Expose are written or read, and pretty printing adds whitespace to
        // request bodies.
        return GsonConverterFactory.create(
                new GsonBuilder()
                        .excludeFieldsWithoutExposeAnnotation()
                        .setPrettyPrinting()
                        .create()
        );
    }

    private HttpLoggingInterceptor createLoggingInterceptor() {
        // At NONE the interceptor writes nothing. Raising the level sends each log line to Logcat
        // under the OkHttp tag.
        HttpLoggingInterceptor.Level logLevel = HttpLoggingInterceptor.Level.NONE;

        return new HttpLoggingInterceptor(new HttpLoggingInterceptor.Logger() {
            @Override
            public void log(String message) {
                Log.d("OkHttp", message);
            }
        }).setLevel(logLevel);
    }

    /**
     * Each call creates a new Retrofit proxy; AppService keeps the one it is given in a final
     * field.
     */
    public AuthApi getApiService() {
        return apiRetrofit.create(AuthApi.class);
    }

    public ShakeApi getUploadService() {
        return uploadRetrofit.create(ShakeApi.class);
    }

    private Interceptor createHeaderInterceptor() {
        return new Interceptor() {
            @Override
            public Response intercept(Chain chain) throws IOException {
                Request original = chain.request();
                // addHeader appends rather than replaces, so a same-named header already on the
                // request stays alongside. The device id comes from preferences under app_uuid.
                Request request = original.newBuilder()
                        .addHeader("X-SHAKE-VERSION", "14.1.0")
                        .addHeader("X-APP-ID", SdkState.getUserName())
                        .addHeader("X-DEVICE-ID", PrefsUtils.getString(SdkState.getApplication(), "app_uuid"))
                        .build();
                return chain.proceed(request);
            }
        };
    }

}
