/*
 * Wraps an Aztec rich-text editor around one HTML string. createIntent puts the HTML and an
 * optional title into the intent. setUI binds the visual editor, source editor and toolbar with
 * Aztec.with, loads the HTML and then starts the presenter. The toolbar's HTML button switches
 * between visual and source mode, and the Done menu item reads whichever view is active and
 * returns it as the result.
 */
package com.welvetia.redmine.view.activity

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import com.welvetia.redmine.R
import com.welvetia.redmine.other.Constants
import com.welvetia.redmine.presenter.HtmlEditorPresenter
import kotlinx.android.synthetic.main.activity_html_editor.*
import org.wordpress.aztec.Aztec
import org.wordpress.aztec.ITextFormat
import org.wordpress.aztec.toolbar.IAztecToolbarClickListener

/**
 * Edits an HTML text with the rich-text editor and its HTML source view; "Done" returns the HTML
 * under Constants.BUNDLE_HTML_TEXT.
 */
class HtmlEditorActivity : BaseActivity(), HtmlEditorPresenter.IHtmlEditor, IAztecToolbarClickListener {

    companion object {
        /**
         * A null html or title is stored as a null extra; setUI then falls back to an empty
         * document and the default title.
         */
        @JvmStatic
        fun createIntent(context: Context, html: String?, title: String? = null): Intent =
            Intent(context, HtmlEditorActivity::class.java)
                .putExtra(Constants.BUNDLE_HTML_TEXT, html)
                .putExtra("bundle_title", title)
    }

    private val presenter = HtmlEditorPresenter(this)
    /**
     * Assigned in setUI and never read again here; only the binding that Aztec.with sets up
     * matters.
     */
    private lateinit var aztec: Aztec

    override val layoutId: Int = R.layout.activity_html_editor

    override val isHomeAsUpEnabled: Boolean = true

    override fun setUI(savedInstanceState: Bundle?) {
        super.setUI(savedInstanceState)
        setPageTitle(intent.getStringExtra("bundle_title") ?: getString(R.string.html_editor_title))
        // Passing this makes the activity the toolbar's click listener, so the onToolbar callbacks
        // below receive its clicks.
        aztec = Aztec.with(input_html, input_html_source, html_formatting_bar, this)
        // An absent HTML extra loads as an empty document.
        input_html.fromHtml(intent.getStringExtra(Constants.BUNDLE_HTML_TEXT) ?: "")
        presenter.onCreate(savedInstanceState)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_html_editor, menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.action_done) {
            // Returning true consumes the click, so the base class never sees action_done.
            setResult(Activity.RESULT_OK, Intent().putExtra(Constants.BUNDLE_HTML_TEXT, html()))
            finish()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onStop() {
        presenter.onStop()
        super.onStop()
    }

    /** The source view's text while it is shown, so that edits made there are kept. */
    private fun html(): String =
        if (input_html_source.visibility == View.VISIBLE) input_html_source.text.toString() else input_html.toHtml()

    override fun showLoading() = mLoaderDialog.show()

    override fun hideLoading() = mLoaderDialog.dismiss()

    /**
     * Switches between the visual and source views; html() checks which of them is visible.
     */
    override fun onToolbarHtmlButtonClicked() = html_formatting_bar.toggleEditorMode()

    /**
     * These toolbar events need no extra handling in this activity.
     */
    override fun onToolbarCollapseButtonClicked() {}

    override fun onToolbarExpandButtonClicked() {}

    override fun onToolbarFormatButtonClicked(format: ITextFormat, isKeyboardShortcut: Boolean) {}

    override fun onToolbarHeadingButtonClicked() {}

    override fun onToolbarListButtonClicked() {}

    /**
     * Returns false: no media action is handled here.
     */
    override fun onToolbarMediaButtonClicked(): Boolean = false
}
