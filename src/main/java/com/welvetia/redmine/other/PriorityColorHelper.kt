/*
 * Extension functions on a nullable list of Priority that assign and read per-priority colors.
 * mapDefaultColor writes a color from a fixed table keyed by idPriority into each item. colors
 * builds an id-to-color map, falling back to that same table when every item still holds
 * IssuePriorityManager.DEFAULT_COLOR, and hasOnlyDefaultColor tests that same all-default
 * condition.
 */
package com.welvetia.redmine.other

import android.graphics.Color
import com.welvetia.redmine.domain.db.manager.IssuePriorityManager
import com.welvetia.redmine.domain.dto.issues.priority.Priority

/**
 * A new map is built on each call, so callers may change the result; ids outside 3 to 7 have no
 * entry.
 */
private fun getDefaultColors(): HashMap<Int, Int> {
    return hashMapOf(
        3 to Color.parseColor("#616161"),
        4 to Color.parseColor("#33b679"),
        5 to Color.parseColor("#f6bf26"),
        6 to Color.parseColor("#f4511e"),
        7 to Color.parseColor("#d50000")
    )
}

fun List<Priority>?.mapDefaultColor(): List<Priority> {
    if (this.isNullOrEmpty()) {
        return emptyList()
    }

    // Changes the items in place and returns the same list; a null idPriority is looked up as 0,
    // which has no table entry, so it gets DEFAULT_COLOR, as does an id of 8.
    forEach { priority ->
        priority.color = getDefaultColors()[priority.idPriority ?: 0] ?: IssuePriorityManager.DEFAULT_COLOR
    }

    return this
}

fun List<Priority>?.colors(): Map<Int, Int> {
    if (this.isNullOrEmpty()) {
        return emptyMap()
    }

    var colors = HashMap<Int, Int>()

    val count = count { it.color == IssuePriorityManager.DEFAULT_COLOR }
    // The table is used only when every item is at DEFAULT_COLOR; if even one differs, the list's
    // own colors are kept, duplicate ids keep the last item's color and null ids share key 0.
    if (count != size) {
        forEach { priority ->
            colors[priority.idPriority ?: 0] = priority.color
        }
    } else {
        colors = getDefaultColors()
    }

    return colors
}

fun List<Priority>?.hasOnlyDefaultColor(): Boolean {
    if (this.isNullOrEmpty()) {
        return false
    }

    // A null or empty list gives false here, while colors() returns an empty map for it.
    return count { it.color == IssuePriorityManager.DEFAULT_COLOR } == size
}
