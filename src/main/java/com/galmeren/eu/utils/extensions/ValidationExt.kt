/*
 * Null-safe String checks: each returns false on null or empty text, then applies an Android
 * pattern or a minimum length.
 */
package com.galmeren.eu.utils.extensions

import android.util.Patterns

fun String?.isValidEmail(): Boolean =
    !this.isNullOrEmpty() && Patterns.EMAIL_ADDRESS.matcher(this).matches()

fun String?.isValidPhone(): Boolean {
    return !this.isNullOrEmpty() && Patterns.PHONE.matcher(this).matches()
}

fun String?.isValidName(): Boolean {
    return !this.isNullOrEmpty() && this.length >= 2
}

/**
 * Length counts UTF-16 chars, so "abcde" passes and "abcd" fails.
 */
fun String?.isValidPassword(): Boolean {
    return !this.isNullOrEmpty() && this.length >= 5
}
