package com.welvetia.redmine.other.analytics

import com.welvetia.redmine.app.App

/** Named app events, sent to Firebase Analytics through App.trackEvent. */
object AnalitycsTracker {

    @JvmStatic
    fun trackEvent(name: String) {
        App.instance.trackEvent(null, name, null)
    }

    @JvmStatic
    fun trackShare() {
        trackEvent("share_app")
    }
}
