/*
 * A TextView with the two constructors used when it is created in code and when a layout inflates
 * it.
 */
package com.syvinor.shake.internal.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * The text view of the SDK's layouts.
 */
public class ShakeTextView extends TextView {

    public ShakeTextView(Context context) {
        super(context);
    }

    public ShakeTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
