/*
 * Search result row whose viewType selects the issue, project or other layout in a multi-type
 * adapter.
 */
package com.welvetia.redmine.domain.vo

import com.chad.library.adapter.base.entity.MultiItemEntity

class SearchEntity(var viewType : Int, var data : Any?): MultiItemEntity {

   companion object {
      const val TYPE_ISSUE = 0
      const val TYPE_PROJECT = 1
      const val TYPE_OTHER = 2
   }

   override val itemType: Int get() {
      return viewType
   }

}
