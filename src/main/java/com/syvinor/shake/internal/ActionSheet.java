package com.syvinor.shake.internal;

/**
 * The sheet that asks the user to confirm deleting an attachment.
 */
public interface ActionSheet {

    void show(String label);

    void dismiss();
}
