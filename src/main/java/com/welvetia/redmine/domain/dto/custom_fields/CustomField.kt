/*
 * Describes one custom field definition as exchanged in JSON through Gson: its format, validation
 * limits, flags, value and the projects, trackers and roles it applies to. Every property is a
 * mutable var with an initial value, so Gson fills only the keys present and leaves the rest null
 * or at their defaults.
 */
package com.welvetia.redmine.domain.dto.custom_fields

import com.welvetia.redmine.domain.dto.issues.Tracker
import com.welvetia.redmine.domain.dto.user.Role
import com.welvetia.redmine.domain.dto.projects.Project
import com.google.gson.annotations.SerializedName

class CustomField {
    @SerializedName("id")
    var id: Int? = null

    @SerializedName("name")
    var name: String? = null

    /**
     * Gson parses this through FieldFormat's annotated strings, so a format string that enum does
     * not list leaves this null.
     */
    @SerializedName("field_format")
    var fieldFormat: FieldFormat? = null

    @SerializedName("regexp")
    var regexp: String? = null

    @SerializedName("min_length")
    var minLength: Int? = null

    @SerializedName("max_length")
    var maxLength: Int? = null

    @SerializedName("multiple")
    var multiple: Boolean? = null

    @SerializedName("is_primary")
    var isPrimary: Boolean? = null

    @SerializedName("default_value")
    var defaultValue: String? = null

    @SerializedName("non_editable")
    var nonEditable: Boolean? = null

    @SerializedName("editable")
    var editable: Boolean? = null

    @SerializedName("visible")
    var visible: Boolean? = null

    @SerializedName("show_on_more_form")
    var showOnMoreForm: Boolean? = null

    @SerializedName("non_deletable")
    var nonDeletable: Boolean? = null

    /**
     * Typed Any so Gson keeps the JSON shape as sent, giving a string, Double, list or map.
     */
    @SerializedName("value")
    var value: Any? = null

    @SerializedName("easy_external_id")
    var easyExternalId: Any? = null

    @SerializedName("searchable")
    var searchable: Boolean? = null

    @SerializedName("customized_type")
    var customizedType: String? = null

    @SerializedName("internal_name")
    var internalName: String? = null

    @SerializedName("is_required")
    var isRequired: Boolean? = null

    @SerializedName("is_filter")
    var isFilter: Boolean? = null

    @SerializedName("position")
    var position: Int? = null

    @SerializedName("show_empty")
    var showEmpty: Boolean? = null

    /**
     * Starts as an empty list so it is non-null when the key is absent, and its elements stay
     * untyped, either strings or maps depending on the JSON.
     */
    @SerializedName("possible_values")
    var possibleValues: List<Any> = ArrayList()

    @SerializedName("is_for_all")
    var isForAll: Boolean? = null

    @SerializedName("unit")
    var unit: String? = null

    /**
     * Stays ISSUE when the JSON has no type key.
     */
    @SerializedName("type")
    var type: Type = Type.ISSUE

    @SerializedName("easy_computed_token")
    var easyComputedToken: String? = null

    @SerializedName("show_on_list")
    var showOnList: Boolean? = null

    @SerializedName("projects")
    var projects: List<Project> = ArrayList()

    @SerializedName("trackers")
    var trackers: List<Tracker>? = null

    @SerializedName("roles")
    var roles: List<Role>? = null

    /**
     * This property has no annotation, so Gson binds it to the key data.
     */
    var data: Any? = null
}
