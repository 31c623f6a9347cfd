// Host-side setup for tests and the start program, never used by app code: installs the key store
// stand-in and makes HTTPS to the race-server stand-in (its certificate, on localhost) trusted JVM-wide.
package com.sytetro.trac.stubs

import java.security.KeyStore
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory

object StubHost {
    private var trusted = false

    @Synchronized fun install() {
        AndroidKeyStoreStub.install()
        if (trusted) return
        val p12 = KeyStore.getInstance("PKCS12").apply { RaceServer.keyStoreFile.inputStream().use { load(it, RaceServer.PASSWORD) } }
        val anchors = KeyStore.getInstance("PKCS12").apply {
            load(null, null)
            setCertificateEntry("race-server", p12.getCertificate(p12.aliases().nextElement()))
        }
        val tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).apply { init(anchors) }
        val ssl = SSLContext.getInstance("TLS").apply { init(null, tmf.trustManagers, null) }
        HttpsURLConnection.setDefaultSSLSocketFactory(ssl.socketFactory)
        HttpsURLConnection.setDefaultHostnameVerifier { host, _ -> host == "localhost" || host == "127.0.0.1" }
        trusted = true
    }
}
