/*
 * Loads images into ImageView widgets through one shared Picasso instance whose downloader wraps
 * the API client's OkHttp client. Every overload first gets that instance from getPicasso. The
 * string overloads pass the URL through attachmentUrl so server-relative paths resolve, while the
 * Uri overload loads its Uri as given. The overloads differ in sizing, placeholders,
 * transformation and completion callback.
 */
package com.welvetia.redmine.other.image.loader

import android.content.Context
import android.net.Uri
import android.widget.ImageView
import androidx.annotation.DrawableRes
import com.welvetia.redmine.R
import com.welvetia.redmine.domain.api.RedmineApiClient
import com.welvetia.redmine.other.extensions.baseUrl
import com.squareup.picasso.Callback
import com.squareup.picasso.OkHttp3Downloader
import com.squareup.picasso.Picasso
import com.squareup.picasso.Transformation

class ImageLoader {

    companion object {

        /**
         * Scales the image to exactly w by h pixels, cropping from the centre, and shows no
         * placeholder.
         */
        @JvmStatic
        fun load(imageView: ImageView, uri: Uri, w: Int, h: Int) {
            getPicasso(imageView.context)
                    .load(uri)
                    .resize(w, h)
                    .centerCrop()
                    .noFade()
                    .into(imageView)
        }

        /**
         * The holder drawable shows while loading and again if loading fails. A null url is
         * replaced before resolution, so attachmentUrl never receives null.
         */
        @JvmStatic
        fun load(imageView: ImageView, url: String?,
                 @DrawableRes holder: Int = R.color.colorDivider) {
            getPicasso(imageView.context)
                    .load(attachmentUrl(url ?: ""))
                    .noFade()
                    .placeholder(holder)
                    .error(holder)
                    .into(imageView)
        }

        /**
         * Because holder has a default but transformation does not, Kotlin callers who want the
         * default holder must pass transformation by name.
         */
        @JvmStatic
        fun load(imageView: ImageView, url: String?,
                 @DrawableRes holder: Int = R.color.colorDivider,
                 transformation: Transformation) {
            getPicasso(imageView.context)
                    .load(attachmentUrl(url ?: ""))
                    .noFade()
                    .transform(transformation)
                    .placeholder(holder)
                    .error(holder)
                    .into(imageView)
        }

        /**
         * action receives true on success and false on any error. Without noFade, Picasso's
         * default fade-in applies.
         */
        @JvmStatic
        fun load(imageView: ImageView, url: String?, action: (Boolean) -> Unit) {
            getPicasso(imageView.context)
                    .load(attachmentUrl(url ?: ""))
                    .into(imageView, object : Callback {
                        override fun onSuccess() {
                            action(true)
                        }

                        override fun onError(e: Exception) {
                            action(false)
                        }
                    })
        }

        /**
         * Both fields are read and written only inside the synchronized getPicasso.
         */
        private var picasso: Picasso? = null
        private var picassoContext: Context? = null

        // One loader serves the application. Its client reads the credentials and the server
        // address on each request.
        @Synchronized
        private fun getPicasso(context: Context): Picasso {
            val appContext = context.applicationContext
            // Reuse needs the same application context by identity; otherwise a new instance
            // replaces both fields.
            picasso?.let { if (picassoContext === appContext) return it }

            val downloader = OkHttp3Downloader(RedmineApiClient.okHttpClient)

            return Picasso.Builder(appContext).downloader(downloader).build().also {
                picasso = it
                picassoContext = appContext
            }
        }

        // Relative attachment paths are resolved against the server base URL
        private fun attachmentUrl(url: String): String {
            // Any value starting with "http", including "https", and a local "file:" image (one
            // edited in the gallery) pass through unchanged. For example, "/attachments/1.png"
            // becomes baseUrl() + "/attachments/1.png".
            return if (!url.startsWith("http") && !url.startsWith("file:")) baseUrl() + url else url
        }
    }

}
