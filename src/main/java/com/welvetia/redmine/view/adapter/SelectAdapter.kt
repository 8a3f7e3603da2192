/*
 * Lists plain strings for a selection dialog. In multi-choice mode each row shows a checkbox, and
 * its state is kept in selectedStateMap by adapter position, from which selectedItems reads the
 * checked positions back.
 */
package com.welvetia.redmine.view.adapter

import android.widget.CheckBox
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.welvetia.redmine.R
import com.welvetia.redmine.other.extensions.visible

/**
 * Adapter for alert dialog select
 */
class SelectAdapter(private val isMultiChoice: Boolean) : BaseQuickAdapter<String, BaseViewHolder>(
    R.layout.list_item_select_in_dialog, arrayListOf()
) {

    /**
     * Entries are keyed by adapter position rather than by item, so they match the right rows only
     * while the list order stays the same.
     */
    var selectedStateMap: MutableMap<Int, Boolean> = hashMapOf()

    override fun convert(helper: BaseViewHolder, item: String) {
        helper.setText(androidx.media.R.id.title, item)

        with(helper.getView<CheckBox>(R.id.check)) {
            visible(isMultiChoice)
            setOnCheckedChangeListener { _, isChecked ->
                selectedStateMap[helper.adapterPosition] = isChecked
            }
            isChecked = selectedStateMap[helper.adapterPosition] == true
        }
    }

    /**
     * @return List of selected items in multi choice dialog
     */
    fun selectedItems(): List<Int> {
        val result = mutableListOf<Int>()

        // Positions come out in the map's iteration order, which a hash map does not tie to row
        // order.
        for (entry in selectedStateMap.entries) {
            if (entry.value) {
                result.add(entry.key)
            }
        }

        return result
    }
}
