/*
 * Parses a JSON issues response with Gson into the issue list and total count, using an empty list
 * and zero when either is absent.
 */
package com.welvetia.redmine.domain.mapper

import com.welvetia.redmine.domain.dto.issues.Issue
import com.welvetia.redmine.domain.dto.issues.IssuesDto
import com.google.gson.Gson
import com.google.gson.JsonObject

class IssuesMapper : BaseMapper<JsonObject, Pair<List<Issue>, Int>>() {
    override fun map(from: JsonObject): Pair<List<Issue>, Int> {
        val wrapper = Gson().fromJson(from, IssuesDto::class.java)
        return Pair(wrapper.issues ?: mutableListOf(), wrapper.totalCount ?: 0)
    }
}
