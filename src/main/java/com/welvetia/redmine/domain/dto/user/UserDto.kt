/*
 * Gson wrapper whose "user" key holds a single user.
 */
package com.welvetia.redmine.domain.dto.user

import com.google.gson.annotations.SerializedName

data class UserDto(
    @SerializedName("user")
    var user: User? = null
)
