/*
 * Lists selectable languages with name and flag, checking each row whose slug is a substring of
 * locale, which starts as "ru"; for example, locale "en-US" checks the slug "en".
 */
package com.welvetia.redmine.view.adapter

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.welvetia.redmine.R
import com.welvetia.redmine.domain.dto.settings.Language

class LanguageAdapter(data: List<Language>) :
    BaseQuickAdapter<Language, BaseViewHolder>(R.layout.item_list_select_language, data.toMutableList()) {
    var locale = "ru"
    override fun convert(helper: BaseViewHolder, item: Language) {
        helper.setText(androidx.media.R.id.title, item.language)
        helper.setImageResource(R.id.image_flag, item.icon)
        helper.setVisible(R.id.language_select, locale.contains(item.slug))
    }

}
