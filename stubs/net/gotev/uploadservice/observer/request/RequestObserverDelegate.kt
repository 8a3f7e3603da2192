/*
 * Stand-in for net.gotev:uploadservice 4.x (see UploadServiceConfig): what an upload tells its observer, on the
 * main thread.
 */
package net.gotev.uploadservice.observer.request

import android.content.Context
import net.gotev.uploadservice.data.UploadInfo
import net.gotev.uploadservice.network.ServerResponse

interface RequestObserverDelegate {
    fun onProgress(context: Context, uploadInfo: UploadInfo)
    /** The server answered; serverResponse.isSuccessful tells whether it took the upload. */
    fun onSuccess(context: Context, uploadInfo: UploadInfo, serverResponse: ServerResponse)
    /** No answer came, after all the retries. */
    fun onError(context: Context, uploadInfo: UploadInfo, exception: Throwable)
    /** Follows onSuccess or onError. */
    fun onCompleted(context: Context, uploadInfo: UploadInfo)
    /** The upload ended after the observing lifecycle was destroyed. */
    fun onCompletedWhileNotObserving()
}
