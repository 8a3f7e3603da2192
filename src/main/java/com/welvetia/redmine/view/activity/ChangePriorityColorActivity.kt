/*
 * Loads the account's priorities from IssuePriorityManager, shows them through
 * PriorityColorAdapter and opens ColorPickerDialog with the current colour on a tap. The picked
 * colour is set on the adapter's own item, the full list is stored back, and only that row is
 * redrawn.
 */
package com.welvetia.redmine.view.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.recyclerview.widget.LinearLayoutManager
import com.welvetia.redmine.R
import com.welvetia.redmine.domain.db.manager.IssuePriorityManager
import com.welvetia.redmine.other.hasOnlyDefaultColor
import com.welvetia.redmine.other.mapDefaultColor
import com.welvetia.redmine.view.adapter.PriorityColorAdapter
import com.welvetia.redmine.view.dialog.ColorPickerDialog
import kotlinx.android.synthetic.main.activity_change_priority_color.*

/**
 * Lists the account's priorities with their colours; a tapped one gets the colour picked for it.
 */
class ChangePriorityColorActivity : BaseActivity() {

    override val layoutId: Int = R.layout.activity_change_priority_color

    override val isHomeAsUpEnabled: Boolean = true

    override fun setUI(savedInstanceState: Bundle?) {
        super.setUI(savedInstanceState)
        setPageTitle(R.string.activity_change_priority_color)
        var priorities = IssuePriorityManager.getAllForAccount()
        // Colours still all default show the built-in ones, which the first change then keeps.
        if (priorities.hasOnlyDefaultColor()) {
            priorities = priorities.mapDefaultColor()
        }
        val adapter = PriorityColorAdapter(priorities)
        recycler_view.layoutManager = LinearLayoutManager(this)
        recycler_view.adapter = adapter
        // The tapped position is captured here and used later by the dialog callback to redraw
        // that row.
        adapter.setOnItemClickListener { _, _, position ->
            val priority = adapter.getItem(position)
            ColorPickerDialog(this, priority.color) { color ->
                priority.color = color
                // adapter.data is the whole list, so this writes every priority at once, not only
                // the tapped one.
                IssuePriorityManager.update(adapter.data)
                adapter.notifyItemChanged(position)
            }.show()
        }
    }

    // createIntent carries no extras; the screen reads everything from IssuePriorityManager.
    companion object {
        @JvmStatic
        fun createIntent(context: Context) = Intent(context, ChangePriorityColorActivity::class.java)

        @JvmStatic
        fun start(context: Context) {
            context.startActivity(createIntent(context))
        }
    }
}
