/*
 * Lets the user draw on an image and then attach the result to an issue. The image path and issue
 * id arrive as intent extras, and the presenter reads them back through image() and issueId().
 * setUI hides the tool panel and hands control to the presenter, which calls initEditor to build
 * the ImageEditor and show the panel. The tool buttons and dialogs change the editor's mode,
 * colour and text, and share brushColor and textSize. Saving checks storage permission, writes a
 * JPEG, uploads it, and lets the presenter attach it; on success the path goes back to the caller.
 */
package com.welvetia.redmine.view.activity

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.EditText
import android.widget.SeekBar
import android.widget.TextView
import com.welvetia.redmine.R
import com.welvetia.redmine.app.App
import com.welvetia.redmine.other.UploadFileHelper
import com.welvetia.redmine.other.Utils
import com.welvetia.redmine.other.extensions.gone
import com.welvetia.redmine.other.extensions.onChange
import com.welvetia.redmine.other.extensions.timeStamp
import com.welvetia.redmine.other.extensions.toast
import com.welvetia.redmine.other.extensions.visible
import com.welvetia.redmine.other.image.editor.ImageDrawingView
import com.welvetia.redmine.other.image.editor.ImageEditor
import com.welvetia.redmine.other.image.loader.ImageLoader
import com.welvetia.redmine.presenter.ImageEditPresenter
import com.welvetia.redmine.view.custom.RoundedBottomSheetDialog
import com.welvetia.redmine.view.dialog.ColorPickerDialog
import kotlinx.android.synthetic.main.activity_image_editor.*
import pub.devrel.easypermissions.AfterPermissionGranted
import pub.devrel.easypermissions.AppSettingsDialog
import pub.devrel.easypermissions.EasyPermissions
import kotlin.math.roundToInt

class ImageEditActivity : BaseActivity(), EasyPermissions.PermissionCallbacks,
    ImageEditPresenter.IImageEdit, View.OnClickListener {
    companion object {

        /**
         * Launches the intent built by createIntent, so both entry points carry the same extras.
         */
        @JvmStatic
        fun start(context: Context, image: String?, issueId: String? = null) {
            context.startActivity(createIntent(context, image, issueId))
        }

        @JvmStatic
        fun createIntent(context: Context, image: String?, issueId: String? = null): Intent {
            val intent = Intent(context, ImageEditActivity::class.java)
            intent.putExtra("bundle_image", image)
            intent.putExtra("bundle_issue_id", issueId)
            intent.action = Intent.ACTION_VIEW
            return intent
        }

        private const val RC_READ_WRITE_STORAGE = 1
    }

    /**
     * Assigned only in initEditor. Reading it before the presenter calls initEditor throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var mImageEditor: ImageEditor
    /**
     * Shared by the colour picker, the editor brush and added text. It stays 0 until setUI sets
     * it.
     */
    private var brushColor = 0

    /**
     * Size passed to addText. It keeps its last slider value across text dialogs and starts at 14
     * until the seek bar moves.
     */
    private var textSize = 14

    private val presenter = ImageEditPresenter(this)

    override val layoutId: Int
        get() = R.layout.activity_image_editor

    override val isHomeAsUpEnabled: Boolean
        get() = true

    override fun setUI(savedInstanceState: Bundle?) {
        // Set before presenter.onCreate, so initEditor can hand this colour to the editor.
        brushColor = Color.parseColor("#d50000")
        initListener()
        // Hidden until initEditor makes the panel visible.
        editor_panel.gone(true)
        presenter.onCreate(savedInstanceState)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_activity_image_editor, menu)
        return super.onCreateOptionsMenu(menu)
    }

    /**
     * Home and save consume the event; every other item falls through to the superclass.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                onBackPressed()
                return true
            }
            R.id.action_save -> {
                saveImageToGallery()
                return true
            }
            else -> {
            }
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Every tool button is routed here by initListener. The eraser calls brushEraser instead of
     * choosing a Drawer mode.
     */
    override fun onClick(view: View) {
        when (view.id) {
            R.id.btn_change_color -> showDialogColor()
            R.id.btn_pen -> mImageEditor.setDrawingMode(ImageDrawingView.Drawer.PEN)
            R.id.btn_eraser -> mImageEditor.brushEraser()
            R.id.btn_line -> mImageEditor.setDrawingMode(ImageDrawingView.Drawer.LINE)
            R.id.btn_rectangle -> mImageEditor.setDrawingMode(ImageDrawingView.Drawer.RECTANGLE)
            R.id.btn_elipse -> mImageEditor.setDrawingMode(ImageDrawingView.Drawer.CIRCLE)
            R.id.btn_text -> showAddTextDialog()
            else -> {
            }
        }
    }

    override fun onPermissionsGranted(requestCode: Int, perms: List<String>) {
    }

    /**
     * The settings dialog appears only on permanent denial. Otherwise nothing happens, and tapping
     * save asks again.
     */
    override fun onPermissionsDenied(requestCode: Int, perms: List<String>) {
        if (EasyPermissions.somePermissionPermanentlyDenied(this, perms)) {
            AppSettingsDialog.Builder(this).build().show()
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>,
        grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Forwarding to EasyPermissions triggers the permission callbacks and the
        // @AfterPermissionGranted method.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this)
    }

    override fun showLoading() {
        mLoaderDialog.show()
    }

    override fun hideLoading() {
        mLoaderDialog.dismiss()
    }

    /**
     * Returns the path to the caller as RESULT_OK under "bundle_image_path", then closes the
     * screen.
     */
    override fun showSuccessAttachmentFile(filePath: String) {
        val intent = Intent()
        intent.putExtra("bundle_image_path", filePath)
        setResult(Activity.RESULT_OK, intent)
        finish()
    }

    override fun showErrorAttachmentFile() {
    }

    override fun issueId() = intent.getStringExtra("bundle_issue_id")

    override fun image() = intent.getStringExtra("bundle_image")

    /**
     * Called by the presenter. It loads the image with a black colour resource and wires the
     * editor to the layout's views. It then applies the current brush colour and shows the tool
     * panel.
     */
    override fun initEditor(image: String) {
        ImageLoader.load(img_photo_edit, image, android.R.color.black)
        mImageEditor = ImageEditor.PhotoEditorSDKBuilder(this)
            .parentView(rl_parent_image)
            .childView(img_photo_edit)
            .deleteView(rl_delete)
            .brushDrawingView(drawing_view)
            .buildPhotoEditorSDK()

        mImageEditor.setBrushColor(brushColor)
        editor_panel.visible(true)
    }

    private fun startUploadFiles(path: String) {

        // The builder is configured inside this block, and start() runs only after filePaths and
        // listener are set.
        with(UploadFileHelper.Builder(this, this)) {

            filePaths = listOf(path)

            listener = object : UploadFileHelper.ResultListener {
                override fun onUploaded(tokens: Map<String, String?>) {
                    // Each entry pairs an uploaded file path with its server token. The presenter
                    // attaches each one to the issue.
                    for ((filePath: String, token: String?) in tokens) {
                        presenter.addFilesToIssue(token!!, filePath)
                    }
                    App.instance.trackEvent("issue", "attach_file", "Change")
                }

                // The orientation setting and the loader dialog follow the upload state: both
                // switch on when uploading starts and off when it ends.
                override fun onUiProgress(isUploading: Boolean) {
                    Utils.disableChangeOrientation(this@ImageEditActivity, isUploading)
                    if (isUploading) {
                        mLoaderDialog.show()
                    } else {
                        mLoaderDialog.dismiss()
                    }
                }

                override fun onError(message: String) {
                    Utils.showMessageSnackbar(this@ImageEditActivity, message)
                }
            }

            start()
        }
    }

    /**
     * Without permission, this requests it. After a grant, EasyPermissions calls this method again
     * with the same request code.
     */
    @AfterPermissionGranted(RC_READ_WRITE_STORAGE)
    private fun saveImageToGallery() {
        if (EasyPermissions.hasPermissions(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
            // The file is named IMG_<timestamp>.jpg and saved under the app name. A null or blank
            // path counts as failure and shows a toast.
            val path = mImageEditor.saveImage(
                getString(R.string.app_name),
                "IMG_${timeStamp()}.jpg")
            if (path.isNullOrBlank()) {
                toast("Error saved!")
            } else {
                startUploadFiles(path)
            }
        } else {
            EasyPermissions.requestPermissions(this,
                getString(R.string.file_storage_permission) ,RC_READ_WRITE_STORAGE,
                "android.permission.WRITE_EXTERNAL_STORAGE")
        }
    }

    private fun showDialogColor() {
        // The picker opens on the current colour. The chosen colour is stored and pushed to the
        // editor, so later text uses it too.
        ColorPickerDialog(this, brushColor) { color ->
            brushColor = color
            mImageEditor.setBrushColor(brushColor)
        }.show()
    }

    /**
     * A bottom sheet where the preview mirrors the typed text and the chosen size. Confirming
     * places the text on the image.
     */
    private fun showAddTextDialog() {
        val dialog = RoundedBottomSheetDialog(this, R.layout.el_dialog_image_edit_add_text)

        val view = dialog.dialogView

        val dialogCancelBtn = view.findViewById<TextView>(R.id.tv_image_edit_add_text_close)
        val dialogOkBtn = view.findViewById<TextView>(R.id.tv_image_edit_add_text)
        val edtText = view.findViewById<EditText>(R.id.input_text)
        val tvPreview = view.findViewById<TextView>(R.id.text_preview)
        val seekTextSize = view.findViewById<SeekBar>(R.id.seek_text_size)

        with(seekTextSize) {
            // With the offset of 10, progress 0 gives size 10 and progress 46 gives 56. For
            // example, progress 4 gives 14.
            max = 46

            // Text size ranges from 10 to 56 in steps of 1
            onChange { progress ->
                textSize = (10 + (1) * progress).toFloat().roundToInt()
                // The single-argument setTextSize treats the value as scaled pixels.
                tvPreview.setTextSize(textSize.toFloat())

            }
        }

        edtText.onChange { text -> tvPreview.text = text }

        dialogCancelBtn.setOnClickListener({ (dialog.cancel()) })

        dialogOkBtn.setOnClickListener({
            val text = edtText.text.toString()
            // Uses the current textSize and brushColor. It then switches the editor to TEXT mode
            // before closing the sheet.
            mImageEditor.addText(text, textSize, brushColor)
            mImageEditor.setDrawingMode(ImageDrawingView.Drawer.TEXT)
            dialog.cancel()
        })

        dialog.show()
    }

    /**
     * All seven tool buttons share this activity's onClick.
     */
    private fun initListener() {
        btn_change_color.setOnClickListener(this)
        btn_pen.setOnClickListener(this)
        btn_eraser.setOnClickListener(this)
        btn_line.setOnClickListener(this)
        btn_rectangle.setOnClickListener(this)
        btn_elipse.setOnClickListener(this)
        btn_text.setOnClickListener(this)
    }

}
