/*
 * Builds a daily time report for the selected date: it downloads the user's time entries as a CSV
 * export, parses them into Report rows, caches them by date and renders them with ReportFormatter
 * and a user-editable template. Date picks, template edits and the auto-preview switch all lead to
 * getReport, which uses the per-date cache and downloads only when that date has no entries
 * cached. A download that finishes after the date has changed is dropped. A parse that finishes
 * after the date has changed is cached but not shown.
 */
package com.welvetia.redmine.presenter

import android.os.Bundle
import com.welvetia.redmine.app.App
import com.welvetia.redmine.domain.ModelImpl
import com.welvetia.redmine.domain.api.AuthInterceptor
import com.welvetia.redmine.domain.api.RedmineAuthStore
import com.welvetia.redmine.domain.dto.csv.Report
import com.welvetia.redmine.other.FileUtils
import com.welvetia.redmine.other.ReportFormatter
import com.welvetia.redmine.other.extensions.baseUrl
import com.welvetia.redmine.other.extensions.getSizeInKb
import com.welvetia.redmine.other.extensions.logE
import com.welvetia.redmine.other.extensions.logI
import com.welvetia.redmine.other.extensions.toAuthKey
import com.welvetia.redmine.other.extensions.dateFormatted
import com.welvetia.redmine.view.BaseView
import com.liulishuo.filedownloader.BaseDownloadTask
import com.liulishuo.filedownloader.FileDownloadListener
import com.liulishuo.filedownloader.FileDownloader
import com.opencsv.CSVParser
import com.opencsv.CSVParserBuilder
import com.opencsv.CSVReaderBuilder
import io.reactivex.Single
import java.io.File
import java.io.FileReader
import java.util.Calendar
import java.util.Date

class ReportPresenter(private val view: IReport) : BasePresenter() {

    interface IReport : BaseView {

        fun showPlaceholder(holder: String)

        fun showEmptyReport()

        fun showReport(message: String)

        fun showDate(date: String)

        fun showLoading()

        fun hideLoading()

        fun showDatePicker(year: Int, month: Int, day: Int)

        fun isAutoPreview(): Boolean
    }

    companion object {
        private const val REPORT_TEMPLATE = "pref_report_template"
    }

    /**
     * Keyed by the date as yyyy-MM-dd, the same format used in getReport, downloadFile and
     * showReportInfo. getReport treats an empty list as a miss, so a day with no entries is
     * downloaded again on every request.
     */
    private val mReportCacheMap: MutableMap<String, List<Report>> = HashMap()
    private val mReportCreator: ReportFormatter = ReportFormatter()
    private var mDateReport: Calendar = Calendar.getInstance()
    /**
     * The template given to ReportFormatter.report. It is read once from preferences with a
     * built-in default, and onTextChange updates both this field and the stored value. The elvis
     * operator turns a null from getString into an empty template.
     */
    private var placeholder = App.preference
        .getString(
            REPORT_TEMPLATE,
            "Report for {DATE}\n{START}\n{PROJECT}\n \u2022 {ISSUE_COMMENT} ({ISSUE_HOURS}){END}\nTotal: {TOTAL}"
        ) ?: ""

    /**
     * When auto-preview is on, datePickerResult already calls getReport, so the explicit call
     * below only runs when it is off; either way there is one initial fetch.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        view.showPlaceholder(placeholder)
        datePickerResult(mDateReport.time)
        if (view.isAutoPreview().not()) {
            getReport()
        }
    }

    fun onClickSelectDate() {
        view.showDatePicker(
            mDateReport.get(Calendar.YEAR),
            mDateReport.get(Calendar.MONTH),
            mDateReport.get(Calendar.DAY_OF_MONTH)
        )
    }

    /**
     * mDateReport must be set before getReport runs, because the cache key and statUrl both read
     * it.
     */
    fun datePickerResult(date: Date) {
        val calendar = Calendar.getInstance()
        calendar.time = date

        mDateReport = calendar
        mReportCreator.date = mDateReport.time
        view.showDate(mReportCreator.date.dateFormatted("dd.MM.yyyy"))
        if (view.isAutoPreview()) {
            getReport()
        }
    }

    fun getReport() {
        val reportList = mReportCacheMap[mDateReport.time.dateFormatted("yyyy-MM-dd")]
        if (reportList.isNullOrEmpty()) {
            downloadFile()
        } else {
            showReport(reportList)
        }
    }

    fun onTextChange(text: String) {
        App.preference.putString(REPORT_TEMPLATE, text)
        placeholder = text
        if (view.isAutoPreview()) {
            getReport()
        }
    }

    fun onCheckedAutoPreview(isChecked: Boolean) {
        if (isChecked) {
            getReport()
        }
    }

    /**
     * The date key is captured before the asynchronous download so completed can tell whether the
     * selection has changed since.
     */
    private fun downloadFile() {
        view.showLoading()
        val file = FileUtils.createTempFile(App.instance)
        val dateKey = mDateReport.time.dateFormatted("yyyy-MM-dd")

        createDownloader()
            .setPath(file.path)
            .setListener(object : FileDownloadListener() {
                override fun warn(task: BaseDownloadTask) {}

                override fun completed(task: BaseDownloadTask) {
                    // Loading is hidden once the download completes; the file is parsed in the
                    // background. A result for a date that is no longer selected is dropped.
                    if (dateKey == mDateReport.time.dateFormatted("yyyy-MM-dd")) showReportInfo(file)
                    // Loading is hidden even when the result is dropped.
                    view.hideLoading()
                }

                override fun pending(task: BaseDownloadTask, soFarBytes: Int, totalBytes: Int) {}

                override fun paused(task: BaseDownloadTask, soFarBytes: Int, totalBytes: Int) {}

                override fun error(task: BaseDownloadTask, e: Throwable?) {
                    logE("Error download file: ${e?.localizedMessage}")
                    view.hideLoading()
                }

                override fun progress(task: BaseDownloadTask, soFarBytes: Int, totalBytes: Int) {}
            }).start()
    }

    /**
     * The download task is created directly, not through the API client, so the auth headers are
     * copied onto it here one by one.
     */
    private fun createDownloader(): BaseDownloadTask {
        val task = FileDownloader.getImpl().create(statUrl())
        for (header in AuthInterceptor(RedmineAuthStore()).headers()) {
            task.addHeader(header.key, header.value)
        }
        return task
    }

    private fun showReportInfo(file: File) {
        val dateKey = mDateReport.time.dateFormatted("yyyy-MM-dd")
        // statsData parses the file on a background thread. Delivery of the result goes through
        // applySingle.
        val disposable = Single.fromCallable { statsData(file.absolutePath) }
            .compose(ModelImpl.applySingle())
            .subscribe({
                // The key is the date selected when parsing started.
                mReportCacheMap[dateKey] = it

                logI(
                    "CSV file parsed string items: ${it.size} file ${file.absolutePath} size Kb: ${file.getSizeInKb()}"
                )

                if (dateKey == mDateReport.time.dateFormatted("yyyy-MM-dd")) showReport(it)
            }, {

            })
        addSubscription(disposable)
    }

    /**
     * Requests the time_entries CSV filtered to spent_on equal to the selected date and user_id =
     * me. The columns are project, spent_on, activity, issue, hours, comments and user, in that
     * order, which is the order parseCSVFile reads by index 0 to 6.
     */
    private fun statUrl(): String {
        val baseUrl = baseUrl()
        // When toAuthKey yields an empty string, "?" is used instead so the parameters that follow
        // still start a query string.
        val access = "".toAuthKey().ifEmpty { "?" }
        val filterDate = "f[]=spent_on&op[spent_on]==&v[spent_on][]=${mDateReport.time.dateFormatted("yyyy-MM-dd")}"
        val endUrl =
            "time_entries.csv$access&c[]=project&c[]=spent_on&c[]=activity&c[]=issue&c[]=hours&c[]=comments&c[]=user&" +
                    "$filterDate" +
                    "&f[]=user_id&op[user_id]==&v[user_id][]=me&&set_filter=1&sort=spent_on:desc&t[]=hours&t[]=&utf8=%E2%9C%93"

        return "$baseUrl$endUrl"
    }

    /**
     * Skips the header row and maps each remaining row's fields by position. A row with fewer than
     * seven fields throws an index exception, which statsData catches.
     */
    private fun parseCSVFile(parser: CSVParser, filePatch: String): List<Report> {
        val csvDataFile = File(filePatch)

        var csvList = ArrayList<Report>()
        val reader =
            CSVReaderBuilder(FileReader(csvDataFile)).withCSVParser(parser).withSkipLines(1).build()

        // use closes the reader, and with it the FileReader, even if readAll throws.
        val allLines = reader.use { it.readAll() }
        for (line: Array<String> in allLines) {
            val reportItem = Report()

            reportItem.project = line[0]
            reportItem.date = line[1]
            reportItem.activity = line[2]
            reportItem.issue = line[3]
            reportItem.hours = line[4]
            reportItem.comment = line[5]
            reportItem.user = line[6]
            csvList.add(reportItem)
        }
        return csvList
    }

    /**
     * Tries a comma parser first and retries with ';' on any exception. A semicolon file read with
     * commas yields one field per row, so line[1] throws and the retry runs. If both attempts
     * fail, the result is an empty list, which showReport shows as an empty report.
     */
    private fun statsData(path: String): List<Report> {
        var items = ArrayList<Report>()

        try {
            val parser = CSVParserBuilder().build()
            items = parseCSVFile(parser, path) as ArrayList<Report>
            logI("CSV parse to list: ${items.size}")
        } catch (e: Exception) {
            // Retry with a semicolon separator
            val parser = CSVParserBuilder().withSeparator(';').build()
            try {
                items = parseCSVFile(parser, path) as ArrayList<Report>
                logI("CSV parse russian language to list: ${items.size}")
            } catch (e: Exception) {
                logI("Error parse CSV file : ${e.localizedMessage}")
            }
        }

        return items
    }

    /**
     * Both cached and freshly parsed lists come through here, so they are formatted with the
     * template that is current at display time.
     */
    private fun showReport(reportItems: List<Report>) {
        if (reportItems.isNullOrEmpty()) {
            view.showEmptyReport()
        } else {
            view.showReport(mReportCreator.report(placeholder, reportItems))
        }
    }

}
