/*
 * Holds the privacy settings used when collecting report data: filters for network requests and
 * notification events, and two view sets. The filter methods pass each item through the user
 * filter by wrapping it in an editor. isViewExcluded answers whether a view falls under the hidden
 * or ignored sets. The collections are created once and returned directly, so callers edit them in
 * place.
 */
package com.syvinor.shake.internal;

import android.view.View;

import com.syvinor.shake.internal.data.NetworkRequest;
import com.syvinor.shake.internal.notification.NotificationData;
import com.syvinor.shake.internal.view.ViewUtils;
import com.syvinor.shake.privacy.NetworkRequestEditor;
import com.syvinor.shake.privacy.NetworkRequestsFilter;
import com.syvinor.shake.privacy.NotificationEventEditor;
import com.syvinor.shake.privacy.NotificationEventsFilter;

import java.util.Set;

/**
 * Holds privacy options: network/notification filters and hidden/ignored views.
 */
public class PrivacyManager {

    private PrivacyFilters filterProvider;
    private ViewCollection hiddenViews;
    private ViewCollection ignoredViews;

    public PrivacyManager() {
        filterProvider = new PrivacyFilters();
        hiddenViews = new ViewCollection();
        ignoredViews = new ViewCollection();
    }

    public PrivacyFilters getFilterProvider() {
        return filterProvider;
    }

    public ViewCollection getIgnoredViews() {
        return ignoredViews;
    }

    public ViewCollection getHiddenViews() {
        return hiddenViews;
    }

    /**
     * With no network filter set, the request passes unchanged. Otherwise the editor the filter
     * returns yields the edited request, and a null editor drops it, so callers must handle a null
     * result.
     */
    public NetworkRequest filterNetworkRequest(NetworkRequest networkRequest) {
        NetworkRequestsFilter filter = filterProvider.getNetworkFilter();
        if (filter != null) {
            NetworkRequestEditor editor = new NetworkRequestEditor(networkRequest);
            editor = filter.filter(editor);
            if (editor != null) {
                networkRequest = editor.release();
            } else {
                networkRequest = null;
            }
        }
        return networkRequest;
    }

    /**
     * Same rule as filterNetworkRequest: with no filter the event is kept, and a null editor from
     * the filter returns null.
     */
    public NotificationData filterNotificationEvent(NotificationData event) {
        NotificationEventsFilter filter = filterProvider.getNotificationFilter();
        if (filter != null) {
            NotificationEventEditor editor = new NotificationEventEditor(event);
            editor = filter.filter(editor);
            if (editor != null) {
                event = editor.release();
            } else {
                event = null;
            }
        }
        return event;
    }

    public boolean isViewExcluded(View viewToCheck) {
        // check if it is in hidden set
        Set<View> hiddenSet = hiddenViews.getViews();
        // Hidden views match by set membership only. Ignored views go through
        // ViewUtils.isViewMissing, and the first ignored view for which it returns true excludes
        // the checked view.
        if (hiddenSet.contains(viewToCheck)) {
            return true;
        }

        // check it against the ignored set
        Set<View> ignoredSet = ignoredViews.getViews();
        for (View v : ignoredSet) {
            if (ViewUtils.isViewMissing(v, viewToCheck)) {
                return true;
            }
        }
        return false;
    }
}
