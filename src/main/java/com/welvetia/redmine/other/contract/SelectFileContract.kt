package com.welvetia.redmine.other.contract

import android.app.Activity
import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.OpenableColumns
import androidx.activity.result.contract.ActivityResultContract
import java.io.File

/**
 * Opens the system file picker (several files at once) and returns the picked files as local
 * paths: content from a provider is copied into the app's cache under its display name, so that it
 * can be uploaded as a file.
 */
class SelectFileContract : ActivityResultContract<Context, List<String>>() {

    private var context: Context? = null

    override fun createIntent(context: Context, input: Context): Intent {
        this.context = context.applicationContext
        return Intent(Intent.ACTION_GET_CONTENT)
            .setType("*/*")
            .addCategory(Intent.CATEGORY_OPENABLE)
            .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
    }

    override fun parseResult(resultCode: Int, intent: Intent?): List<String> {
        if (resultCode != Activity.RESULT_OK || intent == null) return emptyList()
        val uris = ArrayList<Uri>()
        intent.clipData?.let { clip -> for (i in 0 until clip.itemCount) uris.add(clip.getItemAt(i).uri) }
        if (uris.isEmpty()) intent.data?.let { uris.add(it) }
        return uris.mapNotNull { toPath(it) }
    }

    private fun toPath(uri: Uri): String? {
        if (uri.scheme == ContentResolver.SCHEME_FILE || uri.scheme == null) return uri.path
        val context = context ?: return null
        return try {
            val file = File(context.cacheDir, displayName(context, uri) ?: "file_${System.currentTimeMillis()}")
            context.contentResolver.openInputStream(uri)?.use { input ->
                file.outputStream().use { input.copyTo(it) }
            } ?: return null
            file.absolutePath
        } catch (e: Exception) {
            null
        }
    }

    private fun displayName(context: Context, uri: Uri): String? =
        context.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use {
            if (it.moveToFirst()) it.getString(0) else null
        }
}
