/*
 * Lists the formats a custom field can declare. Each constant is bound by SerializedName to its
 * JSON string, so Gson reads and writes that string instead of the constant name.
 */
package com.welvetia.redmine.domain.dto.custom_fields

import com.google.gson.annotations.SerializedName

/**
 * Under Gson's enum handling, a JSON format string that matches none of these annotations
 * deserializes to null.
 */
enum class FieldFormat {
    @SerializedName("bool")
    BOOLEAN,

    @SerializedName("date")
    DATE,

    @SerializedName("float")
    FLOAT,

    @SerializedName("int")
    INTEGER,

    @SerializedName("link")
    LINK,

    @SerializedName("list")
    LIST,

    @SerializedName("text")
    TEXT,

    @SerializedName("string")
    STRING,

    @SerializedName("user")
    USER,

    @SerializedName("version")
    VERSION,

    @SerializedName("attachment")
    ATTACHMENT,

    @SerializedName("contact")
    CONTACT,

    @SerializedName("company")
    COMPANY,

    @SerializedName("deal")
    DEAL,

    @SerializedName("email")
    EMAIL,

    @SerializedName("country_select")
    COUNTRY_SELECT,

    @SerializedName("amount")
    AMOUNT,

    @SerializedName("autoincrement")
    AUTOINCREMENT,

    /**
     * Here the JSON string differs from the constant name, so renaming the constant must keep this
     * annotation.
     */
    @SerializedName("easy_computed_token")
    EASY_COMPUTED,

    @SerializedName("flag")
    FLAG,

    @SerializedName("enumeration")
    ENUMERATION,

    @SerializedName("dependent_list")
    DEPENDENT_LIST,

    @SerializedName("easy_percent")
    EASY_PERCENT,

    @SerializedName("easy_google_map_address")
    EASY_GOOGLE_MAP_ADDRESS,

    @SerializedName("value_tree")
    VALUE_TREE,

}
