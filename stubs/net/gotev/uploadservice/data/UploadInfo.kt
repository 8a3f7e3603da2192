/*
 * Stand-in for net.gotev:uploadservice 4.x (see UploadServiceConfig): the state of one upload, as the observer
 * sees it.
 */
package net.gotev.uploadservice.data

import java.io.File

class UploadInfo(
    val uploadId: String,
    val uploadedBytes: Long,
    val totalBytes: Long,
    val files: List<File>
) {
    val progressPercent: Int
        get() = if (totalBytes > 0) (uploadedBytes * 100 / totalBytes).toInt() else 0
}
