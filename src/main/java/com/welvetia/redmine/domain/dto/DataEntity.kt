package com.welvetia.redmine.domain.dto

/** A plain id and name pair, for lists built in code. */
class DataEntity(private val id: String, private val name: String) : Entity {
    override fun id(): String = id
    override fun name(): String = name
}
