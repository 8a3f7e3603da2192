/*
 * Gives a ViewPager one full-size ImageView per URL in the list, created when a page is needed and
 * removed when it is dropped.
 */
package com.welvetia.redmine.view.adapter

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.viewpager.widget.PagerAdapter
import com.welvetia.redmine.other.image.loader.ImageLoader

/**
 * One page per image URL, each an ImageView filled by ImageLoader.
 */
class ImageGalleryPagerAdapter(private val context: Context, private val list: List<String>) : PagerAdapter() {

    override fun getCount() = list.size

    /**
     * The key returned by instantiateItem is the ImageView itself, so the identity comparison
     * pairs each page with its view.
     */
    override fun isViewFromObject(view: View, item: Any) = view === item

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val image = ImageView(context)
        image.scaleType = ImageView.ScaleType.FIT_CENTER
        // The URL for the page is chosen by position, so the list order is the page order.
        ImageLoader.load(image, list[position], android.R.color.black)
        container.addView(image, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        // Returning the view makes it the page key that destroyItem gets back later.
        return image
    }

    override fun destroyItem(container: ViewGroup, position: Int, item: Any) {
        // Removes the same ImageView that instantiateItem added.
        container.removeView(item as View)
    }
}
