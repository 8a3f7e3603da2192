package com.welvetia.redmine.view.custom

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.welvetia.redmine.R

/**
 * Builds the empty-state view that list adapters show when they have no rows: an image, a title,
 * an optional description and a refresh button (R.id.refresh) that callers wire or hide.
 */
object EmptyViewsHelper {

    @JvmStatic
    fun getEmptyView(activity: Context?, drawable: Int, title: String, description: String?): View {
        val view = LayoutInflater.from(activity!!).inflate(R.layout.el_empty_view, null)
        view.findViewById<ImageView>(R.id.empty_image).setImageResource(drawable)
        view.findViewById<TextView>(R.id.empty_title).text = title
        with(view.findViewById<TextView>(R.id.empty_description)) {
            text = description
            visibility = if (description.isNullOrEmpty()) View.GONE else View.VISIBLE
        }
        return view
    }
}
