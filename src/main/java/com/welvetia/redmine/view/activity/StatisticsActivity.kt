/*
 * Shows statistics in tabbed pages and offers menu actions on them. setUI sets the title and binds
 * a StatsPagerAdapter to the view pager, then links the tab layout to it. The options menu comes
 * from menu_activity_export_to_file; its items open the export screen and the daily report, and
 * the home button acts as back.
 */
package com.welvetia.redmine.view.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import com.welvetia.redmine.R
import com.welvetia.redmine.view.adapter.StatsPagerAdapter
import kotlinx.android.synthetic.main.activity_statistics.*

class StatisticsActivity : BaseActivity() {

    override val layoutId: Int
        get() = R.layout.activity_statistics

    override val isHomeAsUpEnabled: Boolean
        get() = true

    private lateinit var pagerAdapter: StatsPagerAdapter

    companion object {
        @JvmStatic
        fun createIntent(context: Context):Intent {
            val intent = Intent(context, StatisticsActivity::class.java)
            intent.action = Intent.ACTION_VIEW
            return intent
        }
        @JvmStatic
        fun start(context: Context){
            val intent = createIntent(context)
            context.startActivity(intent)
        }
    }

    override fun setUI(savedInstanceState: Bundle?) {
        setPageTitle(R.string.activity_statistics)
        initViewPager()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                // Home behaves like the back button, returning to whichever screen opened this
                // one.
                onBackPressed()
                return true
            }
            R.id.action_export_to_file -> {
                ExportStatsToFileActivity.start(this)
                return true
            }
            R.id.action_daily_report -> {
                ReportActivity.start(this)
                return true
            }
        }
        // Items not handled here fall through to the base class.
        return super.onOptionsItemSelected(item)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_activity_export_to_file, menu)
        return super.onCreateOptionsMenu(menu)
    }

    private fun initViewPager() {
        // The adapter gets the support fragment manager to host the page fragments.
        pagerAdapter = StatsPagerAdapter(supportFragmentManager,this)
        viewPager.adapter = pagerAdapter
        // Tabs are filled from the pager adapter's page titles and kept in step with the selected
        // page.
        tabLayout.setupWithViewPager(viewPager)
    }
}
