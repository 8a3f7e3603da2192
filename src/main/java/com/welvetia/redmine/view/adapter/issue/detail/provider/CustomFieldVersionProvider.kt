/*
 * Shows a version custom field (view type 9) as a horizontal flexbox of version chips in a nested
 * RecyclerView. convert keeps only the Version elements of item.data, and initVersions binds them
 * to a new VersionAdapter on every bind. Tapping a chip opens VersionDetailActivity with the
 * version's id, name and project id.
 */
package com.welvetia.redmine.view.adapter.issue.detail.provider

import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.provider.BaseItemProvider
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.welvetia.redmine.R
import com.welvetia.redmine.domain.dto.versions.Version
import com.welvetia.redmine.domain.vo.IssueDetailEntity
import com.welvetia.redmine.view.activity.VersionDetailActivity
import com.welvetia.redmine.view.adapter.VersionAdapter
import com.google.android.flexbox.FlexDirection
import com.google.android.flexbox.FlexboxLayoutManager
import com.google.android.flexbox.JustifyContent

class CustomFieldVersionProvider : BaseItemProvider<IssueDetailEntity>() {

    override val itemViewType: Int
        get() = 9

    override val layoutId: Int
        get() = R.layout.item_list_inner_recycer_view

    override fun convert(helper: BaseViewHolder, item: IssueDetailEntity) {
        val versions = arrayListOf<Version>()
        when (val data = item.data) {
            is java.util.ArrayList<*> -> data.forEach {
                if (it is Version) {
                    versions.add(it)
                }
            }
            is String -> (data.split(", ") as List<Any>).forEach {
                if (it is Version) {
                    versions.add(it)
                }
            }
        }
        initVersions(helper, versions)
    }

    private fun initVersions(helper: BaseViewHolder, versions: List<Version>?) {
        val versionAdapter = VersionAdapter(R.layout.item_issue_detail_type_custom_field_version, versions)
        val recyclerView = helper.getView<RecyclerView>(R.id.recycler_view)
        val flexboxLayoutManager = FlexboxLayoutManager(recyclerView.context)
        flexboxLayoutManager.flexDirection = FlexDirection.ROW
        // FLEX_START packs the chips toward the start edge instead of spreading them across the
        // row.
        flexboxLayoutManager.justifyContent = JustifyContent.FLEX_START
        recyclerView.layoutManager = flexboxLayoutManager
        recyclerView.adapter = versionAdapter

        versionAdapter.setOnItemClickListener { _, _, position ->
            val version = versionAdapter.getItem(position)
            // The ids are passed as text. A version without a project sends the string null,
            // because calling toString on a null id gives that text instead of failing.
            VersionDetailActivity.start(context, version!!.id.toString(), version.name, version.project?.id.toString())
        }
    }

}
