/*
 * Lists the stored accounts and lets the user select one, remove one or add a new one.
 * AccountPresenter drives the screen: onResume asks it to load, and it calls back through the
 * IAccounts methods to show the list, open the home page, close the screen or stop the timer. The
 * activity binds to TimerService on each resume and unbinds on each pause. stopwatchService is
 * therefore non-null only between a connection callback and the next pause or disconnect.
 */
package com.welvetia.redmine.view.activity

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Bundle
import android.os.IBinder
import androidx.recyclerview.widget.LinearLayoutManager
import com.welvetia.redmine.R
import com.welvetia.redmine.background.timer.TimerService
import com.welvetia.redmine.domain.db.Account
import com.welvetia.redmine.other.extensions.addDivider
import com.welvetia.redmine.presenter.AccountPresenter
import com.welvetia.redmine.view.adapter.AccountsAdapter
import kotlinx.android.synthetic.main.activity_accounts.*

class AccountsActivity : BaseActivity(), AccountPresenter.IAccounts {
	override val layoutId = R.layout.activity_accounts
	override val isHomeAsUpEnabled = true
	// Starts empty and is filled only by showAccounts.
	private var adapter: AccountsAdapter = AccountsAdapter(arrayListOf())
	private var stopwatchService: TimerService? = null
	// Assigned in bindTimerService; unbindTimerService depends on onResume having run before
	// onPause.
	private lateinit var stopwatchServiceConnection: StopwatchServiceConnection
	private val presenter: AccountPresenter = AccountPresenter(this)

	companion object {
		@JvmStatic
		fun createIntent(context: Context): Intent {
			val intent = Intent(context, AccountsActivity::class.java)
			intent.action = Intent.ACTION_VIEW
			return intent
		}

		@JvmStatic
		fun start(context: Context) {
			context.startActivity(createIntent(context))
		}
	}

	override fun setUI(savedInstanceState: Bundle?) {
		super.setUI(savedInstanceState)
		setPageTitle(R.string.accounts_title)
		initRecyclerView()
	}

	override fun onResume() {
		super.onResume()
		// Binding completes asynchronously, so stopwatchService can still be null while the
		// presenter reacts; stopActiveTimer then does nothing.
		bindTimerService()
		presenter.onResume()
	}

	override fun onPause() {
		super.onPause()
		unbindTimerService()
	}

	override fun showAccounts(list: List<Account>?) {
		// A null list is shown as empty; the list is copied because setNewInstance takes a mutable
		// list.
		adapter.setNewInstance(list.orEmpty().toMutableList())
	}

	override fun showLoading() {}

	override fun hideLoading() {}

	override fun openHomePage() {
		MainActivity.start(this, true)
	}

	override fun finishPage() {
		onBackPressed()
	}

	override fun stopActiveTimer() {
		stopwatchService?.stop()
	}

	private fun initRecyclerView() {
		recycler_view.addDivider()
		recycler_view.layoutManager = LinearLayoutManager(this)
		recycler_view.adapter = adapter
		// Clicks on an item's registered child views remove that account, while clicks on the row
		// itself select it.
		adapter.setOnItemChildClickListener { _, _, position ->
			presenter.remove(adapter.getItem(position))
		}
		adapter.setOnItemClickListener { _, _, position ->
			presenter.select(adapter.getItem(position))
		}

		addAccountView()
	}

	private fun addAccountView() {
		// Inflated without a parent, so layout params from the XML root are not applied; the
		// footer opens LoginActivity in add mode.
		val view = layoutInflater.inflate(R.layout.el_account_add_footer, null)
		view.setOnClickListener {
			LoginActivity.start(this, isAdd = true)
		}
		adapter.setFooterView(view)
	}

	private fun bindTimerService() {
		// A fresh connection is made on each resume, so the matching unbind in onPause uses the
		// same object.
		stopwatchServiceConnection = StopwatchServiceConnection()
		val intent = Intent(this, TimerService::class.java)
		bindService(intent, stopwatchServiceConnection, BIND_AUTO_CREATE)
	}

	private fun unbindTimerService() {
		// Clears the callback before unbinding so the service no longer calls into this paused
		// screen.
		stopwatchService?.timerCallback = null
		unbindService(stopwatchServiceConnection)
	}

	private inner class StopwatchServiceConnection : ServiceConnection {
		override fun onServiceConnected(name: ComponentName, service: IBinder) {
			// Assumes TimerService hands back its ServiceBinder from onBind.
			val binder = service as TimerService.ServiceBinder
			stopwatchService = binder.service
		}

		override fun onServiceDisconnected(name: ComponentName) {
			stopwatchService = null
		}
	}
}
