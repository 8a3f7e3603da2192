/*
 * Stand-in for net.gotev:uploadservice 4.x (no registry here serves the 4.x API). Only what the app calls:
 * the start-up call, the notification settings, binary and multipart requests, and the observer. The uploads
 * are real: OkHttp sends the files, and the progress and the server's answer reach the observer.
 */
package net.gotev.uploadservice

import android.app.Application
import okhttp3.OkHttpClient
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

object UploadServiceConfig {

    internal val httpClient: OkHttpClient by lazy { OkHttpClient() }

    /** Uploads run one beside another, each on its own thread. */
    internal val executor: ExecutorService by lazy { Executors.newCachedThreadPool() }

    /** Nothing to keep: each request carries its context, and its notification config names its channel. */
    @JvmStatic
    fun initialize(context: Application, defaultNotificationChannel: String, debug: Boolean) {
    }
}
