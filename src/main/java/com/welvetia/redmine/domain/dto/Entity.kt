/*
 * Shared id and name contract, with list helpers extracting each.
 */
package com.welvetia.redmine.domain.dto

interface Entity {
    fun id(): String
    fun name(): String?
}

fun List<Entity>.ids(): List<String> = map { it.id() }
/**
 * Null names become empty strings, which keeps positions aligned with ids().
 */
fun List<Entity>.names(): List<String> = map { it.name().orEmpty() }
