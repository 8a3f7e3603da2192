/*
 * Stand-in for net.gotev:uploadservice 4.x (see UploadServiceConfig): sends one file as the whole request body.
 */
package net.gotev.uploadservice.protocols.binary

import android.content.Context
import net.gotev.uploadservice.UploadRequest
import okhttp3.MediaType
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.asRequestBody
import java.io.File

class BinaryUploadRequest(context: Context, serverUrl: String) : UploadRequest<BinaryUploadRequest>(context, serverUrl) {

    override val files = ArrayList<File>(1)

    fun setFileToUpload(path: String): BinaryUploadRequest {
        files.clear()
        files.add(File(path))
        return this
    }

    override fun createBody(contentType: MediaType?): RequestBody = files.single().asRequestBody(contentType)
}
