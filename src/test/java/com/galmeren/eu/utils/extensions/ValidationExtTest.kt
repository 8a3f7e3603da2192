/*
 * Pins the string validation extensions. An email must match the whole string, and a number with
 * '+' and spaces passes as a phone while words or an empty string fail. Names need two characters,
 * blank ones included, passwords need five, and null fails.
 */
package com.galmeren.eu.utils.extensions

import android.app.Application
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ValidationExtTest {

    @Test
    fun emailMustMatchWhole() {
        assertTrue("user@example.com".isValidEmail())
        assertFalse("user@example.com trailing".isValidEmail())
        assertFalse((null as String?).isValidEmail())
    }

    @Test
    fun phone() {
        assertTrue("+41 44 123 45 67".isValidPhone())
        assertFalse("call me".isValidPhone())
        assertFalse("".isValidPhone())
    }

    @Test
    fun nameAndPasswordLengths() {
        // Two spaces pass: only the length is checked.
        assertTrue("  ".isValidName())
        assertFalse("a".isValidName())
        assertTrue("12345".isValidPassword())
        assertFalse("1234".isValidPassword())
        assertFalse((null as String?).isValidPassword())
    }
}
