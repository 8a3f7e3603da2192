/*
 * Loads the signed-in user's profile and then pages through that user's time entries for the
 * view's date range, turning them into charts and a list of recent entries. fetchProfileData
 * resets the paging offset and the collected entries, and bumps a generation counter. fetchProfile
 * asks for the current user, starts the time report fetch and shows the avatar and the profile.
 * fetchTimeReport asks for pages of ENTRY_LIMIT entries and calls itself until totalCount entries
 * are collected, dropping any response from an older generation. showData builds the statistics
 * and the first seven report sections for the view.
 */
package com.welvetia.redmine.presenter

import android.os.Bundle

import com.welvetia.redmine.domain.api.error.ErrorRouteHelper
import com.welvetia.redmine.domain.dto.time_entry.TimeEntry
import com.welvetia.redmine.domain.dto.user.User
import com.welvetia.redmine.domain.mapper.StatsMapper
import com.welvetia.redmine.domain.mapper.TimeReportUtils
import com.welvetia.redmine.domain.vo.TimeReportSection
import com.welvetia.redmine.other.Utils
import com.welvetia.redmine.other.extensions.isEaseRedmineServer
import com.welvetia.redmine.view.BaseView

import io.reactivex.functions.Consumer

import java.util.HashMap

class ProfilePresenter(private val view: IProjects) : BasePresenter() {

  private var offsetItems = 0
  /**
   * Each refresh raises this value; every time report request keeps the value it started with, so
   * responses from an earlier refresh can be told apart and ignored.
   */
  private var fetchGeneration = 0
  /**
   * Collects the entries from every page of one refresh; it is cleared at the start of each
   * refresh.
   */
  private var timeEntryData: ArrayList<TimeEntry> = ArrayList()

  override fun onCreate(savedInstanceState: Bundle?) {
    fetchProfileData()
  }

  fun fetchProfileData() {
    offsetItems = 0
    fetchGeneration++
    timeEntryData.clear()
    fetchProfile()
  }

  private fun fetchProfile() {
    view.showLoading()
    addSubscription(api.currentUser().subscribe(Consumer {
      // The time report fetch starts as soon as the user arrives, before the profile is shown, and
      // uses the offset that was reset to 0.
      fetchTimeReport(offsetItems)

      // When isEaseRedmineServer holds, the avatar URL comes from the user record; otherwise it is
      // built from the user's mail through Gravatar. Both branches return the same user.
      val user: User? = if (this.isEaseRedmineServer()) {
        view.showAvatarUrl(it?.user?.avatarUrl)
        it?.user
      } else {
        view.showAvatarUrl(Utils.getUrlAvatarFromGravatar(it?.user?.mail))
        it?.user
      }

      view.showProfile(user!!)
    }, Consumer {
      view.hideLoading()
      ErrorRouteHelper.route(view, it)
    }))
  }

  private fun fetchTimeReport(offset: Int) {
    view.showLoading()
    val generation = fetchGeneration
    val map = HashMap<String, String>().apply {
      put("user_id", "me")
      put("from", view.fromDate())
      put("to", view.toDate())
      put("limit", "$ENTRY_LIMIT")
      put("offset", "$offset")
    }
    addSubscription(api.getTimeReport(map).subscribe(Consumer {
      // If a refresh raised the generation from 1 to 2 while a page for 1 was in flight, that page
      // is ignored and nothing is changed, not even the loading state.
      if (generation != fetchGeneration) return@Consumer
      if (offset == 0
          && it?.totalCount == 0) {
        view.showEmptyTimeReport()
      } else if (it != null) {
        when {
          // With a totalCount of 80, the single page already holds every entry, so that page is
          // shown directly.
          it.totalCount <= ENTRY_LIMIT -> {
            timeEntryData.addAll(it.timeEntries)
            showData(it.timeEntries)
          }
          else -> {
            // With a totalCount of 250, pages are requested at offsets 0, 100 and 200; after the
            // third page 250 entries are held, so showData runs. An empty page also stops the
            // loop.
            timeEntryData.addAll(it.timeEntries)
            // Keep requesting pages until every entry has been loaded
            if (it.timeEntries.isNotEmpty() && timeEntryData.size < it.totalCount) {
              offsetItems += it.timeEntries.size
              fetchTimeReport(offsetItems)
            } else {
              showData(timeEntryData)
            }
          }
        }
      }
      // This runs after every page, including the pages that go on to request the next one.
      view.hideLoading()
    }, Consumer {
      if (generation != fetchGeneration) return@Consumer
      ErrorRouteHelper.route(view, it)
      view.hideLoading()
    }))
  }

  private fun showData(list: List<TimeEntry>) {
    if (list.isEmpty()) {
      view.showEmptyTimeReport()
      return
    }
    val mapper = StatsMapper(list)
    view.showProductiveDayChartData(mapper.productivityDayOfWeek)
    view.showCurrentMonthChartData(mapper.statsByProjects)
    val t = TimeReportUtils()
    // Only the first seven converted sections are passed on to the view.
    val chunked = t.convert(list).chunked(7).first()
    view.showLastTimeEntries(
        chunked,
        t.sectionTotalTime
    )
  }

  interface IProjects : BaseView {
    fun showLoading()
    fun hideLoading()
    fun showProfile(user: User)
    fun showAvatarUrl(url: String?)
    fun fromDate(): String
    fun toDate(): String
    fun showProductiveDayChartData(data: Map<String, Float>)
    fun showCurrentMonthChartData(data: Map<String, Float>)
    fun showLastTimeEntries(items: List<TimeReportSection>, sectionTime: Map<String, Double>)
    fun showEmptyTimeReport()
  }

  companion object {
    /**
     * Used both as the limit parameter of each request and as the threshold for a response that
     * fits in one page.
     */
    private const val ENTRY_LIMIT = 100
  }
}
