/*
 * Opens the image editor with the source the view supplies, then attaches an edited file to an
 * issue. The request body is JSON holding an upload token, the file name and its MIME type, sent
 * with the view's issue id. Success logs, reports the file path and hides loading; failure logs,
 * routes the error and reports an attachment error.
 */
package com.welvetia.redmine.presenter

import android.os.Bundle
import android.util.Log
import android.webkit.MimeTypeMap
import com.welvetia.redmine.domain.api.error.ErrorRouteHelper
import com.welvetia.redmine.view.BaseView
import io.reactivex.functions.Action
import io.reactivex.functions.Consumer
import java.io.File
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class ImageEditPresenter(private val mView: IImageEdit) : BasePresenter() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val source = mView.image()
        if (!source.isNullOrBlank()) {
            mView.initEditor(source)
        }
    }

    /**
     * The body is JSON text shaped as
     * {"issue":{"uploads":[{"token":..,"filename":..,"content_type":..}]}} with a single upload
     * entry.
     */
    fun addFilesToIssue(token: String, filePath: String) {
        mView.showLoading()
        val body = getGenerateAttachmentData(token, filePath).toRequestBody()
        addSubscription(api.getIssueAttachFiles(mView.issueId(), body).subscribe(Action {
            Log.i(TAG, "Success")
            mView.showSuccessAttachmentFile(filePath)
            mView.hideLoading()
        }, Consumer {
            Log.i(TAG, "Error")
            ErrorRouteHelper.route(mView, it)
            mView.showErrorAttachmentFile()
        }))
    }

    private fun getGenerateAttachmentData(token: String, path: String): String {
        val uploads = JSONArray()
        val item = JSONObject()
        try {
            item.put("token", token)
            // Only the last path segment is sent, e.g. /sdcard/x/edit.png gives edit.png.
            item.put("filename", File(path).name)
            // getMimeType returns null for an unknown extension, and org.json's put with a null
            // value removes the key, so content_type is then left out.
            item.put("content_type", getMimeType(path))
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        uploads.put(item)
        val issue = JSONObject()
        val objMain = JSONObject()

        // If building the outer object fails, the literal "{}" is returned and sent as the body.
        return try {
            issue.put("uploads", uploads)
            objMain.put("issue", issue)
            objMain.toString()
        } catch (e: JSONException) {
            e.printStackTrace()
            "{}"
        }
    }

    private fun getMimeType(fileUrl: String?): String? {
        // For example photo.png yields the extension png, which the singleton MimeTypeMap maps to
        // image/png.
        val extension = MimeTypeMap.getFileExtensionFromUrl(fileUrl)
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension)
    }

    interface IImageEdit : BaseView {
        fun issueId(): String?
        fun showLoading()
        fun hideLoading()
        fun image(): String?
        fun initEditor(image: String)
        fun showSuccessAttachmentFile(path: String)
        fun showErrorAttachmentFile()
    }

    companion object {
        private const val TAG = "ImageEditPresenter"
    }
}
