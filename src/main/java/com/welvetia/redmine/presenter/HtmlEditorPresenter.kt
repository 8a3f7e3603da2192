/*
 * Minimal presenter for an HTML editor screen: onCreate only defers to BasePresenter, and the
 * loading methods in the view contract are not called here.
 */
package com.welvetia.redmine.presenter

import android.os.Bundle
import com.welvetia.redmine.view.BaseView

class HtmlEditorPresenter(private val view: IHtmlEditor) : BasePresenter() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    interface IHtmlEditor : BaseView {
        fun showLoading()

        fun hideLoading()
    }

    companion object {
        private const val TAG = "HtmlEditorPresenter"
    }
}
