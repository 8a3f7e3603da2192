/*
 * A mutable set of views, backed by a HashSet, so adding a view twice keeps one entry. getViews
 * returns the live set, so edits are seen by every holder.
 */
package com.syvinor.shake.internal;

import android.view.View;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

// set of views
public class ViewCollection {

    private Set<View> views;

    public ViewCollection() {
        views = new HashSet<>();
    }

    public void addViews(View... viewsToAdd) {
        views.addAll(Arrays.asList(viewsToAdd));
    }

    public Set<View> getViews() {
        return views;
    }

    public void clearViews() {
        views.clear();
    }

    public void removeViews(View... viewsToRemove) {
        views.removeAll(Arrays.asList(viewsToRemove));
    }
}
