package com.welvetia.redmine.presenter

import android.os.Bundle
import com.welvetia.redmine.domain.Model
import com.welvetia.redmine.domain.ModelImpl
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable

/**
 * Base of every presenter: the REST model, set before a subclass's own initialisers run, and the
 * requests started by the presenter, disposed when its screen stops.
 */
abstract class BasePresenter {

    val api: Model = ModelImpl()

    private val subscriptions = CompositeDisposable()

    open fun onCreate(savedInstanceState: Bundle?) {}

    open fun onSaveInstanceState(outState: Bundle?) {}

    /** Disposes the running requests; the presenter can start new ones when its screen returns. */
    open fun onStop() {
        subscriptions.clear()
    }

    fun addSubscription(disposable: Disposable) {
        subscriptions.add(disposable)
    }
}
