/*
 * Hosts the settings screen: a page with up navigation whose content area is filled by a
 * SettingsFragment. start() launches it with a plain ACTION_VIEW intent that carries no extras.
 */
package com.welvetia.redmine.view.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.welvetia.redmine.R
import com.welvetia.redmine.view.fragment.SettingsFragment

class SettingsActivity : BaseActivity() {

    override val layoutId: Int
        get() = R.layout.activity_settings

    override val isHomeAsUpEnabled: Boolean
        get() = true

    companion object {
        @JvmStatic
        fun createIntent(context: Context):Intent {
            val intent = Intent(context, SettingsActivity::class.java)
            intent.action = Intent.ACTION_VIEW
            return intent
        }
        @JvmStatic
        fun start(context: Context){
            val intent = createIntent(context)
            context.startActivity(intent)
        }
    }

    override fun setUI(savedInstanceState: Bundle?) {
        super.setUI(savedInstanceState)
        setPageTitle(R.string.activity_settings)
        // replace swaps out any fragment already in the container, so it ends up holding a single
        // SettingsFragment.
        supportFragmentManager.beginTransaction().replace(R.id.container, SettingsFragment()).commit()
    }
}
