/*
 * One history item with its user, notes, creation time and info text.
 */
package com.welvetia.redmine.domain.vo

import com.welvetia.redmine.domain.dto.user.User

data class History(
   var user : User? = null,
   var notes : String? = null,
   var createdOn : String? = null,
   var info : String? = null
)
