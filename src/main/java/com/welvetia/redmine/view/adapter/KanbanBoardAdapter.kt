package com.welvetia.redmine.view.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.welvetia.redmine.R
import com.welvetia.redmine.domain.db.manager.IssuePriorityManager
import com.welvetia.redmine.domain.dto.issues.Issue
import com.welvetia.redmine.other.extensions.shape

/**
 * Columns of the kanban board, one per issue status: makes the column and card views for
 * BoardView and moves a card's issue from one column's list to another's.
 */
class KanbanBoardAdapter(private val context: Context, private val columns: List<KanbanColumn>) {

    /**
     * One board column: id is the status id, name the status name, objects its issues.
     */
    class KanbanColumn(val id: String, val name: String?, val objects: ArrayList<Issue>?)

    private var colorsPriority: Map<Int, Int> = HashMap()
    private val headers: MutableMap<Int, TextView> = HashMap()

    fun setColorsPriority(colors: Map<Int, Int>) {
        colorsPriority = colors
    }

    fun columnCount(): Int = columns.size

    fun itemCount(column: Int): Int = columns[column].objects?.size ?: 0

    /**
     * The column view holds its title and, in R.id.column_items, the cards that BoardView adds.
     */
    fun createColumnView(column: Int, parent: ViewGroup): View {
        val view = LayoutInflater.from(context).inflate(R.layout.item_kanban_column, parent, false)
        headers[column] = view.findViewById(R.id.column_title)
        updateColumnCount(column)
        return view
    }

    fun createItemView(column: Int, item: Int, parent: ViewGroup): View {
        val view = LayoutInflater.from(context).inflate(R.layout.item_kanban_issue, parent, false)
        val issue = columns[column].objects!![item]
        view.findViewById<TextView>(R.id.issue_id).text = "#${issue.id}"
        view.findViewById<TextView>(R.id.issues).text = issue.subject
        val color = colorsPriority[issue.priority?.idPriority] ?: IssuePriorityManager.DEFAULT_COLOR
        view.findViewById<TextView>(R.id.priority).apply {
            text = issue.priority?.name
            setTextColor(color)
            shape(color)
        }
        return view
    }

    fun moveItem(fromColumn: Int, fromItem: Int, toColumn: Int, toItem: Int) {
        val from = columns[fromColumn].objects ?: return
        val to = columns[toColumn].objects ?: return
        val issue = from.removeAt(fromItem)
        to.add(toItem.coerceIn(0, to.size), issue)
    }

    /**
     * Shows the column's name with the number of its issues.
     */
    fun updateColumnCount(column: Int) {
        headers[column]?.text = "${columns[column].name ?: ""} (${itemCount(column)})"
    }
}
