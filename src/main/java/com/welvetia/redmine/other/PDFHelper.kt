package com.welvetia.redmine.other

import android.content.Context
import android.graphics.Paint
import android.graphics.Typeface
import android.graphics.pdf.PdfDocument
import com.welvetia.redmine.domain.dto.csv.Report
import java.io.File
import java.io.FileOutputStream

/**
 * Writes time entries to an A4 PDF file: a title with the period, one line per entry (date,
 * project, issue, hours, comment) and the total hours.
 */
class PDFHelper(private val context: Context) {

    private var datePeriod: String = ""

    fun setDatePeriod(period: String) {
        datePeriod = period
    }

    fun createPDFFile(file: File, reports: List<Report>, result: (Boolean) -> Unit) {
        val document = PdfDocument()
        val ok = try {
            val paint = Paint().apply { textSize = 9f }
            val bold = Paint(paint).apply { typeface = Typeface.DEFAULT_BOLD; textSize = 12f }
            var pageNumber = 0
            var page = document.startPage(PdfDocument.PageInfo.Builder(PAGE_WIDTH, PAGE_HEIGHT, ++pageNumber).create())
            var y = MARGIN + 12f
            page.canvas.drawText("${context.getString(com.welvetia.redmine.R.string.app_name)} $datePeriod", MARGIN, y, bold)
            y += 20f
            for (report in reports) {
                if (y > PAGE_HEIGHT - MARGIN) {
                    document.finishPage(page)
                    page = document.startPage(PdfDocument.PageInfo.Builder(PAGE_WIDTH, PAGE_HEIGHT, ++pageNumber).create())
                    y = MARGIN + 12f
                }
                val line = listOf(report.date, report.project, report.issue, report.hours, report.comment)
                    .joinToString("  |  ") { it.orEmpty() }
                page.canvas.drawText(line, MARGIN, y, paint)
                y += 14f
            }
            page.canvas.drawText("Total: ${"%.2f".format(reports.sumOf { it.getHoursValue() })}", MARGIN, y + 10f, bold)
            document.finishPage(page)
            FileOutputStream(file).use { document.writeTo(it) }
            true
        } catch (e: Exception) {
            false
        } finally {
            document.close()
        }
        result(ok)
    }

    companion object {
        private const val PAGE_WIDTH = 595
        private const val PAGE_HEIGHT = 842
        private const val MARGIN = 36f
    }
}
