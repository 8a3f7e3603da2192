/*
 * Stores login, server, account, widget and timer values in a private preferences file named by
 * APP_PREFERENCE. It also reads and writes a few toggles in the app's default shared preferences,
 * under keys taken from string resources. Construction opens the private file and a single editor.
 * Every private-file setter and put method writes through that editor and calls commit, so each
 * change reaches disk before the call returns. Readers fall back to fixed defaults when a key was
 * never written.
 */
package com.welvetia.redmine.other

import android.content.Context
import android.content.SharedPreferences
import android.preference.PreferenceManager

import com.welvetia.redmine.R

class AppPreference(private val mContext: Context) {

    /**
     * These strings are the names under which values sit on disk, so changing one makes values
     * saved under the old name unreadable.
     */
    companion object {
        const val APP_PREFERENCE = "app_pref"
        const val PREF_IS_LOGINED = "pref_is_logined"
        const val PREF_URL = "pref_url"
        const val PREF_API_KEY = "pref_api_key"
        const val PREF_CURRENT_ACCOUNT_ID = "pref_current_account_id"
        const val PREF_BASIC_AUTH = "pref_basic_auth"
        const val PREF_LAUNCH_APP_TIME = "pref_launch_app_counter"
        const val PREF_WIDGET_ISSUES_JSON = "pref_witget_issues_json"

        const val PREF_USER_ID = "pref_user_id"
        const val PREF_USER_NAME = "pref_user_name"

        const val PREF_TERM_SERVICE = "pref_term_service"
        const val PREF_PRIVACY_POLICY = "pref_privacy_policy"

        const val PREF_PUSH_TOKEN = "pref_push_token"
        const val PREF_IS_SENDED_PUSH_TOKEN = "pref_is_sended_push_token"

        const val PREF_APP_THEME = "pref_app_theme"

        const val PREF_RUNNING_TIMER_ID = "pref_running_timer_id"

        const val PREF_BASIC_AUTH_TOKEN = "pref_basic_auth_token"
        const val PREF_USING_SSL = "pref_basic_ssl"

        const val PREF_IS_USED_CUSTOM_CERT = "pref_is_used_custom_cert"
        const val PREF_CERT_TYPE = "pref_cert_type"
        const val PREF_CERT_FILE_PATH = "pref_cert_file_path"
        const val PREF_CERT_PASSWORD = "pref_cert_password"

    }

    var sharedPreferences: SharedPreferences? = null
        private set
    /**
     * One editor is created once and reused by every private-file writer; each writer commits
     * right after its put, so no change is left pending.
     */
    private var mEditor: SharedPreferences.Editor? = null

    init {
        init()
    }

    private fun init() {
        sharedPreferences = mContext.getSharedPreferences(APP_PREFERENCE, Context.MODE_PRIVATE)
        mEditor = sharedPreferences?.edit()
    }

    var logined: Boolean
        get() = sharedPreferences!!.getBoolean(PREF_IS_LOGINED, false)
        set(logined) {
            mEditor!!.putBoolean(PREF_IS_LOGINED, logined)
            mEditor!!.commit()
        }

    /**
     * Null is stored as -1, and a missing key also reads back as -1, so after set(null) the getter
     * returns -1 rather than null.
     */
    var runningTimerId: Long?
        get() = sharedPreferences?.getLong(PREF_RUNNING_TIMER_ID, -1)
        set(id) {
            mEditor?.putLong(PREF_RUNNING_TIMER_ID, id ?: -1)
            mEditor?.commit()
        }

    /**
     * The stored text is kept as written and only the read adds a trailing slash: a saved "abc"
     * comes back as "abc/", "abc/" stays unchanged, and a missing value stays null.
     */
    var URL: String?
        get() {
            var url = sharedPreferences!!.getString(PREF_URL, null)
            if (url != null && !url.endsWith("/")) {
                url += "/"
            }
            return url
        }
        set(url) {
            mEditor!!.putString(PREF_URL, url)
            mEditor!!.commit()
        }

    /**
     * Reads 0 when no user id was saved; accountId below uses the same 0 default.
     */
    var userId: Int
        get() = sharedPreferences!!.getInt(PREF_USER_ID, 0)
        set(id) {
            mEditor!!.putInt(PREF_USER_ID, id)
            mEditor!!.commit()
        }

    var accountId: Long
        get() = sharedPreferences!!.getLong(PREF_CURRENT_ACCOUNT_ID, 0)
        set(id) {
            mEditor!!.putLong(PREF_CURRENT_ACCOUNT_ID, id)
            mEditor!!.commit()
        }

    var apiKey: String?
        get() = sharedPreferences!!.getString(PREF_API_KEY, null)
        set(key) {
            mEditor!!.putString(PREF_API_KEY, key)
            mEditor!!.commit()
        }

    var basicAuth: String?
        get() = sharedPreferences!!.getString(PREF_BASIC_AUTH, null)
        set(token) {
            mEditor!!.putString(PREF_BASIC_AUTH, token)
            mEditor!!.commit()
        }

    var launchAppCount: Int
        get() = sharedPreferences!!.getInt(PREF_LAUNCH_APP_TIME, 0)
        set(count) {
            mEditor!!.putInt(PREF_LAUNCH_APP_TIME, count)
            mEditor!!.commit()
        }

    /**
     * Reads the current count through launchAppCount and writes count + 1, so an unset count of 0
     * becomes 1 after the first call.
     */
    fun addLaunchAppCount() {
        val count = launchAppCount
        mEditor!!.putInt(PREF_LAUNCH_APP_TIME, count + 1)
        mEditor!!.commit()
    }

    var widgetIssuesJson: String?
        get() = sharedPreferences!!.getString(PREF_WIDGET_ISSUES_JSON, null)
        set(json) {
            mEditor!!.putString(PREF_WIDGET_ISSUES_JSON, json)
            mEditor!!.commit()
        }

    /**
     * This reader and setHideProject both use the key_show_closed_project resource key, so the
     * value set there is what this returns; it is false when unset.
     */
    fun showHideProject(): Boolean {
        return PreferenceManager.getDefaultSharedPreferences(mContext).getBoolean(mContext.getString(R.string.key_show_closed_project), false)
    }

    fun setHideProject(available: Boolean) {
        // apply returns before the write reaches disk, unlike the commit used for the private
        // file, but readers in this process see the new value at once.
        PreferenceManager.getDefaultSharedPreferences(mContext).edit().putBoolean(mContext.getString(R.string.key_show_closed_project), available).apply()
    }

    /**
     * Pairs with showPluginContact through key_plugin_contact; setPluginDeal and showPluginDeal
     * pair the same way on key_plugin_deal.
     */
    fun setPluginContact(available: Boolean) {
        PreferenceManager.getDefaultSharedPreferences(mContext).edit().putBoolean(mContext.getString(R.string.key_plugin_contact), available).apply()
    }

    fun showPluginContact(): Boolean {
        return PreferenceManager.getDefaultSharedPreferences(mContext).getBoolean(mContext.getString(R.string.key_plugin_contact), false)
    }

    fun showPluginDeal(): Boolean {
        return PreferenceManager.getDefaultSharedPreferences(mContext).getBoolean(mContext.getString(R.string.key_plugin_deal), false)
    }

    fun setPluginDeal(available: Boolean) {
        PreferenceManager.getDefaultSharedPreferences(mContext).edit().putBoolean(mContext.getString(R.string.key_plugin_deal), available).apply()
    }

    fun showFirstNewComment(): Boolean {
        return PreferenceManager.getDefaultSharedPreferences(mContext).getBoolean(mContext.getString(R.string.key_comments_sort), false)
    }

    fun showIssueCreateByMe(): Boolean {
        return PreferenceManager.getDefaultSharedPreferences(mContext).getBoolean(mContext.getString(R.string.key_my_task), false)
    }

    fun showChecklistPlugin(): Boolean {
        return PreferenceManager.getDefaultSharedPreferences(mContext).getBoolean(mContext.getString(R.string.key_plugin_checklist), false)
    }

    /**
     * A null key is ignored; a null value removes the entry.
     */
    fun putString(key: String?, value: String?) {
        if (key != null) {
            mEditor!!.putString(key, value)
            mEditor!!.commit()
        }
    }

    fun getString(key: String?): String? {
        var string: String? = null
        if (key != null) {
            string = sharedPreferences!!.getString(key, null)
        }
        return string
    }

    /**
     * A null key returns null, not def; def applies only when the key is valid but absent, so
     * getString(null, "x") gives null while getString("missing", "x") gives "x".
     */
    fun getString(key: String?, def: String?): String? {
        var string: String? = null
        if (key != null) {
            string = sharedPreferences!!.getString(key, def)
        }
        return string
    }

    fun putBoolean(key: String?, value: Boolean) {
        if (key != null) {
            mEditor!!.putBoolean(key, value)
            mEditor!!.commit()
        }
    }

    /**
     * A null key and a missing key both yield false, so the result cannot tell them apart.
     */
    fun getBoolean(key: String?): Boolean {
        var value = false
        if (key != null) {
            value = sharedPreferences!!.getBoolean(key, false)
        }
        return value
    }

    fun putInt(key: String?, value: Int) {
        if (key != null) {
            mEditor!!.putInt(key, value)
            mEditor!!.commit()
        }
    }

    fun getInt(key: String?): Int {
        var value = 0
        if (key != null) {
            value = sharedPreferences!!.getInt(key, 0)
        }
        return value
    }
}
