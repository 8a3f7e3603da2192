/*
 * Handles signing in to a server and decides where the login screen goes first. Unless the view is
 * in create mode, onCreate opens the home page for a user who is already logged in. Otherwise it
 * prefills the last URL, picks the first domain type, and opens the account list when more than
 * one account is stored. signIn builds the base URL from the typed address and the chosen domain
 * type, then checks the URL, login and password in that order before calling the login API. On
 * success it keeps the basic credentials and URL in authStore, creates and selects an account, and
 * opens the home page.
 */
package com.welvetia.redmine.presenter

import android.os.Bundle
import android.util.Log

import com.welvetia.redmine.app.App
import com.welvetia.redmine.domain.api.RedmineAuthStore
import com.welvetia.redmine.domain.api.error.ErrorRouteHelper
import com.welvetia.redmine.domain.db.manager.AccountManager
import com.welvetia.redmine.other.extensions.tryCatch
import com.welvetia.redmine.view.BaseView

import java.net.URL
import java.net.UnknownHostException
import java.net.UnknownServiceException

import okhttp3.Credentials
import okhttp3.HttpUrl.Companion.toHttpUrl

import retrofit2.Retrofit

class LoginPresenter(
    private val view: ILogin
) : BasePresenter() {

    /**
     * Stays null until a domain type is chosen; outside create mode, onCreate picks the first
     * item.
     */
    private var selectedDomainTypeItem: String? = null
    private val authStore = RedmineAuthStore()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        if (!view.isCreateMode()) {
            if (App.preference.logined) {
                view.openHomePage()
            } else {
                view.showLastUrl(authStore.url)
                // first() throws on an empty list, so domainTypeItems must return at least one
                // item here.
                onSelectDomainType(view.domainTypeItems().first())

                if (AccountManager.count() > 1) {
                    view.openAccounts()
                }
            }
        }
    }

    fun selectDomainType() {
        view.showSelectDomainDialog(view.domainTypeItems(), selectedDomainTypeItem ?: "")
    }

    fun onSelectDomainType(selectedItem: String) {
        selectedDomainTypeItem = selectedItem
        view.showSelectedDomain(selectedItem)
    }

    fun signIn() {
        val fullHostPath = createBaseUrl()

        Log.i("ReportCreator", "Base url: $fullHostPath")

        val tmpLogin = view.login()
        val tmpPass = view.password()

        if (isValidUrl(fullHostPath).not()) {
            return
        }

        view.showValidUrl()

        // Login needs at least 3 characters and the password at least 4; each check that passes
        // marks its field valid before the next check runs.
        if (tmpLogin.length < 3) {
            view.showErrorLogin()
            return
        }

        view.showValidLogin()

        if (tmpPass.length < 4) {
            view.showErrorPassword()
            return
        }

        view.showValidPassword()

        view.showLoading()

        addSubscription(
            api.getLogin(fullHostPath, tmpLogin, tmpPass)
                .subscribe({
                    view.hideLoading()

                    // Credentials and URL are stored before the response is checked for a user;
                    // the account is created and made current only when a user is present.
                    authStore.basicToken = Credentials.basic(tmpLogin, tmpPass)
                    authStore.url = fullHostPath

                    it?.user?.let {
                        App.preference.logined = true
                        val id = AccountManager.create(it, fullHostPath, authStore.basicToken)
                        AccountManager.setCurrentId(id)

                        view.openHomePage()
                    }
                }, {
                    handleError(it)
                })
        )
    }

    private fun createBaseUrl(): String {
        val fullHostPath: String
        val protocol = if (view.url().startsWith("http") || view.url().startsWith("https")) {
            ""
        } else {
            "https://"
        }

        // For the easyproject.com domain type the suffix is appended after the extracted host. For
        // example, a typed URL whose host is team.easyproject.com is cut by extractedHost to its
        // scheme plus team, and then gets the suffix back here, so the suffix is never doubled.
        val easyDomain = if (selectedDomainTypeItem == "easyproject.com") {
            ".easyproject.com"
        } else {
            ""
        }

        fullHostPath = protocol + extractedHost(view.url()) + easyDomain

        return fullHostPath
    }

    private fun extractedHost(host: String): String {
        // Returns the raw input unless the parsed authority contains the easyproject.com suffix;
        // in that case only the part before the suffix is kept, joined to the scheme.
        var result = host

        tryCatch({
            val url = URL(host)

            if (url.authority.contains(".easyproject.com")) {
                val resultValue = url.authority.split(".easyproject.com").firstOrNull()
                resultValue?.let {
                    result = url.protocol + "://" + it
                }
            }
        })

        return result
    }

    private fun handleError(throwable: Throwable) {
        // Unresolvable hosts and services are reported as URL errors on the form; all other
        // failures go to the shared error routing.
        when (throwable) {
            is UnknownHostException,
            is UnknownServiceException -> view.showErrorUrl(throwable.localizedMessage)

            else -> ErrorRouteHelper.route(view, throwable)
        }

        view.hideLoading()
    }

    private fun isValidUrl(url: String): Boolean {
        return try {
            // Both the Retrofit base URL setter and OkHttp's parser throw on a URL they cannot
            // accept; the exception message is shown as the URL error.
            Retrofit.Builder()
                .baseUrl(url)

            url.toHttpUrl()

            true
        } catch (e: Exception) {
            view.showErrorUrl(e.localizedMessage)

            false
        }
    }

    interface ILogin : BaseView {
        fun isCreateMode(): Boolean

        fun showLoading()

        fun hideLoading()

        fun domainTypeItems(): List<String>

        fun showSelectedDomain(selectedItem: String)

        fun showSelectDomainDialog(items: List<String>, selectedItem: String)

        fun url(): String

        fun login(): String

        fun password(): String

        fun showValidUrl()

        fun showValidLogin()

        fun showValidPassword()

        fun showErrorUrl(error: String?)

        fun showErrorLogin()

        fun showErrorPassword()

        fun openHomePage()

        fun showLastUrl(url: String)

        fun openAccounts()
    }
}
