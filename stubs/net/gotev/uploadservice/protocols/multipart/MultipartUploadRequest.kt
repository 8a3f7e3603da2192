/*
 * Stand-in for net.gotev:uploadservice 4.x (see UploadServiceConfig): sends files as the parts of a
 * multipart/form-data body, each under its parameter name.
 */
package net.gotev.uploadservice.protocols.multipart

import android.content.Context
import android.webkit.MimeTypeMap
import net.gotev.uploadservice.UploadRequest
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.asRequestBody
import java.io.File

class MultipartUploadRequest(context: Context, serverUrl: String) :
    UploadRequest<MultipartUploadRequest>(context, serverUrl) {

    private val parts = ArrayList<Pair<String, File>>()

    override val files: List<File>
        get() = parts.map { it.second }

    fun addFileToUpload(filePath: String, parameterName: String): MultipartUploadRequest {
        parts.add(parameterName to File(filePath))
        return this
    }

    /** The multipart body sets its own Content-Type, with the boundary. */
    override fun createBody(contentType: MediaType?): RequestBody {
        val builder = MultipartBody.Builder().setType(MultipartBody.FORM)
        parts.forEach { (name, file) ->
            val type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(file.extension)?.toMediaTypeOrNull()
            builder.addFormDataPart(name, file.name, file.asRequestBody(type ?: "application/octet-stream".toMediaTypeOrNull()))
        }
        return builder.build()
    }
}
