/*
 * Stand-in for FirebaseInstanceId and InstanceIdResult of com.google.firebase:firebase-iid 20.0.1, whose token request
 * needs Google's servers: the push token is a random id made once on this device and kept in the app's preferences,
 * handed back through a completed Task. The rest of the served firebase-iid stays (firebase-messaging's service calls
 * it); the pom leaves these two of its classes out.
 */
package com.google.firebase.iid

import android.content.Context
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.FirebaseApp
import java.util.UUID

interface InstanceIdResult {
    val token: String
}

class FirebaseInstanceId private constructor(private val context: Context) {

    /** The device's token, made on the first call. */
    val instanceId: Task<InstanceIdResult>
        get() {
            val preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
            val saved = preferences.getString(KEY_TOKEN, null)
                ?: UUID.randomUUID().toString().also { preferences.edit().putString(KEY_TOKEN, it).apply() }
            return Tasks.forResult(object : InstanceIdResult {
                override val token = saved
            })
        }

    companion object {
        private const val PREFERENCES = "com.google.firebase.iid"
        private const val KEY_TOKEN = "token"

        @JvmStatic
        fun getInstance() = FirebaseInstanceId(FirebaseApp.getInstance().applicationContext)
    }
}
