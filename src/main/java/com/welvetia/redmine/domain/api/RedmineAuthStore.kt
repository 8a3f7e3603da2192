/*
 * Implements AuthStore directly over App.preference: every get and set goes to the stored
 * preference, so separate instances see the same values.
 */
package com.welvetia.redmine.domain.api

import com.welvetia.redmine.app.App

// Only one credential type is kept: setting one clears the other.
class RedmineAuthStore : AuthStore {

    override var apiKey: String?
        get() = App.preference.apiKey
        set(value) {
            App.preference.basicAuth = null
            App.preference.apiKey = value
        }

    override var basicToken: String?
        get() = App.preference.basicAuth
        set(value) {
            App.preference.apiKey = null
            App.preference.basicAuth = value
        }

    /**
     * Falls back to the same fixed address the client's Retrofit builder starts with when no URL
     * is saved.
     */
    override var url: String
        get() = App.preference.URL ?: "https://default-server.example"
        set(value) { App.preference.URL = value }
}
