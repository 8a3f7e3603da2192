/*
 * Uploads a list of local files as raw binary bodies to a Redmine-style uploads endpoint through
 * the background upload service, and gathers the attachment token returned for each file. The
 * Builder collects the context, lifecycle owner, paths, target URL and listener. start turns each
 * path into its own request and subscribes this object as the observer of every one. Success and
 * error callbacks record a token or null for that request's file in a shared map keyed by path,
 * and each completion checks again whether every path has an entry. Once all are in, the listener
 * receives the non-blank tokens, or a single error when none succeeded.
 */
package com.welvetia.redmine.other

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.util.Log

import androidx.lifecycle.LifecycleOwner

import com.welvetia.redmine.app.App
import com.welvetia.redmine.domain.api.AuthInterceptor
import com.welvetia.redmine.domain.api.RedmineAuthStore
import com.welvetia.redmine.domain.dto.file.UploadFile
import com.welvetia.redmine.other.extensions.baseUrl
import com.welvetia.redmine.view.activity.MainActivity
import com.google.gson.Gson

import java.util.ArrayList
import java.util.HashMap
import java.util.UUID

import kotlin.jvm.JvmStatic
import kotlin.text.Charsets

import net.gotev.uploadservice.data.UploadInfo
import net.gotev.uploadservice.data.UploadNotificationAction
import net.gotev.uploadservice.data.UploadNotificationConfig
import net.gotev.uploadservice.data.UploadNotificationStatusConfig
import net.gotev.uploadservice.network.ServerResponse
import net.gotev.uploadservice.observer.request.RequestObserverDelegate
import net.gotev.uploadservice.protocols.binary.BinaryUploadRequest

class UploadFileHelper(builder: Builder) : RequestObserverDelegate {

    companion object {
        @JvmStatic
        fun notificationConfig(context: Context): UploadNotificationConfig {
            // Request code 1 with FLAG_UPDATE_CURRENT means every call yields the same
            // PendingIntent, which opens MainActivity.
            val intent =
                PendingIntent.getActivity(context, 1, Intent(context, MainActivity::class.java), PendingIntent.FLAG_UPDATE_CURRENT)
            val icon: Bitmap? = null
            // The progress notification has its own action list; the other states share one
            val progressActions = ArrayList<UploadNotificationAction>(1)
            val actions = ArrayList<UploadNotificationAction>(1)

            // Success and error notifications clear themselves, while progress and cancelled ones
            // stay shown; all four open MainActivity when tapped.
            return UploadNotificationConfig(
                notificationChannelId = "redminer.channel.upload",
                isRingToneEnabled = false,
                progress = UploadNotificationStatusConfig(
                    title = context.getString(com.welvetia.redmine.R.string.app_name),
                    message = context.getString(com.welvetia.redmine.R.string.file_upload),
                    iconResourceID = com.welvetia.redmine.R.drawable.ic_file_upload,
                    largeIcon = icon,
                    iconColorResourceID = Color.BLUE,
                    onClickIntent = intent,
                    clearOnAction = true,
                    autoClear = false,
                    actions = progressActions),
                success = UploadNotificationStatusConfig(
                    title = context.getString(com.welvetia.redmine.R.string.app_name),
                    message = context.getString(com.welvetia.redmine.R.string.upload_success),
                    iconResourceID = com.welvetia.redmine.R.drawable.ic_file_upload,
                    largeIcon = icon,
                    iconColorResourceID = Color.GREEN,
                    onClickIntent = intent,
                    clearOnAction = true,
                    autoClear = true,
                    actions = actions),
                error = UploadNotificationStatusConfig(
                    title = context.getString(com.welvetia.redmine.R.string.app_name),
                    message = context.getString(com.welvetia.redmine.R.string.upload_error),
                    iconResourceID = com.welvetia.redmine.R.drawable.ic_file_upload,
                    largeIcon = icon,
                    iconColorResourceID = Color.RED,
                    onClickIntent = intent,
                    clearOnAction = true,
                    autoClear = true,
                    actions = actions),
                cancelled = UploadNotificationStatusConfig(
                    title = context.getString(com.welvetia.redmine.R.string.app_name),
                    message = context.getString(com.welvetia.redmine.R.string.upload_cancelled),
                    iconResourceID = com.welvetia.redmine.R.drawable.ic_file_upload,
                    largeIcon = icon,
                    iconColorResourceID = Color.YELLOW,
                    onClickIntent = intent,
                    clearOnAction = true,
                    autoClear = false,
                    actions = actions)
            )
        }
    }

    private val TAG = "UploadFileHelper"
    private val context: Context = builder.context
    private val filePaths: List<String> = builder.filePaths
    private val listener: ResultListener? = builder.listener
    private val apiKey: String? = App.preference.apiKey
    private val url: String = builder.url
    private val lifecycleObserver: LifecycleOwner = builder.lifecycle

    /**
     * Holds path-to-token entries for the current run. A null value marks a file that failed, and
     * checkLastFileUploaded uses the entry count to decide that every file has finished.
     */
    private var tokenMap: MutableMap<String, String?> = HashMap()

    /**
     * onUiProgress brackets the whole batch, and onUploaded or onError follows once every file has
     * an entry.
     */
    interface ResultListener {
        fun onUploaded(tokens: Map<String, String?>)
        fun onError(message: String)
        fun onUiProgress(isUploading: Boolean)
    }

    open class Builder(val context: Context, val lifecycle: LifecycleOwner) {
        var filePaths: List<String> = ArrayList()
        var params: Map<String, String> = HashMap()
        /**
         * This is the default target; a caller may replace it before calling build or start.
         */
        var url: String = baseUrl() + "uploads.json"
        var listener: ResultListener? = null

        fun build(): UploadFileHelper {
            return UploadFileHelper(this)
        }

        /**
         * This is a shortcut for build().start(); the helper is not returned, so the caller keeps
         * no handle to it.
         */
        fun start() {
            UploadFileHelper(this).start()
        }
    }

    fun start() {
        upload(filePaths)
    }

    private fun upload(file: List<String>) {
        // Signals busy before any request is created, so the UI shows progress while requests are
        // still being queued.
        listener?.onUiProgress(true)
        // A fresh map for each run keeps entries from an earlier start out of this run's count.
        tokenMap = HashMap()
        file.forEach {
            createRequest(it)
        }
    }

    private fun createRequest(path: String) {
        try {
            // Builds one request per file with a random ID, so uploads from the same helper stay
            // distinct in the service; a failed transfer is retried up to five times.
            val request = BinaryUploadRequest(context, url)
                    .setNotificationConfig { _, _ -> notificationConfig(context) }
                    .setUploadID(UUID.randomUUID().toString())
                    .addHeader("Content-Type", "application/octet-stream")
                    .setMaxRetries(5)
                    .setFileToUpload(path)

            // Adds every header produced from the stored Redmine credentials to this request.
            AuthInterceptor(RedmineAuthStore()).headers().forEach {
                request.addHeader(it.key, it.value)
            }

            // Registers this object for the request's callbacks, bound to the given lifecycle
            // owner.
            request.subscribe(context, lifecycleObserver, this)
            request.startUpload()
        } catch (e: Exception) {
            Log.e(TAG, "Error ${e.message}")
            tokenMap[path] = null
            checkLastFileUploaded()
        }
    }

    /**
     * The service calls this after onSuccess or onError, so the token for this file is already
     * stored when the count is checked.
     */
    override fun onCompleted(context: Context, uploadInfo: UploadInfo) {
        Log.i(TAG, "Completed ")
        checkLastFileUploaded()
    }

    override fun onCompletedWhileNotObserving() {
        Log.i(TAG, "Completed while not observing")
    }

    /**
     * Records null so the failed file still counts toward the total.
     */
    override fun onError(context: Context, uploadInfo: UploadInfo, exception: Throwable) {
        Log.e(TAG, "Error ${exception.message}")
        addUploadedFileToken(uploadInfo)
    }

    override fun onProgress(context: Context, uploadInfo: UploadInfo) {
        Log.i(TAG, "Progress ${uploadInfo.progressPercent}")
    }

    override fun onSuccess(context: Context, uploadInfo: UploadInfo, serverResponse: ServerResponse) {
        Log.i(TAG, "Success ${uploadInfo.progressPercent}")
        // A response that is not successful is treated like an error, and the file gets a null
        // token.
        if (serverResponse.isSuccessful) {
            val res = String(serverResponse.body, Charsets.UTF_8)
            // Expects a JSON body with attachment.token; the safe calls turn a missing object or
            // field into null.
            val token = Gson().fromJson(res, UploadFile::class.java)?.attachment?.token

            addUploadedFileToken(uploadInfo, token)
            Log.i(TAG, "Token $token")
        } else {
            addUploadedFileToken(uploadInfo)
        }
    }

    private fun addUploadedFileToken(uploadInfo: UploadInfo, token: String? = null) {
        // Each request carries the single file given to setFileToUpload, so first() identifies it.
        val path = uploadInfo.files.first().path
        tokenMap[path] = token
    }

    private fun checkLastFileUploaded() {
        // For example, with three paths the first two completions return here, and only the third
        // goes on.
        if (tokenMap.size != filePaths.size) return
        listener?.onUiProgress(false)
        // Drops null and blank tokens. If two of three files got tokens, the listener receives a
        // two-entry map; onError fires only when no file has a usable token.
        val filteredTokenMap = tokenMap.filterValues { !it.isNullOrBlank() }
        if (filteredTokenMap.isNotEmpty()) {
            listener?.onUploaded(filteredTokenMap)
            Log.i(TAG, "Uploaded files: ${filteredTokenMap.size}")
        } else {
            listener?.onError("Error upload files!")
            Log.e(TAG, "Error upload files!")
        }
    }
}
