/*
 * Both public functions share one generic sort that copies the entries into a LinkedHashMap in
 * value order, so iterating the result follows that order.
 */
package com.welvetia.redmine.other

/** Maps re-ordered by their values, for the statistics charts. */
object MapUtil {

    @JvmStatic
    fun sortByComparator(map: Map<String, Float>, ascending: Boolean): Map<String, Float> = sort(map, ascending)

    @JvmStatic
    fun sortByComparator1(map: Map<Int, Float>, ascending: Boolean): Map<Int, Float> = sort(map, ascending)

    private fun <K> sort(map: Map<K, Float>, ascending: Boolean): Map<K, Float> {
        // The sort is stable, so equal values keep their input order. For example, {a=2, b=1, c=1}
        // ascending gives b, c, a.
        val entries = if (ascending) map.entries.sortedBy { it.value } else map.entries.sortedByDescending { it.value }
        return entries.associateTo(LinkedHashMap()) { it.key to it.value }
    }
}
