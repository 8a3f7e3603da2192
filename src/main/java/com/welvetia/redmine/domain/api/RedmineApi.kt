/*
 * Retrofit turns each method into an HTTP request: @Path fills placeholders, @Query and @QueryMap
 * add query values, @FormUrlEncoded methods send @Field and @FieldMap entries as form data, and
 * @Body methods send a caller-built RequestBody. Because no path starts with "/", a base URL
 * ending in "/redmine/" keeps that segment, giving ".../redmine/issues.json". Reads return
 * Observables of parsed DTOs or raw bodies; writes whose reply is unused return Completable. No
 * method takes credentials.
 */
package com.welvetia.redmine.domain.api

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
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.Field
import retrofit2.http.FieldMap
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.Headers
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path
import retrofit2.http.Query
import retrofit2.http.QueryMap

/** The Redmine REST API (paths relative to the server's URL), plus the CRM, checklist and push plugins. */
interface RedmineApi {

    /**
     * Every map entry becomes one query parameter; a map holds each key once, so repeated f[]
     * values need the vararg form below.
     */
    @GET("issues.json")
    fun getIssues(@QueryMap params: Map<String, String>): Observable<IssuesDto>

    /**
     * Each vararg value becomes its own f[] query parameter, so two filter names give two f[]
     * entries, and the reply is kept as an untyped JsonObject.
     */
    @GET("issues.json")
    fun getIssuesJson(@QueryMap params: Map<String, String>, @Query("f[]") vararg filter: String): Observable<JsonObject>

    /**
     * The include list is fixed in the path, so every detail fetch also asks for children,
     * attachments, relations, journals and watchers.
     */
    @GET("issues/{id}.json?include=children,attachments,relations,journals,watchers")
    fun getIssueDetail(@Path("id") id: String?): Observable<IssueDetailDto>

    /**
     * The issue is created in the project named by the path, and the reply is parsed into the
     * created issue's detail.
     */
    @POST("projects/{project_id}/issues.json")
    fun getIssueCreate(@Path("project_id") projectId: String, @Body body: RequestBody): Observable<IssueDetailDto>

    /**
     * Same endpoint as the next method: this overload sends form fields, the other a body whose
     * content type comes from the RequestBody itself.
     */
    @FormUrlEncoded
    @PUT("issues/{id}.json")
    fun getIssueEdit(@Path("id") id: String?, @FieldMap params: Map<String, String>): Completable

    @PUT("issues/{id}.json")
    fun getIssueEdit(@Path("id") id: String?, @Body body: RequestBody): Completable

    /**
     * Unlike the overloads above, the content type is forced to JSON by a header; a null body
     * makes Retrofit reject the call.
     */
    @Headers("Content-Type: application/json")
    @PUT("issues/{id}.json")
    fun getIssueAttachFiles(@Path("id") id: String?, @Body body: RequestBody?): Completable

    @DELETE("attachments/{id}.json")
    fun getIssueDeleteAttachFile(@Path("id") id: String?): Completable

    /**
     * These three take no parameters and fetch server-wide lists of trackers, priorities and
     * statuses.
     */
    @GET("trackers.json")
    fun issueTrackers(): Observable<TrackerDto>

    @GET("enumerations/issue_priorities.json")
    fun issuePriorities(): Observable<PriorityDto>

    @GET("issue_statuses.json")
    fun issueStatus(): Observable<IssuesStatusDto>

    /**
     * Versions are listed per project; a single version is read by its own id through the next
     * call.
     */
    @GET("projects/{id}/versions.json")
    fun getIssueVersions(@Path("id") projectId: String?): Observable<VersionDto>

    @GET("versions/{id}.json")
    fun getIssueVersionDetail(@Path("id") versionId: String?): Observable<VersionDetail>

    @GET("projects/{id}/issue_categories.json")
    fun getIssueCategories(@Path("id") projectId: String?): Observable<IssueCategoriesDto>

    @DELETE("issue_categories/{id}.json")
    fun getIssueCategoryDelete(@Path("id") id: String?): Completable

    /**
     * The path id here is the project the category is created in, while edit and delete address
     * the category itself.
     */
    @FormUrlEncoded
    @POST("projects/{id}/issue_categories.json")
    fun getIssueCategoryCreate(@Path("id") projectId: String?, @FieldMap params: Map<String, String>): Completable

    @FormUrlEncoded
    @PUT("issue_categories/{id}.json")
    fun getIssueCategoryEdit(@Path("id") id: String?, @FieldMap params: Map<String, String>): Completable

    /**
     * A POST with no fields or body; Retrofit sends an empty request body for it.
     */
    @POST("issues/{id}/favorite.json")
    fun getIssueFavoriteSwitch(@Path("id") id: String?): Completable

    @GET("issues/{id}/relations.json")
    fun getRelationsIssue(@Path("id") issueId: String?): Observable<RelationsDto>

    @GET("relations/{id}.json")
    fun getRelation(@Path("id") id: String?): Observable<RelationDto>

    @FormUrlEncoded
    @POST("issues/{id}/relations.json")
    fun getRelationCreate(
        @Path("id") issueId: String?,
        @Field("relation[issue_to_id]") issueToId: String?,
        @Field("relation[relation_type]") relationType: String,
        @Field("relation[delay]") delay: String
    ): Completable

    @DELETE("relations/{id}.json")
    fun getRelationRemove(@Path("id") id: String?): Completable

    @GET("attachments/{id}.json")
    fun getAttachment(@Path("id") id: String?): Observable<AttachmentDto>

    /**
     * The user goes in the user_id form field; removal instead puts the user id in the path and
     * sends no body.
     */
    @FormUrlEncoded
    @POST("issues/{id}/watchers.json")
    fun addWatcher(@Path("id") issueId: String?, @Field("user_id") userId: String?): Completable

    @DELETE("issues/{id}/watchers/{user_id}.json")
    fun removeWatcher(@Path("id") issueId: String?, @Path("user_id") userId: String?): Completable

    /**
     * Unlike the REST calls, this posts a GraphQLQuery body, serialized with the "query" and
     * "variables" names it declares, and keeps the reply as a raw JsonObject.
     */
    @POST("graphql")
    fun findWatchers(@Body query: GraphQLQuery): Observable<JsonObject>

    @GET("queries.json")
    fun getCustomQueries(@QueryMap params: Map<String, String>): Observable<CustomQueryDto>

    /**
     * Creation posts to the collection with no id; reading uses the same path with GET, and update
     * and delete address one entry by id.
     */
    @FormUrlEncoded
    @POST("time_entries.json")
    fun getTimeCreate(@FieldMap params: Map<String, String>): Completable

    @GET("time_entries.json")
    fun getTimeReport(@QueryMap params: Map<String, String>): Observable<TimeEntriesDto>

    @FormUrlEncoded
    @PUT("time_entries/{id}.json")
    fun getTimeEntryUpdate(@Path("id") id: String?, @FieldMap params: Map<String, String>): Completable

    @DELETE("time_entries/{id}.json")
    fun getTimeEntryDelete(@Path("id") id: String?): Completable

    @GET("enumerations/time_entry_activities.json")
    fun timeEntryActivity(): Observable<TimeEntryActivitiesDto>

    @GET("projects.json")
    fun getProjects(@QueryMap params: Map<String, String>): Observable<ProjectsDto>

    /**
     * The fixed include makes the project detail also carry its trackers and enabled modules.
     */
    @GET("projects/{id}.json?include=trackers,enabled_modules")
    fun getProjectDetail(@Path("id") id: String?): Observable<ProjectDetailDto>

    /**
     * params add query values to the project's memberships path.
     */
    @GET("projects/{id}/memberships.json")
    fun getMembershipsForProject(@Path("id") id: String?, @QueryMap params: Map<String, String>): Observable<MembershipsDto>

    @FormUrlEncoded
    @POST("projects.json")
    fun getProjectCreate(@FieldMap params: Map<String, String>): Completable

    @FormUrlEncoded
    @PUT("projects/{id}.json")
    fun getProjectEdit(@Path("id") id: String?, @FieldMap params: Map<String, String>): Completable

    /**
     * Each vararg id adds one project[tracker_ids][] form field next to the params entries, e.g.
     * "1" and "3" give two such fields; an empty vararg sends params alone.
     */
    @FormUrlEncoded
    @POST("projects.json")
    fun getProjectCreate(@FieldMap params: Map<String, String>, @Field("project[tracker_ids][]") vararg trackers: String): Completable

    @FormUrlEncoded
    @PUT("projects/{id}.json")
    fun getProjectEdit(@Path("id") id: String?, @FieldMap params: Map<String, String>, @Field("project[tracker_ids][]") vararg trackers: String): Completable

    /**
     * The fixed include makes the current user reply also carry the user's memberships.
     */
    @GET("users/current.json?include=memberships")
    fun currentUser(): Observable<UserDto>

    @GET("users/{id}.json")
    fun getUser(@Path("id") id: String?): Observable<UserDto>

    @GET("users.json")
    fun getParticipants(@QueryMap params: Map<String, String>): Observable<PrincipalsDto>

    /**
     * These login paths have no .json suffix and return the raw ResponseBody, which the caller
     * must read and close.
     */
    @GET("login")
    fun loginBasicAuth(): Observable<ResponseBody>

    /**
     * Posts the params as form fields to the same login path the GET above fetches.
     */
    @FormUrlEncoded
    @POST("login")
    fun getLoginBasicAuth(@FieldMap params: Map<String, String>): Observable<ResponseBody>

    @GET("my/api_key")
    fun loginBasicAuthApiKey(): Observable<ResponseBody>

    /**
     * Registers for push with the params as form fields; the reply is parsed into PushSubscribe.
     */
    @FormUrlEncoded
    @POST("push_subscriptions.json")
    fun pushSubscribe(@FieldMap params: Map<String, String>): Observable<PushSubscribe>

    /**
     * The token is the whole path segment; Retrofit percent-encodes a "/" inside it so it stays
     * one segment.
     */
    @DELETE("push_subscriptions/{token}.json")
    fun pushUnsubscribe(@Path("token") token: String?): Observable<PushSubscribe>

    @GET("search.json")
    fun getSearch(@QueryMap params: Map<String, String>): Observable<SearchDto>

    @GET("projects/{id}/search.json")
    fun getSearchIssueInProject(@Path("id") id: String?, @QueryMap params: Map<String, String>): Observable<SearchDto>

    @GET("projects/{identifier}/wiki/index.json")
    fun getWikiListFromProject(@Path("identifier") identifier: String?): Observable<WikiPagesDto>

    /**
     * Both placeholders are filled by name, so the parameter order, page first, need not follow
     * the path order.
     */
    @GET("projects/{identifier}/wiki/{page}.json")
    fun getWikiDetail(@Path("page") pageName: String?, @Path("identifier") identifier: String?): Observable<WikiPageDetail>

    /**
     * A PUT on the page path serves both creating and updating the page.
     */
    @FormUrlEncoded
    @PUT("projects/{identifier}/wiki/{page}.json")
    fun getWikiCreateOrUpdate(@Path("page") pageName: String?, @Path("identifier") identifier: String?, @FieldMap params: Map<String, String>): Completable

    @GET("contacts.json")
    fun getContacts(@QueryMap params: Map<String, String>): Observable<ContactsCRM>

    @GET("contacts/{id}.json")
    fun getContactDetail(@Path("id") id: String?): Observable<ContactDetailCRM>

    /**
     * Creates a contact from a caller-built body; unlike deal creation, the reply is parsed.
     */
    @POST("contacts.json")
    fun getContactCreate(@Body body: RequestBody?): Observable<ContactsCRM>

    @PUT("contacts/{id}.json")
    fun getContactEdit(@Path("id") id: String?, @Body body: RequestBody?): Completable

    @DELETE("contacts/{id}.json")
    fun getContactDelete(@Path("id") id: String?): Completable

    @GET("deals.json")
    fun getDeals(@QueryMap params: Map<String, String>): Observable<DealsCRM>

    @GET("deals/{id}.json")
    fun getDealDetail(@Path("id") id: String?): Observable<DealDetailDto>

    /**
     * Deal create, edit and delete return Completable, so no reply body, such as a created id,
     * reaches the caller.
     */
    @POST("deals.json")
    fun getDealCreate(@Body body: RequestBody?): Completable

    @PUT("deals/{id}.json")
    fun getDealEdit(@Path("id") id: String?, @Body body: RequestBody?): Completable

    @DELETE("deals/{id}.json")
    fun getDealDelete(@Path("id") id: String?): Completable

    /**
     * Categories and statuses are read per project, named in the path.
     */
    @GET("projects/{project}/deal_categories.json")
    fun getDealCategories(@Path("project") project: String?): Observable<DealCategoriesDto>

    @GET("projects/{project}/deal_statuses.json")
    fun getDealStatuses(@Path("project") project: String?): Observable<DealStatusDto>

    @GET("issues/{issue_id}/checklists.json")
    fun getChecklists(@Path("issue_id") issueId: String?): Observable<ChecklistCRM>

    /**
     * Checklist items are created under their issue but updated and deleted by their own id.
     */
    @POST("issues/{issue_id}/checklists.json")
    fun getChecklistsCreate(@Path("issue_id") issueId: String?, @Body body: RequestBody?): Observable<ChecklistCRM>

    @DELETE("checklists/{id}.json")
    fun getChecklistsDelete(@Path("id") id: String?): Completable

    @PUT("checklists/{id}.json")
    fun getChecklistsUpdate(@Path("id") checkId: String?, @Body body: RequestBody?): Completable

    /**
     * offset and limit go as query values, e.g. offset=25&limit=25 asks for the second page of 25.
     */
    @GET("projects/{id}/news.json")
    fun getNews(@Path("id") projectId: String?, @Query("offset") offset: Int, @Query("limit") limit: Int): Observable<NewsDto>

    /**
     * Same offset and limit paging as getNews, but with no project in the path.
     */
    @GET("custom_fields.json")
    fun customFields(@Query("offset") offset: Int, @Query("limit") limit: Int): Observable<CustomFieldsDto>
}
