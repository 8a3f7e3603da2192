/*
 * Inflates one attachment tile, fills in its uppercased extension and its name, and appends it to
 * a container the caller supplies, with the caller's click and long-click handlers.
 */
package com.syvinor.shake.internal;

import android.content.Context;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.syvinor.shake.R;
import com.syvinor.shake.internal.view.ShakeTextView;

public class AttachmentViewHelper {

    public static void addAttachmentView(Context context, FeedbackAttachment attachment, ViewGroup viewGroup,
                                         View.OnClickListener onClickListener,
                                         View.OnLongClickListener onLongClickListener) {

        // Inflated without a parent; the tile joins viewGroup only after its contents are set.
        RelativeLayout imageLayout = (RelativeLayout) LayoutInflater.from(context)
                .inflate(R.layout.shake_sdk_attachment_item, null);

        ImageView image = imageLayout.findViewById(R.id.attachment);
        ImageView imageBackground = imageLayout.findViewById(R.id.attachment_background);
        ShakeTextView attachmentExtension = imageLayout.findViewById(R.id.attachment_type);
        ShakeTextView attachmentName = imageLayout.findViewById(R.id.attachment_name);

        // The background, extension and name views are forced visible whatever the layout
        // declares.
        imageBackground.setVisibility(View.VISIBLE);
        attachmentExtension.setVisibility(View.VISIBLE);
        attachmentName.setVisibility(View.VISIBLE);

        // Example: an extension of "png" shows as "PNG"; toUpperCase here uses the default locale.
        String extensionText = attachment.getExtension().toUpperCase();
        attachmentExtension.setText(extensionText);
        attachmentName.setText(attachment.getName());

        // setClipToOutline exists only from API 21 (Lollipop), so older devices skip outline
        // clipping.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            image.setClipToOutline(true);
            imageBackground.setClipToOutline(true);
        }

        viewGroup.addView(imageLayout);

        // The handlers go on the whole tile, not on the inner image.
        imageLayout.setOnClickListener(onClickListener);
        imageLayout.setOnLongClickListener(onLongClickListener);
    }
}
