/*
 * Sealed base for view events, each with an optional id.
 */
package com.welvetia.redmine.domain.vo

sealed class ViewEvent(val id: Long?)
