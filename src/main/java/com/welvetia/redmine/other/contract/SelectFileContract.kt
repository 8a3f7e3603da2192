package com.welvetia.redmine.other.contract

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.OpenableColumns
import androidx.activity.result.contract.ActivityResultContract
import java.io.File

/**
 * Opens the system's document picker for one or more files; the chosen files are copied into the
 * app's cache and their paths returned (empty when nothing was picked).
 */
class SelectFileContract : ActivityResultContract<Context, List<String>>() {

    private var context: Context? = null

    override fun createIntent(context: Context, input: Context): Intent {
        this.context = input.applicationContext
        return Intent(Intent.ACTION_OPEN_DOCUMENT)
            .addCategory(Intent.CATEGORY_OPENABLE)
            .setType("*/*")
            .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
    }

    override fun parseResult(resultCode: Int, intent: Intent?): List<String> {
        val context = context ?: return emptyList()
        if (resultCode != Activity.RESULT_OK || intent == null) return emptyList()
        val uris = intent.clipData?.let { clip -> (0 until clip.itemCount).map { clip.getItemAt(it).uri } }
            ?: listOfNotNull(intent.data)
        return uris.mapNotNull { copyToCache(context, it) }
    }

    companion object {
        /** Copies the picked document into the cache under its display name; its path, or null. */
        @JvmStatic
        fun copyToCache(context: Context, uri: Uri): String? {
            if (uri.scheme == "file") return uri.path
            val resolver = context.contentResolver
            val name = resolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use {
                if (it.moveToFirst()) it.getString(0) else null
            } ?: uri.lastPathSegment ?: return null
            val dir = File(context.cacheDir, "picked").apply { mkdirs() }
            val file = File(dir, File(name).name)
            val input = resolver.openInputStream(uri) ?: return null
            input.use { source -> file.outputStream().use { source.copyTo(it) } }
            return file.path
        }
    }
}
