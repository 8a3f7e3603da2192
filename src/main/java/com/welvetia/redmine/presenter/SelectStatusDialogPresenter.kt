/*
 * Offers issue statuses for selection in a dialog. It uses the statuses stored by
 * IssueStatusManager when there are any, and otherwise the API's issueStatus response, which is
 * written back through update before it is shown. On confirm, each selected position from the view
 * is looked up in data, the list last received, and the matching Status objects go to
 * showSelectedResult.
 */
package com.welvetia.redmine.presenter

import android.os.Bundle

import com.welvetia.redmine.domain.api.error.ErrorRouteHelper
import com.welvetia.redmine.domain.db.manager.IssueStatusManager
import com.welvetia.redmine.domain.dto.issues.Status
import com.welvetia.redmine.view.BaseView

class SelectStatusDialogPresenter(private val view: ISelectDialog) : BasePresenter() {

    companion object {
        private const val TAG: String = "WikiPresenter"
    }

    private var data: List<Status> = arrayListOf()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        fetchStatus()
    }

    interface ISelectDialog : BaseView {
        fun showList(routes: List<Status>)
        fun showSelectedResult(data: List<Status>)
        fun showLoading()
        fun hideLoading()
        fun selectedItems(): List<Int>
    }

    fun clickButtonConfirm() {
        var selectedItemRankList: MutableList<Status> = arrayListOf<Status>()

        // Positions are used as direct indexes, so one outside data throws.
        view.selectedItems().forEach { it ->
            selectedItemRankList.add(data[it])
        }

        view.showSelectedResult(selectedItemRankList)
    }

    private fun fetchStatus() {
        val allForAccount = IssueStatusManager.getAllForAccount()
        if (!allForAccount.isNullOrEmpty()) {
            data = allForAccount
            view.showList(data)
        } else {
            val subscription = api.issueStatus().subscribe({ dto ->
                data = dto.issueStatuses

                // With an empty response nothing is shown, and update is not called.
                if (!data.isNullOrEmpty()) {
                    IssueStatusManager.update(data)
                    view.showList(data)
                }
            }, { error ->
                ErrorRouteHelper.route(view, error)
            })

            addSubscription(subscription)
        }
    }
}
