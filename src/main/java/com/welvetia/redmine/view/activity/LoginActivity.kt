/*
 * Runs the login screen. It passes the sign-in and domain-selection clicks to a LoginPresenter,
 * and it implements the presenter's ILogin callbacks to read the input fields, show per-field
 * errors, toggle a loading state and navigate onward. The activity builds the presenter when it is
 * constructed and forwards onCreate to it before wiring the click listeners. Views are looked up
 * with findViewById on each call rather than cached. Callers launch the screen through the
 * companion's start, which writes the extra that isCreateMode reads back.
 */
package com.welvetia.redmine.view.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView
import com.welvetia.redmine.R
import com.welvetia.redmine.other.extensions.hideKeyboard
import com.welvetia.redmine.other.extensions.toast
import com.welvetia.redmine.presenter.LoginPresenter
import com.welvetia.redmine.view.dialog.SelectItemsDialog
import com.google.android.material.textfield.TextInputLayout

class LoginActivity : BaseActivity(), LoginPresenter.ILogin {

    /**
     * The presenter receives this activity as its ILogin view and calls back into the overrides
     * below.
     */
    private val presenter = LoginPresenter(this)

    override val layoutId = R.layout.activity_login

    override val isHomeAsUpEnabled = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        presenter.onCreate(savedInstanceState)
        // The spinner starts hidden, so the login button shows its label until showLoading runs.
        findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
        initClickListener()
    }

    override fun errorUnauthorized() {
        toast(R.string.error_invalid_login_or_password)
    }

    override fun showLoading() {
        findViewById<ProgressBar>(R.id.progressBar).visibility = View.VISIBLE
        // Blanking the button text while loading leaves only the spinner visible; hideLoading
        // restores the sign-in label.
        findViewById<Button>(R.id.btn_login).text = ""
    }

    override fun hideLoading() {
        findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
        findViewById<Button>(R.id.btn_login).setText(R.string.login_sign_in)
    }

    override fun openHomePage() = MainActivity.start(this, true)

    override fun openAccounts() = AccountsActivity.start(this)

    /**
     * Reads the flag that start stores under the same key; if the extra is absent, it defaults to
     * false.
     */
    override fun isCreateMode(): Boolean = intent.getBooleanExtra("bundle_is_new_account", false)

    // ----------------------------------------------------------------------------------
    // ILogin impl
    // ----------------------------------------------------------------------------------

    override fun login() = findViewById<TextInputLayout>(R.id.input_layout_login).editText?.text.toString()

    /**
     * Field values are read from the views on each call, so the presenter gets whatever is typed
     * at that moment.
     */
    override fun password() = findViewById<TextInputLayout>(R.id.input_layout_password).editText?.text.toString()

    override fun url(): String = findViewById<EditText>(R.id.input_url).text.toString()

    override fun showErrorLogin() {
        findViewById<TextInputLayout>(R.id.input_layout_login).isFocusable = true
        findViewById<TextInputLayout>(R.id.input_layout_login).isErrorEnabled = true
        findViewById<TextInputLayout>(R.id.input_layout_login).error = getString(R.string.login_msg_invalid)
    }

    override fun showValidLogin() {
        findViewById<TextInputLayout>(R.id.input_layout_login).isErrorEnabled = false
    }

    override fun showErrorPassword() {
        with(findViewById<TextInputLayout>(R.id.input_layout_password)) {
            isFocusable = true
            isErrorEnabled = true
            error = getString(R.string.login_msg_invalid_password)
        }
    }

    override fun showValidPassword() {
        findViewById<TextInputLayout>(R.id.input_layout_password).isErrorEnabled = false
    }

    override fun showErrorUrl(message: String?) {
        with(findViewById<EditText>(R.id.input_url)) {
            isFocusable = true
            // A message from the presenter replaces the default text; null falls back to the
            // generic invalid-URL string.
            error = message ?: getString(R.string.login_msg_invalid_url)
        }
    }

    override fun showValidUrl() {
        findViewById<EditText>(R.id.input_url).error = null
    }

    override fun showLastUrl(url: String) {
    }

    override fun showSelectDomainDialog(items: List<String>, selected: String) {
        // The dialog takes a list of preselected items, so the single current selection is wrapped
        // in a one-element list.
        val itemsSelected = arrayListOf<String>().apply { add(selected) }
        SelectItemsDialog(this, items, itemsSelected, isMultiChoice = false, title = getString(R.string.login_select_domain)) {
            // With multi-choice off, the first item of the result is the chosen domain.
            presenter.onSelectDomainType(it.first())
        }.show()
    }

    /**
     * Offers two choices, the fixed domain first and the localized custom-domain label second; the
     * chosen string comes back through onSelectDomainType.
     */
    override fun domainTypeItems(): List<String> = arrayListOf("easyproject.com", getString(R.string.login_custom_domain))

    override fun showSelectedDomain(selectedItem: String) {
        // The safe call makes this a no-op when the layout has no domain selector.
        findViewById<TextView>(R.id.selectDomainType)?.text = selectedItem
    }

    // ----------------------------------------------------------------------------------
    // Private methods
    // ----------------------------------------------------------------------------------

    private fun initClickListener() {
        findViewById<Button>(R.id.btn_login).setOnClickListener {
            it.hideKeyboard(this)
            // The keyboard is hidden before signing in, so the loading state and any field errors
            // are not covered.
            presenter.signIn()
        }
        // The domain selector only gets a listener when the layout contains it.
        findViewById<TextView>(R.id.selectDomainType)?.let {
            it.setOnClickListener { presenter.selectDomainType() }
        }
    }

    companion object {

        /**
         * @param isAdd if true - then open login activity like AddAccount
         * else open like baseLogin
         */
        @JvmStatic
        fun start(context: Context, clearTask: Boolean = false, isAdd: Boolean = false) {
            with(createIntent(context, clearTask)) {
                // The key must match the one isCreateMode reads; for example, start(ctx, isAdd =
                // true) opens the screen in add-account mode.
                putExtra("bundle_is_new_account", isAdd)
                context.startActivity(this)
            }
        }

        @JvmStatic
        fun createIntent(context: Context, clearTask: Boolean): Intent {
            val intent = Intent(context, LoginActivity::class.java)
            if (clearTask) {
                // CLEAR_TASK only takes effect together with NEW_TASK, and the pair clears the
                // existing task so this screen becomes its root.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            intent.action = Intent.ACTION_VIEW
            return intent
        }
    }

}
