/*
 * Drives an image slider by holding the image URL list, the current index and whether any image
 * was edited. Images come from the URLs the view passes in, or, when there are none and an issue
 * id exists, from that issue's attachments fetched from the API. Selecting a slide updates the
 * index and the "n / total" title. An edit replaces the current entry with a local file URL, and
 * the edited flag is reported to finishPage on back.
 */
package com.welvetia.redmine.presenter

import android.os.Bundle
import com.welvetia.redmine.domain.api.error.ErrorRouteHelper
import com.welvetia.redmine.other.extensions.toAuthKey
import com.welvetia.redmine.view.BaseView
import io.reactivex.functions.Consumer

class GalleryPresenter(private val mView: IGallery) : BasePresenter() {

    /**
     * Set once any edit completes and never reset, so leaving after one edit reports true.
     */
    private var isEditedImage = false
    private var currentSliderPosition = 0
    private var imageList: ArrayList<String> = arrayListOf()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        loadDefaultData()
    }

    fun onBack() {
        mView.finishPage(isEditedImage)
    }

    fun onSelected(position: Int) {
        currentSliderPosition = position
        mView.onChanged(position)
        title()
    }

    /**
     * Indexes imageList directly, so it expects at least one image; with an empty list this throws
     * IndexOutOfBoundsException.
     */
    fun edit() = mView.openEditPage(imageList[currentSliderPosition], mView.issueId())

    fun edited(path: String?) {
        isEditedImage = true
        imageList[currentSliderPosition] = "file://$path"
        mView.showImages(imageList)
        onSelected(currentSliderPosition)
    }

    /**
     * The title is 1-based: index 0 of 5 images shows "1 / 5".
     */
    private fun title() = mView.showTitle("${currentSliderPosition + 1} / ${imageList.size}")

    private fun loadDefaultData() {
        val list = mView.imageUrls()
        val position = mView.defaultPosition() ?: 0
        if (!list.isNullOrEmpty()) {
            // imageList then refers to the same ArrayList the view returned, so later edits change
            // that list too.
            imageList = list
            mView.showImages(list)
            currentSliderPosition = position
            mView.onChanged(position)
            title()
        } else {
            if (mView.issueId().isNullOrBlank().not()) {
                fetchIssue()
            }
        }
    }

    private fun fetchIssue() {
        if (mView.issueId().isNullOrBlank()) {
            return
        }
        addSubscription(api.getIssueDetail(mView.issueId()).subscribe(Consumer {
            it?.let {
                it.issue?.let {
                    it.attachments?.forEach {
                        // Only attachments that have a thumbnail URL are kept, and what is added
                        // is the contentUrl passed through toAuthKey, not the thumbnail.
                        if (it.thumbnailUrl.isNullOrEmpty().not()) {
                            imageList.add(it.contentUrl.toAuthKey())
                        }
                    }
                    mView.showImages(imageList)
                    // On this path currentSliderPosition is still 0, because defaultPosition is
                    // only applied to URLs passed in by the view.
                    mView.onChanged(currentSliderPosition)
                    title()
                }
            }
        }, Consumer {
            ErrorRouteHelper.route(mView, it)
        }))
    }

    interface IGallery : BaseView {
        fun issueId(): String?
        fun showImages(list: List<String>)
        fun imageUrls(): ArrayList<String>?
        fun defaultPosition(): Int?
        fun showTitle(text: String)
        fun onChanged(position: Int)
        fun openEditPage(image: String, issueId: String?)
        fun finishPage(isEdited: Boolean)
    }
}
