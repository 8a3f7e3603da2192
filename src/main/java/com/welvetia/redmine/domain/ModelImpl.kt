/*
 * Adapts each remote operation of RedmineApi to the app's Model interface, mostly by forwarding
 * the arguments unchanged and composing the returned stream with a shared scheduler transformer.
 * Reads come back as Observables of DTOs or raw JsonObject, while writes that return no body come
 * back as Completables. The only state is the current api client. Three login methods swap it for
 * a client built from a server url and credentials, and every later call on this instance goes
 * through that client. The companion transformers subscribe and dispose on the IO scheduler and
 * deliver results on the Android main thread.
 */
package com.welvetia.redmine.domain

import com.welvetia.redmine.domain.api.GraphQLQuery
import com.welvetia.redmine.domain.api.RedmineApi
import com.welvetia.redmine.domain.api.RedmineApiClient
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
import io.reactivex.CompletableTransformer
import io.reactivex.Observable
import io.reactivex.ObservableTransformer
import io.reactivex.SingleTransformer
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import java.util.Locale
import okhttp3.RequestBody
import okhttp3.ResponseBody

/**
 * Each method reads the api field at the moment it is called. A stream obtained before a login
 * therefore keeps the client it was built from, and only calls made afterwards use the new one.
 */
class ModelImpl : Model {

    // Replaced by the login methods with a client built for the given credentials
    private var api: RedmineApi = RedmineApiClient.api()

    /**
     * The map passes straight through. The generic apply() takes its type argument from the
     * receiver, here IssuesDto, so no explicit type is needed at the call site.
     */
    override fun getIssues(params: Map<String, String>): Observable<IssuesDto> {
        return api.getIssues(params).compose(apply())
    }

    /**
     * The spread operator is needed because the api parameter is itself a vararg. With no filters,
     * an empty array is forwarded. The result stays an untyped JsonObject instead of IssuesDto, so
     * the caller reads the fields it asked for.
     */
    override fun getIssuesFilterJson(params: Map<String, String>, vararg filter: String): Observable<JsonObject> {
        return api.getIssuesJson(params, *filter).compose(apply())
    }

    /**
     * A null id is forwarded as is; this class adds no check of its own.
     */
    override fun getIssueDetail(id: String?): Observable<IssueDetailDto> {
        return api.getIssueDetail(id).compose(apply())
    }

    /**
     * Create takes a prebuilt RequestBody, so the caller chooses the encoding. The created issue
     * comes back as an IssueDetailDto.
     */
    override fun getIssueCreate(projectId: String, requestBody: RequestBody): Observable<IssueDetailDto> {
        return api.getIssueCreate(projectId, requestBody).compose(apply())
    }

    /**
     * Two overloads edit an issue: this one with a string map, the next with a RequestBody. Both
     * complete without a value, so a caller that needs the updated issue has to fetch it again,
     * for example with getIssueDetail.
     */
    override fun getIssueEdit(id: String?, params: Map<String, String>): Completable {
        return api.getIssueEdit(id, params).compose(applyCompletable())
    }

    override fun getIssueEdit(id: String?, requestBody: RequestBody): Completable {
        return api.getIssueEdit(id, requestBody).compose(applyCompletable())
    }

    /**
     * The RequestBody may be null and is passed through unchanged.
     */
    override fun getIssueAttachFiles(id: String?, params: RequestBody?): Completable {
        return api.getIssueAttachFiles(id, params).compose(applyCompletable())
    }

    override fun getIssueDeleteAttachFile(id: String?): Completable {
        return api.getIssueDeleteAttachFile(id).compose(applyCompletable())
    }

    /**
     * Lookup lists such as trackers, priorities and statuses take no arguments. They are requested
     * again on each call, since nothing is cached here.
     */
    override fun issueTrackers(): Observable<TrackerDto> {
        return api.issueTrackers().compose(apply())
    }

    override fun issuePriorities(): Observable<PriorityDto> {
        return api.issuePriorities().compose(apply())
    }

    override fun issueStatus(): Observable<IssuesStatusDto> {
        return api.issueStatus().compose(apply())
    }

    override fun getIssueVersions(projectId: String?): Observable<VersionDto> {
        return api.getIssueVersions(projectId).compose(apply())
    }

    override fun getIssueVersionDetail(versionId: String?): Observable<VersionDetail> {
        return api.getIssueVersionDetail(versionId).compose(apply())
    }

    override fun getIssueCategories(projectId: String?): Observable<IssueCategoriesDto> {
        return api.getIssueCategories(projectId).compose(apply())
    }

    override fun getIssueCategoryDelete(id: String?): Completable {
        return api.getIssueCategoryDelete(id).compose(applyCompletable())
    }

    override fun getIssueCategoryCreate(id: String?, params: Map<String, String>): Completable {
        return api.getIssueCategoryCreate(id, params).compose(applyCompletable())
    }

    override fun getIssueCategoryEdit(id: String?, params: Map<String, String>): Completable {
        return api.getIssueCategoryEdit(id, params).compose(applyCompletable())
    }

    override fun getIssueFavoriteSwitch(id: String?): Completable {
        return api.getIssueFavoriteSwitch(id).compose(applyCompletable())
    }

    override fun getRelationsIssue(issueId: String?): Observable<RelationsDto> {
        return api.getRelationsIssue(issueId).compose(apply())
    }

    override fun getRelation(id: String?): Observable<RelationDto> {
        return api.getRelation(id).compose(apply())
    }

    /**
     * The relation type is sent as its enum constant name in lower case, so renaming a constant
     * changes the value sent. The conversion uses locale-neutral rules.
     */
    override fun getRelationCreate(issueId: String?, issueToId: String?, relationType: RelationType, delay: String): Completable {
        return api.getRelationCreate(issueId, issueToId, relationType.name.lowercase(Locale.ROOT), delay).compose(applyCompletable())
    }

    override fun getRelationRemove(id: String?): Completable {
        return api.getRelationRemove(id).compose(applyCompletable())
    }

    override fun getAttachment(id: String?): Observable<AttachmentDto> {
        return api.getAttachment(id).compose(apply())
    }

    override fun addWatcher(issueId: String?, userId: String?): Completable {
        return api.addWatcher(issueId, userId).compose(applyCompletable())
    }

    override fun removeWatcher(issueId: String?, userId: String?): Completable {
        return api.removeWatcher(issueId, userId).compose(applyCompletable())
    }

    /**
     * Unlike the other reads, this one builds a GraphQL request from issueId and the search text
     * with GraphQLQuery and hands it to the api. The answer is left as a JsonObject for the caller
     * to pick apart.
     */
    override fun findWatchers(issueId: String, query: String): Observable<JsonObject> {
        return api.findWatchers(GraphQLQuery.newAvailableWatchers(issueId, query)).compose(apply())
    }

    override fun getCustomQueries(params: Map<String, String>): Observable<CustomQueryDto> {
        return api.getCustomQueries(params).compose(apply())
    }

    override fun getTimeCreate(params: Map<String, String>): Completable {
        return api.getTimeCreate(params).compose(applyCompletable())
    }

    override fun getTimeReport(params: Map<String, String>): Observable<TimeEntriesDto> {
        return api.getTimeReport(params).compose(apply())
    }

    override fun getTimeEntryUpdate(id: String?, params: Map<String, String>): Completable {
        return api.getTimeEntryUpdate(id, params).compose(applyCompletable())
    }

    override fun getTimeEntryDelete(id: String?): Completable {
        return api.getTimeEntryDelete(id).compose(applyCompletable())
    }

    override fun timeEntryActivity(): Observable<TimeEntryActivitiesDto> {
        return api.timeEntryActivity().compose(apply())
    }

    override fun getProjects(params: Map<String, String>): Observable<ProjectsDto> {
        return api.getProjects(params).compose(apply())
    }

    override fun getProjectDetail(id: String?): Observable<ProjectDetailDto> {
        return api.getProjectDetail(id).compose(apply())
    }

    override fun getMembershipsForProject(id: String?, params: Map<String, String>): Observable<MembershipsDto> {
        return api.getMembershipsForProject(id, params).compose(apply())
    }

    override fun getProjectCreate(params: Map<String, String>): Completable {
        return api.getProjectCreate(params).compose(applyCompletable())
    }

    override fun getProjectEdit(id: String?, params: Map<String, String>): Completable {
        return api.getProjectEdit(id, params).compose(applyCompletable())
    }

    /**
     * These overloads of create and edit take trackers and spread them into the api's vararg. The
     * versions above without trackers call separate api methods.
     */
    override fun getProjectCreate(params: Map<String, String>, vararg trackers: String): Completable {
        return api.getProjectCreate(params, *trackers).compose(applyCompletable())
    }

    override fun getProjectEdit(id: String?, params: Map<String, String>, vararg trackers: String): Completable {
        return api.getProjectEdit(id, params, *trackers).compose(applyCompletable())
    }

    override fun currentUser(): Observable<UserDto> {
        return api.currentUser().compose(apply())
    }

    override fun getUser(id: String?): Observable<UserDto> {
        return api.getUser(id).compose(apply())
    }

    override fun getParticipants(params: Map<String, String>): Observable<PrincipalsDto> {
        return api.getParticipants(params).compose(apply())
    }

    /**
     * The new client is assigned before the request is built, at call time rather than on
     * subscription. The swap therefore stays in effect even if the returned stream is never
     * subscribed or fails, and every later call carries these credentials.
     */
    override fun getLoginBasicAuth(url: String, login: String, password: String): Observable<ResponseBody> {
        api = RedmineApiClient.api(login, password, url)
        return api.loginBasicAuth().compose(apply())
    }

    /**
     * Unlike the overload above, this one keeps the current client and sends the credentials
     * inside the parameter map.
     */
    override fun getLoginBasicAuth(params: Map<String, String>): Observable<ResponseBody> {
        return api.getLoginBasicAuth(params).compose(apply())
    }

    /**
     * Sends through the current client, which is the default one unless a login method has
     * replaced it.
     */
    override fun loginBasicAuthApiKey(): Observable<ResponseBody> {
        return api.loginBasicAuthApiKey().compose(apply())
    }

    /**
     * Makes the same client swap as getLoginBasicAuth, but checks the credentials by fetching the
     * current user, so success yields a UserDto.
     */
    override fun getLogin(url: String, login: String, password: String): Observable<UserDto> {
        api = RedmineApiClient.api(login, password, url)
        return api.currentUser().compose(apply())
    }

    /**
     * Builds the client from an api key instead of a login and password. The factory's argument
     * order here is key then url, while the three-argument form takes login, password, url.
     */
    override fun getLoginApiKey(url: String, key: String): Observable<UserDto> {
        api = RedmineApiClient.api(key, url)
        return api.currentUser().compose(apply())
    }

    /**
     * The public name differs from the api method it calls. The map goes through unchanged and the
     * result comes back as PushSubscribe.
     */
    override fun sendPushToken(params: Map<String, String>): Observable<PushSubscribe> {
        return api.pushSubscribe(params).compose(apply())
    }

    /**
     * A null token is forwarded unchanged.
     */
    override fun pushUnsubscribe(token: String?): Observable<PushSubscribe> {
        return api.pushUnsubscribe(token).compose(apply())
    }

    override fun getSearch(params: Map<String, String>): Observable<SearchDto> {
        return api.getSearch(params).compose(apply())
    }

    override fun getSearchIssueInProject(id: String?, params: Map<String, String>): Observable<SearchDto> {
        return api.getSearchIssueInProject(id, params).compose(apply())
    }

    override fun getWikiListFromProject(identifier: String?): Observable<WikiPagesDto> {
        return api.getWikiListFromProject(identifier).compose(apply())
    }

    /**
     * The page name comes first and the project identifier second, in the same order as the api
     * method.
     */
    override fun getWikiDetail(page_name: String?, identifier: String?): Observable<WikiPageDetail> {
        return api.getWikiDetail(page_name, identifier).compose(apply())
    }

    override fun getWikiCreateOrUpdate(page_name: String?, identifier: String?, params: Map<String, String>): Completable {
        return api.getWikiCreateOrUpdate(page_name, identifier, params).compose(applyCompletable())
    }

    override fun getContacts(params: Map<String, String>): Observable<ContactsCRM> {
        return api.getContacts(params).compose(apply())
    }

    override fun getContactDetail(id: String?): Observable<ContactDetailCRM> {
        return api.getContactDetail(id).compose(apply())
    }

    /**
     * Unlike the edit and delete calls, contact create returns an Observable, so the caller
     * receives the ContactsCRM response.
     */
    override fun getContactCreate(params: RequestBody?): Observable<ContactsCRM> {
        return api.getContactCreate(params).compose(apply())
    }

    override fun getContactEdit(id: String?, params: RequestBody?): Completable {
        return api.getContactEdit(id, params).compose(applyCompletable())
    }

    override fun getContactDelete(id: String?): Completable {
        return api.getContactDelete(id).compose(applyCompletable())
    }

    override fun getDeals(params: Map<String, String>): Observable<DealsCRM> {
        return api.getDeals(params).compose(apply())
    }

    override fun getDealDetail(id: String?): Observable<DealDetailDto> {
        return api.getDealDetail(id).compose(apply())
    }

    override fun getDealCreate(params: RequestBody?): Completable {
        return api.getDealCreate(params).compose(applyCompletable())
    }

    override fun getDealEdit(id: String?, params: RequestBody?): Completable {
        return api.getDealEdit(id, params).compose(applyCompletable())
    }

    override fun getDealDelete(id: String?): Completable {
        return api.getDealDelete(id).compose(applyCompletable())
    }

    override fun getDealCategories(project: String?): Observable<DealCategoriesDto> {
        return api.getDealCategories(project).compose(apply())
    }

    override fun getDealStatuses(project: String?): Observable<DealStatusDto> {
        return api.getDealStatuses(project).compose(apply())
    }

    override fun getChecklists(issue_id: String?): Observable<ChecklistCRM> {
        return api.getChecklists(issue_id).compose(apply())
    }

    /**
     * Checklist create also returns the ChecklistCRM response, while update and delete only
     * complete.
     */
    override fun getChecklistsCreate(issue_id: String?, params: RequestBody?): Observable<ChecklistCRM> {
        return api.getChecklistsCreate(issue_id, params).compose(apply())
    }

    override fun getChecklistsDelete(id: String?): Completable {
        return api.getChecklistsDelete(id).compose(applyCompletable())
    }

    override fun getChecklistsUpdate(check_id: String?, params: RequestBody?): Completable {
        return api.getChecklistsUpdate(check_id, params).compose(applyCompletable())
    }

    /**
     * Offset and limit are passed through unchecked, so paging is the caller's job; for example,
     * offset 25 with limit 25 asks for the second block of 25 items.
     */
    override fun getNews(projectId: String?, offset: Int, limit: Int): Observable<NewsDto> {
        return api.getNews(projectId, offset, limit).compose(apply())
    }

    override fun customFields(offset: Int, limit: Int): Observable<CustomFieldsDto> {
        return api.customFields(offset,limit).compose(apply())
    }

    /**
     * Kept in the companion so other classes can reuse the same scheduler setup for their own
     * streams without an instance of ModelImpl.
     */
    companion object {

        /**
         * subscribeOn(io) runs the subscription off the main thread. observeOn(main) delivers
         * onNext, onError and onComplete on the UI thread, so subscribers may touch views.
         * unsubscribeOn(io) runs disposal upstream on IO rather than on the thread that disposes.
         * Because observeOn only affects what comes after it, operators a caller adds after
         * compose also run on the main thread.
         */
        fun <T> apply(): ObservableTransformer<T, T> {
            return ObservableTransformer { observable ->
                observable.subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .unsubscribeOn(Schedulers.io())
            }
        }

        /**
         * Applies the same three scheduler steps to Single streams. None of the methods in this
         * class return a Single.
         */
        fun <T> applySingle(): SingleTransformer<T, T> {
            return SingleTransformer { observable ->
                observable.subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .unsubscribeOn(Schedulers.io())
            }
        }

        /**
         * Applies the same setup to Completable streams. The only signals are onComplete and
         * onError, and both are delivered on the main thread.
         */
        fun applyCompletable(): CompletableTransformer {
            return CompletableTransformer { observable ->
                observable.subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .unsubscribeOn(Schedulers.io())
            }
        }
    }
}
