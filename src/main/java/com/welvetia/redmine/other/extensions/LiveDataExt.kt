/*
 * Observes LiveData for a lifecycle owner and passes only non-null values to the callback, so null
 * emissions are dropped.
 */
package com.welvetia.redmine.other.extensions

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer

inline fun <T> LiveData<T>.observeWith(lifecycleOwner: LifecycleOwner, crossinline onChanged: (T) -> Unit) {
    observe(lifecycleOwner, Observer {
        if (it != null) {
            onChanged(it)
        }
    })
}
