/*
 * Stand-in for org.sufficientlysecure:html-textview (see HtmlTextView): gives the img tags of the HTML their
 * images. Each one is fetched with OkHttp on a worker thread; when it arrives it is fitted to the width of the
 * TextView, which then lays its text out again.
 */
package org.sufficientlysecure.htmltextview

import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.PixelFormat
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.text.Html
import android.widget.TextView
import okhttp3.OkHttpClient
import okhttp3.Request
import java.util.concurrent.Executors

class HtmlHttpImageGetter(private val view: TextView) : Html.ImageGetter {

    override fun getDrawable(source: String): Drawable {
        val holder = ImageHolder()
        executor.execute {
            val bitmap = try {
                client.newCall(Request.Builder().url(source).build()).execute().use { response ->
                    if (response.isSuccessful) response.body?.byteStream()?.let(BitmapFactory::decodeStream) else null
                }
            } catch (e: Exception) {
                null // an address that is not http(s) or that does not answer: the image stays empty
            }
            if (bitmap != null) view.post {
                val available = view.width - view.paddingLeft - view.paddingRight
                val scale = if (available in 1 until bitmap.width) available.toFloat() / bitmap.width else 1f
                holder.image = BitmapDrawable(view.resources, bitmap).apply {
                    setBounds(0, 0, (bitmap.width * scale).toInt(), (bitmap.height * scale).toInt())
                }
                holder.bounds = holder.image!!.bounds
                view.text = view.text
            }
        }
        return holder
    }

    /** What the text holds in the place of the image: empty until the image arrives. */
    private class ImageHolder : Drawable() {
        var image: Drawable? = null

        override fun draw(canvas: Canvas) {
            image?.draw(canvas)
        }

        override fun setAlpha(alpha: Int) {}

        override fun setColorFilter(colorFilter: ColorFilter?) {}

        override fun getOpacity() = PixelFormat.TRANSLUCENT
    }

    companion object {
        private val client by lazy { OkHttpClient() }
        private val executor by lazy { Executors.newFixedThreadPool(2) }
    }
}
