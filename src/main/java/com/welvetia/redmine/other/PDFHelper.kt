/*
 * createPDFFile builds the text lines, splits them into pages, and document turns the pages into
 * PDF bytes: numbered objects, a cross-reference table of their byte offsets, and a trailer. The
 * result callback reports whether building and writing the file succeeded. setDatePeriod has to be
 * called before createPDFFile, or the title carries no period.
 */
package com.welvetia.redmine.other

import android.content.Context
import com.welvetia.redmine.domain.dto.csv.Report
import java.io.ByteArrayOutputStream
import java.io.File

/**
 * Writes time entries to an A4 PDF file: a title with the period, one line per entry (date,
 * project, issue, hours, comment) and the total hours. The PDF is written as text objects with the
 * standard Helvetica font, so it needs no graphics library.
 */
class PDFHelper(private val context: Context) {

    /**
     * Empty by default, so the title is the app name followed by a space.
     */
    private var datePeriod: String = ""

    fun setDatePeriod(period: String) {
        datePeriod = period
    }

    fun createPDFFile(file: File, reports: List<Report>, result: (Boolean) -> Unit) {
        val lines = mutableListOf("${context.getString(com.welvetia.redmine.R.string.app_name)} $datePeriod", "")
        reports.forEach { report ->
            lines += listOf(report.date, report.project, report.issue, report.hours, report.comment)
                .joinToString("  |  ") { it.orEmpty() }
        }
        lines += ""
        // Unreadable hours count as 0. The format uses the default locale, so 7.5 becomes "7.50"
        // or "7,50".
        lines += "Total: ${"%.2f".format(reports.sumOf { it.getHoursValue() })}"
        // Any exception while building or writing gives false to the callback instead of
        // propagating.
        val ok = try {
            // Pages of 54 lines each, so 120 lines give pages of 54, 54 and 12.
            file.writeBytes(document(lines.chunked(LINES_PER_PAGE)))
            true
        } catch (e: Exception) {
            false
        }
        result(ok)
    }

    /** Objects: 1 catalog, 2 page tree, 3 font, then a page and its content stream for each page. */
    private fun document(pages: List<List<String>>): ByteArray {
        val objects = mutableListOf(
            "<< /Type /Catalog /Pages 2 0 R >>",
            "<< /Type /Pages /Kids [${pages.indices.joinToString(" ") { "${4 + it * 2} 0 R" }}] /Count ${pages.size} >>",
            "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica /Encoding /WinAnsiEncoding >>")
        pages.forEachIndexed { index, page ->
            val text = page.joinToString("\n") { "(${escape(it)}) Tj T*" }
            // Td starts the text at (36, 806), near the top left, and each T* moves down by the
            // 14-point leading. 54 lines use 756 points, which fits above the bottom margin.
            val stream = "BT /F1 $FONT_SIZE Tf $LEADING TL $MARGIN ${PAGE_HEIGHT - MARGIN} Td\n$text\nET"
            objects += "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 $PAGE_WIDTH $PAGE_HEIGHT] " +
                "/Resources << /Font << /F1 3 0 R >> >> /Contents ${5 + index * 2} 0 R >>"
            // Length must equal the stream's byte count in the same ISO-8859-1 encoding used to
            // write it. There each character is one byte, and unmappable ones are replaced.
            objects += "<< /Length ${stream.toByteArray(Charsets.ISO_8859_1).size} >>\nstream\n$stream\nendstream"
        }
        val out = ByteArrayOutputStream()
        fun write(text: String) = out.write(text.toByteArray(Charsets.ISO_8859_1))
        write("%PDF-1.4\n")
        // Each offset is taken before its object is written, because the xref table must point at
        // the start of "n 0 obj".
        val offsets = objects.mapIndexed { i, body ->
            out.size().also { write("${i + 1} 0 obj\n$body\nendobj\n") }
        }
        val xref = out.size()
        // Entry 0 is the required free entry with generation 65535, so the count is the number of
        // objects plus one.
        write("xref\n0 ${objects.size + 1}\n0000000000 65535 f \n")
        // Each entry is exactly 20 bytes: a 10-digit offset, a space, a 5-digit generation, a
        // space, "n", a space and a newline.
        offsets.forEach { write("%010d 00000 n \n".format(it)) }
        write("trailer\n<< /Size ${objects.size + 1} /Root 1 0 R >>\nstartxref\n$xref\n%%EOF\n")
        return out.toByteArray()
    }

    /**
     * Backslashes are escaped first, so the backslashes added before parentheses are not doubled.
     */
    private fun escape(line: String) = line.replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)")

    companion object {
        // A4 in PDF points is 595 by 842.
        private const val PAGE_WIDTH = 595
        private const val PAGE_HEIGHT = 842
        private const val MARGIN = 36
        private const val FONT_SIZE = 9
        private const val LEADING = 14
        private const val LINES_PER_PAGE = 54
    }
}
