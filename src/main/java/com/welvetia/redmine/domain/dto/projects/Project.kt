/*
 * Holds one project as read from JSON by Gson and also serves as an expandable node in the adapter
 * library's node tree. The annotated fields carry the server data, and parent is the nested parent
 * object from that data. level, parentProject and subProjects have no annotations and hold the
 * project's place in the tree. Children are added through addChild, and the adapter reads them
 * back through childNode.
 */
package com.welvetia.redmine.domain.dto.projects

import com.chad.library.adapter.base.entity.node.BaseExpandNode
import com.chad.library.adapter.base.entity.node.BaseNode
import com.welvetia.redmine.domain.dto.issues.Tracker
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class Project : BaseExpandNode {

    @Expose
    @SerializedName("id")
    var id: Int? = null

    @Expose
    @SerializedName("name")
    var name: String? = null

    @SerializedName("is_public")
    var isPublic: Boolean? = null

    @SerializedName("is_favorite")
    var isFavorite: Boolean? = null

    @Expose
    @SerializedName("updated_on")
    var updatedOn: String? = null

    @Expose
    @SerializedName("created_on")
    var createdOn: String? = null

    @Expose
    @SerializedName("status")
    var status: Int? = null

    @Expose
    @SerializedName("description")
    var description: String? = null

    @Expose
    @SerializedName("identifier")
    var identifier: String? = null

    var level: Int = 0
    var parentProject: Project? = null
    var subProjects: MutableList<BaseNode> = mutableListOf()

    @Expose
    @SerializedName("parent")
    var parent: Project? = null

    @Expose
    @SerializedName("homepage")
    var homepage: String? = null
        private set

    @Expose
    @SerializedName("enabled_modules")
    var enabledModules: List<EnabledModule>? = null

    @Expose
    @SerializedName("trackers")
    var trackers: List<Tracker>? = null

    /**
     * Gson can create instances through this no-argument constructor and then fill the fields.
     */
    constructor() : super()

    constructor(id: Int?, name: String?) : this() {
        this.id = id
        this.name = name
    }

    /**
     * Adds childProject unless it is null or a Project with the same id is already in subProjects.
     * For example, adding id 5 twice keeps one entry, and a second child with a null id is
     * skipped.
     */
    fun addChild(childProject: Project?) {
        if (!subProjects.any { s -> s is Project && s.id == childProject?.id } && childProject != null) {
            subProjects.add(childProject)
        }
    }

    /**
     * Returns the subProjects list itself, so the adapter sees children added later through
     * addChild.
     */
    override val childNode: MutableList<BaseNode>?
        get() = subProjects
}
