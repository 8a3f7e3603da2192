package com.welvetia.redmine.domain.dto.issues

import com.welvetia.redmine.domain.dto.Entity
import com.google.gson.annotations.SerializedName
import com.orm.dsl.Table
import com.orm.dsl.Ignore
import com.orm.dsl.MultiUnique

@Table
@MultiUnique("idTracker,accountId")
class Tracker : Entity {
    var accountId: Long? = null

    // Local database id, assigned by the ORM
    @Transient
    var id: Long? = null
        private set

    @SerializedName("id")
    var idTracker: Int? = null

    @SerializedName("name")
    var name: String? = null

    // Not kept on the device: it is never read back, and Sugar cannot save a tracker without it.
    @field:Ignore
    @SerializedName("default_status")
    var defaultStatus: Status? = null

    override fun id(): String {
        return idTracker.toString()
    }

    override fun name(): String? {
        return name
    }
}
