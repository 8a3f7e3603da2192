/*
 * Shows issue priorities to choose from and returns the chosen ones. fetchPriority first reads the
 * priorities stored by IssuePriorityManager. Only when none are stored does it request them from
 * the API, store the response with update, and show it. clickButtonConfirm turns the view's
 * selected positions into Priority objects taken from data, so those positions must index the list
 * last passed to showList.
 */
package com.welvetia.redmine.presenter

import android.os.Bundle

import com.welvetia.redmine.domain.api.error.ErrorRouteHelper
import com.welvetia.redmine.domain.db.manager.IssuePriorityManager
import com.welvetia.redmine.domain.dto.issues.priority.Priority
import com.welvetia.redmine.view.BaseView

class SelectPriorityDialogPresenter(private val view: ISelectDialog) : BasePresenter() {

    companion object {
        private const val TAG: String = "WikiPresenter"
    }

    /**
     * Holds the list last shown; it stays empty until a stored or fetched non-empty list arrives.
     */
    private var data: List<Priority> = arrayListOf()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        fetchPriority()
    }

    interface ISelectDialog : BaseView {
        fun showList(routes: List<Priority>)
        fun showSelectedResult(selectedItemRankList: List<Priority>)
        fun showLoading()
        fun hideLoading()
        fun selectedItems(): List<Int>
    }

    fun clickButtonConfirm() {
        var selectedItemRankList: MutableList<Priority> = arrayListOf<Priority>()

        view.selectedItems().forEach { it ->
            selectedItemRankList.add(data[it])
        }

        view.showSelectedResult(selectedItemRankList)
    }

    private fun fetchPriority() {
        val allForAccount = IssuePriorityManager.getAllForAccount()
        if (!allForAccount.isNullOrEmpty()) {
            data = allForAccount
            view.showList(data)
        } else {
            val subscription = api.issuePriorities().subscribe({ dto ->
                data = dto.priorities

                // An empty response is still assigned to data but is neither stored nor shown.
                if (!data.isNullOrEmpty()) {
                    IssuePriorityManager.update(data)
                    view.showList(data)
                }
            }, { error ->
                ErrorRouteHelper.route(view, error)
            })

            addSubscription(subscription)
        }
    }
}
