package com.welvetia.redmine.domain.api.util

import com.welvetia.redmine.app.App
import com.welvetia.redmine.other.AppPreference

/** The client certificate settings of the current account, kept in the app preferences. */
class AuthCertificateStore {

    val isUsed: Boolean
        get() = App.preference.getBoolean(AppPreference.PREF_IS_USED_CUSTOM_CERT)

    /** A KeyStore type such as "PKCS12". */
    val type: String
        get() = App.preference.getString(AppPreference.PREF_CERT_TYPE) ?: "PKCS12"

    val filePath: String?
        get() = App.preference.getString(AppPreference.PREF_CERT_FILE_PATH)

    val password: String?
        get() = App.preference.getString(AppPreference.PREF_CERT_PASSWORD)
}
