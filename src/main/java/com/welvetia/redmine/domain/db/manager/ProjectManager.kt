/*
 * Keeps the current account's favourite projects as FavoriteProject rows and keeps its last-used
 * project id on the account record. Rows are looked up by project_id and account_id through
 * getItem, so createOrUpdate, remove and isFavorite act only within the current account.
 * createOrUpdate reuses a found row, so a project is stored at most once per account by this path.
 */
package com.welvetia.redmine.domain.db.manager

import com.welvetia.redmine.domain.db.FavoriteProject
import com.welvetia.redmine.domain.dto.projects.Project
import com.orm.SugarRecord

class ProjectManager{
    companion object {
        @JvmStatic
        fun createOrUpdate(project: Project){
            // An existing row for this project and account is overwritten, and otherwise a new row
            // is built, so repeated calls don't duplicate a favourite.
            val item = getItem(project.id.toString()) ?: FavoriteProject()
            // A null project id is stored as 0.
            item.projectId = project.id ?: 0
            item.identifier = project.identifier
            item.name = project.name
            // Only the parent's name is kept, and it is null when the project has no parent.
            item.parent = project.parent?.name
            item.accountId = AccountManager.currentId()

            item.save()
        }

        @JvmStatic
        fun remove(projectId: String){
            getItem(projectId)?.delete()
        }

        @JvmStatic
        fun isFavorite(projectId: String) = getItem(projectId) != null

        @JvmStatic
        fun markLastUsage(projectId: String?){
            // With no current account, nothing is recorded.
            AccountManager.getCurrent()?.apply {
                lastUsageProjectId = projectId
                save()
            }
        }

        @JvmStatic
        fun lastUsageId(): String? = AccountManager.getCurrent()?.lastUsageProjectId

        @JvmStatic
        fun getAllForAccount(): MutableList<FavoriteProject> {
            return SugarRecord.find(
                FavoriteProject::class.java,
                "account_id = ?",
                AccountManager.currentId().toString()
            ) ?: mutableListOf()
        }

        @JvmStatic
        fun itemsMap(): MutableMap<Int, FavoriteProject> {
            val result = hashMapOf<Int, FavoriteProject>()
            getAllForAccount().forEach {
                // Rows with a null projectId map to key 0, and when keys collide the later row in
                // the list wins.
                result[it.projectId ?: 0] = it
            }
            return result
        }

        private fun getItem(projectId: String): FavoriteProject? {
            // Returns the first match or null, and the account filter keeps other accounts'
            // favourites out.
            return SugarRecord.find(
                FavoriteProject::class.java,
                "project_id = ? AND account_id = ?",
                projectId,
                AccountManager.currentId().toString()
            ).firstOrNull()
        }
    }
}
