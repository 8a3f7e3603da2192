/*
 * Gson model of a Redmine version: id, name, description, status, due date, sharing mode, owning
 * project, and creation and update times. Every field is nullable, so a missing key leaves it
 * null.
 */
package com.welvetia.redmine.domain.dto.versions

import com.welvetia.redmine.domain.dto.projects.Project
import com.google.gson.annotations.SerializedName

class Version {
    @SerializedName("id")
    var id: Int? = null

    @SerializedName("name")
    var name: String? = null

    @SerializedName("description")
    var description: String? = null

    @SerializedName("status")
    var status: VersionStatus? = null

    @SerializedName("due_date")
    var dueDate: String? = null

    @SerializedName("sharing")
    var sharing: String? = null

    /**
     * The owning project comes as a nested object, not an id.
     */
    @SerializedName("project")
    var project: Project? = null

    @SerializedName("created_on")
    var createdOn: String? = null

    @SerializedName("updated_on")
    var updatedOn: String? = null
}
