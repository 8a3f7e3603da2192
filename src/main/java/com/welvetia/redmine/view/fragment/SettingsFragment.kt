/*
 * Builds the settings screen from R.xml.pref_main, shows the app version in its summary, and
 * handles taps on chosen preferences. Known keys open other screens or pages in the browser, and
 * the theme switch applies the dark or light theme. The preferences are added in onCreate, before
 * initAppVersion and initChangeTheme look them up.
 */
package com.welvetia.redmine.view.fragment

import android.os.Bundle
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.SwitchPreference
import com.welvetia.redmine.R
import com.welvetia.redmine.other.ThemeUtils
import com.welvetia.redmine.other.Utils
import com.welvetia.redmine.view.activity.ChangePriorityColorActivity
import com.welvetia.redmine.view.activity.PushProjectsActivity
import com.welvetia.redmine.view.custom.LoaderViewDialog

class SettingsFragment : PreferenceFragmentCompat() {
    private var loadingDialog: LoaderViewDialog? = null

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // This must run before the two init calls: findPreference returns null for a preference
        // not yet added, and the safe calls would then skip without notice.
        addPreferencesFromResource(R.xml.pref_main)
        loadingDialog = LoaderViewDialog(requireContext())
        initAppVersion()
        initChangeTheme()
    }

    override fun onPreferenceTreeClick(preference: Preference?): Boolean {
        val key = preference?.key
        // Keys are matched against string resources; a key with no match does nothing, and the
        // method still returns true for every click.
        when (key) {
            getString(R.string.key_change_priority_color) -> ChangePriorityColorActivity.start(requireActivity())
            getString(R.string.key_push_projects) -> PushProjectsActivity.start(requireActivity())
            getString(R.string.key_privacy_policy) -> Utils.openUrlInBrowser(requireContext(), "https://vendor.example/terms")
            getString(R.string.key_term_service) -> Utils.openUrlInBrowser(requireContext(), "https://vendor.example/terms")
            getString(R.string.key_made_by_ideil) -> Utils.openUrlInBrowser(requireContext(), "https://studio.example")
        }
        return true
    }

    private fun changeTheme(isDarkMode: Boolean) {
        // 1 selects the dark theme, 0 the light one
        ThemeUtils.changeTheme(requireActivity(), if (isDarkMode) 1 else 0)
    }

    private fun initAppVersion() {
        findPreference<Preference>(getString(R.string.key_app_version))?.summary = Utils.getAppVersion(requireContext())
    }

    private fun initChangeTheme() {
        findPreference<SwitchPreference>(getString(R.string.key_theme_change))?.setOnPreferenceClickListener {
            // The click listener runs after the switch has toggled, so isChecked is the new state;
            // turning the switch on passes true, which selects theme 1.
            val switchPreference = it as SwitchPreference
            changeTheme(switchPreference.isChecked)
            true
        }
    }
}
