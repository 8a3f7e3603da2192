package com.welvetia.redmine.domain.api

import okhttp3.Interceptor
import okhttp3.Response

/**
 * Retrofit escapes "&" and "=" inside query values; callers that pack several filter values into one
 * value ("1&v[tracker_id][]=2") need them sent raw, so they are decoded again here.
 */
class EncodeInterceptor : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        val query = request.url.encodedQuery ?: return chain.proceed(request)
        val decoded = query.replace("%26", "&").replace("%3D", "=")
        val url = request.url.newBuilder().encodedQuery(decoded).build()
        return chain.proceed(request.newBuilder().url(url).build())
    }
}
