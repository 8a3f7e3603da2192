/*
 * Wraps a Material BottomSheetDialog around one layout used in two ways: the list methods fill its
 * title and list views, and the Builder fills its icon, title, message and button views. A part is
 * made visible only when something is put into it, so parts left unset keep the visibility the
 * layout gives them. The content view is set once, on the first call that needs it, and every
 * later call looks up its views in that same layout.
 */
package com.syvinor.shake.internal.view;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.syvinor.shake.R;

import java.util.List;

/**
 * The SDK's sheet from the bottom of the screen: either a list of choices under a title, or an
 * icon, a title, a message and a button, built with the Builder. Its own theme makes it work over
 * any activity of the host app.
 */
public class ShakeBottomSheetDialog extends BottomSheetDialog {

    /**
     * How the button row is arranged; the Builder maps it onto LinearLayout's orientation,
     * horizontal by default.
     */
    public enum Orientation {
        HORIZONTAL, VERTICAL
    }

    /**
     * One row of the list: an icon drawn to the left of the text, where 0 draws no icon.
     */
    public static class ListItem {
        private final int iconResource;
        private final String text;

        public ListItem(int iconResource, String text) {
            this.iconResource = iconResource;
            this.text = text;
        }
    }

    /**
     * Set once the layout is in place, so later setup calls don't set it again and wipe out what
     * earlier calls put into it.
     */
    private boolean listLayout;

    public ShakeBottomSheetDialog(Context context) {
        super(context, com.google.android.material.R.style.Theme_Design_Light_BottomSheetDialog);
    }

    /**
     * Every public setup method calls this first, so they can be called in any order.
     */
    private void useListLayout() {
        if (!listLayout) {
            setContentView(R.layout.shake_sdk_bottom_sheet_dialog);
            listLayout = true;
        }
    }

    public void setListTitle(String title) {
        useListLayout();
        TextView titleView = findViewById(R.id.dialog_title);
        titleView.setText(title);
        titleView.setVisibility(View.VISIBLE);
    }

    public void setItems(final List<ListItem> items) {
        useListLayout();
        ListView list = findViewById(R.id.dialog_list);
        // The adapter inflates each row from shake_sdk_list_item, which must itself be a TextView,
        // because the result of super.getView is cast to one.
        list.setAdapter(new ArrayAdapter<ListItem>(getContext(), R.layout.shake_sdk_list_item, items) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                TextView item = (TextView) super.getView(position, convertView, parent);
                item.setText(items.get(position).text);
                item.setCompoundDrawablesWithIntrinsicBounds(items.get(position).iconResource, 0, 0, 0);
                return item;
            }
        });
        list.setVisibility(View.VISIBLE);
    }

    /**
     * The sheet closes once a choice is made.
     */
    public void setOnItemClickListener(final AdapterView.OnItemClickListener listener) {
        useListLayout();
        ((ListView) findViewById(R.id.dialog_list)).setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The sheet is dismissed before the listener runs, so whatever the listener opens
                // or closes happens with this sheet already gone.
                dismiss();
                listener.onItemClick(parent, view, position, id);
            }
        });
    }

    /**
     * Collects the content of a message sheet; nothing is built until show, which creates, fills
     * and shows a new dialog on each call.
     */
    public static class Builder {
        private final Context context;
        private Drawable icon;
        private int iconResource;
        private String title;
        private String message;
        private String positiveText;
        private DialogInterface.OnClickListener positiveListener;
        private Orientation orientation = Orientation.HORIZONTAL;
        private boolean autoDismiss;
        /**
         * Milliseconds from show to the automatic close; used only when autoDismiss is set, and 0
         * closes the sheet on the next turn of the message loop.
         */
        private long autoDismissDelay;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setIcon(Drawable icon) {
            this.icon = icon;
            return this;
        }

        public Builder setIconResource(int iconResource) {
            this.iconResource = iconResource;
            return this;
        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setMessage(String message) {
            this.message = message;
            return this;
        }

        /**
         * The button closes the sheet; the listener, if any, hears it first.
         */
        public Builder setPositiveButton(String text, DialogInterface.OnClickListener listener) {
            this.positiveText = text;
            this.positiveListener = listener;
            return this;
        }

        public Builder setOrientation(Orientation orientation) {
            this.orientation = orientation;
            return this;
        }

        public Builder setAutoDismiss(boolean autoDismiss) {
            this.autoDismiss = autoDismiss;
            return this;
        }

        public Builder setAutoDismissDelay(long delayMillis) {
            this.autoDismissDelay = delayMillis;
            return this;
        }

        public ShakeBottomSheetDialog show() {
            final ShakeBottomSheetDialog dialog = new ShakeBottomSheetDialog(context);
            dialog.useListLayout();
            ImageView iconView = dialog.findViewById(R.id.icon);
            // A Drawable wins over a resource id when both are set; with neither, the icon view
            // keeps its layout visibility.
            if (icon != null || iconResource != 0) {
                if (icon != null) {
                    iconView.setImageDrawable(icon);
                } else {
                    iconView.setImageResource(iconResource);
                }
                iconView.setVisibility(View.VISIBLE);
            }
            showText(dialog.<TextView>findViewById(R.id.dialog_title), title);
            showText(dialog.<TextView>findViewById(R.id.dialog_message), message);
            ((LinearLayout) dialog.findViewById(R.id.dialog_buttons)).setOrientation(
                    orientation == Orientation.VERTICAL ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
            Button positive = dialog.findViewById(R.id.dialog_positive);
            showText(positive, positiveText);
            positive.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (positiveListener != null) {
                        positiveListener.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
                    }
                    dialog.dismiss();
                }
            });
            // The sheet is shown before the delayed close is posted, and the close checks
            // isShowing, so a sheet the user has already closed is left alone.
            dialog.show();
            if (autoDismiss) {
                // Posted through the icon view, whatever its visibility, which runs the close on
                // the UI thread after the delay.
                iconView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (dialog.isShowing()) {
                            dialog.dismiss();
                        }
                    }
                }, autoDismissDelay);
            }
            return dialog;
        }

        /**
         * A null text leaves the view untouched, so a part that was never set stays as the layout
         * has it.
         */
        private static void showText(TextView view, String text) {
            if (text != null) {
                view.setText(text);
                view.setVisibility(View.VISIBLE);
            }
        }
    }
}
