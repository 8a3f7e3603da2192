/*
 * Wraps a custom field as a multi-type adapter row, choosing its editor layout from the field
 * format and holding the row's display data and chosen values.
 */
package com.welvetia.redmine.domain.vo

import com.chad.library.adapter.base.entity.MultiItemEntity
import com.welvetia.redmine.domain.dto.custom_fields.CustomField
import com.welvetia.redmine.domain.dto.custom_fields.FieldFormat

class CustomFieldEdit(var customField : CustomField?) : MultiItemEntity{

   var viewData : Any? = null
   var selectedValue : List<String>? = null

   companion object {
      const val TYPE_RADIO_BUTTON = 0
      const val TYPE_INPUT_TEXT = 1
      const val TYPE_DATE_PICKER = 2
      const val TYPE_SELECT = 3
      const val TYPE_FILE_PICKER = 4
   }

   /**
    * A null field, a null format, and any format not named here all map to TYPE_SELECT.
    */
   override val itemType: Int get() {
      return when (customField?.fieldFormat) {
         FieldFormat.BOOLEAN -> TYPE_RADIO_BUTTON
         FieldFormat.FLOAT, FieldFormat.INTEGER,  FieldFormat.TEXT, FieldFormat.LINK, FieldFormat.STRING, FieldFormat.AMOUNT,
         FieldFormat.AUTOINCREMENT, FieldFormat.EASY_COMPUTED, FieldFormat.EASY_PERCENT, FieldFormat.EASY_GOOGLE_MAP_ADDRESS, FieldFormat.EMAIL  -> TYPE_INPUT_TEXT
         FieldFormat.DATE -> TYPE_DATE_PICKER
         FieldFormat.ATTACHMENT -> TYPE_FILE_PICKER
         else -> TYPE_SELECT
      }
   }
}
