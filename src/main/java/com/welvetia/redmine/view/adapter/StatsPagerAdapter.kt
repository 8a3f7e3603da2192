package com.welvetia.redmine.view.adapter

import android.content.Context
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import com.welvetia.redmine.R
import com.welvetia.redmine.view.fragment.StatisticsFragment

/**
 * Pager adapter for statistics fragments
 */
class StatsPagerAdapter(
        fm: FragmentManager,
        private val context: Context
) : FragmentPagerAdapter(fm) {

    /**
     * {@inheritDoc}
     */
    override fun getItem(position: Int): Fragment {

        // Position 0 is the previous month; any other position yields the current month.
        return if (position == 0) {
            StatisticsFragment.newInstance(StatisticsFragment.TYPE_PREVIOUS_MONTH)
        } else {
            StatisticsFragment.newInstance(StatisticsFragment.TYPE_CURRENT_MONTH)
        }
    }

    /**
     * Return the title of fragment by its position
     *
     * @param position Position of fragment
     * @return The title of fragment
     */
    override fun getPageTitle(position: Int): CharSequence? {
        // stats_titles needs at least TAB_COUNT entries, ordered like getItem (previous month
        // first).
        return context.resources.getStringArray(R.array.stats_titles)[position]
    }

    /**
     * {@inheritDoc}
     */
    override fun getCount(): Int = TAB_COUNT

    companion object {
        private const val TAB_COUNT = 2
    }
}
