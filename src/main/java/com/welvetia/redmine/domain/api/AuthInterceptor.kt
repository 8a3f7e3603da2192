package com.welvetia.redmine.domain.api

import okhttp3.Interceptor
import okhttp3.Response

/**
 * Signs every request with the stored credential: the API key when one is set, else the basic-auth
 * token (already in "Basic ..." form).
 */
class AuthInterceptor(private val store: AuthStore) : Interceptor {

    fun headers(): Map<String, String> {
        val apiKey = store.apiKey
        val basicToken = store.basicToken
        return when {
            !apiKey.isNullOrEmpty() -> mapOf("X-Redmine-API-Key" to apiKey)
            !basicToken.isNullOrEmpty() -> mapOf("Authorization" to basicToken)
            else -> emptyMap()
        }
    }

    override fun intercept(chain: Interceptor.Chain): Response {
        val builder = chain.request().newBuilder()
        headers().forEach { builder.header(it.key, it.value) }
        return chain.proceed(builder.build())
    }
}
