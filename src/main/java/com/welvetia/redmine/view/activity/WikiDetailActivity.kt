/*
 * Shows one wiki page, edits it, or creates a new page, depending on the "bundle_wiki_page" extra:
 * an empty or missing value means create mode. The presenter reads projectIdentifier, wikiPage and
 * wikiText from this view and calls back with showWikiDetail, showTitle and the success and
 * loading methods. A tap on the text field hands the current text to HtmlEditorActivity, and its
 * OK result replaces the field's text. A save after a create closes the screen. A save after an
 * update keeps it open, and both set RESULT_OK so the list screen reloads.
 */
package com.welvetia.redmine.view.activity

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.widget.EditText
import androidx.activity.result.contract.ActivityResultContracts
import com.welvetia.redmine.R
import com.welvetia.redmine.domain.dto.wiki.WikiPage
import com.welvetia.redmine.other.Constants
import com.welvetia.redmine.other.extensions.toast
import com.welvetia.redmine.presenter.WikiDetailPresenter

/**
 * One wiki page: its text, edited in the HTML editor and saved from the menu. Without a page name it creates a
 * page under the name typed in.
 */
class WikiDetailActivity : BaseActivity(), WikiDetailPresenter.IWikiDetail {

    override val layoutId: Int = R.layout.activity_wiki_detail

    override val isHomeAsUpEnabled: Boolean = true

    private val presenter = WikiDetailPresenter(this)

    /**
     * This is registered as a field initializer because registerForActivityResult has to be called
     * before the activity is started. A cancelled editor leaves the text unchanged.
     */
    private val htmlEditor = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        if (it.resultCode == Activity.RESULT_OK) textInput().setText(it.data?.getStringExtra(Constants.BUNDLE_HTML_TEXT))
    }

    override fun setUI(savedInstanceState: Bundle?) {
        super.setUI(savedInstanceState)
        // Only a new page can be named. An existing page keeps the name it arrived with.
        nameInput().isEnabled = isModeCreate()
        // In create mode this sets "", so the name field starts blank.
        nameInput().setText(wikiPage())
        textInput().setOnClickListener {
            // The page name goes along with the text, presumably for the editor's use.
            htmlEditor.launch(HtmlEditorActivity.createIntent(this, textInput().text.toString(), nameInput().text.toString()))
        }
        presenter.onCreate(savedInstanceState)
    }

    override fun onDestroy() {
        // The presenter is stopped in onDestroy, not in onStop, so a save still in progress
        // survives a trip to the HTML editor.
        presenter.onStop()
        super.onDestroy()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_wiki_detail, menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.action_save) {
            // In create mode the typed name is trimmed first, so "  Home " becomes "Home". In edit
            // mode the name from the extra is used.
            presenter.createOrUpdateWikiPage(if (isModeCreate()) nameInput().text.toString().trim() else wikiPage())
        }
        return super.onOptionsItemSelected(item)
    }

    private fun nameInput() = findViewById<EditText>(R.id.input_wiki_name)

    private fun textInput() = findViewById<EditText>(R.id.input_wiki_text)

    override fun projectIdentifier(): String = intent.getStringExtra("bundle_project_id") ?: ""

    override fun wikiPage(): String = intent.getStringExtra("bundle_wiki_page") ?: ""

    /**
     * The same rule WikiActivity relies on when it passes a null page for the add action.
     */
    override fun isModeCreate(): Boolean = wikiPage().isEmpty()

    override fun wikiText(): String? = textInput().text.toString()

    override fun showWikiDetail(wiki: WikiPage?) {
        textInput().setText(wiki?.text)
    }

    override fun showTitle(title: String?) {
        setPageTitle(title ?: "")
    }

    override fun showSuccessCreate() {
        toast(R.string.wiki_success_created)
        // The result is set before finish so that WikiActivity receives RESULT_OK and reloads.
        setResult(Activity.RESULT_OK)
        finish()
    }

    override fun showSuccessUpdate() {
        toast(R.string.wiki_success_updated)
        // The screen stays open. The result is already OK, so returning later still reloads the
        // list.
        setResult(Activity.RESULT_OK)
    }

    override fun showLoading() = mLoaderDialog.show()

    override fun hideLoading() = mLoaderDialog.dismiss()

    companion object {
        @JvmStatic
        fun createIntent(context: Context, projectIdentifier: String?, page: String?): Intent =
            Intent(context, WikiDetailActivity::class.java)
                .putExtra("bundle_project_id", projectIdentifier)
                .putExtra("bundle_wiki_page", page)
    }
}
