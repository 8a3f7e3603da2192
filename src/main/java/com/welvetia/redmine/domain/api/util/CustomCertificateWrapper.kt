package com.welvetia.redmine.domain.api.util

import java.io.FileInputStream
import java.security.KeyStore
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager
import okhttp3.OkHttpClient

/**
 * When the store says so, the client presents the stored client certificate (a key store file) to
 * servers that ask for one. The system's trusted authorities still check the server.
 */
class CustomCertificateWrapper(builder: OkHttpClient.Builder, store: AuthCertificateStore) {

    init {
        val path = store.filePath
        if (store.isUsed && path != null) {
            val password = store.password?.toCharArray()
            val keyStore = KeyStore.getInstance(store.type)
            FileInputStream(path).use { keyStore.load(it, password) }
            val keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
                .apply { init(keyStore, password) }.keyManagers
            val trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
                .apply { init(null as KeyStore?) }.trustManagers
            val sslContext = SSLContext.getInstance("TLS")
            sslContext.init(keyManagers, trustManagers, null)
            builder.sslSocketFactory(sslContext.socketFactory, trustManagers[0] as X509TrustManager)
        }
    }
}
