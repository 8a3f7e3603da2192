/*
 * Shows the user's timers in a swipeable list and hands every user action to TimersPresenter,
 * which answers through the ITimers callbacks implemented here. setUI first lets the presenter
 * restore state, then builds the list and the add button. The list reloads on each resume and on
 * every RefreshTimerEvent that arrives between onStart and onStop, since the EventBus registration
 * is tied to those two callbacks. Row clicks open TimerDetailActivity, child-view clicks toggle a
 * timer, and swipes delete one. Start and stop requests from the presenter go back out as
 * SwitchTimerEvent posts on the default EventBus.
 */
package com.welvetia.redmine.view.fragment

import android.graphics.Canvas
import android.os.Bundle
import android.view.View
import android.widget.Button
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.chad.library.adapter.base.listener.OnItemSwipeListener
import com.welvetia.redmine.R
import com.welvetia.redmine.app.App
import com.welvetia.redmine.domain.db.TimerIssue
import com.welvetia.redmine.domain.vo.RefreshTimerEvent
import com.welvetia.redmine.domain.vo.SwitchTimerEvent
import com.welvetia.redmine.other.extensions.addDivider
import com.welvetia.redmine.other.extensions.drawSwipeIcon
import com.welvetia.redmine.presenter.TimersPresenter
import com.welvetia.redmine.view.activity.TimerDetailActivity
import com.welvetia.redmine.view.adapter.TimerAdapter
import com.welvetia.redmine.view.custom.EmptyViewsHelper
import com.welvetia.redmine.view.custom.StatefulRecyclerView
import com.github.clans.fab.FloatingActionButton
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class TimersFragment : BaseFragment(), TimersPresenter.ITimers {
    /**
     * Built together with the fragment and given this fragment as its view, so its callbacks land
     * in the methods below.
     */
    private val presenter: TimersPresenter = TimersPresenter(this)
    /**
     * Only an initial instance; initRecyclerView replaces it, and nothing set on this one carries
     * over to the replacement.
     */
    private var adapter = TimerAdapter(ArrayList())

    override val layoutId = R.layout.fragment_dashboard

    override fun setUI(savedInstanceState: Bundle?) {
        // Runs before initRecyclerView, so the presenter receives the saved state before any list
        // callbacks are wired.
        presenter.onCreate(savedInstanceState)

        initRecyclerView()

        requireView().findViewById<FloatingActionButton>(R.id.action_add).setOnClickListener {
            App.instance.trackEvent("timer", "create_timer", "Click")

            // Passing null instead of an id opens the detail screen without an existing timer,
            // unlike the row click, which passes the timer's id.
            TimerDetailActivity.start(requireContext(), null)
        }
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, so the list is reloaded when the user returns from
        // TimerDetailActivity.
        presenter.onRefresh()
    }

    /**
     * Delivered on the main thread because the refresh ends in adapter updates; it only arrives
     * while registered, between onStart and onStop.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(event: RefreshTimerEvent) {
        presenter.onRefresh()
    }

    override fun onStart() {
        super.onStart()
        EventBus.getDefault().register(this)
    }

    override fun onStop() {
        super.onStop()
        EventBus.getDefault().unregister(this)
    }

    override fun showTimers(list: MutableList<TimerIssue>) {
        // Gives the adapter its own copy, so later changes to the presenter's list do not alter
        // the displayed rows directly.
        adapter.setNewInstance(list.toMutableList())
    }

    override fun showEmptyList() {
        adapter.setNewInstance(ArrayList())
        val emptyView = EmptyViewsHelper.getEmptyView(
                activity, R.drawable.ic_empty_timer,
                getString(R.string.empty_timer_title), getString(R.string.empty_timer_description)
        )
        val refresh = emptyView.findViewById<Button>(R.id.refresh)
        // The refresh button is hidden because pull-to-refresh is switched off in
        // initRecyclerView; reloads come from onResume and events instead.
        refresh.visibility = View.GONE
        adapter.setEmptyView(emptyView)
    }

    override fun stopTimer(timerId: Long) {
        // false marks a stop request; startTimer sends the same event type with true.
        EventBus.getDefault().post(SwitchTimerEvent(timerId, false))
    }

    override fun startTimer(timerId: Long) {
        EventBus.getDefault().post(SwitchTimerEvent(timerId, true))
    }

    private fun initRecyclerView() {
        // Disables pull-to-refresh while keeping the layout.
        requireView().findViewById<SwipeRefreshLayout>(R.id.swipe_layout).isEnabled = false

        adapter = TimerAdapter(ArrayList())
        val recyclerView = requireView().findViewById<StatefulRecyclerView>(R.id.recycler_view)
        recyclerView.addDivider()
        recyclerView.layoutManager = LinearLayoutManager(activity)
        recyclerView.adapter = adapter
        adapter.setOnItemClickListener { _, _, position ->
            val timerIssue: TimerIssue = adapter.getItem(position) as TimerIssue
            TimerDetailActivity.start(requireContext(), timerIssue.id)
        }
        // Only the adapter position is passed; the presenter's switchTimer works out which timer
        // it refers to.
        adapter.setOnItemChildClickListener { _, _, position ->
            presenter.switchTimer(position)
        }

        // Swipes are allowed only toward the end edge; dragging is switched off, so the list
        // cannot be reordered.
        adapter.draggableModule.itemTouchHelperCallback.setSwipeMoveFlags(ItemTouchHelper.END)
        adapter.draggableModule.isSwipeEnabled = true
        adapter.draggableModule.isDragEnabled = false

        adapter.draggableModule.setOnItemSwipeListener(object : OnItemSwipeListener {
            // Stays -1 until the first swipe starts.
            var swipePosition = -1

            override fun onItemSwipeStart(viewHolder: RecyclerView.ViewHolder, pos: Int) {
                swipePosition = pos
            }

            override fun clearView(viewHolder: RecyclerView.ViewHolder, pos: Int) {}

            override fun onItemSwiped(viewHolder: RecyclerView.ViewHolder, pos: Int) {
                // Removes the row at the position recorded when the swipe started, not the pos
                // passed to this callback.
                presenter.removeItem(swipePosition)
            }

            override fun onItemSwipeMoving(
                    canvas: Canvas,
                    holder: RecyclerView.ViewHolder,
                    dX: Float,
                    dY: Float,
                    isCurrentlyActive: Boolean
            ) {
                // Redrawn on every movement frame of the swipe, whatever dX is, painting the
                // delete icon behind the row.
                canvas.drawSwipeIcon(
                        R.drawable.ic_delete_sweep, android.R.color.black, R.color.color_tag_red, holder.itemView)
            }
        })

    }

    companion object {

        @JvmStatic
        fun newInstance(): TimersFragment {
            return TimersFragment()
        }
    }
}
