/*
 * Serves as the base for the app's fragments: it inflates the layout named by the subclass's
 * layoutId, then calls setUI once the view exists. It answers the BaseView error callbacks with
 * toasts, and an unauthorized error also logs the user out through App.
 */
package com.welvetia.redmine.view.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.welvetia.redmine.R
import com.welvetia.redmine.app.App
import com.welvetia.redmine.other.extensions.toast
import com.welvetia.redmine.view.BaseView

abstract class BaseFragment : Fragment(), BaseView {

    abstract val layoutId: Int

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? =
        inflater.inflate(layoutId, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // setUI runs only after inflation, so subclasses can use their views there; the saved
        // state is passed on for restoring.
        setUI(savedInstanceState)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The fragment instance is kept across activity recreation, so fields built at
        // construction survive configuration changes.
        retainInstance = true
    }

    open fun setUI(savedInstanceState: Bundle?) {}

    override fun showError(error: String) = toast(error)

    override fun noInternetConnection() = toast(R.string.error_no_internet_connection)

    override fun errorUnauthorized() {
        toast(R.string.error_authentication)
        App.getLogout(requireActivity())
    }

    override fun errorInternalServer() = toast(R.string.error_internal_server_error)

    override fun errorNotFound() = toast(R.string.error_not_found)

    override fun errorBadRequest() = toast(R.string.error_bad_request)

    override fun errorForbidden() = toast(R.string.error_forbidden)

}
