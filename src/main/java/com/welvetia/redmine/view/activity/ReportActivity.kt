/*
 * Builds a daily report from a text template. The presenter supplies the template through
 * showPlaceholder and the date through showDate. Template edits, the auto-preview checkbox, the
 * preview button and taps on the date are all forwarded to it, and it answers with showReport or
 * showEmptyReport. The date picker opens at the presenter's request, and the picked day goes back
 * to it as a Date.
 */
package com.welvetia.redmine.view.activity

import android.app.DatePickerDialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.welvetia.redmine.R
import com.welvetia.redmine.other.extensions.onChange
import com.welvetia.redmine.presenter.ReportPresenter
import kotlinx.android.synthetic.main.activity_report.*
import java.util.GregorianCalendar

/**
 * Daily report: the template is filled from the time entries of the chosen day.
 */
class ReportActivity : BaseActivity(), ReportPresenter.IReport {

    private val presenter = ReportPresenter(this)

    override val layoutId = R.layout.activity_report

    override val isHomeAsUpEnabled = true

    override fun setUI(savedInstanceState: Bundle?) {
        setPageTitle(R.string.report_title)
        presenter.onCreate(savedInstanceState)
        // Listeners are attached after presenter.onCreate, so a template set during that call does
        // not reach onTextChange.
        input_template.onChange { presenter.onTextChange(it) }
        cb_auto_preview.setOnCheckedChangeListener { _, isChecked -> presenter.onCheckedAutoPreview(isChecked) }
        btn_preview.setOnClickListener { presenter.getReport() }
        tv_report_date.setOnClickListener { presenter.onClickSelectDate() }
    }

    override fun onStop() {
        presenter.onStop()
        super.onStop()
    }

    override fun showPlaceholder(holder: String) {
        input_template.setText(holder)
    }

    override fun showEmptyReport() {
        tv_report.setText(R.string.report_empty)
    }

    override fun showReport(message: String) {
        tv_report.text = message
    }

    override fun showDate(date: String) {
        tv_report_date.text = date
    }

    override fun showLoading() {
        mLoaderDialog.show()
    }

    override fun hideLoading() {
        mLoaderDialog.dismiss()
    }

    override fun showDatePicker(year: Int, month: Int, day: Int) {
        DatePickerDialog(this, { _, y, m, d ->
            presenter.datePickerResult(GregorianCalendar(y, m, d).time)
        }, year, month, day).show()
    }

    /**
     * Lets the presenter read the checkbox state directly.
     */
    override fun isAutoPreview(): Boolean = cb_auto_preview.isChecked

    companion object {
        @JvmStatic
        fun start(context: Context) {
            context.startActivity(Intent(context, ReportActivity::class.java))
        }
    }
}
