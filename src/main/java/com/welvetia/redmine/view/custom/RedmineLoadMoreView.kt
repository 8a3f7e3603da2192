package com.welvetia.redmine.view.custom

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.chad.library.adapter.base.loadmore.BaseLoadMoreView
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.welvetia.redmine.R

/**
 * The paging footer of the app's lists: a spinner while a page loads, a note at the end of the
 * data, and a retry line when a page fails.
 */
class RedmineLoadMoreView : BaseLoadMoreView() {

    override fun getRootView(parent: ViewGroup): View =
        LayoutInflater.from(parent.context).inflate(R.layout.el_load_more, parent, false)

    override fun getLoadingView(holder: BaseViewHolder): View = holder.getView(R.id.load_more_loading)

    override fun getLoadComplete(holder: BaseViewHolder): View = holder.getView(R.id.load_more_complete)

    override fun getLoadEndView(holder: BaseViewHolder): View = holder.getView(R.id.load_more_end)

    override fun getLoadFailView(holder: BaseViewHolder): View = holder.getView(R.id.load_more_fail)
}
