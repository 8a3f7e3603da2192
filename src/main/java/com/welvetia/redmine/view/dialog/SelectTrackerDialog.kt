/*
 * Lets the user pick trackers from a bottom-sheet list that the presenter fills through showList,
 * optionally for the project given as projectId, which the presenter reads through projectId().
 * Rows whose tracker id matches an entry in selectedItems start out marked. Tapping a row in
 * single-choice mode, or pressing confirm, calls presenter.clickButtonConfirm. The picked trackers
 * arrive in showSelectedResult, go to action, and the sheet is dismissed.
 */
package com.welvetia.redmine.view.dialog

import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.annotation.StringRes
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.listener.OnItemClickListener
import com.welvetia.redmine.R
import com.welvetia.redmine.app.App
import com.welvetia.redmine.domain.dto.Entity
import com.welvetia.redmine.domain.dto.issues.Tracker
import com.welvetia.redmine.other.extensions.gone
import com.welvetia.redmine.other.extensions.toast
import com.welvetia.redmine.presenter.SelectTrackerDialogPresenter
import com.welvetia.redmine.view.adapter.SelectAdapter
import com.welvetia.redmine.view.custom.RoundedBottomSheetDialog

/**
 * projectId defaults to null; selectedItems are compared to trackers only by id().
 */
class SelectTrackerDialog(
    context: Context, private val projectId: String? = null, private val isMultiChoice: Boolean,
    @StringRes private val title: Int,
    private val selectedItems: List<Entity> = listOf(),
    val action: (List<Tracker>) -> Unit
) : RoundedBottomSheetDialog(context, R.layout.dialog_selected),
    SelectTrackerDialogPresenter.ISelectDialog {

    private val presenter = SelectTrackerDialogPresenter(this)

    private val adapter = SelectAdapter(isMultiChoice)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        presenter.onCreate(savedInstanceState)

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

    /**
     * Returns the constructor value unchanged, null when no project was given.
     */
    override fun projectId(): String? {
        return projectId
    }

    override fun showList(list: List<Tracker>) {
        // Mapping a null name to an empty string keeps one row per tracker, so row positions stay
        // equal to indexes in list.
        adapter.setNewInstance(list.map { it.name ?: "" }.toMutableList())
        // For list ids [2, 4] and selectedItems ids [4], indexOfFirst gives 1 and that row is
        // marked; an id absent from list gives -1 and is dropped.
        selectedItems.forEach { item ->
            list.indexOfFirst { it.id() == item.id() }.takeIf { it != -1 }
                ?.also {
                    adapter.selectedStateMap.put(it, true)
                }
        }
    }

    override fun selectedItems(): List<Int> {
        return adapter.selectedItems()
    }

    override fun showSelectedResult(list: List<Tracker>) {
        action(list)
        dismiss()
    }

    override fun showError(error: String) {
        context.toast(error)
    }

    override fun noInternetConnection() {
        context.toast(R.string.error_no_internet_connection)
    }

    override fun errorUnauthorized() {
        context.toast(R.string.error_authentication)
        // The context is also passed to App.getLogout once the authentication message is shown.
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

    override fun showLoading() {
    }

    override fun hideLoading() {
    }

    private fun initRecyclerView() {
        dialogView.findViewById<RecyclerView>(R.id.recycler_view)
            .adapter = adapter
        dialogView.findViewById<RecyclerView>(R.id.recycler_view)
            .layoutManager = LinearLayoutManager(context)
        // This listener does nothing when isMultiChoice is true; it only handles the single-choice
        // tap.
        adapter.setOnItemClickListener(object : OnItemClickListener {
            override fun onItemClick(adapter: BaseQuickAdapter<*, *>, view: View, position: Int) {
                // Single choice: a tap selects the item and confirms at once
                if (!isMultiChoice) {
                    // Wiping the map first leaves the tapped position as the only marked row,
                    // dropping any rows pre-marked from selectedItems.
                    this@SelectTrackerDialog.adapter.selectedStateMap.clear()
                    this@SelectTrackerDialog.adapter.selectedStateMap.put(position, true)
                    presenter.clickButtonConfirm()
                }
            }
        })
    }
}
