package com.welvetia.redmine.other.contract

import android.app.Activity
import android.content.Context
import android.content.Intent
import androidx.activity.result.contract.ActivityResultContract
import com.welvetia.redmine.view.activity.SelectIssueActivity

/**
 * Opens the issue picker of a project; the picked issue's id, or "" when none was picked.
 */
class SelectIssueContract : ActivityResultContract<String, String>() {

    override fun createIntent(context: Context, input: String): Intent =
        SelectIssueActivity.createIntent(context, input)

    override fun parseResult(resultCode: Int, intent: Intent?): String =
        if (resultCode == Activity.RESULT_OK) intent?.getStringExtra("bundle_issue_id") ?: "" else ""
}
