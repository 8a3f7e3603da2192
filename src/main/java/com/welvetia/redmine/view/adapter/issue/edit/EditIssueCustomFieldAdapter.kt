/*
 * Binds editable custom fields to one of five row layouts, chosen by each item's itemType, and
 * fills each row from the item's customField and viewData. Radio and text rows write user input
 * back into the adapter's data list. They find the bound item with indexOf and set its viewData
 * and selectedValue. File rows show only the first attachment and register add and remove buttons
 * as child click views. Text input is checked on each change against the field's regexp and length
 * bounds before it is stored.
 */
package com.welvetia.redmine.view.adapter.issue.edit

import android.text.InputType
import android.text.method.DigitsKeyListener
import android.util.Log
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.RadioGroup

import com.chad.library.adapter.base.BaseMultiItemQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.welvetia.redmine.R
import com.welvetia.redmine.domain.dto.custom_fields.FieldFormat
import com.welvetia.redmine.domain.dto.custom_fields.PossibleValue
import com.welvetia.redmine.domain.dto.issues.attachment.Attachment
import com.welvetia.redmine.domain.vo.CustomFieldEdit
import com.welvetia.redmine.other.extensions.dateFormatted
import com.welvetia.redmine.other.extensions.extension
import com.welvetia.redmine.other.extensions.onChange
import com.welvetia.redmine.other.extensions.string
import com.welvetia.redmine.other.image.loader.ImageLoader
import com.google.android.material.textfield.TextInputLayout
import com.welvetia.redmine.other.extensions.fileSizeFormatted

class EditIssueCustomFieldAdapter :
    BaseMultiItemQuickAdapter<CustomFieldEdit, BaseViewHolder>(null) {

    /**
     * These item type codes must match the itemType values carried by CustomFieldEdit; convert has
     * no branch for any other value, so such a row would get no binding.
     */
    companion object {
        private const val TEXT_INPUT = 1
        private const val DATE = 2
        private const val SELECT = 3
        private const val RADIO_BUTTON = 0
        private const val SELECT_FILE = 4
    }

    init {
        addItemType(SELECT, R.layout.item_issue_edit_custom_field_select)
        addItemType(DATE, R.layout.item_issue_edit_custom_field_date_picker)
        addItemType(SELECT_FILE, R.layout.item_issue_edit_custom_field_select_file)
        addItemType(
            TEXT_INPUT,
            R.layout.item_issue_edit_custom_field_text_input,
        )
        addItemType(RADIO_BUTTON, R.layout.item_issue_edit_custom_field_radio_button)
        // These ids are registered as child click views, so taps on the text field and the file
        // add and remove buttons reach the adapter's child click listener rather than being
        // handled here.
        addChildClickViewIds(
            R.id.edit_text,
            R.id.file_add,
            R.id.file_remove,
        )
    }

    override fun convert(holder: BaseViewHolder, item: CustomFieldEdit) {
        when (item.itemType) {
            RADIO_BUTTON -> initRadioButton(holder, item)

            TEXT_INPUT -> initTextInput(holder, item)

            DATE -> initDate(holder, item)

            SELECT -> initSelect(holder, item)

            SELECT_FILE -> initFile(holder, item)
        }
    }

    private fun initFile(
        helper: BaseViewHolder,
        item: CustomFieldEdit
    ) {
        val attachments = arrayListOf<Attachment>()
        when (item.viewData) {
            is ArrayList<*> -> {
                (item.viewData as ArrayList<*>).filterIsInstance<Attachment>()
                    .forEach { attachments.add(it) }
            }

            is String -> {
                (item.viewData as String).split(", ").filterIsInstance<Attachment>()
                    .forEach { attachments.add(it) }
            }

        }
        // Only the first collected attachment is shown. With none, the file layout and remove
        // button are hidden and the add button is shown; with one, the reverse.
        val attachment = attachments.firstOrNull()
        val isAttachmentNull = attachment == null

        if (!isAttachmentNull) {
            initAttachment(helper, attachments.first())
        }

        helper.setGone(R.id.file_layout, isAttachmentNull)
        helper.setGone(R.id.file_add, !isAttachmentNull)
        helper.setGone(R.id.file_remove, isAttachmentNull)
        val customField = item.customField

        helper.setText(androidx.media.R.id.title, customField?.name)
    }

    private fun initAttachment(helper: BaseViewHolder, item: Attachment?) {
        if (item != null) {
            // A non-blank thumbnail URL switches the row to image mode: name and size are hidden
            // and the preview is loaded, while file_type stays visible in both modes.
            val isPreviewAvailable = !item.thumbnailUrl.isNullOrBlank()
            val itemName = item.filename
            val itemType = item.extension()
            val itemSize = item.fileSizeFormatted

            helper.setText(R.id.file_name, itemName)
            helper.setText(R.id.file_type, itemType)
            helper.setVisible(R.id.file_name, !isPreviewAvailable)
            helper.setVisible(R.id.file_size, !isPreviewAvailable)
            helper.setVisible(R.id.file_preview, isPreviewAvailable)
            helper.setText(R.id.file_size, itemSize)
            val preview = helper.getView<ImageView>(R.id.file_preview)
            if (isPreviewAvailable) {
                ImageLoader.load(
                    imageView = preview,
                    url = item.thumbnailUrl
                )
            }
        }
    }

    private fun initRadioButton(
        helper: BaseViewHolder,
        item: CustomFieldEdit?
    ) {
        val customField = item?.customField
        // The list always holds three options: an empty value for no selection, then "1" for Yes
        // and "0" for No. The option whose value equals the field's current value starts checked.
        val possibleValues = arrayListOf(
            PossibleValue("", string(R.string.issue_create_no_select))
        )
        possibleValues.add(PossibleValue("1", "Yes"))
        possibleValues.add(PossibleValue("0", "No"))
        val radioGroup = helper.getView<RadioGroup>(R.id.radio_group)
        // The old listener is cleared before the recycled group is rebuilt, so adding an already
        // checked button does not fire it and write into the data.
        radioGroup.setOnCheckedChangeListener(null)
        radioGroup.removeAllViews()

        // Each button's id is its index in possibleValues (0, 1, 2), which lets the listener use
        // checkedId directly as a list index. Inside this lambda, item is the PossibleValue, not
        // the bound row.
        possibleValues.forEachIndexed { index, item ->
            radioGroup.addView(
                createRadioButton(
                    index,
                    item.label,
                    item.value == customField?.value
                )
            )
        }

        radioGroup.setOnCheckedChangeListener { _, checkedId ->
            val possibleValue = possibleValues[checkedId]
            // Here item is the outer CustomFieldEdit, so the row is found again at click time. If
            // it is no longer in data, nothing is written. Picking Yes stores viewData "Yes" and
            // selectedValue ["1"]; picking no selection stores its label and [""].
            val indexOfData = data.indexOf(item)
            if (indexOfData != -1) {
                data[indexOfData].viewData = possibleValue.label
                data[indexOfData].selectedValue = arrayListOf(possibleValue.value ?: "")
            }
        }
        helper.setText(androidx.media.R.id.title, customField?.name)
    }

    private fun createRadioButton(
        id: Int,
        title: String?,
        isActive: Boolean
    ): RadioButton {

        return RadioButton(context).apply {
            this.id = id
            text = title
            isChecked = isActive
        }
    }

    private fun initSelect(
        helper: BaseViewHolder,
        item: CustomFieldEdit
    ) {
        // This row only displays text: viewData if set, else the field default, else an empty
        // string. No change listener is attached here; R.id.edit_text is registered as a child
        // click view in init.
        val layout = helper.getView<TextInputLayout>(R.id.input_layout_text)
        val customField = item.customField

        layout.hint = customField?.name
        layout.editText?.setText(
            if (item.viewData != null)
                item.viewData.toString()
            else
                customField?.defaultValue ?: ""
        )
    }

    private fun initDate(
        helper: BaseViewHolder,
        item: CustomFieldEdit?
    ) {
        val customField = item?.customField
        val layout = helper.getView<TextInputLayout>(R.id.input_layout_text)
        layout.hint = customField?.name
        val viewData = item?.viewData
        // Precedence is viewData, then the stored value, then the default, then the no-selection
        // text. Only the stored value is reformatted from yyyy-MM-dd to dd.MM.yyyy; viewData and
        // the default are shown as they are.
        when {
            viewData != null -> {
                layout.editText?.setText(viewData.toString())
            }

            customField?.value != null -> {
                val oldFormatDate = customField.value.toString()
                val newFormatDate =
                    oldFormatDate.dateFormatted("yyyy-MM-dd", "dd.MM.yyyy")
                layout.editText?.setText(newFormatDate)
            }

            !customField?.defaultValue.isNullOrEmpty() -> {
                layout.editText?.setText(customField?.defaultValue)
            }

            else -> {
                layout.editText?.setText(R.string.issue_create_no_select)
            }
        }
    }

    private fun initTextInput(
        helper: BaseViewHolder,
        item: CustomFieldEdit?
    ) {
        val customField = item?.customField
        val layout = helper.getView<TextInputLayout>(R.id.input_layout_text)
        // The callback is registered before the field is filled at the end of this method. The
        // initial value therefore goes through the same checks whenever programmatic text changes
        // reach it.
        layout.editText?.onChange { text ->
            val isRegexValid = isRegexValid(text, customField?.regexp)
            val isMinLengthValid = isMinInputValid(
                customField?.fieldFormat,
                text,
                customField?.minLength
            )
            val isMaxLengthValid = isMaxInputValid(
                customField?.fieldFormat,
                text,
                customField?.maxLength
            )
            val isValidText = isRegexValid && isMinLengthValid && isMaxLengthValid
            layout.isErrorEnabled = !isValidText
            layout.isEnabled = customField?.editable ?: true
            layout.error = if (!isValidText)
                layout.context.getString(R.string.error_invalid_value)
            else
                null
            // Invalid text is never written to `viewData` and `selectedValue`, so they keep the last
            // valid input.
            if (isValidText) {
                val indexOfData = data.indexOf(item)
                if (indexOfData != -1) {
                    data[indexOfData].viewData = text
                    data[indexOfData].selectedValue = arrayListOf(text)
                }
            }
            Log.i(
                "TextInputProvider",
                "Input validation: regex=$isRegexValid, " +
                    "min=$isMinLengthValid, max=$isMaxLengthValid, " +
                    "valid text: $isValidText"
            )
        }

        when (customField?.fieldFormat) {
            FieldFormat.FLOAT, FieldFormat.AMOUNT -> {
                // getInstance(true, true) accepts a sign and a decimal point for FLOAT and AMOUNT.
                // The integer formats below get a sign only, and every other format gets plain
                // text input.
                layout.editText?.keyListener = DigitsKeyListener.getInstance(true, true)
            }

            FieldFormat.INTEGER, FieldFormat.AUTOINCREMENT -> {
                layout.editText?.keyListener = DigitsKeyListener.getInstance(true, false)
            }

            else -> layout.editText?.inputType = InputType.TYPE_CLASS_TEXT
        }
        // The counter shows only when maxLength is set. The fallback of 0 only fills the property
        // while the counter is disabled.
        layout.counterMaxLength = customField?.maxLength ?: 0
        layout.isCounterEnabled = customField?.maxLength != null
        layout.hint = customField?.name
        layout.editText?.setText(
            if (customField?.value != null)
                customField.value.toString()
            else
                customField?.defaultValue ?: ""
        )
    }

    /**
     * Empty text and a missing pattern both pass. containsMatchIn accepts a match anywhere in the
     * text, so an unanchored pattern like \d accepts "a1".
     */
    internal fun isRegexValid(text: String, pattern: String?): Boolean =
        text.isEmpty() || pattern.isNullOrEmpty() || pattern.toRegex().containsMatchIn(text)

    internal fun isMinInputValid(
        type: FieldFormat?,
        text: String,
        min: Int?
    ): Boolean = when (type) {
        // EASY_PERCENT compares the numeric value, and unparsable text counts as 0: "abc" passes a
        // min of 0 but fails a min of 10. Every other format, numeric ones included, compares text
        // length.
        FieldFormat.EASY_PERCENT -> (text.toIntOrNull() ?: 0) >= (min ?: 0)
        else -> text.length >= (min ?: 0)
    }

    internal fun isMaxInputValid(
        type: FieldFormat?,
        text: String,
        max: Int?
    ): Boolean = when (type) {
        // EASY_PERCENT defaults to a ceiling of 100, so "150" fails even without a max. Other
        // formats have no limit without a max, and with a maxLength of 3 an INTEGER input of
        // "1234" fails on length, not value.
        FieldFormat.EASY_PERCENT -> (text.toIntOrNull() ?: 0) <= (max ?: 100)
        else -> text.length <= (max ?: Int.MAX_VALUE)
    }
}
