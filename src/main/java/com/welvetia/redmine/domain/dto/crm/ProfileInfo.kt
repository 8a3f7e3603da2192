/*
 * Holds one profile row: an optional title, an image number and its kind.
 */
package com.welvetia.redmine.domain.dto.crm

class ProfileInfo(var title: String?, var image: Int, var type: Type) {
    enum class Type {
        PHONE, EMAIL, WEB, SKYPE, BIRTHDAY, ADDRESS;
    }
}
