package com.welvetia.redmine.domain.db.manager

import com.welvetia.redmine.app.App
import com.welvetia.redmine.domain.db.Account
import com.welvetia.redmine.domain.dto.user.User
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.orm.SugarRecord

/** The stored accounts; the current one's id is kept in the app preferences. */
object AccountManager {

    @JvmStatic
    fun currentId(): Long = App.preference.accountId

    @JvmStatic
    fun setCurrentId(id: Long) {
        App.preference.accountId = id
    }

    @JvmStatic
    fun getCurrent(): Account? = SugarRecord.findById(Account::class.java, currentId())

    @JvmStatic
    fun getAll(): List<Account>? = SugarRecord.listAll(Account::class.java)

    @JvmStatic
    fun count(): Long = SugarRecord.count<Account>(Account::class.java)

    /** Saves the logged-in user with the server and credential; returns the new row id. */
    @JvmStatic
    fun create(user: User, url: String, basicToken: String?): Long {
        return Account().apply {
            userId = user.id
            name = user.name
            mail = user.mail
            avatarUrl = user.avatarUrl
            key = user.apiKey
            basicAuthKey = basicToken
            this.url = url
        }.save()
    }

    @JvmStatic
    fun remove(id: Long) {
        SugarRecord.findById(Account::class.java, id)?.delete()
    }

    @JvmStatic
    fun avatarUrl(account: Account): String? = account.avatarUrl

    /** Which projects send push notifications to this account: project id to on/off. */
    @JvmStatic
    fun getNotificationProjectMap(account: Account): Map<Int, Boolean> =
        account.notificationProjects?.let {
            Gson().fromJson<Map<Int, Boolean>>(it, object : TypeToken<Map<Int, Boolean>>() {}.type)
        } ?: mapOf()

    /** Keeps the map of project id to on/off in the form that getNotificationProjectMap reads. */
    @JvmStatic
    fun setNotificationProjectMap(account: Account, map: Map<Int?, Boolean>) {
        account.notificationProjects = Gson().toJson(map)
        account.save()
    }
}
