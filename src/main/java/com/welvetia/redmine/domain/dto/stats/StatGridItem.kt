/*
 * Mutable holder for one grid cell: two Int fields and display text.
 */
package com.welvetia.redmine.domain.dto.stats

data class StatGridItem(var icon: Int, var hint: Int, var value: String)
