/*
 * Gson-mapped account record holding login, contact, language, membership and working-calendar
 * data. Two getters rewrite stored values on read: avatarUrl and name.
 */
package com.welvetia.redmine.domain.dto.user

import com.welvetia.redmine.domain.dto.memberships.Membership
import com.google.gson.annotations.SerializedName

class User {

    @SerializedName("api_key")
    var apiKey: String? = null

    /**
     * Accepts avatar_url or avatarUrl as the key; reading swaps each "/small/" for "/large/", so
     * ".../small/a.png" reads ".../large/a.png" while the field keeps the small path.
     */
    @SerializedName("avatar_url", alternate = arrayOf("avatarUrl"))
    var avatarUrl: String? = null
        get() = field?.replace("/small/", "/large/")


    @SerializedName("avatar_urls")
    var avatarUrls: AvatarUrls? = null

    @SerializedName("created_on")
    var createdOn: String? = null

    @SerializedName("firstname")
    var firstname: String? = null

    var isSelected:Boolean=false

    @SerializedName("language")
    var language: String? = null

    @SerializedName("last_login_on")
    var lastLoginOn: String? = null

    @SerializedName("lastname")
    var lastname: String? = null

    @SerializedName("login")
    var login: String? = null

    @SerializedName("mail")
    var mail: String? = null

    @SerializedName("memberships")
    var memberships: List<Membership>? = null

    @SerializedName("working_time_calendar")
    var workingTime: WorkingTime? = null


    /**
     * Id.
     */
    @SerializedName("id")
    var id: Int? = null

    /**
     * Name.
     */
    @SerializedName("name")
    var name: String? = null
        get() = if (field.isNullOrEmpty()) "${firstname ?: ""} ${lastname ?: ""}" else field

    constructor() {}

    /**
     * If name is null or empty, reading it returns first and last name joined by a space, with
     * null parts as empty, so "Ann" and null give "Ann ".
     */
    constructor(id: Int?, name: String?) {
        this.id = id
        this.name = name
    }
}
