/*
 * Lists the timers stored for the current account and lets the user start, stop or delete one by
 * its list position. Each action reads the list fetched last and then reloads it from
 * TimerManager, so positions refer to the list most recently shown.
 */
package com.welvetia.redmine.presenter

import com.welvetia.redmine.domain.db.TimerIssue
import com.welvetia.redmine.domain.db.manager.TimerManager
import com.welvetia.redmine.view.BaseView

class TimersPresenter(private val view: TimersPresenter.ITimers) : BasePresenter() {

    interface ITimers : BaseView {
        fun showTimers(list: MutableList<TimerIssue>)
        fun startTimer(id: Long)
        fun stopTimer(id: Long)

        fun showEmptyList()
    }

    private var list: MutableList<TimerIssue> = mutableListOf()

    fun onRefresh() {
        fetchTimers()
    }

    fun removeItem(position: Int) {
        // A position past the end of the list is ignored.
        if (list.lastIndex < position) return

        val item = list[position]

        // A running timer is stopped through the view before its record is removed.
        if (TimerManager.isRunning(item.id))
            view.stopTimer(item.id)

        TimerManager.remove(item)
        fetchTimers()
    }

    fun switchTimer(position: Int) {
        if (position <= list.lastIndex) {
            val timer = list[position]
            // A running timer is stopped and a stopped one is started, both through the view,
            // before the list is reloaded.
            if (TimerManager.isRunning(timer.id)) {
                view.stopTimer(timer.id)
            } else {
                view.startTimer(timer.id)
            }
            fetchTimers()
        }
    }

    private fun fetchTimers() {

        list = TimerManager.getAllForAccount().toMutableList()

        if (list.isEmpty()) view.showEmptyList() else view.showTimers(list)
    }

    companion object {
        private const val TAG = "PreviewPresenter"
    }
}
