/*
 * Wraps IssueEditActivity for the Activity Result API: the issue id, which may be null, goes into
 * its intent, and any result code other than RESULT_OK reads as false.
 */
package com.welvetia.redmine.other.contract

import android.app.Activity
import android.content.Context
import android.content.Intent
import androidx.activity.result.contract.ActivityResultContract
import com.welvetia.redmine.view.activity.IssueEditActivity

/**
 * Opens the editor of an issue; true when it was saved.
 */
class EditIssueContract : ActivityResultContract<String?, Boolean>() {

    override fun createIntent(context: Context, input: String?): Intent =
        IssueEditActivity.createIntent(context, input)

    /**
     * The returned intent is never read; only the result code counts.
     */
    override fun parseResult(resultCode: Int, intent: Intent?): Boolean = resultCode == Activity.RESULT_OK
}
