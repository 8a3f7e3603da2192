package com.welvetia.redmine.presenter

import android.os.Bundle
import com.welvetia.redmine.view.BaseView

/**
 * Shows a title and an HTML text that the screen was opened with (a project's name and
 * description); it makes no requests.
 */
class InfoDetailPresenter(private val view: IInfo) : BasePresenter() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        view.showInfo(view.title(), view.description())
    }

    interface IInfo : BaseView {
        fun title(): String?

        fun description(): String?

        fun showInfo(title: String?, info: String?)

        fun showLoading()

        fun hideLoading()
    }
}
