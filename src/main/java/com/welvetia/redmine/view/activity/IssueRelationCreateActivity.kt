/*
 * Lets the user add a relation to the issue whose id arrives in the launching Intent, acting as
 * the passive view for IssueRelationEditPresenter. Taps on the relation field, the issue field,
 * the save button and the done menu item are passed to the presenter. The presenter calls back
 * through the IRelationEdit methods to fill fields, open the issue picker and finish. The
 * relation-type dialog exists only after the presenter has delivered the types through
 * showRelationsType.
 */
package com.welvetia.redmine.view.activity

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.widget.Button
import com.welvetia.redmine.R
import com.welvetia.redmine.other.contract.SelectIssueContract
import com.welvetia.redmine.other.extensions.gone
import com.welvetia.redmine.presenter.IssueRelationEditPresenter
import com.welvetia.redmine.view.dialog.SelectItemsDialog
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout

@Suppress("unused")
class IssueRelationCreateActivity : BaseActivity(), IssueRelationEditPresenter.IRelationEdit {

    /**
     * Built with this activity as its view; every user action below is routed to it, and it
     * answers through the IRelationEdit overrides.
     */
    private val presenter = IssueRelationEditPresenter(this)

    /**
     * Registered as a field initializer because the Activity Result API requires registration
     * before the activity is started; the issue picked on the returned page goes straight to
     * presenter.onSelectedIssue.
     */
    private val selectIssueContract =
        registerForActivityResult(SelectIssueContract()) {
            presenter.onSelectedIssue(it)
        }

    /**
     * Assigned only in showRelationsType, so the relation field's click handler depends on the
     * presenter having already delivered the relation types.
     */
    private lateinit var relationSelectDialog: SelectItemsDialog

    companion object {

        @JvmStatic
        fun start(context: Context, issueId: String?) {
            context.startActivity(createIntent(context, issueId))
        }

        @JvmStatic
        fun createIntent(context: Context, issueId: String?): Intent {
            return Intent(context, IssueRelationCreateActivity::class.java).apply {
                // Same key that issueId() reads and that showSuccessCreated sends back to the
                // caller.
                putExtra("bundle_issue_id", issueId)
                action = Intent.ACTION_VIEW
            }
        }
    }

    override val layoutId: Int = R.layout.activity_issue_relation_edit
    override val isHomeAsUpEnabled: Boolean = true

    //region Init

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        initListener()
        setPageTitle(R.string.issue_relation_activity_title)
        // Runs after the listeners and title are set, so presenter callbacks find the views ready.
        presenter.onCreate(savedInstanceState)
    }

    private fun initListener() {
        findViewById<TextInputEditText>(R.id.input_relation).setOnClickListener {
            // Shows the dialog built by the latest showRelationsType call.
            relationSelectDialog.show()
        }

        findViewById<TextInputEditText>(R.id.input_issue).setOnClickListener {
            presenter.onClickSelectIssue()
        }

        findViewById<Button>(R.id.btn_save).setOnClickListener {
            presenter.create()
        }
    }

    //endregion

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_activity_create_relation, menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {

            android.R.id.home -> {
                onBackPressed()
            }

            R.id.action_done -> {
                // Same action as the save button, so both entry points create the relation the
                // same way.
                presenter.create()
            }
        }
        // Handled items still fall through to the superclass call, whose value is returned.
        return super.onOptionsItemSelected(item)
    }


    override fun issueId(): String? = intent?.getStringExtra("bundle_issue_id")

    /**
     * Raw field text, possibly empty; any parsing is left to the presenter.
     */
    override fun delay(): String = findViewById<TextInputEditText>(R.id.input_delay).text.toString()

    override fun showLoading() { /*do nothing*/
    }

    override fun hideLoading() { /*do nothing*/
    }

    override fun showSubtitle(text: String) {
        supportActionBar?.subtitle = text
    }

    override fun showIssueTitle(issue: String) {
        findViewById<TextInputLayout>(R.id.input_layout_issue).editText?.setText(issue)
    }

    override fun showRelationsType(list: MutableList<String>) {
        // Rebuilt on each call as a single-choice list with nothing preselected; the callback
        // forwards only the first selected entry.
        relationSelectDialog = SelectItemsDialog(
            context = this,
            inputList = list,
            selectedItems = arrayListOf(),
            isMultiChoice = false,
            title = getString(R.string.issue_relation_choose_relation),
            action = { presenter.onSelectRelationType(it.first()) }
        )
    }

    override fun showSelectedRelation(type: String) {
        findViewById<TextInputLayout>(R.id.input_layout_relation).editText?.setText(type)
    }

    override fun showChoiceIssuePage(projectId: String) {
        selectIssueContract.launch(projectId)
    }

    override fun visibilityDelayInput(isVisible: Boolean) {
        // The input is hidden when isVisible is false, because the negated flag is passed to gone.
        findViewById<TextInputLayout>(R.id.input_layout_delay).gone(!isVisible)
    }

    override fun showSuccessCreated() {
        // Returns RESULT_OK with the same issue id, so the caller can tell which issue gained a
        // relation.
        setResult(Activity.RESULT_OK, Intent().putExtra("bundle_issue_id", issueId()))
        finish()
    }
}
