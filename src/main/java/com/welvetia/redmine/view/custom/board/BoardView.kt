/*
 * Lays out the adapter's columns in one horizontal row inside a HorizontalScrollView, each column
 * holding its card views. A long press records the card's start position and puts the view in drag
 * mode. While a drag is active, dispatchTouchEvent takes every event: it scrolls near the edges,
 * tracks the column and place under the finger, and on release or cancel tells the listener, moves
 * the issue in the adapter and rebuilds the row. When no drag is active, touches pass through
 * normally, and onTouchEvent can snap the scroll to a column edge.
 */
package com.welvetia.redmine.view.custom.board

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import com.welvetia.redmine.R
import com.welvetia.redmine.view.adapter.KanbanBoardAdapter

/**
 * Board of columns side by side, scrolled sideways. A long press on a card starts dragging it;
 * the column and the place under the finger are reported while it moves, and on release the card
 * goes there: the listener hears endDrag first, with the positions the card had before, then the
 * adapter moves it and the columns are drawn again.
 */
class BoardView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    HorizontalScrollView(context, attrs) {

    /**
     * Reports a tap on a card, giving the card's column and item index as they were when the board
     * was built.
     */
    fun interface ItemClickListener {
        fun onClick(view: View, column: Int, item: Int)
    }

    /**
     * Calls arrive in this order: startDrag on the long press, then dragging on every move and
     * changedPosition when the target place changes, then endDrag on release. Positions are passed
     * with the item before the column.
     */
    interface DragItemStartCallback {
        fun startDrag(view: View, startItemPos: Int, startColumnPos: Int)
        fun changedPosition(view: View, startItemPos: Int, startColumnPos: Int, newItemPos: Int, newColumnPos: Int)
        fun endDrag(view: View, startItemPos: Int, startColumnPos: Int, endItemPos: Int, endColumnPos: Int)
        fun dragging(itemView: View, event: MotionEvent)
    }

    /**
     * Holds the column views. It is the scroll view's only child.
     */
    private val row = LinearLayout(context).apply { orientation = LinearLayout.HORIZONTAL }
    private var adapter: KanbanBoardAdapter? = null
    private var itemClickListener: ItemClickListener? = null
    private var dragListener: DragItemStartCallback? = null
    private var columnSnap = false

    /**
     * A non-null dragView means a drag is in progress. The start fields keep the origin of the
     * drag, and the current fields keep the last target reported.
     */
    private var dragView: View? = null
    private var startColumn = 0
    private var startItem = 0
    private var currentColumn = 0
    private var currentItem = 0

    init {
        addView(row, LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT))
    }

    /**
     * Enables the snap done in onTouchEvent after a normal scroll.
     */
    fun SetColumnSnap(snap: Boolean) {
        columnSnap = snap
    }

    fun setOnItemClickListener(listener: ItemClickListener) {
        itemClickListener = listener
    }

    fun setOnDragItemListener(listener: DragItemStartCallback) {
        dragListener = listener
    }

    /**
     * Rebuilds every column and card. The click and long-press lambdas capture the column and item
     * indices, so the board has to be rebuilt after any move or those indices go stale.
     */
    fun setAdapter(adapter: KanbanBoardAdapter) {
        this.adapter = adapter
        row.removeAllViews()
        for (column in 0 until adapter.columnCount()) {
            val columnView = adapter.createColumnView(column, row)
            val items = columnView.findViewById<ViewGroup>(R.id.column_items)
            for (item in 0 until adapter.itemCount(column)) {
                val itemView = adapter.createItemView(column, item, items)
                itemView.setOnClickListener { itemClickListener?.onClick(it, column, item) }
                // Returning true consumes the long press, so no click follows it.
                itemView.setOnLongClickListener { startDrag(it, column, item); true }
                items.addView(itemView)
            }
            row.addView(columnView)
        }
    }

    /**
     * Current starts equal to start, so a release without any movement moves nothing.
     */
    private fun startDrag(view: View, column: Int, item: Int) {
        dragView = view
        startColumn = column
        startItem = item
        currentColumn = column
        currentItem = item
        view.alpha = 0.5f
        // Stops ancestors from taking over the gesture while a card is being dragged.
        parent?.requestDisallowInterceptTouchEvent(true)
        dragListener?.startDrag(view, item, column)
    }

    override fun dispatchTouchEvent(event: MotionEvent): Boolean {
        // With no drag active, the event goes through the usual dispatch.
        val view = dragView ?: return super.dispatchTouchEvent(event)
        when (event.actionMasked) {
            MotionEvent.ACTION_MOVE -> {
                dragListener?.dragging(view, event)
                // Edge zones are 10% of the width each. With a width of 1000, x below 100 scrolls
                // left and x above 900 scrolls right, by EDGE_SCROLL pixels on each move event.
                if (event.x < width / 10) scrollBy(-EDGE_SCROLL, 0)
                if (event.x > width * 9 / 10) scrollBy(EDGE_SCROLL, 0)
                // Screen coordinates are used because the columns' positions are read with
                // getLocationOnScreen.
                val column = columnAt(event.rawX)
                // When the finger is outside every column, the last target is kept.
                if (column >= 0) {
                    val item = itemAt(column, event.rawY)
                    // The listener is told only when the target changes, not on every move.
                    if (column != currentColumn || item != currentItem) {
                        currentColumn = column
                        currentItem = item
                        dragListener?.changedPosition(view, startItem, startColumn, item, column)
                    }
                }
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                dragView = null
                view.alpha = 1f
                // The listener hears endDrag before the adapter changes, so it still sees the
                // original positions.
                dragListener?.endDrag(view, startItem, startColumn, currentItem, currentColumn)
                // Dropping the card back on its own place leaves the adapter and views untouched.
                if (currentColumn != startColumn || currentItem != startItem) {
                    adapter?.let {
                        it.moveItem(startColumn, startItem, currentColumn, currentItem)
                        // The scroll offset is saved across the rebuild and restored afterwards,
                        // so the view stays in place.
                        val scroll = scrollX
                        setAdapter(it)
                        scrollTo(scroll, 0)
                    }
                }
            }
        }
        // During a drag, every event is consumed here, so no child views receive touches.
        return true
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        val handled = super.onTouchEvent(event)
        // Snapping rounds to the nearest column start and assumes every column is as wide as the
        // first one. With a column width of 300 and scrollX of 460, (460 + 150) / 300 = 2, which
        // scrolls to 600.
        if (columnSnap && event.actionMasked == MotionEvent.ACTION_UP && row.childCount > 0) {
            val columnWidth = row.getChildAt(0).width
            if (columnWidth > 0) smoothScrollTo((scrollX + columnWidth / 2) / columnWidth * columnWidth, 0)
        }
        return handled
    }

    /** The column under the screen x, or -1. */
    private fun columnAt(rawX: Float): Int {
        val location = IntArray(2)
        for (i in 0 until row.childCount) {
            val column = row.getChildAt(i)
            column.getLocationOnScreen(location)
            // The column's left edge is inclusive and its right edge exclusive, so a point on a
            // shared border belongs to the right-hand column.
            if (rawX >= location[0] && rawX < location[0] + column.width) return i
        }
        return -1
    }

    /** The place in the column for the screen y: the number of its other cards above it. */
    private fun itemAt(column: Int, rawY: Float): Int {
        // The dragged card is skipped, so the count is a place in the list without that card. This
        // matches moveItem, which removes the card before inserting it. For example, with other
        // cards whose midpoints are at 100, 200 and 300 on screen and a finger at y 250, the place
        // is 2.
        val items = row.getChildAt(column).findViewById<ViewGroup>(R.id.column_items)
        val location = IntArray(2)
        var place = 0
        for (i in 0 until items.childCount) {
            val item = items.getChildAt(i)
            if (item === dragView) continue
            item.getLocationOnScreen(location)
            // A card counts as above the finger only once the finger is past its vertical
            // midpoint.
            if (rawY > location[1] + item.height / 2) place++
        }
        return place
    }

    companion object {
        /**
         * The pixel distance scrolled per move event while the finger is in an edge zone.
         */
        private const val EDGE_SCROLL = 24
    }
}
