/*
 * Shows a list of strings in a bottom sheet for single or multiple choice and returns the picked
 * strings through action. onCreate sets the title, sets the action row's visibility from
 * isMultiChoice, fills the list, wires the buttons and then marks the preset items, in that order.
 * Checked state lives in the adapter's selectedStateMap, keyed by position in inputList. In
 * single-choice mode a tap confirms at once; in multi-choice mode btn_confirm does.
 */
package com.welvetia.redmine.view.dialog

import android.content.Context
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.welvetia.redmine.R
import com.welvetia.redmine.other.extensions.gone
import com.welvetia.redmine.other.extensions.px
import com.welvetia.redmine.view.adapter.SelectAdapter
import com.welvetia.redmine.view.custom.RoundedBottomSheetDialog

class SelectItemsDialog(
    context: Context,
    private val inputList: List<String>,
    private val selectedItems: List<String> = ArrayList(),
    private val isMultiChoice: Boolean,
    private val title: String,
    val action: (items: List<String>) -> Unit
) : RoundedBottomSheetDialog(context, R.layout.dialog_selected) {

    /**
     * The same adapter instance is read by the item listener, initCheckedData and confirm.
     */
    private val adapter = SelectAdapter(isMultiChoice)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        dialogView.findViewById<TextView>(R.id.title).text = title
        dialogView.findViewById<View>(R.id.layout_action).gone(!isMultiChoice)
        initRecyclerView()
        initListener()
        initCheckedData()
    }

    /**
     * Runs after initRecyclerView, so positions refer to rows already in the adapter. indexOf
     * finds only the first match, so a duplicate string marks only its first row, and strings not
     * in inputList are skipped. Example: with inputList [a, b, c] and selectedItems [c, x], only
     * position 2 is marked.
     */
    private fun initCheckedData() {
        selectedItems.forEach { selectedItem ->
            inputList.indexOf(selectedItem).takeIf { it != -1 }?.apply {
                adapter.selectedStateMap[this] = true
            }
        }
    }

    private fun initListener() {
        dialogView.findViewById<Button>(R.id.btn_close).setOnClickListener {
            dismiss()
        }

        dialogView.findViewById<Button>(R.id.btn_confirm).setOnClickListener {
            confirm()
        }
    }

    private fun initRecyclerView() {
        adapter.setNewInstance(inputList.toMutableList())
        dialogView.findViewById<RecyclerView>(R.id.recycler_view).apply {
            adapter = this@SelectItemsDialog.adapter
            layoutManager = LinearLayoutManager(this@SelectItemsDialog.context)
            // Long lists get a fixed height, short ones wrap their content
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                if (inputList.size > 15) {
                    // The height switches to the fixed dimension at 16 items; 15 or fewer wrap.
                    this@SelectItemsDialog.context.px(R.dimen.selected_dialog_height)
                } else {
                    ViewGroup.LayoutParams.WRAP_CONTENT
                }
            )
        }

        // Single choice clears the map first so that only the tapped row stays marked, then
        // confirms at once. This listener only ever sets true and never unmarks a row.
        adapter.setOnItemClickListener { _, _, position ->
            if (!isMultiChoice) {
                adapter.selectedStateMap.clear()
            }
            adapter.selectedStateMap[position] = true
            if (!isMultiChoice) {
                confirm()
            }
        }
    }

    /**
     * Maps the adapter's selected positions back to strings in inputList. Example: positions [0,
     * 2] over [a, b, c] give [a, c]. A new list is built on each call, and action runs before
     * dismiss.
     */
    private fun confirm() {
        action(ArrayList<String>().apply {
            adapter.selectedItems().forEach { selected ->
                add(inputList[selected])
            }
        })
        dismiss()
    }
}
