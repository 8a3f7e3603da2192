/*
 * Base for the app's screens. onCreate sets the default language, enables vector drawables and
 * applies the theme before super.onCreate. It then inflates layoutId, creates the loader dialog
 * and sets up the toolbar. setUI runs last, so subclasses can use views and the action bar there.
 * Subclasses supply layoutId and isHomeAsUpEnabled. BaseView error callbacks become toasts, and an
 * unauthorized error also logs out. fragmentTransaction swaps fragments into R.id.container after
 * a delay and remembers the last tag.
 */
package com.welvetia.redmine.view.activity

import android.os.Bundle
import android.os.Handler
import android.view.MenuItem
import androidx.appcompat.app.AppCompatDelegate
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentTransaction
import com.akexorcist.localizationactivity.core.LanguageSetting
import com.akexorcist.localizationactivity.ui.LocalizationActivity
import com.welvetia.redmine.R
import com.welvetia.redmine.app.App
import com.welvetia.redmine.other.ThemeUtils
import com.welvetia.redmine.other.extensions.toast
import com.welvetia.redmine.view.BaseView
import com.welvetia.redmine.view.custom.LoaderViewDialog
import java.util.Locale

abstract class BaseActivity : LocalizationActivity(), BaseView {

	/**
	 * Created lazily on the first fragmentTransaction; Handler() uses the calling thread's looper,
	 * so that call must come from a looper thread such as the main one.
	 */
	private var mHandler: Handler? = null
	/**
	 * Tag of the fragment last committed; a request with the same tag is ignored.
	 */
	private var mCurrentFragmentTag: String = ""
	protected var mToolbar: Toolbar? = null
	/**
	 * Assigned in onCreate before setUI, so subclasses may use it from setUI onward.
	 */
	lateinit var mLoaderDialog: LoaderViewDialog

	companion object {
		init {
			//For support SVG images to android < 5.0.
			AppCompatDelegate.setCompatVectorFromResourcesEnabled(true)
		}
	}

	override fun onCreate(savedInstanceState: Bundle?) {
		LanguageSetting.setDefaultLanguage(this, Locale.getDefault())
		// For support SVG images to android < 5.0
		AppCompatDelegate.setCompatVectorFromResourcesEnabled(true)
		// Applied before super.onCreate and setContentView so the inflated views pick up the
		// theme.
		ThemeUtils.updateTheme(this)
		super.onCreate(savedInstanceState)


		setContentView(layoutId)

		mLoaderDialog = LoaderViewDialog(this)

		initToolbar()

		setUI(savedInstanceState)
	}

	/**
	 * Layout inflated in onCreate; initToolbar and fragmentTransaction look up R.id.toolbar and
	 * R.id.container in it.
	 */
	abstract val layoutId: Int

	/**
	 * When true, the title is cleared and a back arrow is shown; tapping it runs onBackPressed via
	 * onOptionsItemSelected.
	 */
	abstract val isHomeAsUpEnabled: Boolean

	/**
	 * Init other stuffs.
	 */
	open fun setUI(savedInstanceState: Bundle?) {}


	/**
	 * Set title page
	 */
	open fun setPageTitle(title: Int) {
		// Does nothing when the screen has no action bar.
		val supportActionBar = supportActionBar
		supportActionBar?.title = getString(title)
	}

	/**
	 * Set title page
	 */
	open fun setPageTitle(title: String) {
		val supportActionBar = supportActionBar
		supportActionBar?.title = title
	}

	/** The action bar's title, as setPageTitle sets it. */
	var pageTitle: CharSequence?
		get() = supportActionBar?.title
		set(title) { supportActionBar?.title = title }

	override fun onOptionsItemSelected(item: MenuItem): Boolean {
		return when (item.itemId) {
			// The Up arrow behaves like the back button instead of navigating to a parent screen.
			android.R.id.home -> {
				onBackPressed()
				true
			}
			else -> super.onOptionsItemSelected(item)
		}
	}

	/////////////////////////// ERROR HANDLERS SECTION ///////////////////////////

	override fun showError(error: String) {
		toast(error)
	}

	override fun noInternetConnection() {
		toast(R.string.error_no_internet_connection)
	}

	override fun errorUnauthorized() {
		toast(R.string.error_authentication)
		// After the toast, the session is ended through App.
		App.getLogout(this)
	}

	override fun errorInternalServer() {
		toast(R.string.error_internal_server_error)
	}

	override fun errorNotFound() {
		toast(R.string.error_not_found)
	}

	override fun errorBadRequest() {
		toast(R.string.error_bad_request)
	}

	override fun errorForbidden() {
		toast(R.string.error_forbidden)
	}
	/////////////////////////// END SECTION //////////////////////////////////////

	/**
	 * Replaces the container content with the given fragment after a short delay,
	 * unless the fragment with the same tag is already shown.
	 *
	 * @param fragment the new fragment to display
	 * @param tag      the fragment tag
	 */
	fun fragmentTransaction(fragment: Fragment?, tag: String) {
		if (mHandler == null)
			mHandler = Handler()
		// A null fragment is ignored, and so is a tag equal to the last committed one.
		if (fragment != null && tag != mCurrentFragmentTag) {
			// Runs 200 ms later on the handler; commitNowAllowingStateLoss commits at once and
			// does not throw if state was already saved, at the cost of possibly losing it.
			mHandler?.postDelayed({
				mCurrentFragmentTag = tag
				supportFragmentManager.beginTransaction()
					.replace(R.id.container, fragment, tag)
					.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out)
					.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
					.commitNowAllowingStateLoss()
			}, 200)

		}
	}


	private fun initToolbar() {
		mToolbar = findViewById(R.id.toolbar)
		setSupportActionBar(findViewById(R.id.toolbar))
		if (isHomeAsUpEnabled) {
			if (supportActionBar != null) {
				// The title is cleared so no default label shows until setPageTitle is called.
				supportActionBar?.title = ""
				supportActionBar?.setDisplayHomeAsUpEnabled(true)
				supportActionBar?.setHomeAsUpIndicator(R.drawable.ic_back)
			}
		}

	}

}
