/*
 * Flattens time entries into list rows, adding a date header row each time an entry's date
 * changes, and adds each entry's hours to a per-date total that sectionTotalTime exposes.
 */
package com.welvetia.redmine.domain.mapper

import com.welvetia.redmine.domain.dto.time_entry.TimeEntry
import com.welvetia.redmine.domain.vo.TimeReportSection

class TimeReportUtils() {
   /**
    * Hours summed per header date; convert never clears it, so totals from earlier calls stay.
    */
   private val mSectionTime = mutableMapOf<String, Double>()

   fun convert(entries: List<TimeEntry>): MutableList<TimeReportSection> {
      val result = ArrayList<TimeReportSection>()

      var lastDate = "date"

      entries.forEach {
         // Entries must come grouped by date: dates 1, 1, 2 give header 1, entry, entry, header 2,
         // entry; a null spentOn or hours throws.
         if (!it.spentOn!!.contains(lastDate)) {
            result.add(TimeReportSection(it.spentOn!!))
            lastDate = it.spentOn!!
            result.add(TimeReportSection(it))
         } else {
            result.add(TimeReportSection(it))
         }

         addTime(lastDate, it.hours!!)
      }

      return result
   }

   val sectionTotalTime: Map<String, Double> get() {
      return mSectionTime
   }

   private fun addTime(date: String, time: Double) {
      if (mSectionTime.containsKey(date)) {
         mSectionTime[date] = mSectionTime[date]!!.plus(time)
      } else {
         mSectionTime[date] = time
      }
   }

}
