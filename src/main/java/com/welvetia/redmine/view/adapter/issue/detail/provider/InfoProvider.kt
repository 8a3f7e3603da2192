/*
 * Fills the issue-information row of the issue detail list. convert casts the entity's data to
 * Issue and hands each field to a private init helper, which writes it into the row and shows "-"
 * when a value is missing. Child clicks on the version, assignee and author views open the version
 * detail or time-entries screens, using the issue looked up again in the adapter's data at the
 * clicked position. Watchers appear as at most three views plus a count view that links to the
 * coworkers screen. Avatars load from a URL when one exists and otherwise use a bitmap drawn from
 * the user's name.
 */
package com.welvetia.redmine.view.adapter.issue.detail.provider

import android.graphics.Color
import android.graphics.Typeface
import android.text.format.DateUtils
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.chad.library.adapter.base.provider.BaseItemProvider
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.welvetia.redmine.R
import com.welvetia.redmine.domain.dto.issues.Category
import com.welvetia.redmine.domain.dto.issues.Issue
import com.welvetia.redmine.domain.dto.issues.Status
import com.welvetia.redmine.domain.dto.issues.Watcher
import com.welvetia.redmine.domain.dto.user.User
import com.welvetia.redmine.domain.dto.versions.Version
import com.welvetia.redmine.domain.vo.IssueDetailEntity
import com.welvetia.redmine.other.CircleImageView
import com.welvetia.redmine.other.Utils
import com.welvetia.redmine.other.extensions.bold
import com.welvetia.redmine.other.extensions.dateRelative
import com.welvetia.redmine.other.extensions.spentHours
import com.welvetia.redmine.other.extensions.string
import com.welvetia.redmine.other.extensions.toBitmap
import com.welvetia.redmine.other.image.loader.ImageLoader
import com.welvetia.redmine.view.activity.CoworkersActivity
import com.welvetia.redmine.view.activity.TimeEntriesActivity
import com.welvetia.redmine.view.activity.VersionDetailActivity
import com.welvetia.redmine.view.custom.RedmineHtmlTextView
import org.sufficientlysecure.htmltextview.HtmlHttpImageGetter
import org.sufficientlysecure.htmltextview.OnClickATagListener

class InfoProvider : BaseItemProvider<IssueDetailEntity>() {

    init {
        // onChildClick only fires for views whose ids are registered here, so a new clickable view
        // must be added to this list.
        addChildClickViewIds(R.id.tv_version, R.id.tv_assign, R.id.tv_author)
    }

    /**
     * Must differ from the other providers on the same adapter: SectionProvider uses 0 and
     * RelatedIssueProvider uses 13.
     */
    override val itemViewType: Int = 1

    override val layoutId: Int = R.layout.item_issue_detail_type_info

    override fun convert(helper: BaseViewHolder, item: IssueDetailEntity) {
        // The cast throws ClassCastException if an entity of this view type holds anything other
        // than an Issue.
        val issue = item.data as Issue

        //Description
        initDescription(helper, issue.description)
        //Date start
        initDateStart(helper, issue.startDate)
        //Date update
        initDateUpdate(helper, issue.updatedOn)
        //Date end
        initDateEnd(helper, issue.dueDate)
        //Done ratio
        initDoneRatio(helper, issue.doneRatio)
        //Estimated hours
        initEstimateHours(helper, issue.estimatedHours)
        //Status
        initStatus(helper, issue.status)
        //Author
        initAuthor(helper, issue.author)
        //Executor
        initExecutor(helper, issue.assignedTo)
        //CoWorkers
        initCoworkers(helper, issue.watchers ?: listOf(), issue.idIssue, issue.project?.id.toString())
        //Spent hours
        initTotalSpentHours(helper, issue.totalSpentHours)
        //Version
        initVersion(helper, issue.version)
        //Category
        initCategory(helper, issue.category)

    }

    override fun onChildClick(helper: BaseViewHolder, view: View, data: IssueDetailEntity, position: Int) {
        super.onChildClick(helper, view, data, position)
        // The issue is read from the adapter's data at the clicked position, not from the data
        // parameter. The result is null when the adapter or its data is absent, and the cast
        // throws if that entry holds a non-Issue value.
        val issue = (getAdapter()?.data?.get(position)?.data) as Issue?
        if (issue != null) {
            when (view.id) {
                // toString on a null id gives the text "null", so a missing project passes "null"
                // as the id. A missing version ignores the click.
                R.id.tv_version -> if (issue.version != null) VersionDetailActivity.start(context, issue.version?.id.toString(), issue.version?.name, issue.project?.id.toString())
                R.id.tv_assign -> openSpentTimePage(issue.assignedTo)
                R.id.tv_author -> openSpentTimePage(issue.author)
            }
        }
    }

    //Description     /////////////////////////////////////////////////////////////////////////////
    private fun initDescription(helper: BaseViewHolder, text: String?) {
        // The group is hidden for null or blank text. setHtml still runs with an empty string, so
        // a recycled holder does not keep the previous issue's description.
        helper.setGone(R.id.group_description, text.isNullOrBlank())
        val description = helper.getView<RedmineHtmlTextView>(R.id.tv_description)
        description.setHtml(text ?: "", HtmlHttpImageGetter(description))
        description.setOnClickATagListener(object : OnClickATagListener {
            // Returning true tells the text view the link was handled, so every tapped link goes
            // to the external browser.
            override fun onClick(view: View?, spannedText: String?, href: String?): Boolean {
                Utils.openUrlInBrowser(context, href)
                return true
            }
        })
    }

    //Date start     /////////////////////////////////////////////////////////////////////////////
    private fun initDateStart(helper: BaseViewHolder, date: String?) {
        val value = if (date.isNullOrEmpty()) EMPTY_VALUE else date.dateRelative("yyyy-MM-dd")
        helper.setText(R.id.tv_date_start, value)
    }

    private fun initDateUpdate(helper: BaseViewHolder, date: String?) {
        // The update time uses a different pattern from the start and due dates, with a literal Z.
        // The extra MINUTE_IN_MILLIS argument is passed through to dateRelative.
        val value = if (date.isNullOrEmpty()) EMPTY_VALUE else date.dateRelative("yyyy-MM-dd'T'HH:mm:ss'Z'", DateUtils.MINUTE_IN_MILLIS)
        helper.setText(R.id.tv_date_update, value)
    }

    //Estimated hours     /////////////////////////////////////////////////////////////////////////////
    private fun initEstimateHours(helper: BaseViewHolder, hours: Double?) {
        // Null, zero and negative estimates all show "-". For example, 2.5 shows as "2.5" and 0.0
        // shows as "-".
        val value = if ((hours ?: 0.0) > 0) hours.toString() else EMPTY_VALUE
        helper.setText(R.id.tv_estimated_hours, value)
    }

    //Date end     /////////////////////////////////////////////////////////////////////////////
    private fun initDateEnd(helper: BaseViewHolder, date: String?) {
        val value = if (date.isNullOrEmpty()) EMPTY_VALUE else date.dateRelative("yyyy-MM-dd")
        helper.setText(R.id.tv_date_end, value)
    }

    private fun initDoneRatio(helper: BaseViewHolder, ratio: Int) {
        // Only exactly 100 counts as done. For example, 100 gives "100 %" in bold and 40 gives "40
        // %" in normal weight. Calling bold(false) resets recycled holders.
        val isDone = ratio == 100
        //Done ratio
        val heavyTextView = helper.getView<TextView>(R.id.tv_done_ratio)
        heavyTextView.bold(isDone)
        heavyTextView.text = "$ratio %"

        //Total spent hours
        helper.getView<TextView>(R.id.tv_total_spent_hours).bold(isDone)
    }

    //Status         /////////////////////////////////////////////////////////////////////////////
    private fun initStatus(helper: BaseViewHolder, status: Status?) {
        val value = status?.name ?: EMPTY_VALUE
        helper.setText(R.id.tv_status, value)
    }

    //Author         /////////////////////////////////////////////////////////////////////////////
    private fun initAuthor(helper: BaseViewHolder, author: User?) {
        if (author != null) {
            helper.setText(R.id.tv_author, author.name)
            addAvatarToView(author, helper.getView(R.id.author_image))
        }
    }

    //CoWorkers       /////////////////////////////////////////////////////////////////////////////
    private fun initCoworkers(helper: BaseViewHolder, users: List<Watcher>, issueId: String? = null, projectId: String? = null) {
        val layout = helper.getView<LinearLayout>(R.id.coworkers_layout)
        // Holders are recycled, so old watcher views are cleared first. Without this, each bind
        // would append more views.
        layout.removeAllViews()

        helper.setGone(R.id.coworkers_layout, users == null || users.isEmpty())
                .setGone(R.id.tv_coworkers, users == null || users.isEmpty())
                .setText(R.id.tv_coworkers, string(R.string.watchers_title) + ":")
        // The first chunk of three is the first three watchers. An empty list has no chunk, so
        // nothing is added.
        users.chunked(3).firstOrNull()?.forEach { user ->
            layout.addView(createCoworkerView(user))
        }
        // For example, 5 watchers give 3 name views and a "more" view with count 2. With 3 or
        // fewer watchers, restCount is not positive and no extra view is added.
        val restCount = users.size - 3
        if (restCount > 0) {
            layout.addView(createCoworkerMoreView(restCount, issueId, projectId))
        }
    }

    private fun createCoworkerView(user: Watcher): View {
        // The view is inflated with no parent, and layout.addView later attaches it with the
        // LinearLayout's default layout params.
        return LayoutInflater.from(context).inflate(R.layout.item_view_coworker, null, false).apply {
            findViewById<TextView>(R.id.name).text = user.name
            // The name is drawn into a 60 by 60 bitmap. A null name sets a null bitmap.
            findViewById<ImageView>(R.id.image).setImageBitmap(user.name?.toBitmap(60, 60))
        }
    }

    private fun createCoworkerMoreView(count: Int, issueId: String? = null, projectId: String? = null): View {
        return LayoutInflater.from(context).inflate(R.layout.item_view_coworker, null, false).apply {
            findViewById<TextView>(R.id.name).apply {
                // The count view reuses the coworker layout, with its image hidden and the name
                // styled as bold secondary text.
                text = context.getString(R.string.issue_coworkers_others, count.toString())
                typeface = Typeface.DEFAULT_BOLD
                setTextColor(Utils.getAttrColor(context, R.attr.textSecondaryColor))
            }
            findViewById<ImageView>(R.id.image).visibility = View.GONE
            // The project id may be the text "null", because convert calls toString on a possibly
            // null id.
            setOnClickListener { CoworkersActivity.start(context, issueId, projectId) }
        }
    }

    //Executor       /////////////////////////////////////////////////////////////////////////////
    private fun initExecutor(helper: BaseViewHolder, user: User?) {
        // The whole assignee group is hidden when the issue has no assignee.
        helper.setGone(R.id.group_assign, user == null)
        if (user != null) {
            helper.setText(R.id.tv_assign, user.name)
            addAvatarToView(user, helper.getView(R.id.assign_image))
        }
    }

    //Spent hours      /////////////////////////////////////////////////////////////////////////////
    private fun initTotalSpentHours(helper: BaseViewHolder, hours: Double?) {
        // A null total shows "-". Otherwise spentHours formats the value.
        val spentTime = hours?.spentHours() ?: EMPTY_VALUE
        helper.setText(R.id.tv_total_spent_hours, spentTime)
    }

    //Version         /////////////////////////////////////////////////////////////////////////////
    private fun initVersion(helper: BaseViewHolder, version: Version?) {
        if (version != null) {
            helper.setText(R.id.tv_version, version.name)
            // A present version gets the tracker background. Without one, the view gets a plain
            // white background instead.
            helper.setBackgroundResource(R.id.tv_version, R.drawable.draw_background_tracker)
        } else {
            helper.setBackgroundColor(R.id.tv_version, Color.WHITE)
        }
    }

    //Category         /////////////////////////////////////////////////////////////////////////////
    private fun initCategory(helper: BaseViewHolder, category: Category?) {
        val value = category?.name ?: EMPTY_VALUE
        helper.setText(R.id.tv_category, value)
                .setGone(R.id.tv_category, true)
                .setGone(R.id.tv_category_hint, true)
    }

    //Spent time page redirect      //////////////////////////////////////////////
    private fun openSpentTimePage(user: User?) {
        if (user != null) {
            // The numeric user id is passed as a string, and the name is passed as the display
            // label.
            TimeEntriesActivity.start(context, user.id.toString(), userName = user.name)
        }
    }

    //Avatar      //////////////////////////////////////////////////////////////////
    private fun addAvatarToView(user: User, imageView: CircleImageView) {
        // When there are no avatar URLs, the name bitmap is used. Otherwise only the small avatar
        // URL is loaded.
        if (user.avatarUrls == null) {
            imageView.setImageBitmap(user.name?.toBitmap(60, 60))
        } else {
            ImageLoader.load(imageView, user.avatarUrls?.small)
        }
    }

    companion object {
        /**
         * The placeholder text shown for every absent value in this row.
         */
        private const val EMPTY_VALUE = "-"
    }
}
