/*
 * Wraps the list found under the JSON key users; a missing key leaves it null.
 */
package com.welvetia.redmine.domain.dto.principals

import com.welvetia.redmine.domain.vo.Person
import com.google.gson.annotations.SerializedName

data class PrincipalsDto (
    @SerializedName("users") var users: List<Person>?
)
