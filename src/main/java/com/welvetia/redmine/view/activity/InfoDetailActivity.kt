/*
 * Shows a title and an HTML-formatted description that arrive as Intent extras.
 * InfoDetailPresenter reads them through title() and description() and hands them back through
 * showInfo. The loading callbacks required by the view interface have no visible effect here.
 */
package com.welvetia.redmine.view.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.welvetia.redmine.R
import com.welvetia.redmine.presenter.InfoDetailPresenter
import kotlinx.android.synthetic.main.activity_news_detail.*

class InfoDetailActivity : BaseActivity(), InfoDetailPresenter.IInfo {

    override val layoutId = R.layout.activity_news_detail

    override val isHomeAsUpEnabled = true

    private val presenter: InfoDetailPresenter = InfoDetailPresenter(this)

    companion object {
        @JvmStatic
        fun start(context: Context, title: String?, description: String?) {
            context.startActivity(createIntent(context, title, description))
        }

        @JvmStatic
        fun createIntent(context: Context, title: String?, description: String?): Intent {
            return Intent(context, InfoDetailActivity::class.java).apply {
                // These keys must match the ones read in title() and description(). Either value
                // may be null.
                putExtra("bundle_news_title", title)
                putExtra("bundle_news_description", description)
                action = Intent.ACTION_VIEW
            }
        }
    }

    override fun setUI(savedInstanceState: Bundle?) {
        super.setUI(savedInstanceState)
        // The presenter is started only after super.setUI has set up the layout, because showInfo
        // writes to tv_info.
        presenter.onCreate(savedInstanceState)
    }

    override fun title(): String? {
        return intent.getStringExtra("bundle_news_title")
    }

    override fun description(): String? {
        return intent.getStringExtra("bundle_news_description")
    }

    override fun showInfo(title: String?, info: String?) {
        // Null values become empty strings, so the page still shows with a blank title or body.
        setPageTitle(title ?: "")
        tv_info.setHtml(info ?: "")
    }

    // Left empty, so this screen shows no loading indicator.
    override fun hideLoading() {
    }

    override fun showLoading() {
    }
}
