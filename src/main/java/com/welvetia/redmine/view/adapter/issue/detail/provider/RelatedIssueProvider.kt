/*
 * Fills a row that holds a nested list of issue relations. convert gathers the Relation objects
 * from the entity's data and shows them through an IssueRelationAdapter in the inner RecyclerView.
 * A row tap opens the opposite issue. A child-view tap rebuilds the relation list from the item
 * and asks the user to confirm deletion. Confirming only posts a RemoveRelationEvent on the
 * default EventBus, so the removal itself is left to its subscribers.
 */
package com.welvetia.redmine.view.adapter.issue.detail.provider

import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.provider.BaseItemProvider
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.welvetia.redmine.R
import com.welvetia.redmine.domain.dto.issues.relations.Relation
import com.welvetia.redmine.domain.vo.IssueDetailEntity
import com.welvetia.redmine.domain.vo.RemoveRelationEvent
import com.welvetia.redmine.view.activity.IssueDetailActivity
import com.welvetia.redmine.view.adapter.issue.IssueRelationAdapter
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import org.greenrobot.eventbus.EventBus

class RelatedIssueProvider : BaseItemProvider<IssueDetailEntity>() {

    /**
     * Must differ from the types used by the other providers on the same adapter.
     */
    override val itemViewType: Int = 13

    override val layoutId: Int = R.layout.item_list_inner_recycer_view

    override fun convert(helper: BaseViewHolder, item: IssueDetailEntity) {
        val relations = arrayListOf<Relation>()
        val dataRel = item.data

        // Only elements that are Relation instances are kept. Any other element in the list is
        // skipped without error.
        if (dataRel is ArrayList<*>){
            dataRel.let {
                for (relation in dataRel) {
                    if (relation is Relation) {
                        relations.add(relation)


                    }
                }
            }
        }else if(dataRel is String){
            (dataRel.split(", ") as List<Any>).let {
                for (relation in it) {
                    if (relation is Relation) {
                        relations.add(relation)


                    }
                }
            }

        }

        // A fresh adapter and layout manager are set on every bind, so a recycled inner list never
        // shows another item's relations.
        val adapter = IssueRelationAdapter(relations.toMutableList())
        helper.getView<RecyclerView>(R.id.recycler_view).apply {
            layoutManager = LinearLayoutManager(context)
            this.adapter = adapter
        }
        // position indexes relations, which holds the same elements in the same order as the
        // adapter. A relation with no opposite issue passes a null id.
        adapter.setOnItemClickListener { _, _, position ->
            IssueDetailActivity.start(context, relations[position].oppositeIssue?.id)
        }
        adapter.setOnItemChildClickListener { _, _, position ->
            val relationsOnClick = arrayListOf<Relation>()
            val dataRelOnClick = item.data

            // The list is rebuilt from item.data with the same filtering as above, so the click
            // position maps to the same relation.
            if (dataRelOnClick is ArrayList<*>) {
                dataRelOnClick.let {
                    for (relation in dataRelOnClick) {
                        if (relation is Relation) {
                            relationsOnClick.add(relation)
                        }
                    }
                }
            }else if(dataRelOnClick is String){
                (dataRelOnClick.split(", ") as List<Any>).let {
                    for (relation in it) {
                        if (relation is Relation) {
                            relationsOnClick.add(relation)
                        }
                    }
                }

            }

            showConfirmDelete(relationsOnClick[position])
        }
    }

    private fun showConfirmDelete(relation: Relation) {
        val builder = MaterialAlertDialogBuilder(context)
        builder.setTitle(R.string.action_confirm)
        builder.setMessage(R.string.issue_relation_delete_confirm)
        // The dialog only posts the relation id. The list changes only if a subscriber removes the
        // relation and the row is bound again.
        builder.setPositiveButton(R.string.file_delete) { _, _ ->
            EventBus.getDefault().post(RemoveRelationEvent(relation.id))
        }
        builder.setNegativeButton(android.R.string.cancel) { dialog, _ -> dialog.dismiss() }
        val dialog: AlertDialog = builder.create()
        dialog.show()
    }
}
