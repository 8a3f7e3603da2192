/*
 * Lists X.509 certificates one per row, with the subject distinguished name as the title and the
 * signature algorithm name as the second line.
 */
package com.welvetia.redmine.view.adapter

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.welvetia.redmine.R
import java.security.cert.X509Certificate

class CertificateAdapter(data: List<X509Certificate>) :
    BaseQuickAdapter<X509Certificate, BaseViewHolder>(R.layout.item_list_certificate, data.toMutableList()) {
    override fun convert(helper: BaseViewHolder, item: X509Certificate) {
        helper.setText(androidx.media.R.id.title, item.subjectDN.name)
        helper.setText(R.id.info, item.sigAlgName)
    }

}
