// Stand-in for the device key store: an in-memory "AndroidKeyStore" JCA provider (a KeyStore and an
// AES KeyGenerator taking a KeyGenParameterSpec), since Robolectric has none and TokenStore needs it.
package com.sytetro.trac.stubs

import android.security.keystore.KeyGenParameterSpec
import java.io.InputStream
import java.io.OutputStream
import java.security.InvalidAlgorithmParameterException
import java.security.InvalidParameterException
import java.security.Key
import java.security.KeyStore
import java.security.KeyStoreException
import java.security.KeyStoreSpi
import java.security.PrivateKey
import java.security.Provider
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Collections
import java.util.Date
import java.util.Enumeration
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec

/**
 * Entries live only in this JVM's memory and are gone when it exits. A device's AndroidKeyStore
 * keeps keys across process restarts.
 */
object AndroidKeyStoreStub {
    const val NAME = "AndroidKeyStore"

    private class Slot(val entry: KeyStore.Entry, val created: Date = Date())

    /** alias → entry, shared by every KeyStore instance like the device's key store. */
    private val slots = ConcurrentHashMap<String, Slot>()

    /** Adds the provider once. One left by another class loader (another Robolectric sandbox) is replaced. */
    @Synchronized fun install() {
        val present = Security.getProvider(NAME)
        if (present is StubProvider) return
        if (present != null) Security.removeProvider(NAME)
        Security.addProvider(StubProvider())
    }

    private class StubProvider : Provider(NAME, "1.0", "in-memory AndroidKeyStore stand-in") {
        init {
            putService(object : Service(this@StubProvider, "KeyStore", NAME, StoreSpi::class.java.name, null, null) {
                override fun newInstance(constructorParameter: Any?): Any = StoreSpi()
            })
            putService(object : Service(this@StubProvider, "KeyGenerator", "AES", AesGenerator::class.java.name, null, null) {
                override fun newInstance(constructorParameter: Any?): Any = AesGenerator()
            })
        }
    }

    private class AesGenerator : KeyGeneratorSpi() {
        private var spec: KeyGenParameterSpec? = null

        override fun engineInit(params: AlgorithmParameterSpec?, random: SecureRandom?) {
            spec = params as? KeyGenParameterSpec ?: throw InvalidAlgorithmParameterException("KeyGenParameterSpec required")
        }

        override fun engineInit(random: SecureRandom?) = throw InvalidParameterException("KeyGenParameterSpec required")

        override fun engineInit(keysize: Int, random: SecureRandom?) = throw InvalidParameterException("KeyGenParameterSpec required")

        override fun engineGenerateKey(): SecretKey {
            val spec = spec ?: throw IllegalStateException("not initialized")
            val bits = if (spec.keySize > 0) spec.keySize else 128
            if (bits !in setOf(128, 192, 256)) throw InvalidParameterException("unsupported AES key size $bits")
            // The key is a plain SecretKeySpec whose getEncoded returns its raw bytes. The spec's
            // purposes, block modes and padding are never enforced. A key from Android's
            // AndroidKeyStore keeps its material inside the key store, so getEncoded gives null,
            // and it can be used only as its spec allows.
            val key = SecretKeySpec(ByteArray(bits / 8).also { SecureRandom().nextBytes(it) }, "AES")
            slots[spec.keystoreAlias] = Slot(KeyStore.SecretKeyEntry(key))
            return key
        }
    }

    private class StoreSpi : KeyStoreSpi() {
        override fun engineLoad(stream: InputStream?, password: CharArray?) {
            if (stream != null) throw IllegalArgumentException("AndroidKeyStore loads with a null stream")
        }

        override fun engineStore(stream: OutputStream?, password: CharArray?) = throw UnsupportedOperationException()

        override fun engineGetEntry(alias: String, protParam: KeyStore.ProtectionParameter?): KeyStore.Entry? = slots[alias]?.entry

        override fun engineSetEntry(alias: String, entry: KeyStore.Entry, protParam: KeyStore.ProtectionParameter?) {
            slots[alias] = Slot(entry)
        }

        override fun engineGetKey(alias: String, password: CharArray?): Key? = when (val e = slots[alias]?.entry) {
            is KeyStore.SecretKeyEntry -> e.secretKey
            is KeyStore.PrivateKeyEntry -> e.privateKey
            else -> null
        }

        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) {
            slots[alias] = Slot(
                when (key) {
                    is SecretKey -> KeyStore.SecretKeyEntry(key)
                    is PrivateKey -> KeyStore.PrivateKeyEntry(key, chain ?: throw KeyStoreException("certificate chain required"))
                    else -> throw KeyStoreException("unsupported key ${key.javaClass.name}")
                },
            )
        }

        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) =
            throw KeyStoreException("encoded keys are not supported")

        override fun engineSetCertificateEntry(alias: String, cert: Certificate) {
            slots[alias] = Slot(KeyStore.TrustedCertificateEntry(cert))
        }

        override fun engineGetCertificate(alias: String): Certificate? = when (val e = slots[alias]?.entry) {
            is KeyStore.TrustedCertificateEntry -> e.trustedCertificate
            is KeyStore.PrivateKeyEntry -> e.certificate
            else -> null
        }

        override fun engineGetCertificateChain(alias: String): Array<Certificate>? =
            (slots[alias]?.entry as? KeyStore.PrivateKeyEntry)?.certificateChain

        override fun engineGetCertificateAlias(cert: Certificate): String? =
            slots.keys.firstOrNull { engineGetCertificate(it) == cert }

        override fun engineGetCreationDate(alias: String): Date? = slots[alias]?.created
        override fun engineDeleteEntry(alias: String) { slots.remove(alias) }
        override fun engineAliases(): Enumeration<String> = Collections.enumeration(slots.keys.toList())
        override fun engineContainsAlias(alias: String) = slots.containsKey(alias)
        override fun engineSize() = slots.size
        override fun engineIsKeyEntry(alias: String) = slots[alias]?.entry.let { it is KeyStore.SecretKeyEntry || it is KeyStore.PrivateKeyEntry }
        override fun engineIsCertificateEntry(alias: String) = slots[alias]?.entry is KeyStore.TrustedCertificateEntry
    }
}
