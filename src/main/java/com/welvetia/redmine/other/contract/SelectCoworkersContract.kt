package com.welvetia.redmine.other.contract

import android.app.Activity
import android.content.Context
import android.content.Intent
import androidx.activity.result.contract.ActivityResultContract
import com.welvetia.redmine.view.activity.CoworkersActivity

/**
 * Opens the watchers picker of an issue (issue id, project id); the chosen user ids, or null when
 * cancelled.
 */
class SelectCoworkersContract : ActivityResultContract<Pair<String?, String?>, IntArray?>() {

    override fun createIntent(context: Context, input: Pair<String?, String?>): Intent =
        CoworkersActivity.createIntent(context, input.first, input.second)

    override fun parseResult(resultCode: Int, intent: Intent?): IntArray? {
        if (resultCode != Activity.RESULT_OK) return null
        val ids = intent?.getStringArrayExtra("bundle_ids") ?: return null
        return ids.mapNotNull { it.toIntOrNull() }.toIntArray()
    }
}
