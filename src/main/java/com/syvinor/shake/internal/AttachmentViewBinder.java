/*
 * Builds one attachment tile from a layout, fills it with a thumbnail, a type label and a name,
 * and appends it to the caller's container with the given click and long-click listeners.
 * bindAttachment is static and keeps no state of its own. The only state it changes is the
 * attachment's selected flag, which it consumes to fade in a newly selected tile once.
 */
package com.syvinor.shake.internal;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.syvinor.shake.R;
import com.syvinor.shake.internal.utils.BitmapUtils;
import com.syvinor.shake.internal.view.ShakeTextView;
import com.syvinor.shake.presentation.ViewAnimations;

/**
 * Inflates an attachment item view and adds it to a container.
 */
public class AttachmentViewBinder {

    public static void bindAttachment(Context context, FeedbackAttachment attachment, ViewGroup containerView,
                                       View.OnClickListener listener, View.OnLongClickListener longListener) {
        LayoutInflater inflater = LayoutInflater.from(context);

        // inflate view for attachment and add it
        RelativeLayout attachmentView = (RelativeLayout) inflater.inflate(R.layout.shake_sdk_attachment_item, null);

        // set up view controls
        ImageView attachmentImage = (ImageView) attachmentView.findViewById(R.id.attachment);
        ImageView attachmentBackgroundImage = (ImageView) attachmentView.findViewById(R.id.attachment_background);
        TextView attachmentType = (ShakeTextView) attachmentView.findViewById(R.id.attachment_type);
        TextView attachmentName = (ShakeTextView) attachmentView.findViewById(R.id.attachment_name);

        Resources resources = context.getResources();
        // Target size for generated thumbnails, in pixels. Only the last branch below uses it,
        // since the first two decode the file at its stored path.
        int requiredThumbnailWidth = resources.getDimensionPixelSize(R.dimen.shake_sdk_image_attachment_thumbnail_width);
        int requiredThumbnailHeight = resources.getDimensionPixelSize(R.dimen.shake_sdk_image_attachment_thumbnail_height);


        // set thumbnail to file
        if (attachment.isCaptured()) {
            Bitmap bitmap = BitmapUtils.loadBitmap(attachment.getPath());
            attachmentImage.setImageBitmap(bitmap);
        } else if (attachment.getMimeType().startsWith("image") && !attachment.getPath().equals("")) {
            Bitmap bitmap = BitmapUtils.loadBitmap(attachment.getPath());
            attachmentImage.setImageBitmap(bitmap);
        } else {
            Bitmap bitmap = BitmapUtils.createThumbnail(context, attachment.getSourceUri(), requiredThumbnailWidth, requiredThumbnailHeight);
            attachmentImage.setImageBitmap(bitmap);
        }

        // The background, type and name views start invisible. Their text is still set below, so
        // anything that later shows them displays current values.
        attachmentBackgroundImage.setVisibility(View.INVISIBLE);
        attachmentType.setVisibility(View.INVISIBLE);
        attachmentName.setVisibility(View.INVISIBLE);

        // The extension is upper-cased for the type label, so png shows as PNG.
        attachmentType.setText(attachment.getExtension().toUpperCase());
        attachmentName.setText(attachment.getName());

        // setClipToOutline exists only from API 21, so older devices skip outline clipping.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            attachmentImage.setClipToOutline(true);
            attachmentBackgroundImage.setClipToOutline(true);
        }

        containerView.addView(attachmentView);

        attachmentView.setOnClickListener(listener);
        attachmentView.setOnLongClickListener(longListener);

        // The selected flag is cleared here, so binding the same attachment again adds it without
        // the fade-in.
        if (attachment.isSelected()) {
            attachment.setSelected(false);
            ViewAnimations.fadeIn(attachmentView);
        }
    }
}
