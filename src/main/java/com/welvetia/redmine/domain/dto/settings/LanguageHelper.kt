/*
 * Builds the set of languages offered, sixteen entries in all. Each display name is read from
 * string resources through the given Context, so the labels follow the app's current resource
 * locale. Each entry pairs that name with a flag drawable and a short language code in slug. Every
 * entry starts with isAction false, so none is marked when the list is returned. The order of the
 * entries comes from the add calls, not from the order in which the strings are read. A new
 * mutable list is built on each call.
 */
package com.welvetia.redmine.domain.dto.settings

import android.content.Context
import com.welvetia.redmine.R
import java.util.Locale

class LanguageHelper {
    companion object {
        /**
         * Lets Java code call LanguageHelper.list(context) directly, without going through
         * Companion.
         */
        @JvmStatic
        fun list(context: Context): List<Language> {
            val list = mutableListOf<Language>()
            val english = context.resources.getString(R.string.language_eng)
            val ukrainian = context.resources.getString(R.string.language_ua)
            val russian = context.resources.getString(R.string.language_rus)
            val german = context.resources.getString(R.string.language_de)
            val spanish = context.resources.getString(R.string.language_es)
            val polish = context.resources.getString(R.string.language_pl)
            val portuguese = context.resources.getString(R.string.language_br)
            val hungarian = context.resources.getString(R.string.language_hu)
            val persian = context.resources.getString(R.string.language_ir)
            val korean = context.resources.getString(R.string.language_ko)
            val czech = context.resources.getString(R.string.language_cz)
            val chinese = context.resources.getString(R.string.language_cn)
            val chineseTW = context.resources.getString(R.string.language_cn_tw)
            val vietnamese = context.resources.getString(R.string.language_vn)
            val french = context.resources.getString(R.string.language_fr)
            val turkish = context.resources.getString(R.string.language_tr)
            // Locale.ENGLISH.toString() gives "en", so this slug matches the plain two-letter
            // codes used below.
            list.add(Language(english, R.drawable.ic_flag_gbp, false, Locale.ENGLISH.toString()))
            list.add(Language(ukrainian, R.drawable.ic_flag_ua, false, "uk"))
            list.add(Language(russian, R.drawable.ic_flag_rus, false, "ru"))
            list.add(Language(german, R.drawable.ic_flag_de, false, "de"))
            list.add(Language(spanish, R.drawable.ic_flag_es, false, "es"))
            list.add(Language(french, R.drawable.ic_flag_fr, false, "fr"))
            list.add(Language(polish, R.drawable.ic_flag_pl, false, "pl"))
            list.add(Language(czech, R.drawable.ic_flag_cz, false, "cs"))
            list.add(Language(hungarian, R.drawable.ic_flag_hu, false, "hu"))
            list.add(Language(turkish, R.drawable.ic_flag_tr, false, "tr"))
            list.add(Language(portuguese, R.drawable.ic_flag_br, false, "pt"))
            list.add(Language(persian, R.drawable.ic_flag_ir, false, "fa"))
            list.add(Language(korean, R.drawable.ic_flag_ko, false, "ko"))
            list.add(Language(chinese, R.drawable.ic_flag_cn, false, "zh"))
            // Both Chinese entries use the ic_flag_cn drawable, so only their names and slugs tell
            // them apart.
            list.add(Language(chineseTW, R.drawable.ic_flag_cn, false, "za"))
            list.add(Language(vietnamese, R.drawable.ic_flag_vn, false, "vi"))
            return list
        }
    }
}
