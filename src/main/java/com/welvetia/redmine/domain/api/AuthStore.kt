package com.welvetia.redmine.domain.api

/** The credentials and server of the current account, as the REST client reads them. */
interface AuthStore {
    var apiKey: String?
    var basicToken: String?
    var url: String
}
