/*
 * Event whose attachment id becomes the ViewEvent id.
 */
package com.welvetia.redmine.domain.vo

data class RemoveAttachmentEvent(val attachmentId: Long?) : ViewEvent(attachmentId)
