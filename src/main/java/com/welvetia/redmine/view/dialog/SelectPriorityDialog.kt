/*
 * Lets the user choose issue priorities loaded by SelectPriorityDialogPresenter. The dialog is the
 * presenter's ISelectDialog view. The presenter delivers the list through showList, reads the
 * checked positions through selectedItems and returns the chosen Priority objects through
 * showSelectedResult, which calls action and closes the dialog. Request failures become toasts. An
 * unauthorized error also calls App.getLogout.
 */
package com.welvetia.redmine.view.dialog

import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.welvetia.redmine.R
import com.welvetia.redmine.app.App
import com.welvetia.redmine.domain.dto.Entity
import com.welvetia.redmine.domain.dto.issues.priority.Priority
import com.welvetia.redmine.other.extensions.gone
import com.welvetia.redmine.other.extensions.toast
import com.welvetia.redmine.presenter.SelectPriorityDialogPresenter
import com.welvetia.redmine.view.adapter.SelectAdapter
import com.welvetia.redmine.view.custom.RoundedBottomSheetDialog

class SelectPriorityDialog(
        context: Context,
        private val isMultiChoice: Boolean,
        private val title: Int,
        private val selectedItems: List<Entity> = emptyList(),
        val action: (selected: List<Priority>) -> Unit
) : RoundedBottomSheetDialog(context, R.layout.dialog_selected), SelectPriorityDialogPresenter.ISelectDialog {
    /**
     * Created with this dialog as its view. Its own onCreate is only called from the dialog's
     * onCreate.
     */
    private val presenter = SelectPriorityDialogPresenter(this)
    private val adapter = SelectAdapter(isMultiChoice)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        presenter.onCreate(savedInstanceState)
        // title is a string resource id, so the Int overload of setText is used.
        dialogView.findViewById<TextView>(R.id.title).setText(title)
        dialogView.findViewById<View>(R.id.layout_action).gone(!isMultiChoice)
        initRecyclerView()
        initListener()
    }

    private fun initListener() {
        dialogView.findViewById<Button>(R.id.btn_close).setOnClickListener {
            dismiss()
        }

        dialogView.findViewById<Button>(R.id.btn_confirm).setOnClickListener {
            presenter.clickButtonConfirm()
        }
    }

    override fun showList(list: List<Priority>) {
        // A null name is shown as an empty string. Rows keep list order, so row i stands for
        // list[i].
        adapter.setNewInstance(list.map { it.name ?: "" }.toMutableList())
        // Preselection matches by id, not by name, and takes the first hit; entities missing from
        // list are skipped. Example: with a selected id of 3 and list ids [1, 3, 5], row 1 is
        // marked.
        selectedItems.forEach { selectedItem ->
            list.indexOfFirst { selectedItem.id() == it.id() }.takeIf { it != -1 }?.also { selectedIndex ->
                adapter.selectedStateMap[selectedIndex] = true
            }
        }
    }

    /**
     * Returns row positions, which line up with the list last passed to showList.
     */
    override fun selectedItems(): List<Int> {
        return adapter.selectedItems()
    }

    override fun showSelectedResult(list: List<Priority>) {
        action(list)
        dismiss()
    }

    override fun showError(error: String) {
        context.toast(error)
    }

    override fun showLoading() {

    }

    override fun hideLoading() {

    }

    override fun noInternetConnection() {
        context.toast(R.string.error_no_internet_connection)
    }

    /**
     * Shows the toast first, then calls App.getLogout with the same context.
     */
    override fun errorUnauthorized() {
        context.toast(R.string.error_authentication)
        App.getLogout(context)
    }

    override fun errorInternalServer() {
        context.toast(R.string.error_internal_server_error)
    }

    override fun errorNotFound() {
        context.toast(R.string.error_not_found)
    }

    override fun errorBadRequest() {
        context.toast(R.string.error_bad_request)
    }

    override fun errorForbidden() {
        context.toast(R.string.error_forbidden)
    }

    private fun initRecyclerView() {
        dialogView.findViewById<RecyclerView>(R.id.recycler_view).apply {
            adapter = this@SelectPriorityDialog.adapter
            layoutManager = LinearLayoutManager(this@SelectPriorityDialog.context)
        }

        // Only single choice is handled here. The tap replaces the selection with that row and
        // asks the presenter to confirm. In multi-choice mode this listener does nothing, and the
        // choice ends through btn_confirm.
        adapter.setOnItemClickListener { _, _, position ->
            if (!isMultiChoice) {
                adapter.selectedStateMap.clear()
                adapter.selectedStateMap[position] = true
                presenter.clickButtonConfirm()
            }
        }
    }
}
