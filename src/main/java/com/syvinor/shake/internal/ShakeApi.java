/*
 * Retrofit interface for the backend HTTP API: a GET fetches branding, request bodies register the
 * app and send a report under the app's bundle id, and two multipart POSTs upload a file,
 * returning its remote URL, or upload a crash report.
 */
package com.syvinor.shake.internal;

import com.syvinor.shake.internal.data.AppRegister;
import com.syvinor.shake.internal.data.Branding;
import com.syvinor.shake.internal.data.RemoteUrl;
import com.syvinor.shake.internal.data.ShakeReport;

import okhttp3.MultipartBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.Path;

public interface ShakeApi {

    @GET("/api/1.0/white_labeling")
    Call<Branding> getBranding();

    @POST("/api/1.0/issue_tracking/apps")
    Call<ResponseBody> registerApp(@Body AppRegister appRegister);

    /**
     * The bundle id fills the {bundle_id} path segment; "com.example.app" gives
     * /api/1.0/issue_tracking/apps/com.example.app.
     */
    @POST("/api/1.0/issue_tracking/apps/{bundle_id}")
    Call<ResponseBody> sendReport(@Path("bundle_id") String bundleId, @Body ShakeReport shakeReport);

    /**
     * The caller builds the single multipart part, including its name and content type.
     */
    @Multipart
    @POST("/api/1.0/files")
    Call<RemoteUrl> uploadFile(@Part MultipartBody.Part file);

    @Multipart
    @POST("/api/1.0/files/crash_report")
    Call<ResponseBody> uploadCrashReport(@Part MultipartBody.Part crashReportFile);

}
