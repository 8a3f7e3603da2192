/*
 * Builds Retrofit implementations of RedmineApi whose base URL and credentials come from a
 * RedmineAuthStore backed by app preferences. Each api overload makes a fresh RedmineApiClient and
 * may first write a url and credential into the store. create() then gives the instance's Retrofit
 * builder a newly built OkHttpClient and the store's url. Values set by the overloads stay saved,
 * and the interceptor's own store reads the same preferences.
 */
package com.welvetia.redmine.domain.api

import com.welvetia.redmine.domain.api.util.AuthCertificateStore
import com.welvetia.redmine.domain.api.util.CookieWrapper
import com.welvetia.redmine.domain.api.util.CustomCertificateWrapper
import okhttp3.ConnectionSpec
import okhttp3.Credentials
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.converter.scalars.ScalarsConverterFactory

class RedmineApiClient {

    companion object {

        /**
         * Builds a new client on every read. Interceptors run in the order added, so
         * EncodeInterceptor sees each request before AuthInterceptor.
         */
        val okHttpClient: OkHttpClient
            get() {
                val okHttpBuilder = OkHttpClient.Builder()
                okHttpBuilder.addInterceptor(EncodeInterceptor())
                okHttpBuilder.addInterceptor(AuthInterceptor(RedmineAuthStore()))
                okHttpBuilder.followRedirects(true)
                okHttpBuilder.followSslRedirects(true)
                okHttpBuilder.retryOnConnectionFailure(true)
                // MODERN_TLS plus CLEARTEXT lets the client reach both https and plain http
                // servers.
                val specs = arrayListOf<ConnectionSpec>()
                specs.add(ConnectionSpec.MODERN_TLS)
                specs.add(ConnectionSpec.CLEARTEXT)
                okHttpBuilder.connectionSpecs(specs)

                /*cookie api*/
                CookieWrapper(okHttpBuilder)

                /*custom certificate api*/
                CustomCertificateWrapper(okHttpBuilder, AuthCertificateStore())

                return okHttpBuilder.build()
            }

        @JvmStatic
        fun api(): RedmineApi {
            val client = RedmineApiClient()
            // Uses whatever url and credential are already saved in preferences.
            return client.create(RedmineAuthStore())
        }

        @JvmStatic
        fun api(login: String, password: String, url: String): RedmineApi {
            val client = RedmineApiClient()
            // The url and credential are written before create() reads store.url, so the new
            // server is used and remains saved for later api() calls.
            val authStore = RedmineAuthStore()
            authStore.url = url
            authStore.basicToken = Credentials.basic(login, password)
            return client.create(authStore)
        }

        @JvmStatic
        fun api(apiKey: String, url: String): RedmineApi {
            val client = RedmineApiClient()
            val authStore = RedmineAuthStore()
            authStore.url = url
            authStore.apiKey = apiKey
            return client.create(authStore)
        }
    }

    /**
     * Per-instance builder whose starting base URL create() always replaces. The RxJava 2 adapter
     * lets RedmineApi methods return RxJava types.
     */
    private val retrofitBuilder: Retrofit.Builder = Retrofit.Builder()
        .baseUrl("https://default-server.example")
        .addConverterFactory(GsonConverterFactory.create())
        .addConverterFactory(ScalarsConverterFactory.create())
        .addCallAdapterFactory(RxJava2CallAdapterFactory.create())

    /**
     * store.url must parse as an http or https URL, or Retrofit's baseUrl throws.
     */
    private fun create(store: AuthStore): com.welvetia.redmine.domain.api.RedmineApi {
        retrofitBuilder.client(okHttpClient)
        retrofitBuilder.baseUrl(store.url)
        return retrofitBuilder.build().create(com.welvetia.redmine.domain.api.RedmineApi::class.java);
    }
}
