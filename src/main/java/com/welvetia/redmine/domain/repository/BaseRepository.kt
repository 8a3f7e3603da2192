package com.welvetia.redmine.domain.repository

import com.welvetia.redmine.domain.dto.custom_fields.FieldFormat
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable

/** Custom field formats whose values are ids of other objects, loaded before the field is shown. */
val FIELDS_TYPE_DEPENDENCY = listOf(
    FieldFormat.USER, FieldFormat.VERSION, FieldFormat.ATTACHMENT,
    FieldFormat.CONTACT, FieldFormat.COMPANY, FieldFormat.DEAL
)

/** Holds the requests a repository starts, so they can be dropped together. */
abstract class BaseRepository {
    private val subscriptions = CompositeDisposable()

    fun addSubscription(disposable: Disposable) {
        subscriptions.add(disposable)
    }

    fun clearSubscriptions() {
        subscriptions.clear()
    }
}
