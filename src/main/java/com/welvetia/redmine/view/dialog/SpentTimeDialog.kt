/*
 * Bottom-sheet dialog that collects one time entry (hours, date, activity, done ratio and comment)
 * and leaves the recording to SpentTimeDialogPresenter, for which it is the ISpentTime view. The
 * presenter reads the form through the getter overrides and reports back through the show and
 * error callbacks. Pressing add hides the sheet and starts the request. Success dismisses the
 * sheet and passes the recorded time to the action callback, while most errors show the sheet
 * again with a toast. Hours are typed into either a masked clock field or a plain digit field, and
 * one flag decides both which field is visible and which one time() reads.
 */
package com.welvetia.redmine.view.dialog

import android.app.Activity
import android.os.Bundle
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.ImageButton
import android.widget.SeekBar
import android.widget.Spinner
import android.widget.TextView

import br.com.sapereaude.maskedEditText.MaskedEditText

import com.welvetia.redmine.R
import com.welvetia.redmine.app.App
import com.welvetia.redmine.domain.dto.time_entry.TimeEntry
import com.welvetia.redmine.domain.dto.time_entry.TimeEntryActivity
import com.welvetia.redmine.other.extensions.toast
import com.welvetia.redmine.other.extensions.dateFormatted
import com.welvetia.redmine.other.extensions.gone
import com.welvetia.redmine.other.extensions.inverseDrawableColor
import com.welvetia.redmine.other.extensions.onChange
import com.welvetia.redmine.other.extensions.visible
import com.welvetia.redmine.presenter.SpentTimeDialogPresenter
import com.welvetia.redmine.presenter.SpentTimeDialogPresenter.ISpentTime
import com.welvetia.redmine.view.custom.RoundedBottomSheetDialog
import com.google.android.material.textfield.TextInputEditText
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.GregorianCalendar
import java.util.Locale

/**
 * Time tracking dialog window in time tracking module.
 * Contains logic for showing dialog time tracking for issue.
 */
class SpentTimeDialog(
    val activity: Activity,
    val issueId: String? = null,
    val projectId: String? = null,
    val time: String? = null,
    val entry: TimeEntry? = null,
    val action: (time: Long) -> Unit
) : RoundedBottomSheetDialog(activity, R.layout.el_dialog_add_time),
    ISpentTime,
    DatePickerDialog.OnDateSetListener {

    companion object {
        private const val DATA_PICKER_TAG = "date_picker"
    }

    /**
     * Created with this dialog as its view, so the presenter can call the ISpentTime overrides
     * below at any point after onCreate.
     */
    private val presenter = SpentTimeDialogPresenter(this)
    private lateinit var datePickerDialog: DatePickerDialog
    /**
     * Starts false, so a new entry opens on the masked clock field. initDefaultData turns it on
     * when an existing entry is edited.
     */
    private var isDigitInputFormat = false
    /**
     * Defaults to the moment the dialog is built. It is replaced by a picked date or by the edited
     * entry's date, and spentOn() returns it as is.
     */
    private var spentOn: Date = Date()
    /**
     * True only between pressing add and the presenter's answer. It lets showAgain tell a sheet
     * hidden for a request apart from one that was closed.
     */
    private var isHidden = false


    /**
     * Listeners and input format are set up before the defaults are filled. initDefaultData may
     * switch the format again for an edited entry, and the presenter starts last, after the fields
     * hold their starting values.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        initClickListener()
        updateUiInputFormat(isDigitInputFormat)
        initDefaultData()
        presenter.onCreate(savedInstanceState)
    }

    /**
     * The picker supplies only the day, so the current hour and minute are kept. monthOfYear is
     * zero-based like Calendar's, so picking 5 April passes 3, which GregorianCalendar takes as
     * is.
     */
    override fun onDateSet(view: DatePickerDialog?, year: Int, monthOfYear: Int, dayOfMonth: Int) {
        val calendar = Calendar.getInstance()
        val hourOfDay = calendar.get(Calendar.HOUR_OF_DAY)
        val minute = calendar.get(Calendar.MINUTE)
        spentOn = GregorianCalendar(year, monthOfYear, dayOfMonth, hourOfDay, minute).time
        dialogView.findViewById<EditText>(R.id.input_date).setText(spentOn.dateFormatted())
    }

    override fun hideLoading() {
    }

    override fun hideDoneRatio() {
    }

    override fun issueId(): String? = issueId

    override fun projectId(): String? = projectId

    override fun timeEntryId(): String? = entry?.id?.toString()

    /**
     * The seek bar counts in tens, so progress 7 is reported as a done ratio of 70.
     */
    override fun doneRatio(): Int = dialogView.findViewById<SeekBar>(R.id.seek_done_ratio).progress * 10

    /**
     * Reads only the field that is currently shown. The hidden field may still hold an older
     * value.
     */
    override fun time(): String =
        if (isDigitInputFormat) dialogView.findViewById<EditText>(R.id.input_spent_hour).text.toString()
        else dialogView.findViewById<MaskedEditText>(R.id.input_spent_hour_mask).text.toString()

    /**
     * Tells the presenter which of the two inputs time() read, because they take the hours in
     * different forms.
     */
    override fun isDigitTimeFormat(): Boolean = isDigitInputFormat

    override fun spentOn(): Date = spentOn

    override fun comment(): String = dialogView.findViewById<TextInputEditText>(R.id.input_comment).text.toString()

    override fun selectedActivityPosition(): Int = dialogView.findViewById<Spinner>(R.id.sp_activities).selectedItemPosition

    override fun showLoading() {

    }

    /**
     * isHidden is cleared before dismissing, so a later error callback will not show the closed
     * sheet again.
     */
    override fun showSuccessAddedTime(time: Long) {
        isHidden = false
        dismiss()
        action.invoke(time)
    }

    override fun showTimeActivities(list: List<TimeEntryActivity>) {
        initTimeEntryActivity(list)
    }

    override fun showDoneRatio(value: Int) {
        dialogView.findViewById<SeekBar>(R.id.seek_done_ratio).progress = value
    }

    override fun showError(error: String) {
        showAgain()
        activity.toast(error)
    }

    override fun noInternetConnection() {
        showAgain()
        activity.toast(R.string.error_no_internet_connection)
    }

    /**
     * Unlike the other errors, this one leaves the sheet hidden, shows a toast and hands the
     * activity to App.getLogout.
     */
    override fun errorUnauthorized() {
        activity.toast(R.string.error_authentication)
        App.getLogout(activity)
    }

    override fun errorInternalServer() {
        showAgain()
        activity.toast(R.string.error_internal_server_error)
    }

    override fun errorNotFound() {
        showAgain()
        activity.toast(R.string.error_not_found)
    }

    override fun errorBadRequest() {
        showAgain()
        activity.toast(R.string.error_bad_request)
    }

    override fun errorForbidden() {
        showAgain()
        activity.toast(R.string.error_forbidden)
    }

    // Shows the dialog again only while it is hidden for a request, never once it is dismissed.
    private fun showAgain() {
        if (isHidden) {
            isHidden = false
            show()
        }
    }

    private fun initClickListener() {
        dialogView.findViewById<ImageButton>(R.id.btn_change_format).setOnClickListener { switchInputFormat() }
        dialogView.findViewById<EditText>(R.id.input_date).setOnClickListener {
            val calendar = Calendar.getInstance()
            // The picker always opens on today, not on the date already chosen. Its result comes
            // back through onDateSet because this dialog is the listener.
            datePickerDialog = DatePickerDialog.newInstance(
                this,
                calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH)
            )
            datePickerDialog.apply {
                // Using today's calendar as maxDate stops future days from being picked.
                maxDate = calendar
                vibrate(true)
                version = DatePickerDialog.Version.VERSION_2
                show(this@SpentTimeDialog.activity.fragmentManager, DATA_PICKER_TAG)
            }
        }
        dialogView.findViewById<SeekBar>(R.id.seek_done_ratio).onChange {
            // Shows the same tens scaling as doneRatio(), so progress 4 reads "40%".
            dialogView.findViewById<TextView>(R.id.tv_done_ratio).text = "${it * 10}%"
        }
        dialogView.findViewById<TextView>(R.id.tv_add_time_close).setOnClickListener { dismiss() }
        dialogView.findViewById<TextView>(R.id.tv_add_time_add).setOnClickListener {
            // The dialog is only hidden here. It is dismissed in showSuccessAddedTime once the
            // presenter reports success, and shown again if the request fails.
            isHidden = true
            hide()
            presenter.recordTime()
        }
    }

    private fun initTimeEntryActivity(list: List<TimeEntryActivity>) {
        val spinner = dialogView.findViewById<Spinner>(com.welvetia.project.R.id.sp_activities)
        val items = list.map { it.name }
        // An edited entry keeps its own activity; a new one starts on the default. indexOfFirst
        // returns -1 when none matches.
        val default = list.indexOfFirst { if (entry?.activity != null) it.idActivity == entry.activity?.id else it.isDefault }
        val itemsAdapter = ArrayAdapter(context, R.layout.item_spinner_text, items).apply {
            setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        }

        spinner.apply {
            adapter = itemsAdapter
            setSelection(default)
        }
    }

    private fun switchInputFormat() {
        // Each press of the format button flips between the clock and digit inputs.
        isDigitInputFormat = !isDigitInputFormat
        updateUiInputFormat(isDigitInputFormat)
    }

    private fun updateUiInputFormat(isDigit: Boolean) {
        // The flag is set here as well, so calls from onCreate and initDefaultData keep it in step
        // with the field that is visible.
        isDigitInputFormat = isDigit

        val clockFormat = context.resources.inverseDrawableColor(R.drawable.ic_clock_first)
        val digitFormat = context.resources.inverseDrawableColor(R.drawable.ic_digit_first)

        val maskInput = dialogView.findViewById<MaskedEditText>(R.id.input_spent_hour_mask)
        val digitInput = dialogView.findViewById<EditText>(R.id.input_spent_hour)
        val btnSwitchFormat = dialogView.findViewById<ImageButton>(R.id.btn_change_format)

        if (isDigit) {
            btnSwitchFormat.setImageDrawable(digitFormat)
            digitInput.visible(true)
            digitInput.requestFocus()
            maskInput.gone(true)
        } else {
            btnSwitchFormat.setImageDrawable(clockFormat)
            digitInput.gone(true)
            maskInput.visible(true)
            maskInput.requestFocus()
        }
    }

    private fun initDefaultData() {
        dialogView.findViewById<EditText>(R.id.input_date).setText(spentOn.dateFormatted())
        // The time passed to the constructor goes into the masked clock field only, and the digit
        // field starts empty for a new entry.
        dialogView.findViewById<MaskedEditText>(R.id.input_spent_hour_mask).setText(time)
        entry?.let { spentTime ->
            updateUiInputFormat(true)
            dialogView.findViewById<ImageButton>(R.id.btn_change_format).gone(true)
            dialogView.findViewById<TextInputEditText>(R.id.input_comment).setText(spentTime.comments)
            dialogView.findViewById<EditText>(R.id.input_spent_hour).setText(spentTime.hours.toString())
            // The entry's date is the one sent unless another is picked. It is converted for display,
            // for example from 2023-04-05 to 05.04.2023.
            spentTime.spentOn?.let { spentOn = SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).parse(it) ?: spentOn }
            dialogView.findViewById<EditText>(R.id.input_date).setText(
                dateFormatted(
                    spentTime.spentOn,
                    "yyyy-MM-dd",
                    "dd.MM.yyyy"
                )
            )
        }
    }
}
