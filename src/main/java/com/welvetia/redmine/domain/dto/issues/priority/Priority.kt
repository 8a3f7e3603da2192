/*
 * Priority is both a Gson-mapped value and an ORM table row: idPriority holds the id read from
 * JSON, while id holds the local row id.
 */
package com.welvetia.redmine.domain.dto.issues.priority

import com.welvetia.redmine.domain.db.manager.IssuePriorityManager
import com.welvetia.redmine.domain.dto.Entity
import com.google.gson.annotations.SerializedName
import com.orm.dsl.Table
import com.orm.dsl.MultiUnique

@Table
@MultiUnique("idPriority,accountId")
class Priority : Entity {
    var accountId: Long? = null

    // Local database id, assigned by the ORM
    @Transient
    var id: Long? = null
        private set

    @SerializedName("id")
    var idPriority: Int? = null

    @SerializedName("name")
    var name: String? = null

    @SerializedName("is_default")
    var isDefault: Boolean? = false

    var color: Int = IssuePriorityManager.DEFAULT_COLOR

    /**
     * A null idPriority gives the text "null" here.
     */
    override fun id(): String {
        return idPriority.toString()
    }

    override fun name(): String? {
        return name
    }
}
