/*
 * An issue status that is both read from JSON and stored by Sugar ORM per account, with a closed
 * flag that defaults to false.
 */
package com.welvetia.redmine.domain.dto.issues

import com.welvetia.redmine.domain.dto.Entity
import com.google.gson.annotations.SerializedName
import com.orm.dsl.Table
import com.orm.dsl.MultiUnique

/**
 * At most one stored row per server status id and account pair.
 */
@Table
@MultiUnique("idStatus,accountId")
class Status : Entity {
    var accountId: Long? = null

    // Local database id, assigned by the ORM
    @Transient
    var id: Long? = null
        private set

    @SerializedName("id")
    var idStatus: Int? = null

    @SerializedName("name")
    var name: String? = null

    @SerializedName("is_closed")
    var isClosed: Boolean = false

    /**
     * Gives the text "null" when idStatus is unset.
     */
    override fun id(): String {
        return idStatus.toString()
    }

    override fun name(): String? {
        return name
    }
}
