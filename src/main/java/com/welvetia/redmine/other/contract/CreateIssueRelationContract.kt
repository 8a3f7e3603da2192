package com.welvetia.redmine.other.contract

import android.app.Activity
import android.content.Context
import android.content.Intent
import androidx.activity.result.contract.ActivityResultContract
import com.welvetia.redmine.view.activity.IssueRelationCreateActivity

/**
 * Opens the new-relation form of an issue; the issue's id when a relation was created, else null.
 */
class CreateIssueRelationContract : ActivityResultContract<String?, String?>() {

    override fun createIntent(context: Context, input: String?): Intent =
        IssueRelationCreateActivity.createIntent(context, input)

    override fun parseResult(resultCode: Int, intent: Intent?): String? =
        if (resultCode == Activity.RESULT_OK) intent?.getStringExtra("bundle_issue_id") else null
}
