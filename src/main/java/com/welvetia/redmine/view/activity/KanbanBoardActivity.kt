/*
 * Shows the issues of one version as a Kanban board and lets the user open an issue or drag it to
 * another column to change its status. The presenter reads the version id, title and project id
 * from the Intent and delivers columns through showBoardData. That method builds the adapter and
 * attaches click and drag listeners bound to that column list. Drag positions are kept in activity
 * fields shared by the drag callbacks, and the status change is sent only when the drag ends in a
 * different column.
 */
package com.welvetia.redmine.view.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import com.welvetia.redmine.R
import com.welvetia.redmine.domain.db.manager.IssuePriorityManager
import com.welvetia.redmine.domain.dto.issues.Issue
import com.welvetia.redmine.presenter.KanbanBoardPresenter
import com.welvetia.redmine.view.adapter.KanbanBoardAdapter
import com.welvetia.redmine.view.custom.board.BoardView

class KanbanBoardActivity : BaseActivity(), KanbanBoardPresenter.IBoard {

	private val presenter = KanbanBoardPresenter(this)

	override val layoutId: Int = R.layout.activity_kanban_board
	override val isHomeAsUpEnabled: Boolean = true

	override fun setUI(savedInstanceState: Bundle?) {
		super.setUI(savedInstanceState)

		// Falls back to an empty title when the Intent carries no version name.
		setPageTitle(versionTitle() ?: "")

		findViewById<BoardView>(R.id.boardView).SetColumnSnap(false)

		presenter.onCreate(savedInstanceState)
	}

	override fun onOptionsItemSelected(item: MenuItem): Boolean {

		when (item.itemId) {

			android.R.id.home -> {
				onBackPressed()
			}

			R.id.action_update -> {
				presenter.onRefresh()
			}
		}

		return super.onOptionsItemSelected(item)
	}

	override fun onCreateOptionsMenu(menu: Menu): Boolean {
		menuInflater.inflate(R.menu.activity_kanban, menu)
		return super.onCreateOptionsMenu(menu)
	}

	override fun versionId(): String? = intent.getStringExtra("bundle_issue_version_id")

	override fun versionTitle(): String? = intent.getStringExtra("bundle_issue_version")

	override fun projectId(): String? = intent.getStringExtra("bundle_project_id")

	override fun showLoading() {
		mLoaderDialog.show()
	}

	override fun hideLoading() {
		mLoaderDialog.dismiss()
	}

	override fun showEmptyList() {
	}

	/**
	 * Drag state written by the callbacks below; it is never reset, so a value not rewritten
	 * during a drag keeps the one from the previous drag.
	 */
	private var mStartItemPos: Int = 0
	private var mNewItemPos: Int = 0
	private var mStartColumnPos: Int = 0
	private var mNewColumnPos: Int = 0

	override fun showBoardData(boardList: List<KanbanBoardAdapter.KanbanColumn>) {
		// A new adapter is made on every delivery, and the listeners below capture this boardList,
		// so positions always index the latest data.
		val adapter = KanbanBoardAdapter(this, boardList)
		adapter.setColorsPriority(IssuePriorityManager.getColorMap())
		findViewById<BoardView>(R.id.boardView).setAdapter(adapter)

		findViewById<BoardView>(R.id.boardView).setOnItemClickListener(BoardView.ItemClickListener { view, column, item ->
			val issue = boardList[column].objects?.let {
				it[item] as Issue
			} ?: return@ItemClickListener

			IssueDetailActivity.start(this@KanbanBoardActivity, issue.id, issue.subject)
		})

		findViewById<BoardView>(R.id.boardView).setOnDragItemListener(object : BoardView.DragItemStartCallback {

			override fun startDrag(
				view: View,
				startItemPos: Int,
				startColumnPos: Int
			) {
				// Only the item position is stored here; the start column is taken from
				// changedPosition.
				mStartItemPos = startItemPos

				Log.i(LOG, "startDrag()::: Start: column = $startColumnPos item = $startItemPos")
			}

			override fun changedPosition(
				view: View,
				startItemPos: Int,
				startColumnPos: Int,
				newItemPos: Int,
				newColumnPos: Int
			) {
				// Overwritten on every position change, so endDrag uses the start values reported
				// by the last change.
				mStartColumnPos = startColumnPos
				mStartItemPos = startItemPos

				Log.i(
					LOG,
					"changedPosition()::: Start: column = $startColumnPos item = $startItemPos"
							+ "    End: column = $newColumnPos item = $newItemPos"
				)
			}

			override fun endDrag(
				view: View,
				startItemPos: Int,
				startColumnPos: Int,
				endItemPos: Int,
				endColumnPos: Int
			) {
				mNewColumnPos = endColumnPos
				mNewItemPos = endItemPos

				Log.i(
					LOG,
					"endDrag()::: Start: column = $startColumnPos item = $startItemPos    End: column = $endColumnPos item = $endItemPos"
				)
				Log.i(
					LOG,
					"RESULT::: Start: column = $mStartColumnPos item = $mStartItemPos    End: column = $mNewColumnPos item = $mNewItemPos"
				)

				// Any failure in the lookup, cast or status call is logged and the board is
				// reloaded, so ending a drag never throws.
				try {
					// если не один статус, то переносим
					if (mStartColumnPos != mNewColumnPos) {
						// Example: a drag from column 0, item 2 to column 1 reads
						// boardList[0].objects[2] as the issue and uses boardList[1].id as its new
						// status id, so each column's id doubles as a status id.
						val task = boardList[mStartColumnPos].objects?.get(mStartItemPos) as Issue
						val newStatusId = boardList[mNewColumnPos].id

						presenter.editIssueStatus(task.idIssue, newStatusId)

						// Both the source and the target column get their counts refreshed after
						// the move.
						adapter.updateColumnCount(mStartColumnPos)
						adapter.updateColumnCount(mNewColumnPos)
					}
				} catch (e: Exception) {
					Log.e(LOG, "endDrag()::: status change failed", e)
					presenter.onRefresh()
				}
			}

			override fun dragging(itemView: View, event: MotionEvent) { /*do nothing*/
			}

		})
	}

	companion object {

		private const val LOG = "KanbanBoardActivity"

		@JvmStatic
		fun start(
			context: Context,
			versionId: String?,
			version: String? = null,
			projectId: String? = null
		) {
			context.startActivity(createIntent(context, versionId, version, projectId))
		}

		@JvmStatic
		fun createIntent(
			context: Context,
			versionId: String?,
			version: String? = null,
			projectId: String? = null
		): Intent {
			// Extra keys match the ones read by versionId(), versionTitle() and projectId();
			// omitted arguments are stored as null extras.
			return Intent(context, KanbanBoardActivity::class.java).apply {
				action = Intent.ACTION_VIEW
				putExtra("bundle_issue_version", version)
				putExtra("bundle_issue_version_id", versionId)
				putExtra("bundle_project_id", projectId)
			}
		}
	}
}
