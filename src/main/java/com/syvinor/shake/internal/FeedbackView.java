/*
 * View callbacks for an attachment's canvas elements, for its editor with the original bitmap, and
 * for an oversize warning given in KB.
 */
package com.syvinor.shake.internal;

import android.graphics.Bitmap;

import com.syvinor.shake.internal.view.CanvasElement;

import java.util.ArrayList;

public interface FeedbackView extends BrandingListener {

    void showAttachments(ArrayList<CanvasElement> elements);

    void showAttachmentEditor(String path, Bitmap originalBitmap, ArrayList<CanvasElement> elements);

    void showAttachmentTooLarge(int sizeInKb);

}
