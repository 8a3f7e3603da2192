package com.syvinor.shake.presentation;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.syvinor.shake.R;

/**
 * The line of the more-options sheet that tells how many reports still wait to be sent; hidden
 * while none does.
 */
public class MoreOptionsPendingReportsView extends TextView {

    public MoreOptionsPendingReportsView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setPendingReportsCount(int count) {
        setText(getResources().getString(R.string.shake_sdk_pending_reports, count));
        setVisibility(count > 0 ? VISIBLE : GONE);
    }
}
