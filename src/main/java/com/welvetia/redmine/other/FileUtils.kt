/*
 * Copies data into files, builds time-stamped file paths and hands files to other apps to view or
 * share. The naming helpers use one scheme: PREFIX, a yyyyMMdd_HHmmssSSS timestamp, an underscore,
 * then an extension. openFile and shareFile pass files through a FileProvider whose authority is
 * the package name plus ".fileprovider". That provider must be declared and must cover the file's
 * directory.
 */
package com.welvetia.redmine.other

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.util.Log
import android.webkit.MimeTypeMap

import androidx.core.app.ShareCompat
import androidx.core.content.FileProvider

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import kotlin.jvm.JvmStatic

object FileUtils {

    private const val PREFIX = "TEMP_"
    private const val EXTENSION = ".csv"

    @Throws(IOException::class)
    fun copy(src: File, dst: File) {
        // use closes both streams even if a read or write throws, and dst is truncated first; the
        // loop ends when read returns -1 at end of input.
        FileInputStream(src).use { `in` ->
        FileOutputStream(dst).use { out ->
        // Transfer bytes from in to out
        val buf = ByteArray(1024)
        var len = `in`.read(buf)
        while (len > 0) {
            out.write(buf, 0, len)
            len = `in`.read(buf)
        }
        }
        }
    }

    @Throws(IOException::class)
    fun copy(input: InputStream, dst: File) {
        FileOutputStream(dst).use { out ->
        val buf = ByteArray(1024)
        var len = input.read(buf)
        while (len > 0) {
            out.write(buf, 0, len)
            len = input.read(buf)
        }
        }
    }

    fun createTempFile(context: Context): File {
        // Locale.US keeps the digits ASCII. Two calls in the same millisecond give the same name,
        // and only the path is built; no file is created.
        val timeStamp = SimpleDateFormat("yyyyMMdd_HHmmssSSS", Locale.US).format(Date())
        val imageFileName = PREFIX + timeStamp + "_"
        val storageDir = context.cacheDir
        if (!storageDir.exists()) {
            storageDir.mkdir()
        }
        return File(storageDir, "$imageFileName$EXTENSION")
    }

    /**
     * The extension is appended as given: "pdf" yields a name ending "_pdf", while ".pdf" yields
     * one ending "_.pdf".
     */
    fun createTempFile(context: Context, extantion: String): File {
        val timeStamp = SimpleDateFormat("yyyyMMdd_HHmmssSSS", Locale.US).format(Date())
        val imageFileName = PREFIX + timeStamp + "_"
        val storageDir = context.cacheDir
        if (!storageDir.exists()) {
            storageDir.mkdir()
        }
        return File(storageDir, "$imageFileName$extantion")
    }

    fun createFile(context: Context, extension: String): File {
        val timeStamp = SimpleDateFormat("yyyyMMdd_HHmmssSSS", Locale.US).format(Date())
        val imageFileName = PREFIX + timeStamp + "_"
        // mkdirs creates the docs folder under filesDir with any missing parents; unlike the temp
        // helpers, this one also creates the empty file.
        val storageDir = File(context.filesDir, "docs")
        if (!storageDir.exists()) {
            storageDir.mkdirs()
        }

        val file = File(storageDir, imageFileName + extension)
        if (file.exists())
            file.deleteOnExit()

        file.createNewFile()
        return file
    }

    fun getExternalTempFile(fileName: String): File {
        // Only builds a path in the external storage root; nothing is created or checked.
        return File(Environment.getExternalStorageDirectory().toString() + File.separator + fileName)
    }

    @JvmStatic
    fun openFile(context: Context, file: File) {
        val myMime = MimeTypeMap.getSingleton()
        val newIntent = Intent(Intent.ACTION_VIEW)
        val mimeType = myMime.getMimeTypeFromExtension(file.extension)

        // From API 24 a content URI with a read grant is used; older versions get a file URI.
        // mimeType is null when the extension is unknown.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            newIntent.setDataAndType(FileProvider.getUriForFile(context,
                    context.packageName + ".fileprovider", file), mimeType)
            newIntent.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
        } else {
            newIntent.setDataAndType(Uri.fromFile(file), mimeType)
            newIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        }
        try {
            context.startActivity(newIntent)
        } catch (e: ActivityNotFoundException) {
            Log.i("FileUtils", e.localizedMessage)
        }
    }

    @JvmStatic
    fun shareFile(activity: Activity, file: File) {
        // Always uses the content URI regardless of version; the chooser intent carries the read
        // grant.
        val fileUri = FileProvider.getUriForFile(activity, activity.packageName + ".fileprovider", file)
        val mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(file.extension)
        val intent = ShareCompat.IntentBuilder.from(activity)
                .setType(mime)
                .setStream(fileUri)
                .createChooserIntent()
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        try {
            activity.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            Log.i("FileUtils", e.localizedMessage)
        }
    }
}
