/*
 * Presents one feedback attachment for editing and stores the edits back into the shared feedback
 * state. selectItem remembers the chosen id, loads that attachment's original bitmap and hands the
 * view its path plus its saved annotation and drawing elements. saveCanvasElements later writes
 * new element lists into the attachment with that same id, so selectItem must run first. A color
 * index is also kept in preferences and handed back to the view.
 */
package com.syvinor.shake.internal;

import android.content.Context;
import android.graphics.Bitmap;

import com.syvinor.shake.internal.utils.BitmapUtils;
import com.syvinor.shake.internal.utils.PrefsUtils;
import com.syvinor.shake.internal.view.CanvasElement;
import com.syvinor.shake.presentation.FeedbackState;
import com.syvinor.shake.presentation.FeedbackStateHolder;

import java.io.FileNotFoundException;
import java.util.ArrayList;

/**
 * Presenter to choose annotation color and/ or load attachment editor.
 * */
public class AnnotationPresenter extends ListenerHolder<FeedbackView> {

    private final Context context;

    private final FeedbackStateHolder editorStateHolder;
    /**
     * Set by selectItem and read by saveCanvasElements. While it is null, no uuid can equal it, so
     * saving changes nothing.
     */
    private String selectedId;

    public AnnotationPresenter(Context context, FeedbackStateHolder editorStateHolder) {
        this.context = context;
        this.editorStateHolder = editorStateHolder;
    }

    /**
     * The first attachment whose uuid matches wins. On an empty list or no match, only selectedId
     * changes. The bitmap is loaded even when no view is attached.
     */
    public void selectItem(String id) {
        selectedId = id;
        FeedbackState state = editorStateHolder.getState();
        if (!state.getAttachments().isEmpty()) {
            for (FeedbackAttachment attachment : state.getAttachments()) {
                if (attachment.getUuid().equals(id)) {
                    Bitmap original = BitmapUtils.loadBitmap(attachment.getOriginalPath());
                    if (view != null) {
                        view.showAttachmentEditor(attachment.getPath(), original, attachment.getAnnotationElements());
                        view.showAttachments(attachment.getDrawingElements());
                    }
                    break;
                }
            }
        }
    }

    public void restoreSelectedColor() {
        // A stored value below zero is replaced by 0 before it is passed to the view.
        int index = PrefsUtils.getInt(context, "selected_color_index");
        if (view != null) {
            if (index > -1)
                view.showAttachmentTooLarge(index);
            else
                view.showAttachmentTooLarge(0);
        }
    }

    /**
     * Gives back the path from BitmapUtils, or null if a FileNotFoundException is thrown. It
     * writes through the SdkState application rather than the presenter's context.
     */
    public String saveBitmap(Bitmap bitmap, String path) {
        String filePath = null;
        try {
            filePath = BitmapUtils.saveBitmap(bitmap, path, SdkState.getApplication());
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }

        return filePath;
    }

    /**
     * The matching attachment is changed in place and the same state object is set back on the
     * holder. The method returns null in every case.
     */
    public String saveCanvasElements(ArrayList<CanvasElement> drawingElements, ArrayList<CanvasElement> annotationElements) {
        FeedbackState state = editorStateHolder.getState();
        if (!state.getAttachments().isEmpty()) {
            for (FeedbackAttachment attachment : state.getAttachments()) {
                if (attachment.getUuid().equals(selectedId)) {
                    attachment.setDrawingElements(drawingElements);
                    attachment.setAnnotationElements(annotationElements);
                    editorStateHolder.setState(state);
                    break;
                }
            }
        }

        return null;
    }

    public void saveSelectedColor(int index) {
        // Uses the same key that restoreSelectedColor reads.
        PrefsUtils.putInt(context, "selected_color_index", index);
    }
}
