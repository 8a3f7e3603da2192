/*
 * Holds one membership record that Gson fills from JSON, linking a project to a user or group and
 * its roles.
 */
package com.welvetia.redmine.domain.dto.memberships

import com.welvetia.redmine.domain.dto.projects.Project
import com.welvetia.redmine.domain.dto.user.Role
import com.welvetia.redmine.domain.dto.user.User
import com.google.gson.annotations.SerializedName

data class Membership(
    @SerializedName("id") var id: Int? = null,
    @SerializedName("project") var project: Project? = null,
    @SerializedName("group") var group: MemberGroup? = null,
    @SerializedName("user") var user: User? = null,
    @SerializedName("roles") var roles: List<Role>? = ArrayList(),
    var isSelected : Boolean = false
)
