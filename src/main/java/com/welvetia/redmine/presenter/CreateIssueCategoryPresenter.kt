/*
 * Drives a screen that creates or edits an issue category of a project. onCreate chooses the mode
 * from the view's categoryId. createCategory or editCategory then validate the entered name, show
 * loading and send the name and assignee id as form fields through api. Loading is hidden when the
 * call succeeds or fails. Each request's subscription is handed to addSubscription.
 */
package com.welvetia.redmine.presenter

import android.os.Bundle
import android.util.Log

import com.welvetia.redmine.domain.api.error.ErrorRouteHelper
import com.welvetia.redmine.view.BaseView

import java.util.HashMap

class CreateIssueCategoryPresenter(private val mView: ICreateCategory) : BasePresenter() {

    companion object {
        private const val TAG = "CreateCategoryPresenter"
    }

    /**
     * A null or empty categoryId means create mode; otherwise edit mode is shown with the id and
     * the view's current category and assignee name.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        if (mView.categoryId().isNullOrEmpty()) {
            mView.showModeCreate()
        } else {
            mView.showModeEdit(mView.categoryId()!!, mView.category(), mView.assignToName())
        }
    }

    fun createCategory() {
        val categoryName = mView.categoryName()
        // Only null or empty names are rejected here, so a name made of spaces is sent;
        // editCategory below also rejects blank names.
        if (categoryName.isNullOrEmpty()) {
            mView.showInvalidCategoryName()
            return
        }

        mView.showLoading()
        val attributes = HashMap<String, String>().apply {
            this["issue_category[name]"] = categoryName
            // No assignee is sent as an empty id.
            this["issue_category[assigned_to_id]"] = mView.assignToId() ?: ""
        }
        // On error the throwable is passed to ErrorRouteHelper with the view; both branches call
        // hideLoading, so the indicator is cleared either way.
        val subscribe = api.getIssueCategoryCreate(mView.projectId(), attributes)
            .subscribe( {
                Log.i(TAG, "Success")
                mView.showSuccessCreated()
                mView.hideLoading()
            },  {
                Log.i(TAG, "Error")
                ErrorRouteHelper.route(mView, it)
                mView.hideLoading()
            })
        addSubscription(subscribe)
    }

    fun editCategory() {
        val categoryName = mView.categoryName()
        if (categoryName.isNullOrBlank()) {
            mView.showInvalidCategoryName()
            return
        }

        mView.showLoading()
        val attributes = HashMap<String, String>().apply {
            this["issue_category[name]"] = categoryName
            this["issue_category[assigned_to_id]"] = mView.assignToId() ?: ""
        }
        // Addressed by categoryId rather than projectId; on success the view gets the same
        // showSuccessCreated call as in create.
        val subscribe = api.getIssueCategoryEdit(mView.categoryId(), attributes)
            .subscribe( {
                Log.i(TAG, "Success")
                mView.showSuccessCreated()
                mView.hideLoading()
            },  {
                Log.i(TAG, "Error")
                ErrorRouteHelper.route(mView, it)
                mView.hideLoading()
            })
        addSubscription(subscribe)
    }

    interface ICreateCategory: BaseView {
        fun categoryId(): String?
        fun category(): String?
        fun projectId(): String?
        fun assignToId(): String?
        fun assignToName(): String?
        fun categoryName(): String?

        fun showLoading()
        fun hideLoading()

        fun showSuccessCreated()
        fun showInvalidCategoryName()
        fun showModeEdit(id: String, category: String?, assignTo: String?)
        fun showModeCreate()
    }
}
