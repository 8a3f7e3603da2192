package com.welvetia.redmine.view

/** A screen that the REST errors are routed to (ErrorRouteHelper). */
interface BaseView {
    fun showError(error: String)

    fun noInternetConnection()

    fun errorBadRequest()

    fun errorUnauthorized()

    fun errorForbidden()

    fun errorNotFound()

    fun errorInternalServer()
}
