/*
 * Event whose timer id becomes the ViewEvent id.
 */
package com.welvetia.redmine.domain.vo

data class RefreshTimerEvent(val timerId: Long?) : ViewEvent(timerId)
