/*
 * Stand-in for net.gotev:uploadservice 4.x (see UploadServiceConfig): the common part of the binary and the
 * multipart request. startUpload() sends the request with OkHttp on a worker thread, retries it after an I/O
 * failure, and reports progress and the answer on the main thread, to the notification and to the observer.
 */
package net.gotev.uploadservice

import android.app.Notification
import android.content.Context
import android.os.Handler
import android.os.Looper
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import net.gotev.uploadservice.data.UploadInfo
import net.gotev.uploadservice.data.UploadNotificationConfig
import net.gotev.uploadservice.data.UploadNotificationStatusConfig
import net.gotev.uploadservice.network.ServerResponse
import net.gotev.uploadservice.observer.request.RequestObserverDelegate
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.Request
import okhttp3.RequestBody
import okio.Buffer
import okio.BufferedSink
import okio.ForwardingSink
import okio.buffer
import java.io.File
import java.io.IOException
import java.util.UUID

abstract class UploadRequest<B : UploadRequest<B>>(protected val context: Context, protected val serverUrl: String) {

    private var uploadId = UUID.randomUUID().toString()
    private var method = "POST"
    private val headers = LinkedHashMap<String, String>()
    private var maxRetries = 3
    private var notificationConfig: ((context: Context, uploadId: String) -> UploadNotificationConfig)? = null
    private var observerContext: Context = context
    private var lifecycleOwner: LifecycleOwner? = null
    private var delegate: RequestObserverDelegate? = null
    private val mainHandler = Handler(Looper.getMainLooper())

    /** The files that the request sends, in order. */
    protected abstract val files: List<File>

    /** The request body; contentType is the Content-Type header that the caller added, if any. */
    protected abstract fun createBody(contentType: MediaType?): RequestBody

    @Suppress("UNCHECKED_CAST")
    private fun self(): B = this as B

    fun setNotificationConfig(config: (context: Context, uploadId: String) -> UploadNotificationConfig): B {
        notificationConfig = config
        return self()
    }

    fun setUploadID(uploadID: String): B {
        uploadId = uploadID
        return self()
    }

    fun setMethod(method: String): B {
        this.method = method
        return self()
    }

    fun addHeader(headerName: String, headerValue: String): B {
        headers[headerName] = headerValue
        return self()
    }

    fun setMaxRetries(maxRetries: Int): B {
        this.maxRetries = maxRetries
        return self()
    }

    /** The delegate hears of this upload until the lifecycle owner is destroyed. */
    fun subscribe(context: Context, lifecycleOwner: LifecycleOwner, delegate: RequestObserverDelegate): B {
        observerContext = context
        this.lifecycleOwner = lifecycleOwner
        this.delegate = delegate
        return self()
    }

    fun startUpload(): String {
        val id = uploadId
        val config = notificationConfig?.invoke(context, id)
        val contentType = headers.entries.firstOrNull { it.key.equals("Content-Type", true) }
        val requestHeaders = headers.filterKeys { !it.equals("Content-Type", true) }
        // The upload runs on the shared executor in the caller's process, with no foreground
        // service holding it there, whereas the library runs each request inside its own
        // UploadService.
        UploadServiceConfig.executor.execute {
            upload(id, config, contentType?.value?.toMediaTypeOrNull(), requestHeaders)
        }
        return id
    }

    private fun upload(id: String, config: UploadNotificationConfig?, contentType: MediaType?, requestHeaders: Map<String, String>) {
        val files = files
        var total = 0L
        var lastPercent = -1
        var retries = 0
        while (true) {
            try {
                val content = createBody(contentType)
                total = content.contentLength()
                val body = CountingBody(content) { sent ->
                    val info = UploadInfo(id, sent, total, files)
                    if (info.progressPercent != lastPercent) {
                        lastPercent = info.progressPercent
                        deliver(config, config?.progress, info, finished = false) { onProgress(it, info) }
                    }
                }
                val builder = Request.Builder().url(serverUrl).method(method, body)
                requestHeaders.forEach { builder.addHeader(it.key, it.value) }
                val response = UploadServiceConfig.httpClient.newCall(builder.build()).execute().use {
                    ServerResponse(it.code, it.body?.bytes() ?: ByteArray(0))
                }
                val info = UploadInfo(id, total, total, files)
                // Any answer the server gives ends in onSuccess, even an error code, and only the
                // notification switches to the error status, whereas the library reports an
                // unsuccessful response through onError.
                deliver(config, if (response.isSuccessful) config?.success else config?.error, info, finished = true) {
                    onSuccess(it, info, response)
                }
                return
            } catch (e: Exception) {
                // A retry starts again at once, with a fresh body from createBody, and does not
                // wait; the library waits between attempts under its retry policy, the wait
                // growing with each try.
                if (e is IOException && retries++ < maxRetries) continue
                val info = UploadInfo(id, 0, total, files)
                deliver(config, config?.error, info, finished = true) { onError(it, info, e) }
                return
            }
        }
    }

    /** On the main thread: the notification, the delegate's call and, once finished, its onCompleted. */
    private fun deliver(
        config: UploadNotificationConfig?,
        status: UploadNotificationStatusConfig?,
        info: UploadInfo,
        finished: Boolean,
        call: RequestObserverDelegate.(Context) -> Unit
    ) {
        mainHandler.post {
            if (config != null && status != null) notify(config, status, info, finished)
            val delegate = delegate ?: return@post
            if (lifecycleOwner?.lifecycle?.currentState == Lifecycle.State.DESTROYED) {
                if (finished) delegate.onCompletedWhileNotObserving()
                return@post
            }
            delegate.call(observerContext)
            if (finished) delegate.onCompleted(observerContext, info)
        }
    }

    private fun notify(config: UploadNotificationConfig, status: UploadNotificationStatusConfig, info: UploadInfo, finished: Boolean) {
        val manager = NotificationManagerCompat.from(context)
        val notificationId = info.uploadId.hashCode()
        if (finished && status.autoClear) {
            manager.cancel(notificationId)
            return
        }
        val builder = NotificationCompat.Builder(context, config.notificationChannelId)
            .setContentTitle(status.title)
            .setContentText(status.message)
            .setSmallIcon(status.iconResourceID)
            .setLargeIcon(status.largeIcon)
            .setColor(status.iconColorResourceID)
            .setContentIntent(status.onClickIntent)
            .setAutoCancel(status.clearOnAction)
            .setOngoing(!finished)
            .setOnlyAlertOnce(!finished)
        if (!finished) builder.setProgress(100, info.progressPercent, false)
        if (finished && config.isRingToneEnabled) builder.setDefaults(Notification.DEFAULT_SOUND)
        manager.notify(notificationId, builder.build())
    }

    /** Counts the bytes of the body as OkHttp writes them. */
    private class CountingBody(private val body: RequestBody, private val onSent: (Long) -> Unit) : RequestBody() {
        override fun contentType() = body.contentType()

        override fun contentLength() = body.contentLength()

        override fun writeTo(sink: BufferedSink) {
            var sent = 0L
            val counting = object : ForwardingSink(sink) {
                override fun write(source: Buffer, byteCount: Long) {
                    super.write(source, byteCount)
                    sent += byteCount
                    onSent(sent)
                }
            }.buffer()
            body.writeTo(counting)
            counting.flush()
        }
    }
}
