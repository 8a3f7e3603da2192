/*
 * Event whose relation id becomes the ViewEvent id.
 */
package com.welvetia.redmine.domain.vo

data class RemoveRelationEvent(val relationId: Long?) : ViewEvent(relationId)
