/*
 * Creates a new issue category or edits an existing one, with an optional assignee chosen on a
 * separate user-picker screen. createIntent carries the project, the existing category and the
 * existing assignee as extras, and the presenter reads them through the getter methods.
 * showModeEdit and showModeCreate set the title and wire the button to editCategory or
 * createCategory. The assignee id lives in a field that is seeded from the intent, overridden by
 * saved state after recreation and replaced by the picker's result. On success the screen returns
 * RESULT_OK and closes.
 */
package com.welvetia.redmine.view.activity

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.welvetia.redmine.R
import com.welvetia.redmine.presenter.CreateIssueCategoryPresenter
import kotlinx.android.synthetic.main.activity_issue_create_category.*

class CreateCategoryActivity : BaseActivity(), CreateIssueCategoryPresenter.ICreateCategory {
    companion object {
        /**
         * Request code used to recognise the user picker's reply in onActivityResult.
         */
        private val ISSUE_ASSIGN_TO_CODE = 1

        @JvmStatic
        fun start(
            context: Context,
            projectId: String?,
            category: String?,
            categoryId: String?,
            assignTo: String?,
            assignToId: String?
        ) {
            // The result is discarded here; a caller that needs the RESULT_OK sent on success must
            // use createIntent with startActivityForResult.
            context.startActivity(
                createIntent(context, projectId, category, categoryId, assignTo, assignToId)
            )
        }

        @JvmStatic
        fun createIntent(
            context: Context,
            projectId: String?,
            category: String? = null,
            categoryId: String? = null,
            assignTo: String? = null,
            assignToId: String? = null
        ): Intent {
            val intent = Intent(context, CreateCategoryActivity::class.java)
            intent.putExtra("bundle_project_id", projectId)
            intent.putExtra("bundle_category", category)
            intent.putExtra("bundle_category_id", categoryId)
            intent.putExtra("bundle_assign_to", assignTo)
            intent.putExtra("bundle_assign_to_id", assignToId)
            intent.action = Intent.ACTION_VIEW
            return intent
        }
    }

    // The current assignee id. assignToId() returns this field rather than the extra, so the
    // presenter sees a picker choice or a restored value.
    private var assignToId: String? = null
    private val presenter = CreateIssueCategoryPresenter(this)

    override val layoutId: Int
        get() = R.layout.activity_issue_create_category

    override val isHomeAsUpEnabled: Boolean
        get() = true

    override fun setUI(savedInstanceState: Bundle?) {
        super.setUI(savedInstanceState)
        presenter.onCreate(savedInstanceState)
        // initAssignTo seeds the id from the intent first, so the saved-state check below can
        // override it after recreation.
        initAssignTo()
        // onSaveInstanceState always writes this key, even as null, so after recreation the saved
        // value replaces the intent value, including a null one.
        if (savedInstanceState?.containsKey("state_assign_to_id") == true) {
            assignToId = savedInstanceState.getString("state_assign_to_id")
        }
    }

    override fun showLoading() {
        mLoaderDialog.show()
    }

    override fun hideLoading() {
        mLoaderDialog.dismiss()
    }

    override fun showSuccessCreated() {
        setResult(Activity.RESULT_OK, Intent())
        finish()
    }

    override fun categoryId(): String? = intent.getStringExtra("bundle_category_id")

    override fun category(): String? = intent?.getStringExtra("bundle_category")

    override fun projectId(): String? = intent.getStringExtra("bundle_project_id")

    override fun assignToId(): String? = assignToId

    override fun assignToName(): String? =
        intent?.getStringExtra("bundle_assign_to")

    // Read live from the text field, so the presenter gets whatever is typed when the button is
    // pressed.
    override fun categoryName(): String = input_category.text.toString()

    override fun showInvalidCategoryName() {
    }

    override fun showModeEdit(id: String, category: String?, assignTo: String?) {
        setPageTitle(R.string.issue_detail_edit)
        // Fills the form with the existing values; later picker results overwrite the assignee
        // text.
        input_assign_to.setText(assignTo)
        input_category.setText(category)

        btn_create.setOnClickListener {
            presenter.editCategory()
        }
    }

    override fun showModeCreate() {
        setPageTitle(R.string.issue_new_category)
        btn_create.setOnClickListener {
            presenter.createCategory()
        }
    }

    override fun onDestroy() {
        // The presenter is stopped only on destroy, so it stays active while the user picker
        // covers this screen.
        presenter.onStop()
        super.onDestroy()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString("state_assign_to_id", assignToId)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == ISSUE_ASSIGN_TO_CODE && resultCode == Activity.RESULT_OK) {
            // The picker replies with parallel id and name arrays, and only the first entry is
            // used. For example, ids ["7","9"] with names ["Ann","Bo"] gives id "7" and the text
            // "Ann".
            val ids: Array<String>? = data?.getStringArrayExtra("bundle_ids")
            val names: Array<String>? = data?.getStringArrayExtra("bundle_names")
            assignToId = ids?.firstOrNull()
            input_assign_to.setText(names?.firstOrNull().toString())
        }
    }

    private fun initAssignTo() {
        assignToId = intent.getStringExtra("bundle_assign_to_id")
        input_assign_to.setOnClickListener {
            // The picker is opened for the project from this screen's intent, so only that
            // project's users are offered.
            val intent = SelectUserActivity.createIntent(
                this,
                projectId()
            )
            startActivityForResult(intent, ISSUE_ASSIGN_TO_CODE)
        }
    }
}
