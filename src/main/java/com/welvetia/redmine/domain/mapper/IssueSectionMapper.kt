/*
 * Turns a flat issue list into display sections, either one section per issue in input order or
 * grouped by the project, priority, status or tracker name chosen through groupParams. When
 * grouping, each group begins with a section holding the group name, followed by its issues.
 * Issues whose group name is null or empty are left out. mPositionMap records the order in which
 * group names were first seen, and it is reset at the start of every call.
 */
package com.welvetia.redmine.domain.mapper

import com.welvetia.redmine.domain.dto.issues.Issue
import com.welvetia.redmine.domain.vo.IssueSection

class IssueSectionMapper(var isEnableGroup: Boolean = false) : BaseMapper<Any, Any>() {
    var groupParams = GROUP_BY_PROJECT
    private var mPositionMap = HashMap<String, Int>()

    /**
     * Delegates to the list overload; input that is not a List fails the cast.
     */
    override fun map(from: Any): Any {
        return map(from as List<Issue>)
    }

    fun map(from: List<Issue>): List<IssueSection> {
        mPositionMap = HashMap()
        val groupedIssues = HashMap<String, MutableList<IssueSection>>()
        val issues = mutableListOf<IssueSection>()

        from.forEach {
            if (isEnableGroup) {
                // A groupParams value outside the four grouping constants, such as GROUP_NONE,
                // matches no branch, so with grouping enabled every issue is left out.
                when (groupParams) {
                    GROUP_BY_PROJECT -> addGroupItem(groupedIssues, it, it.project?.name)
                    GROUP_BY_PRIORITY -> addGroupItem(groupedIssues, it, it.priority?.name)
                    GROUP_BY_STATUS -> addGroupItem(groupedIssues, it, it.status?.name)
                    GROUP_BY_TRACKER -> addGroupItem(groupedIssues, it, it.tracker?.name)
                }
            } else {
                issues.add(IssueSection(it))
            }
        }
        if (isEnableGroup) {
            // Inverts the name-to-position map so the groups are appended by iterating positions
            // rather than names.
            val positionMapReverse = HashMap<Int, String>()
            mPositionMap.entries.forEach {
                positionMapReverse[it.value] = it.key
            }
            positionMapReverse.entries.forEach {
                issues.addAll(groupedIssues[it.value] ?: listOf())
            }
        }
        return issues;
    }

    private fun addGroupItem(
        groupedIssues: HashMap<String, MutableList<IssueSection>>,
        it: Issue,
        groupName: String?
    ) {
        if (groupName.isNullOrEmpty()) {
            return
        }
        if (groupedIssues.containsKey(groupName)) {
            groupedIssues[groupName]?.apply { add(IssueSection(it)) }?.let {
                groupedIssues[groupName] = it
            }
        } else {
            // The position is the current map size, so the first new group gets 0, the next gets
            // 1, and so on.
            mPositionMap[groupName] = mPositionMap.size
            groupedIssues[groupName] = mutableListOf<IssueSection>().apply {
                add(IssueSection(groupName))
                add(IssueSection(it))
            }
        }
    }

    companion object {
        const val GROUP_NONE = -1
        const val GROUP_BY_PROJECT = 0
        const val GROUP_BY_PRIORITY = 1
        const val GROUP_BY_STATUS = 2
        const val GROUP_BY_TRACKER = 3
    }

}
