/*
 * Lists the app's available languages and returns the one the user picks to the caller. The
 * adapter is filled from LanguageHelper and is given the current locale's language code. A row tap
 * puts that item's slug into the result intent, finishes the activity and records analytics
 * events. A footer button opens a translation help page in the browser.
 */
package com.welvetia.redmine.view.activity

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.Button

import androidx.recyclerview.widget.LinearLayoutManager

import com.welvetia.redmine.R
import com.welvetia.redmine.app.App
import com.welvetia.redmine.domain.dto.settings.LanguageHelper
import com.welvetia.redmine.other.Utils
import com.welvetia.redmine.other.analytics.AnalitycsTracker
import com.welvetia.redmine.other.extensions.addDivider
import com.welvetia.redmine.view.adapter.LanguageAdapter
import kotlinx.android.synthetic.main.activity_project_selected.*

class ChangeLanguageActivity : BaseActivity() {

    private var adapter = LanguageAdapter(arrayListOf())

    override val layoutId = R.layout.activity_project_selected

    override val isHomeAsUpEnabled = true

    override fun setUI(savedInstanceState: Bundle?) {
        super.setUI(savedInstanceState)
        setPageTitle(R.string.activity_change_language)

        initRecyclerView()
        createFooter()
    }

    private fun initRecyclerView() {
        val language = Utils.getCurrentLocale(this).language
        adapter.locale = language
        adapter.setNewInstance(LanguageHelper.list(this).toMutableList())
        recycler_view.addDivider()
        recycler_view.layoutManager = LinearLayoutManager(this)
        recycler_view.adapter = adapter

        adapter.setOnItemClickListener { _, _, position ->
            val item = adapter.getItem(position)
            val intent = Intent()
                    .putExtra("bundle_change_language", item.slug)
            // The caller receives only the slug under bundle_change_language, and applying the
            // language is left to whoever started this screen for a result.
            setResult(Activity.RESULT_OK, intent)
            finish()

            // Tracking comes after finish(), which only schedules the activity to close, so these
            // calls still run.
            AnalitycsTracker.trackEvent("Language: change to ${item.language}")
            App.instance.trackEvent("settings", "change_language", "Click")
        }

        // The language list is fixed, so pull-to-refresh from the shared layout is turned off.
        swipe_layout.isEnabled = false
    }

    private fun createFooter() {
        // The footer is inflated without a parent because the adapter attaches it below the last
        // language row.
        val footer = layoutInflater.inflate(R.layout.el_footer_language, null)
                .apply {
                    findViewById<Button>(R.id.btn_help_translate).setOnClickListener {
                        AnalitycsTracker.trackEvent("Language: open support link")
                        Utils.openUrlInBrowser(this@ChangeLanguageActivity, "https://translations.example/help")
                        App.instance.trackEvent("settings", "help_translate", "Click")
                    }
                }

        adapter.setFooterView(footer)
    }

    companion object {
        @JvmStatic
        fun start(context: Context) {
            // When the activity is started this way no result is delivered. The choice only
            // reaches a caller that used createIntent with startActivityForResult.
            context.startActivity(createIntent(context))
        }

        @JvmStatic
        fun createIntent(context: Context) = Intent(context, ChangeLanguageActivity::class.java)
                .apply { action = Intent.ACTION_VIEW }
    }
}
