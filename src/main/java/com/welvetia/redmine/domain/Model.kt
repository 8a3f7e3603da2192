/*
 * Declares every server call the app's screens use, as RxJava streams. Reads return an Observable
 * of a parsed DTO or of a raw JsonObject or ResponseBody. Writes whose reply is not needed return
 * a Completable, which only signals success or error. Most methods share a name and parameter list
 * with a RedmineApi method, while a few take other shapes: an enum, an explicit server url, or
 * plain strings for a GraphQL search. Identifiers are plain strings, most of them nullable.
 */
package com.welvetia.redmine.domain

import com.welvetia.redmine.domain.dto.crm.checklists.ChecklistCRM
import com.welvetia.redmine.domain.dto.crm.contacts.ContactDetailCRM
import com.welvetia.redmine.domain.dto.crm.contacts.ContactsCRM
import com.welvetia.redmine.domain.dto.crm.deals.DealCategoriesDto
import com.welvetia.redmine.domain.dto.crm.deals.DealDetailDto
import com.welvetia.redmine.domain.dto.crm.deals.DealStatusDto
import com.welvetia.redmine.domain.dto.crm.deals.DealsCRM
import com.welvetia.redmine.domain.dto.custom_fields.CustomFieldsDto
import com.welvetia.redmine.domain.dto.issues.IssueCategoriesDto
import com.welvetia.redmine.domain.dto.issues.IssueDetailDto
import com.welvetia.redmine.domain.dto.issues.IssuesDto
import com.welvetia.redmine.domain.dto.issues.attachment.AttachmentDto
import com.welvetia.redmine.domain.dto.issues.priority.PriorityDto
import com.welvetia.redmine.domain.dto.issues.relations.RelationDto
import com.welvetia.redmine.domain.dto.issues.relations.RelationType
import com.welvetia.redmine.domain.dto.issues.relations.RelationsDto
import com.welvetia.redmine.domain.dto.issues.status.IssuesStatusDto
import com.welvetia.redmine.domain.dto.issues.tracker.TrackerDto
import com.welvetia.redmine.domain.dto.memberships.MembershipsDto
import com.welvetia.redmine.domain.dto.news.NewsDto
import com.welvetia.redmine.domain.dto.principals.PrincipalsDto
import com.welvetia.redmine.domain.dto.projects.ProjectDetailDto
import com.welvetia.redmine.domain.dto.projects.ProjectsDto
import com.welvetia.redmine.domain.dto.push.PushSubscribe
import com.welvetia.redmine.domain.dto.queries.CustomQueryDto
import com.welvetia.redmine.domain.dto.search.SearchDto
import com.welvetia.redmine.domain.dto.time_entry.TimeEntriesDto
import com.welvetia.redmine.domain.dto.time_entry.TimeEntryActivitiesDto
import com.welvetia.redmine.domain.dto.user.UserDto
import com.welvetia.redmine.domain.dto.versions.VersionDetail
import com.welvetia.redmine.domain.dto.versions.VersionDto
import com.welvetia.redmine.domain.dto.wiki.WikiPageDetail
import com.welvetia.redmine.domain.dto.wiki.WikiPagesDto
import com.google.gson.JsonObject
import io.reactivex.Completable
import io.reactivex.Observable
import okhttp3.RequestBody
import okhttp3.ResponseBody

/** What the app asks of the Redmine server; ModelImpl is the implementation. */
interface Model {

    /**
     * Takes the same map as RedmineApi.getIssues, which sends every entry as one query parameter
     * of issues.json.
     */
    fun getIssues(params: Map<String, String>): Observable<IssuesDto>

    /**
     * Unlike getIssues, the reply stays a raw JsonObject. RedmineApi.getIssuesJson takes the same
     * params and varargs and sends each filter as its own repeated f[] query value, so an empty
     * vararg adds no f[] at all.
     */
    fun getIssuesFilterJson(params: Map<String, String>, vararg filter: String): Observable<JsonObject>

    fun getIssueDetail(id: String?): Observable<IssueDetailDto>

    fun getIssueCreate(projectId: String, requestBody: RequestBody): Observable<IssueDetailDto>

    /**
     * Two overloads reach the same issue: this one takes form fields, the next a caller-built
     * body, and both report only whether the update succeeded.
     */
    fun getIssueEdit(id: String?, params: Map<String, String>): Completable

    fun getIssueEdit(id: String?, requestBody: RequestBody): Completable

    /**
     * The matching RedmineApi call forces a JSON content type and sends this body in a PUT on the
     * issue; Retrofit rejects a null body.
     */
    fun getIssueAttachFiles(id: String?, params: RequestBody?): Completable

    fun getIssueDeleteAttachFile(id: String?): Completable

    fun issueTrackers(): Observable<TrackerDto>

    fun issuePriorities(): Observable<PriorityDto>

    fun issueStatus(): Observable<IssuesStatusDto>

    fun getIssueVersions(projectId: String?): Observable<VersionDto>

    fun getIssueVersionDetail(versionId: String?): Observable<VersionDetail>

    fun getIssueCategories(projectId: String?): Observable<IssueCategoriesDto>

    fun getIssueCategoryDelete(id: String?): Completable

    fun getIssueCategoryCreate(id: String?, params: Map<String, String>): Completable

    fun getIssueCategoryEdit(id: String?, params: Map<String, String>): Completable

    /**
     * Only the id is passed; the matching RedmineApi call posts no fields or body to
     * issues/{id}/favorite.json.
     */
    fun getIssueFavoriteSwitch(id: String?): Completable

    fun getRelationsIssue(issueId: String?): Observable<RelationsDto>

    fun getRelation(id: String?): Observable<RelationDto>

    /**
     * relationType is an enum here, while RedmineApi.getRelationCreate takes it as a plain String
     * form field; delay is a string in both.
     */
    fun getRelationCreate(issueId: String?, issueToId: String?, relationType: RelationType, delay: String): Completable

    fun getRelationRemove(id: String?): Completable

    fun getAttachment(id: String?): Observable<AttachmentDto>

    fun addWatcher(issueId: String?, userId: String?): Completable

    fun removeWatcher(issueId: String?, userId: String?): Completable

    /**
     * Not a REST resource: RedmineApi.findWatchers posts a GraphQLQuery, and
     * GraphQLQuery.newAvailableWatchers builds one from exactly these two strings, the issue id
     * and the typed text.
     */
    fun findWatchers(issueId: String, query: String): Observable<JsonObject>

    fun getCustomQueries(params: Map<String, String>): Observable<CustomQueryDto>

    fun getTimeCreate(params: Map<String, String>): Completable

    fun getTimeReport(params: Map<String, String>): Observable<TimeEntriesDto>

    fun getTimeEntryUpdate(id: String?, params: Map<String, String>): Completable

    fun getTimeEntryDelete(id: String?): Completable

    fun timeEntryActivity(): Observable<TimeEntryActivitiesDto>

    fun getProjects(params: Map<String, String>): Observable<ProjectsDto>

    fun getProjectDetail(id: String?): Observable<ProjectDetailDto>

    fun getMembershipsForProject(id: String?, params: Map<String, String>): Observable<MembershipsDto>

    /**
     * The plain and vararg overloads of create and edit differ only in tracker ids: each vararg
     * value adds one project[tracker_ids][] form field in RedmineApi, and an empty vararg adds
     * none.
     */
    fun getProjectCreate(params: Map<String, String>): Completable

    fun getProjectEdit(id: String?, params: Map<String, String>): Completable

    fun getProjectCreate(params: Map<String, String>, vararg trackers: String): Completable

    fun getProjectEdit(id: String?, params: Map<String, String>, vararg trackers: String): Completable

    fun currentUser(): Observable<UserDto>

    fun getUser(id: String?): Observable<UserDto>

    fun getParticipants(params: Map<String, String>): Observable<PrincipalsDto>

    /**
     * Returns the raw ResponseBody rather than a DTO, as the RedmineApi login and my/api_key calls
     * do; the caller reads the body and closes it.
     */
    fun getLoginBasicAuth(url: String, login: String, password: String): Observable<ResponseBody>

    fun getLoginBasicAuth(params: Map<String, String>): Observable<ResponseBody>

    fun loginBasicAuthApiKey(): Observable<ResponseBody>

    /**
     * These take the server url explicitly, like the first getLoginBasicAuth overload, and yield
     * the user record instead of a page body.
     */
    fun getLogin(url: String, login: String, password: String): Observable<UserDto>

    fun getLoginApiKey(url: String, key: String): Observable<UserDto>

    /**
     * Named differently from RedmineApi.pushSubscribe, which posts these params as form fields to
     * push_subscriptions.json and returns the same PushSubscribe type.
     */
    fun sendPushToken(params: Map<String, String>): Observable<PushSubscribe>

    /**
     * The token becomes the path segment of push_subscriptions/{token}.json, so a null token fails
     * the call before it is sent.
     */
    fun pushUnsubscribe(token: String?): Observable<PushSubscribe>

    fun getSearch(params: Map<String, String>): Observable<SearchDto>

    fun getSearchIssueInProject(id: String?, params: Map<String, String>): Observable<SearchDto>

    fun getWikiListFromProject(identifier: String?): Observable<WikiPagesDto>

    /**
     * The page name comes first and the project identifier second, as in RedmineApi.getWikiDetail;
     * swapping two strings compiles but asks for the wrong page.
     */
    fun getWikiDetail(page_name: String?, identifier: String?): Observable<WikiPageDetail>

    /**
     * One call both creates and updates; RedmineApi sends it as a PUT on the page path with the
     * params as form fields.
     */
    fun getWikiCreateOrUpdate(page_name: String?, identifier: String?, params: Map<String, String>): Completable

    fun getContacts(params: Map<String, String>): Observable<ContactsCRM>

    fun getContactDetail(id: String?): Observable<ContactDetailCRM>

    /**
     * Unlike getDealCreate, contact creation hands back the parsed reply as ContactsCRM rather
     * than a bare Completable.
     */
    fun getContactCreate(params: RequestBody?): Observable<ContactsCRM>

    fun getContactEdit(id: String?, params: RequestBody?): Completable

    fun getContactDelete(id: String?): Completable

    fun getDeals(params: Map<String, String>): Observable<DealsCRM>

    fun getDealDetail(id: String?): Observable<DealDetailDto>

    fun getDealCreate(params: RequestBody?): Completable

    fun getDealEdit(id: String?, params: RequestBody?): Completable

    fun getDealDelete(id: String?): Completable

    fun getDealCategories(project: String?): Observable<DealCategoriesDto>

    fun getDealStatuses(project: String?): Observable<DealStatusDto>

    fun getChecklists(issue_id: String?): Observable<ChecklistCRM>

    /**
     * Creation returns the parsed ChecklistCRM reply, while update and delete only report
     * completion.
     */
    fun getChecklistsCreate(issue_id: String?, params: RequestBody?): Observable<ChecklistCRM>

    fun getChecklistsDelete(id: String?): Completable

    fun getChecklistsUpdate(check_id: String?, params: RequestBody?): Completable

    /**
     * offset and limit page the list; RedmineApi.getNews sends them as query values, e.g. offset
     * 20 with limit 10 asks for items 21 to 30.
     */
    fun getNews(projectId: String?, offset: Int, limit: Int): Observable<NewsDto>

    /**
     * Same offset and limit paging as getNews, but with no project.
     */
    fun customFields(offset: Int, limit: Int): Observable<CustomFieldsDto>
}
