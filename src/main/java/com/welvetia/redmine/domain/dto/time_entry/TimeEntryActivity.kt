/*
 * Activity parsed by Gson and also stored as an ORM table, where idActivity must be unique among
 * stored rows.
 */
package com.welvetia.redmine.domain.dto.time_entry

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import com.orm.dsl.Table
import com.orm.dsl.Unique

@Table
class TimeEntryActivity {
    @SerializedName("id")
    @Expose
    @Unique
    var idActivity: Int? = null

    @SerializedName("is_default")
    @Expose
    var isDefault: Boolean = false

    @SerializedName("name")
    @Expose
    var name: String? = null

}
