/*
 * Shows the about screen. BaseActivity inflates activity_abouts and then calls setUI, which sets
 * the title and fills in the version label and the developer row. Tapping that row records the
 * event with two trackers and then opens a web page in the browser.
 */
package com.welvetia.redmine.view.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.LinearLayout
import android.widget.TextView
import com.welvetia.redmine.R
import com.welvetia.redmine.app.App
import com.welvetia.redmine.other.Utils
import com.welvetia.redmine.other.analytics.AnalitycsTracker

class AboutsActivity : BaseActivity() {

	override val layoutId = R.layout.activity_abouts
	override val isHomeAsUpEnabled = true

	companion object {

		@JvmStatic
		fun createIntent(context: Context): Intent {
			val intent = Intent(context, AboutsActivity::class.java)
			intent.action = Intent.ACTION_VIEW
			return intent
		}

		@JvmStatic
		fun start(context: Context) {
			context.startActivity(createIntent(context))
		}
	}

	override fun setUI(savedInstanceState: Bundle?) {
		super.setUI(savedInstanceState)

		setPageTitle(R.string.activity_abouts)

		initAppInfo()
	}

	private fun initAppInfo() {
		val tvVersion: TextView = findViewById(R.id.version)
		// The version gets a "v" prefix, so a version string "1.2" is shown as "v1.2".
		tvVersion.text = "v${Utils.getAppVersion(this)}"
		findViewById<LinearLayout>(R.id.ll_developer).setOnClickListener {
			AnalitycsTracker.trackEvent("Abouts: open developer.example link")
			App.instance.trackEvent("abouts", "open_www.developer.example", "Open")
			Utils.openUrlInBrowser(this, "https://www.developer.example")
		}
	}

}
