/*
 * Shows a bottom sheet offering three attachment sources (screenshot, video recording and file)
 * and forwards the user's pick to an optional listener. show() builds a fresh item list and dialog
 * on each call. A click maps its list position to a listener method, and cancelling notifies the
 * listener and drops the dialog reference. With a null listener, picks and cancels are ignored.
 */
package com.syvinor.shake.internal;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.AdapterView;

import com.syvinor.shake.R;
import com.syvinor.shake.internal.view.ShakeBottomSheetDialog;

import java.util.ArrayList;
import java.util.List;

public class AttachmentDialogPresenter {

    private final Context context;
    private final AttachmentDialogListener listener;

    private ShakeBottomSheetDialog dialog;

    public AttachmentDialogPresenter(Context context, AttachmentDialogListener listener) {
        this.context = context;
        this.listener = listener;
    }

    public void show() {
        // The order of these items fixes the positions handled in the switch below (0 screenshot,
        // 1 video, 2 file), so reordering them means changing the switch as well.
        List<ShakeBottomSheetDialog.ListItem> dialogList = new ArrayList<>();
        dialogList.add(new ShakeBottomSheetDialog.ListItem(R.drawable.shake_sdk_ic_grab_screenshot, context.getString(R.string.shake_sdk_wrap_up_grab_screenshot)));
        dialogList.add(new ShakeBottomSheetDialog.ListItem(R.drawable.shake_sdk_ic_record_video, context.getString(R.string.shake_sdk_wrap_up_record_video)));
        dialogList.add(new ShakeBottomSheetDialog.ListItem(R.drawable.shake_sdk_ic_folder, context.getString(R.string.shake_sdk_add_attachment_bottom_sheet_dialog_file_button)));

        dialog = new ShakeBottomSheetDialog(context);
        dialog.setListTitle(context.getString(R.string.shake_sdk_add_attachment_bottom_sheet_dialog_title));
        dialog.setItems(dialogList);
        dialog.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                // A position outside 0 to 2 matches no case and does nothing.
                switch (position) {
                    case 0:
                        if (listener != null) {
                            listener.onScreenshotSelected();
                        }
                        break;
                    case 1:
                        if (listener != null) {
                            listener.onVideoSelected();
                        }
                        break;
                    case 2:
                        if (listener != null) {
                            listener.onFileSelected();
                        }
                        break;
                }
            }
        });

        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                if (listener != null) {
                    listener.onCancelled();
                }

                // Only the cancel path clears the field; picking an item leaves the reference in
                // place.
                dialog = null;
            }
        });

        dialog.show();
    }

    /**
     * Receives the outcome of show(): the selection method matching a clicked item, or onCancelled
     * when the sheet is cancelled.
     */
    public interface AttachmentDialogListener {

        void onScreenshotSelected();

        void onVideoSelected();

        void onFileSelected();

        void onCancelled();

    }

}
