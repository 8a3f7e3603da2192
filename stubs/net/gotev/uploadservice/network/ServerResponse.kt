/*
 * Stand-in for net.gotev:uploadservice 4.x (see UploadServiceConfig): the server's answer to an upload.
 */
package net.gotev.uploadservice.network

class ServerResponse(val code: Int, val body: ByteArray) {
    val isSuccessful: Boolean
        get() = code in 200..299
}
