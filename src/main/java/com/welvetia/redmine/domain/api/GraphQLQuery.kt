package com.welvetia.redmine.domain.api

import com.google.gson.annotations.SerializedName

/** A GraphQL request body: the query text and its variables. */
class GraphQLQuery(
    @SerializedName("query")
    val query: String,
    @SerializedName("variables")
    val variables: Map<String, String>
) {
    companion object {
        /** Users that may be added as watchers of the issue, filtered by the typed text. */
        @JvmStatic
        fun newAvailableWatchers(issueId: String, query: String) = GraphQLQuery(
            "query(\$id: ID!, \$q: String) { issue(id: \$id) { availableWatchers(q: \$q) { id name } } }",
            mapOf("id" to issueId, "q" to query)
        )
    }
}
