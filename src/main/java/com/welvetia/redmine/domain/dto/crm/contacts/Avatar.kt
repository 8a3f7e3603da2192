/*
 * Parcelable, Gson-mapped avatar holding only an attachment id, from which it builds a thumbnail
 * URL. Parceling writes a presence flag before the id so the nullable Int survives. The reading
 * constructor must consume the ints in the same order.
 */
package com.welvetia.redmine.domain.dto.crm.contacts

import android.os.Parcel
import android.os.Parcelable
import com.welvetia.redmine.other.extensions.baseUrl
import com.welvetia.redmine.other.extensions.toAuthKey
import com.google.gson.annotations.SerializedName

data class Avatar(@SerializedName("attachment_id") var attachmentId: Int? = null) : Parcelable {

    /**
     * Rebuilt on each access from baseUrl() and the thumbnail path passed through toAuthKey.
     */
    val avatarUrl: String
        get() = "${baseUrl()}${"attachments/thumbnail/$attachmentId".toAuthKey()}"

    /**
     * Reads the flag first, and reads a second int as the id only when the flag is non-zero.
     */
    constructor(parcel: Parcel) : this(
        if (parcel.readInt() != 0) parcel.readInt() else null
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // Flag 1 means an id follows; 0 means null and nothing more is written.
        parcel.writeInt(if (attachmentId != null) 1 else 0)
        if (attachmentId != null) parcel.writeInt(attachmentId ?: 0)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Named CREATOR so the Android Parcelable machinery finds it as the static creator field.
     */
    companion object CREATOR : Parcelable.Creator<Avatar> {
        override fun createFromParcel(parcel: Parcel): Avatar {
            return Avatar(parcel)
        }

        override fun newArray(size: Int): Array<Avatar?> {
            return arrayOfNulls(size)
        }
    }
}
