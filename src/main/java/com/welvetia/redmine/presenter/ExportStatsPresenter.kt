/*
 * Downloads a time-entry CSV export from the server, parses it into Report rows, and gives the
 * view either a rewritten CSV file or a generated PDF. downloadFile starts the flow. It shows
 * loading and downloads into a temp file through a FileDownloader task that carries copied auth
 * headers. When the download completes, statsData parses the file inside an Rx Single composed
 * with ModelImpl.applySingle. The parsed list is then routed by the view's outputFormat. The
 * view's dateRange and project shape the request URL, and dateRange also labels the PDF.
 */
package com.welvetia.redmine.presenter

import android.util.Log
import com.welvetia.redmine.R
import com.welvetia.redmine.app.App
import com.welvetia.redmine.domain.ModelImpl
import com.welvetia.redmine.domain.api.AuthInterceptor
import com.welvetia.redmine.domain.api.RedmineAuthStore
import com.welvetia.redmine.domain.dto.csv.Report
import com.welvetia.redmine.domain.vo.FileExtension
import com.welvetia.redmine.other.FileUtils
import com.welvetia.redmine.other.PDFHelper
import com.welvetia.redmine.other.extensions.baseUrl
import com.welvetia.redmine.other.extensions.getSizeInKb
import com.welvetia.redmine.other.extensions.logE
import com.welvetia.redmine.other.extensions.logI
import com.welvetia.redmine.other.extensions.string
import com.welvetia.redmine.other.extensions.toAuthKey
import com.welvetia.redmine.view.BaseView
import com.liulishuo.filedownloader.BaseDownloadTask
import com.liulishuo.filedownloader.FileDownloadListener
import com.liulishuo.filedownloader.FileDownloader
import com.opencsv.CSVParser
import com.opencsv.CSVParserBuilder
import com.opencsv.CSVReaderBuilder
import com.opencsv.CSVWriter
import io.reactivex.Single
import java.io.File
import java.io.FileOutputStream
import java.io.FileReader
import java.io.OutputStreamWriter
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class ExportStatsPresenter(private val view: IExportStats) : BasePresenter() {

    /**
     * statUrl reads dateRange and project again on each call, so they must reflect the current
     * selection when downloadFile runs.
     */
    interface IExportStats : BaseView {

        fun dateRange(): String

        /**
         * A null value, or any value other than CSV or PDF, falls to the empty else branch in
         * showOutputFile.
         */
        fun outputFormat(): FileExtension?

        fun project(): String?

        fun showLoading()

        fun hideLoading()

        fun openResultStats(file: File)
    }

    fun downloadFile() {
        view.showLoading()
        // The temp file is created before the download so that its path can be given to setPath
        // and later passed to showReportInfo for parsing.
        val file = FileUtils.createTempFile(App.instance)

        // Only the error and completed callbacks act; pending, warn, progress and paused are left
        // empty.
        createDownloader().setPath(file.path).setListener(object : FileDownloadListener() {

            override fun pending(task: BaseDownloadTask, soFarBytes: Int, totalBytes: Int) {}

            override fun warn(task: BaseDownloadTask) {}

            override fun progress(task: BaseDownloadTask, soFarBytes: Int, totalBytes: Int) {}

            override fun paused(task: BaseDownloadTask, soFarBytes: Int, totalBytes: Int) {}

            // A failed download only logs and hides the loading indicator; showError is not called
            // here.
            override fun error(task: BaseDownloadTask, e: Throwable?) {
                logE("Error download file: ${e?.localizedMessage}")
                view.hideLoading()
            }

            override fun completed(task: BaseDownloadTask) {
                showReportInfo(file)
            }

        }).start()
    }


    /**
     * Builds the download task for statUrl and copies every header that AuthInterceptor.headers()
     * returns onto it, so the download carries the same auth headers as that interceptor.
     */
    private fun createDownloader(): BaseDownloadTask {
        val url = statUrl()
        Log.i("ExportStatsPresenter", url)

        val request = FileDownloader.getImpl().create(url)
        val interceptor = AuthInterceptor(RedmineAuthStore())
        interceptor.headers().forEach {
            request.addHeader(it.key, it.value)
        }
        return request
    }

    /**
     * statsData runs inside Single.fromCallable under the composition from ModelImpl.applySingle,
     * and the subscription is registered via addSubscription.
     */
    private fun showReportInfo(file: File) {
        val parseTask = Single
                .fromCallable { statsData(file.absolutePath) }
                .compose(ModelImpl.applySingle())
                .subscribe({
                    logI("CSV file parsed string items: ${it.size} file ${file.absolutePath} size Kb: ${file.getSizeInKb()}")
                    showOutputFile(it)
                }, {

                })
        addSubscription(parseTask)
    }

    /**
     * For CSV, loading is hidden first, and any exception from outputCSVFile becomes a generic
     * error message. For PDF, loading stays visible until PDFHelper's callback reports success or
     * failure as a Boolean.
     */
    private fun showOutputFile(reports: List<Report>) {
        when (view.outputFormat()) {
            FileExtension.CSV -> {
                view.hideLoading()
                try {
                    view.openResultStats(outputCSVFile(reports))
                } catch (e: Exception) {
                    view.showError("Error generate file!")
                }
            }

            FileExtension.PDF -> {
                // The PDF target is created before generation with a ".pdf" suffix, and it is
                // opened only if the callback receives true.
                val file = FileUtils.createFile(App.instance, ".pdf")
                val pdfHelper = PDFHelper(App.instance)
                pdfHelper.setDatePeriod(view.dateRange())
                pdfHelper.createPDFFile(file, reports) {
                    view.hideLoading()
                    if (it) {
                        view.openResultStats(file)
                    } else {
                        view.showError("Error generate file!")
                    }
                }
            }
            else -> {

            }
        }
    }

    /**
     * The path is scoped to one project only when project() is non-empty, e.g.
     * "projects/abc/time_entries.csv"; otherwise all projects are exported.
     */
    private fun statUrl() = buildString {
        append(this@ExportStatsPresenter.baseUrl())
        if (!view.project().isNullOrEmpty()) {
            append("projects/")
            append(view.project())
            append("/")
        }
        append("time_entries.csv")

        // If toAuthKey on an empty string yields an empty result, "?" is used instead so that the
        // following "&"-joined parameters still form a query string.
        append("".toAuthKey().ifEmpty { "?" })
        append("&")
        // c[] lists the columns project, spent_on, activity, issue, hours and comments.
        // parseCSVFile reads fields 0 to 5 in this same order, so the two must stay aligned.
        append("c[]=project&c[]=spent_on&c[]=activity&c[]=issue&c[]=hours&c[]=comments&")
        append("f[]=spent_on&")
        append("&op[spent_on]=")
        // dateRange is appended unencoded as the spent_on operator value.
        append(view.dateRange())

        append("&f[]=user_id&op[user_id]=")
        // Restricts the exported entries to the user "me".
        append("=&v[user_id][]=me&")

        append("&set_filter=1&sort=spent_on:desc&t[]=hours&t[]=&utf8=%E2%9C%93")
    }

    /**
     * Reads every row with the given parser, skipping the first line as the header, and maps
     * fields 0 to 5 of each row onto a Report. A row with fewer than six fields throws
     * ArrayIndexOutOfBoundsException, which statsData treats as a parse failure.
     */
    private fun parseCSVFile(parser: CSVParser, filePatch: String): List<Report> {
        val file = File(filePatch)
        val result = arrayListOf<Report>()
        val reader = FileReader(file)


        val csvReader = CSVReaderBuilder(reader)
                .withCSVParser(parser)
                .withSkipLines(1)
                .build()

        // use closes csvReader after readAll, even if readAll throws.
        val list = csvReader.use { it.readAll() }

        for (i in 0 until list.size) {
            val item = list[i]

            val rep = Report()
            rep.project = item[0]
            rep.date = item[1]
            rep.activity = item[2]
            rep.issue = item[3]
            rep.hours = item[4]
            rep.comment = item[5]

            result.add(rep)
        }
        return result
    }

    /**
     * Tries the default parser first. On any exception it retries with ';' as the separator, and
     * if that also fails it returns an empty list. Parse failures therefore reach the subscriber
     * as an empty list, not as an error.
     */
    private fun statsData(filePatch: String): List<Report> {
        try {
            val parser = CSVParserBuilder().build()
            val report = parseCSVFile(parser, filePatch)
            logI("CSV parse to list: ${report.size}")
            return report
        } catch (error: Exception) {
            // try parse russian
            try {
                val parser = CSVParserBuilder()
                        .withSeparator(';')
                        .build()
                val report = parseCSVFile(parser, filePatch)
                logI("CSV parse russian language to list: ${report.size}")
                return report
            } catch (error1: Exception) {
                logI("Error parse CSV file : ${error1.localizedMessage}")
            }
            return arrayListOf<Report>()
        }
    }

    /**
     * Writes the reports to an external temp file named from the current time in yyyyMMdd_HHmmss
     * format with a ".csv" suffix, and returns that file.
     */
    private fun outputCSVFile(reports: List<Report>): File {

        val sdf = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Date())
        val file = FileUtils.getExternalTempFile("$sdf.csv")

        var outputStream: FileOutputStream? = null
        try {
            outputStream = FileOutputStream(file)
            // These three bytes are written straight to the stream before the OutputStreamWriter
            // is created, so they come ahead of the header row.
            outputStream.write(0xef)
            outputStream.write(0xbb)
            outputStream.write(0xbf)

            // No quote character is used, so values are written as they are, and each row ends
            // with "\n".
            val csvWrite = CSVWriter(
                    OutputStreamWriter(outputStream),
                    CSVWriter.DEFAULT_SEPARATOR,
                    CSVWriter.NO_QUOTE_CHARACTER,
                    CSVWriter.DEFAULT_ESCAPE_CHARACTER,
                    "\n")

            // The header has five columns, matching the five values written per report below; the
            // parsed comment field is not written.
            csvWrite.writeNext(arrayOf(
                    string(R.string.timer_select_project),
                    string(R.string.issue_detail_date),
                    string(R.string.issue_activity_hint),
                    string(R.string.timer_select_issue),
                    string(R.string.issue_detail_hours)))

            reports.forEach {
                csvWrite.writeNext(arrayOf(
                        it.project,
                        it.date,
                        it.activity,
                        it.issue,
                        it.getHoursValue().toString()))
            }

            // close also closes the wrapped OutputStreamWriter and file stream on success.
            csvWrite.flush()
            csvWrite.close()
        } catch (e: Exception) {
            e.printStackTrace()
            try {
                outputStream?.close()
            } catch (ignored: Exception) {
            }
            file.delete()
            throw e
        }
        return file
    }
}
