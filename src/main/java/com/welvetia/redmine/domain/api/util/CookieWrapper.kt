package com.welvetia.redmine.domain.api.util

import okhttp3.Cookie
import okhttp3.CookieJar
import okhttp3.HttpUrl
import okhttp3.OkHttpClient

/**
 * Keeps the server's session cookies between requests. Every client shares one jar, because the
 * client is rebuilt for each api() call.
 */
class CookieWrapper(builder: OkHttpClient.Builder) {

    init {
        builder.cookieJar(jar)
    }

    companion object {
        private val cookies = mutableListOf<Cookie>()

        private val jar = object : CookieJar {
            override fun saveFromResponse(url: HttpUrl, cookies: List<Cookie>) {
                synchronized(this) {
                    Companion.cookies.removeAll { old -> cookies.any { it.name == old.name && it.domain == old.domain && it.path == old.path } }
                    Companion.cookies.addAll(cookies)
                }
            }

            override fun loadForRequest(url: HttpUrl): List<Cookie> = synchronized(this) {
                Companion.cookies.removeAll { it.expiresAt < System.currentTimeMillis() }
                Companion.cookies.filter { it.matches(url) }
            }
        }
    }
}
