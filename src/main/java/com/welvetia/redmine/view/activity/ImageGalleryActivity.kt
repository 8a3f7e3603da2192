/*
 * Shows a swipeable pager of images whose URLs, starting position and optional issue id arrive as
 * Intent extras, and leaves the gallery logic to GalleryPresenter. The activity implements
 * GalleryPresenter.IGallery, so the presenter can read those extras and push back the page list,
 * title and current position. Page swipes go to presenter.onSelected. The edit menu item starts
 * ImageEditActivity with request code 102, and its returned image path goes to presenter.edited.
 * Back and home both go through presenter.onBack, which reaches finishPage.
 */
package com.welvetia.redmine.view.activity

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import androidx.viewpager.widget.ViewPager
import com.welvetia.redmine.R
import com.welvetia.redmine.presenter.GalleryPresenter
import com.welvetia.redmine.view.adapter.ImageGalleryPagerAdapter
import kotlinx.android.synthetic.main.activity_image_gallery.*

class ImageGalleryActivity : BaseActivity(), GalleryPresenter.IGallery {

    companion object {
        @JvmStatic
        fun start(context: Context, images: ArrayList<String>, position: Int, issueId: String? = null) {
            // Builds the Intent with createIntent and starts it from the given context, so both
            // entry points carry the same extras.
            context.startActivity(createIntent(context, images, position, issueId))
        }

        @JvmStatic
        fun createIntent(context: Context, images: ArrayList<String>, position: Int, issueId: String? = null): Intent {
            // The extra keys must match the ones read in imageUrls, defaultPosition and issueId. A
            // null issueId is stored as a null string extra.
            return Intent(context, ImageGalleryActivity::class.java).apply {
                putExtra("bundle_gallery_url", images)
                putExtra("bundle_slider_position", position)
                putExtra("bundle_issue_id", issueId)
                action = Intent.ACTION_VIEW
            }
        }
    }

    private val presenter: GalleryPresenter = GalleryPresenter(this)

    override val layoutId = R.layout.activity_image_gallery

    override val isHomeAsUpEnabled = true

    override fun setUI(savedInstanceState: Bundle?) {
        super.setUI(savedInstanceState)

        // Replaces the default up arrow with a close icon. Home presses are still handled in
        // onOptionsItemSelected.
        supportActionBar?.setHomeAsUpIndicator(R.drawable.ic_close_white_24dp)
        // The page listener is attached before the presenter starts, so every page change after
        // setup is reported to the presenter.
        initImageGallery()
        presenter.onCreate(savedInstanceState)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_image_gallery, menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onBackPressed() {
        // Does not call super, so back alone never closes the screen. Closing is left to the
        // presenter through finishPage.
        presenter.onBack()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // Routes the toolbar close button through onBackPressed, so it gets the same presenter
            // handling as the system back key.
            android.R.id.home -> onBackPressed()
            R.id.action_edit -> presenter.edit()
        }
        // Returns the superclass result even for items handled above.
        return super.onOptionsItemSelected(item)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only results for request code 102 from openEditPage with RESULT_OK are used. A cancelled
        // edit is ignored. imagePath is null if the result Intent lacks the extra.
        if (requestCode == 102 && resultCode == Activity.RESULT_OK) {
            val imagePath = data?.getStringExtra("bundle_image_path")
            presenter.edited(imagePath)
        }
    }

    override fun imageUrls(): ArrayList<String>? {
        // Returns null when the extra was not supplied.
        return intent.getStringArrayListExtra("bundle_gallery_url")
    }

    override fun defaultPosition(): Int? {
        // getIntExtra falls back to 0, so this never returns null even though the type allows it.
        return intent.getIntExtra("bundle_slider_position", 0)
    }

    override fun issueId(): String? {
        return intent.getStringExtra("bundle_issue_id")
    }

    override fun onChanged(position: Int) {
        viewpager.currentItem = position
    }

    override fun showImages(list: List<String>) {
        // Each call installs a new adapter, replacing all current pages.
        viewpager.adapter = ImageGalleryPagerAdapter(this, list)
    }

    override fun showTitle(text: String) {
        setPageTitle(text)
    }

    override fun openEditPage(image: String, issueId: String?) {
        startActivityForResult(ImageEditActivity.createIntent(this, image, issueId), 102)
    }

    override fun finishPage(isEdited: Boolean) {
        // Sets RESULT_OK with an empty Intent only after an edit. Otherwise the result is left at
        // the default for the caller.
        if (isEdited) setResult(Activity.RESULT_OK, Intent())
        finish()
    }

    private fun initImageGallery() {
        viewpager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(state: Int) {

            }

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {

            }

            // Only page selection is forwarded. The scroll callbacks above are intentionally
            // empty.
            override fun onPageSelected(position: Int) {
                presenter.onSelected(position)
            }
        })
    }
}
