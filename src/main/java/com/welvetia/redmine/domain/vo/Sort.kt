/*
 * List sort and grouping settings, stored as JSON under a single preference key.
 */
package com.welvetia.redmine.domain.vo

import com.welvetia.redmine.app.App
import com.google.gson.Gson

class Sort() {
   var sortField = "priority"
   var isDesc = true
   var groupField = 0
   var isGroup = false

   companion object {
      private const val PREF_SORT = "sort_params"

      fun getParams() : Sort {
         val preference = App.preference
         val gson = Gson()
         val json = preference.getString(PREF_SORT)
         // With nothing stored, the defaults apply: sort by priority, descending, no grouping.
         return if (json != null) gson.fromJson(json, Sort::class.java) else Sort()
      }

      fun saveParams(params: Sort?) : Unit {
         App.preference.putString(PREF_SORT, Gson().toJson(params))
      }
   }

}
