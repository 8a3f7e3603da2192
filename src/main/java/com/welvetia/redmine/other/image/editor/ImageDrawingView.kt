/*
 * Keeps a transparent bitmap layer the size of the view, with a list of texts drawn above it. In
 * the drawing modes, a touch records a start point, an end point and a path. While the finger
 * moves, onDraw previews the shape on the screen canvas, and on release drawShape commits it into
 * the layer. The eraser instead clears the layer along the path on every move. In TEXT mode,
 * touches only move texts, and onTextDragged reports each move and the drop to the owner.
 */
package com.welvetia.redmine.other.image.editor

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.RectF
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View

/**
 * The layer drawn over the edited image: free strokes, lines, rectangles and ellipses go into a
 * transparent bitmap, texts stay movable until the image is saved. The eraser clears the layer only,
 * never the image below it.
 */
class ImageDrawingView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    View(context, attrs) {

    enum class Drawer { PEN, LINE, RECTANGLE, CIRCLE, TEXT }

    /**
     * x is the horizontal centre of the text and y its baseline, as textPaint places it; both
     * change while the text is dragged.
     */
    class TextItem(val text: String, val size: Float, val color: Int, var x: Float, var y: Float)

    var drawer = Drawer.PEN
    var brushColor = Color.RED
    var isEraser = false
    /**
     * This is the stroke width in px: 6 dp, which is 18 px at density 3. The eraser uses four
     * times this width.
     */
    val brushSize = 6 * resources.displayMetrics.density
    val texts = mutableListOf<TextItem>()

    /** Told of every move of a dragged text, and once more with `finished` when it is dropped. */
    var onTextDragged: ((item: TextItem, rawX: Float, rawY: Float, finished: Boolean) -> Unit)? = null

    /**
     * The layer stays null until the view first gets a non-zero size; strokes finished before then
     * leave nothing.
     */
    private var layer: Bitmap? = null
    private var layerCanvas: Canvas? = null
    private val path = Path()
    private var startX = 0f
    private var startY = 0f
    private var endX = 0f
    private var endY = 0f
    /**
     * True between the down and the up of a stroke, and only then does onDraw add the live
     * preview.
     */
    private var isDrawing = false
    private var draggedText: TextItem? = null

    /**
     * Each size change allocates a new layer and copies the old one in at the origin. Growing
     * keeps the strokes and adds a transparent margin, shrinking crops them, and a zero size keeps
     * the old layer.
     */
    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        if (w <= 0 || h <= 0) return
        val old = layer
        layer = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).also { bitmap ->
            layerCanvas = Canvas(bitmap).apply { old?.let { drawBitmap(it, 0f, 0f, null) } }
        }
    }

    fun addText(text: String, size: Float, color: Int) {
        // New texts start at the view's centre; y is a baseline, so the glyphs sit just above the
        // middle.
        texts.add(TextItem(text, size, color, width / 2f, height / 2f))
        invalidate()
    }

    fun removeText(item: TextItem) {
        texts.remove(item)
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // Drawing order matters: the layer, then the live shape, then the texts, so texts always
        // stay above strokes.
        layer?.let { canvas.drawBitmap(it, 0f, 0f, null) }
        // The eraser has no preview, because its CLEAR paint already works on the layer during the
        // move.
        if (isDrawing && !isEraser) drawShape(canvas, strokePaint())
        texts.forEach { canvas.drawText(it.text, it.x, it.y, textPaint(it)) }
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (drawer == Drawer.TEXT) return dragText(event)
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                startX = event.x; startY = event.y; endX = event.x; endY = event.y
                path.reset()
                path.moveTo(event.x, event.y)
                isDrawing = true
            }
            MotionEvent.ACTION_MOVE -> {
                endX = event.x; endY = event.y
                path.lineTo(event.x, event.y)
                // Erasing is written into the layer on every move so the cleared area shows at
                // once; the whole growing path is cleared again each time.
                if (isEraser) layerCanvas?.drawPath(path, strokePaint())
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                endX = event.x; endY = event.y
                path.lineTo(event.x, event.y)
                // Commits the finished stroke or shape into the layer; for the eraser this clears
                // the path once more.
                layerCanvas?.let { drawShape(it, strokePaint()) }
                isDrawing = false
            }
            else -> return false
        }
        invalidate()
        // Returning true on the down is what keeps the following move and up events coming to this
        // view.
        return true
    }

    private fun dragText(event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                // Scans from the end of the list for the topmost text whose bounds hold the touch.
                // When none is hit, the last added text is taken anyway, so a touch anywhere moves
                // it.
                draggedText = texts.lastOrNull { textBounds(it).contains(event.x, event.y) } ?: texts.lastOrNull()
            }
            MotionEvent.ACTION_MOVE -> draggedText?.let {
                it.x = event.x; it.y = event.y
                onTextDragged?.invoke(it, event.rawX, event.rawY, false)
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> draggedText?.let {
                onTextDragged?.invoke(it, event.rawX, event.rawY, true)
                draggedText = null
            }
        }
        invalidate()
        // With no texts, draggedText stays null and the down returns false, so the rest of that
        // gesture is not delivered.
        return draggedText != null || event.actionMasked == MotionEvent.ACTION_UP
    }

    private fun drawShape(canvas: Canvas, paint: Paint) {
        // The eraser always follows the free path, whatever shape is selected.
        val pen = isEraser || drawer == Drawer.PEN
        when {
            pen -> canvas.drawPath(path, paint)
            drawer == Drawer.LINE -> canvas.drawLine(startX, startY, endX, endY, paint)
            drawer == Drawer.RECTANGLE -> canvas.drawRect(rect(), paint)
            drawer == Drawer.CIRCLE -> canvas.drawOval(rect(), paint)
            else -> {
            }
        }
    }

    /**
     * Orders the corners so any drag direction works: a start of (100,100) and an end of (40,60)
     * give left 40, top 60, right 100, bottom 100.
     */
    private fun rect() = RectF(minOf(startX, endX), minOf(startY, endY), maxOf(startX, endX), maxOf(startY, endY))

    /**
     * A new paint is made per call, so brushColor and isEraser apply from the next draw on. CLEAR
     * turns layer pixels transparent rather than painting the colour.
     */
    private fun strokePaint() = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeJoin = Paint.Join.ROUND
        strokeCap = Paint.Cap.ROUND
        color = brushColor
        strokeWidth = if (isEraser) brushSize * 4 else brushSize
        if (isEraser) xfermode = PorterDuffXfermode(PorterDuff.Mode.CLEAR)
    }

    private fun textPaint(item: TextItem) = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = item.color
        textSize = item.size
        textAlign = Paint.Align.CENTER
    }

    private fun textBounds(item: TextItem): RectF {
        val paint = textPaint(item)
        val half = paint.measureText(item.text) / 2
        // This is a rough hit box around a centred, baseline-placed text: size 48, width 80 at
        // (100,200) gives (60,152,140,216).
        return RectF(item.x - half, item.y - item.size, item.x + half, item.y + item.size / 3)
    }
}
