/*
 * Lets the user pick a project, a date period and an output format, then asks ExportStatsPresenter
 * to build an export file from them. The form lives in selectedProject, selectedPeriod and
 * selectedPeriodPosition, which the presenter reads back through the IExportStats getters project,
 * dateRange and outputFormat. The export button first checks write-storage permission through
 * EasyPermissions; with permission, presenter.downloadFile runs, otherwise permission is requested
 * and the annotated method runs again once it is granted. The chosen project comes back from
 * SelectProjectActivity through onActivityResult, and a finished file is offered for opening or
 * sharing in a dialog.
 */
package com.welvetia.redmine.view.activity

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.widget.Button
import android.widget.RadioGroup
import androidx.appcompat.app.AlertDialog
import com.welvetia.redmine.R
import com.welvetia.redmine.domain.vo.FileExtension
import com.welvetia.redmine.other.FileUtils
import com.welvetia.redmine.other.extensions.string
import com.welvetia.redmine.presenter.ExportStatsPresenter
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import java.io.File
import kotlin.jvm.JvmStatic
import pub.devrel.easypermissions.AfterPermissionGranted
import pub.devrel.easypermissions.AppSettingsDialog
import pub.devrel.easypermissions.EasyPermissions

class ExportStatsToFileActivity : BaseActivity(),
                                  EasyPermissions.PermissionCallbacks, ExportStatsPresenter.IExportStats
{

    companion object
    {
        // Request code for the project picker started in initClickListener; onActivityResult acts
        // only on results carrying this value.
        private const val PROJECT_RESULT_CODE = 0

        private const val LOG = "ExportStatsToFile"

        // Must match the @AfterPermissionGranted value on checkPermissionAndLoadStats, so the
        // export starts again by itself once this request is granted.
        private const val RC_WRITE_STORAGE = 1

        // Period codes returned by dateRange(); showDialogSelectedDate maps each dialog row to one
        // of them, e.g. row 3 gives "lw".
        const val STATS_TODAY = "t"

        const val STATS_YESTERDAY = "ld"

        const val STATS_THIS_WEEK = "w"

        const val STATS_LAST_WEEK = "lw"

        const val STATS_THIS_MONTH = "m"

        const val STATS_LAST_MONTH = "lm"

        const val STATS_THIS_YEAR = "y"

        const val STATS_ALL = "*"

        @JvmStatic
        fun start(context: Context)
        {
            context.startActivity(createIntent(context))
        }

        @JvmStatic
        fun createIntent(context: Context): Intent
        {
            return Intent(
                context,
                ExportStatsToFileActivity::class.java
            ).apply {
                action = Intent.ACTION_VIEW
            }
        }
    }

    // Null means no project is chosen, after clearData or after a picker result without an
    // identifier; project() hands it on as null.
    private var selectedProject: String? = null

    // Row checked in the period dialog, kept in step with selectedPeriod so the dialog reopens on
    // the current choice.
    private var selectedPeriodPosition = 0

    private var selectedPeriod = STATS_TODAY

    // The presenter gets this activity as its view and calls back showLoading, hideLoading and
    // openResultStats.
    private var presenter: ExportStatsPresenter =
        ExportStatsPresenter(this)

    override val layoutId = R.layout.activity_export_stats_to_file

    override val isHomeAsUpEnabled = true

    override fun setUI(savedInstanceState: Bundle?)
    {
        super.setUI(savedInstanceState)

        setPageTitle(R.string.export_to_file_title)

        initClickListener()

        clearData()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean
    {
        return when (item.itemId)
        {
            android.R.id.home ->
            {
                onBackPressed()
                true
            }

            // Resets project and period only; clearData does not touch the file-type radio group,
            // so the chosen format survives.
            R.id.action_clear_filter ->
            {
                clearData()
                true
            }

            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean
    {
        menuInflater.inflate(R.menu.menu_activity_filter, menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onPermissionsDenied(requestCode: Int, perms: List<String>)
    {
        // Only a permanent denial sends the user to the app settings screen; an ordinary denial
        // does nothing and the export button can be pressed again.
        if (EasyPermissions.somePermissionPermanentlyDenied(this, perms))
        {
            AppSettingsDialog.Builder(this)
                .build()
                .show()
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    )
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        // EasyPermissions turns the raw result into onPermissionsGranted or onPermissionsDenied
        // and reruns the @AfterPermissionGranted method on success.
        EasyPermissions.onRequestPermissionsResult(
            requestCode,
            permissions,
            grantResults,
            this
        )
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?)
    {
        super.onActivityResult(requestCode, resultCode, data)

        if (requestCode == PROJECT_RESULT_CODE)
        {
            // A cancelled picker leaves the previous project and its label unchanged.
            if (resultCode == Activity.RESULT_OK)
            {
                val projectName = data?.getStringExtra("bundle_project_name")
                // Without a name extra the label falls back to the "no selection" text, while
                // selectedProject still takes the identifier extra, which may be null.
                findViewById<TextInputLayout>(R.id.input_layout_project).editText
                    ?.setText(projectName ?: string(R.string.issue_create_no_select))

                selectedProject = data?.getStringExtra("bundle_project_identifier")
            }
        }
    }

    // The export resumes through @AfterPermissionGranted on checkPermissionAndLoadStats, so this
    // callback needs no work.
    override fun onPermissionsGranted(requestCode: Int, perms: List<String>)
    {
        //no-op
    }

    override fun showLoading()
    {
        mLoaderDialog.show()
    }

    override fun hideLoading()
    {
        mLoaderDialog.dismiss()
    }

    override fun project() = selectedProject

    override fun dateRange() = selectedPeriod

    // Read from the radio group each time the presenter asks; any id other than rb_csv, including
    // no checked button, yields PDF.
    override fun outputFormat() = when (findViewById<RadioGroup>(R.id.rg_file_type).checkedRadioButtonId)
    {
        R.id.rb_csv ->
        {
            FileExtension.CSV
        }

        R.id.rb_pdf ->
        {
            FileExtension.PDF
        }

        else -> FileExtension.PDF
    }

    override fun openResultStats(file: File)
    {
        showDialogSuccessCreated(file)
    }

    // Reached from the export button, and again automatically from EasyPermissions once
    // RC_WRITE_STORAGE is granted.
    @AfterPermissionGranted(value = RC_WRITE_STORAGE)
    private fun checkPermissionAndLoadStats()
    {
        if (EasyPermissions.hasPermissions(
                this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            )
        )
        {
            presenter.downloadFile()
        }
        else
        {
            EasyPermissions.requestPermissions(
                this,
                getString(R.string.file_storage_permission),
                RC_WRITE_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            )
        }
    }

    private fun showDialogSelectedDate()
    {
        val array = resources.getStringArray(R.array.export_to_file_date_period)

        AlertDialog.Builder(this)
            .apply {
                // The period text shown comes from the same string array, so the order of that
                // array must match the index-to-code mapping below.
                setSingleChoiceItems(array, selectedPeriodPosition) { dialog, which ->

                    selectedPeriodPosition = which

                    val dateRangeValue = array[which]
                    findViewById<TextInputEditText>(R.id.input_date)
                        .setText(dateRangeValue)

                    // Example: picking row 4 stores "m". An index outside 0..7 still updates the
                    // text and position but leaves selectedPeriod as it was.
                    when (which)
                    {
                        1 -> selectedPeriod = STATS_YESTERDAY
                        2 -> selectedPeriod = STATS_THIS_WEEK
                        3 -> selectedPeriod = STATS_LAST_WEEK
                        4 -> selectedPeriod = STATS_THIS_MONTH
                        5 -> selectedPeriod = STATS_LAST_MONTH
                        6 -> selectedPeriod = STATS_THIS_YEAR
                        7 -> selectedPeriod = STATS_ALL

                        0 -> selectedPeriod = STATS_TODAY
                    }

                    dialog.dismiss()
                }
            }
            .create()
            .show()
    }

    private fun showDialogSuccessCreated(file: File)
    {
        AlertDialog.Builder(this)
            .apply {
                setTitle(R.string.export_to_file_success)

                // Row 0 opens the file and row 1 shares it; any other row only closes the dialog.
                setItems(R.array.export_to_file_success_dialog) { dialog, which ->
                    when (which)
                    {
                        0 -> FileUtils.openFile(
                            this@ExportStatsToFileActivity,
                            file
                        )

                        1 -> FileUtils.shareFile(
                            this@ExportStatsToFileActivity,
                            file
                        )
                    }
                    dialog.dismiss()
                }
            }
            .create()
            .show()
    }

    private fun clearData()
    {
        findViewById<TextInputLayout>(R.id.input_layout_project).editText!!
            .setText(R.string.issue_create_no_select)

        selectedProject = null
        selectedPeriodPosition = 0
        selectedPeriod = STATS_TODAY

        // Row 0 of the array goes into the date field so the text agrees with position 0 and
        // STATS_TODAY set just above.
        val array = resources.getStringArray(R.array.export_to_file_date_period)

        findViewById<TextInputEditText>(R.id.input_date)
            .setText(array[0])
    }

    private fun initClickListener()
    {
        findViewById<TextInputEditText>(R.id.input_date)
            .setOnClickListener {

                showDialogSelectedDate()
            }

        findViewById<TextInputEditText>(R.id.input_project)
            .setOnClickListener {

                // The chosen project returns in onActivityResult under PROJECT_RESULT_CODE.
                startActivityForResult(
                    SelectProjectActivity.createIntent(this),
                    PROJECT_RESULT_CODE
                )
            }

        findViewById<Button>(R.id.btn_export)
            .setOnClickListener {

                checkPermissionAndLoadStats()
            }
    }
}
