/*
 * Event carrying a timer id as its ViewEvent id, plus a running flag.
 */
package com.welvetia.redmine.domain.vo

data class SwitchTimerEvent(val timerId: Long?, val isRunning: Boolean) : ViewEvent(timerId)
