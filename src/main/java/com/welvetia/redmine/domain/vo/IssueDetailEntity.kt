/*
 * Row model for an issue detail list: viewType picks one of the TYPE layouts, and data carries
 * that row's content, whose type depends on the layout.
 */
package com.welvetia.redmine.domain.vo

import com.chad.library.adapter.base.entity.MultiItemEntity

/**
 * JvmOverloads lets Java callers omit data, which then stays null.
 */
class IssueDetailEntity @JvmOverloads constructor(var viewType : Int, var data : Any? = null): MultiItemEntity {

   companion object {
      const val TYPE_SECTION = 0
      const val TYPE_INFO = 1
      const val TYPE_FILES = 2
      const val TYPE_COMMENT = 3
      const val TYPE_CUSTOM_FIELD_BOOLEAN = 4
      const val TYPE_CUSTOM_FIELD_TEXT = 5
      const val TYPE_CUSTOM_FIELD_LIST = 6
      const val TYPE_CUSTOM_FIELD_DATE = 7
      const val TYPE_CUSTOM_FIELD_USER = 8
      const val TYPE_CUSTOM_FIELD_VERSION = 9
      const val TYPE_CUSTOM_FIELD_ATTACHMENT = 10
      const val TYPE_CUSTOM_FIELD_DEAL = 11
      const val TYPE_CUSTOM_FIELD_CONTACT = 12
      const val TYPE_RELATED_ISSUES = 13
   }

   override val itemType: Int get() {
      return viewType
   }

}
