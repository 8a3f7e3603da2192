/*
 * Shows mixed search results in one list. Each SearchEntity's viewType picks the issue (0),
 * project (1) or other (2) provider, and the priority colour map goes only to the issue provider.
 */
package com.welvetia.redmine.view.adapter.search

import com.chad.library.adapter.base.BaseProviderMultiAdapter
import com.chad.library.adapter.base.module.LoadMoreModule
import com.welvetia.redmine.domain.vo.SearchEntity
import com.welvetia.redmine.view.adapter.search.provider.IssueProvider
import com.welvetia.redmine.view.adapter.search.provider.OtherProvider
import com.welvetia.redmine.view.adapter.search.provider.ProjectProvider

class SearchAdapter(val colorsPriority: Map<Int?, Int> = HashMap()) :
    BaseProviderMultiAdapter<SearchEntity>(), LoadMoreModule {

    init {
        addItemProvider(IssueProvider(colorsPriority))
        addItemProvider(ProjectProvider())
        addItemProvider(OtherProvider())
    }

    //Return type based on position
    override fun getItemType(data: List<SearchEntity>, position: Int): Int = data[position].viewType
}
