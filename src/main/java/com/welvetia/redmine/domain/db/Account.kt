package com.welvetia.redmine.domain.db

import com.orm.SugarRecord

/** A server login kept on the device; several may exist, one is current (AccountManager). */
class Account : SugarRecord() {
    var userId: Int? = null
    var name: String? = null
    var mail: String? = null
    var avatarUrl: String? = null
    var url: String? = null
    /** The API key, for accounts that log in with one. */
    var key: String? = null
    var basicAuthKey: String? = null
    var lastUsageProjectId: String? = null
    var pushMessageHost: String? = null
    var pushMessageUserId: Int? = null
    /** Project id to push on/off, as JSON. */
    var notificationProjects: String? = null
}
