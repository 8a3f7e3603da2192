package com.welvetia.redmine.other.image.editor

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Rect
import android.os.Environment
import android.util.TypedValue
import android.view.View
import android.widget.ImageView
import java.io.File
import java.io.FileOutputStream

/**
 * Annotates the image shown in childView: the drawing view over it takes the strokes and texts, a
 * text dropped on deleteView is removed, and saveImage writes the image with its annotations as a
 * JPEG file.
 */
class ImageEditor private constructor(builder: PhotoEditorSDKBuilder) {

    private val activity: Activity = builder.activity
    private val parentView: View = builder.parentView!!
    private val drawingView: ImageDrawingView = builder.drawingView!!
    private val deleteView: View? = builder.deleteView

    init {
        drawingView.onTextDragged = { item, rawX, rawY, finished ->
            val overDelete = deleteView?.let { isOver(it, rawX, rawY) } ?: false
            deleteView?.visibility = if (finished) View.GONE else View.VISIBLE
            if (finished && overDelete) drawingView.removeText(item)
        }
    }

    class PhotoEditorSDKBuilder(val activity: Activity) {
        var parentView: View? = null
        var imageView: ImageView? = null
        var deleteView: View? = null
        var drawingView: ImageDrawingView? = null

        fun parentView(view: View) = apply { parentView = view }
        fun childView(view: ImageView) = apply { imageView = view }
        fun deleteView(view: View) = apply { deleteView = view }
        fun brushDrawingView(view: ImageDrawingView) = apply { drawingView = view }
        fun buildPhotoEditorSDK() = ImageEditor(this)
    }

    fun setBrushColor(color: Int) {
        drawingView.brushColor = color
    }

    fun setDrawingMode(drawer: ImageDrawingView.Drawer) {
        drawingView.isEraser = false
        drawingView.drawer = drawer
    }

    fun brushEraser() {
        drawingView.drawer = ImageDrawingView.Drawer.PEN
        drawingView.isEraser = true
    }

    /** The size is in sp, as the text dialog shows it. */
    fun addText(text: String, size: Int, color: Int) {
        val px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, size.toFloat(), activity.resources.displayMetrics)
        drawingView.addText(text, px, color)
    }

    /**
     * Writes what parentView shows into Pictures/<folderName>/<fileName> and returns the file's
     * path, or null when nothing could be written.
     */
    fun saveImage(folderName: String, fileName: String): String? {
        if (parentView.width <= 0 || parentView.height <= 0) return null
        return try {
            val bitmap = Bitmap.createBitmap(parentView.width, parentView.height, Bitmap.Config.ARGB_8888)
            parentView.draw(Canvas(bitmap))
            val folder = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), folderName)
            folder.mkdirs()
            val file = File(folder, fileName)
            FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it) }
            file.absolutePath
        } catch (e: Exception) {
            null
        }
    }

    private fun isOver(view: View, rawX: Float, rawY: Float): Boolean {
        val rect = Rect()
        view.getGlobalVisibleRect(rect)
        return rect.contains(rawX.toInt(), rawY.toInt())
    }
}
