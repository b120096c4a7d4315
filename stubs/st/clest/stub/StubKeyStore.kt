/*
 * Stand-in for the device's AndroidKeyStore, which Robolectric lacks: a java.security.Provider named
 * "AndroidKeyStore" with an in-memory KeyStore, an AES KeyGenerator and an EC KeyPairGenerator that
 * take a KeyGenParameterSpec and keep the new key under its alias. install() adds it once.
 */
package st.clest.stub

import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.KeyPairGeneratorSpi
import java.security.KeyStoreSpi
import java.security.PublicKey
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.security.spec.ECGenParameterSpec
import java.util.Collections
import java.util.Date
import java.util.Enumeration
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec

class StubKeyStore : java.security.Provider("AndroidKeyStore", "1.0", "stand-in AndroidKeyStore") {
    init {
        put("KeyStore.AndroidKeyStore", Store::class.java.name)
        put("KeyGenerator.AES", Aes::class.java.name)
        put("KeyPairGenerator.EC", Ec::class.java.name)
    }

    class PublicCertificate(private val key: PublicKey) : Certificate("X.509") {
        override fun getEncoded(): ByteArray = key.encoded
        /**
         * Accepts any key without checking, unlike a certificate from the real AndroidKeyStore,
         * whose verify checks the signature and throws on a mismatch.
         */
        override fun verify(key: PublicKey) {}
        override fun verify(key: PublicKey, sigProvider: String?) {}
        override fun toString() = "stand-in certificate"
        override fun getPublicKey() = key
    }

    class Store : KeyStoreSpi() {
        override fun engineGetKey(alias: String, password: CharArray?): Key? = keys[alias]?.let { (it as? KeyPair)?.private ?: it as Key }
        override fun engineGetCertificateChain(alias: String) = engineGetCertificate(alias)?.let { arrayOf(it) }
        override fun engineGetCertificate(alias: String): Certificate? = (keys[alias] as? KeyPair)?.let { PublicCertificate(it.public) }
        /**
         * Every entry reports the epoch as its creation date here, whereas the real store gives
         * the time the key was made.
         */
        override fun engineGetCreationDate(alias: String) = if (keys.containsKey(alias)) Date(0) else null
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) { keys[alias] = key }
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) = throw UnsupportedOperationException()
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) = throw UnsupportedOperationException()
        override fun engineDeleteEntry(alias: String) { keys.remove(alias) }
        override fun engineAliases(): Enumeration<String> = Collections.enumeration(keys.keys.toList())
        override fun engineContainsAlias(alias: String) = keys.containsKey(alias)
        override fun engineSize() = keys.size
        override fun engineIsKeyEntry(alias: String) = keys.containsKey(alias)
        override fun engineIsCertificateEntry(alias: String) = false
        override fun engineGetCertificateAlias(cert: Certificate): String? = null
        override fun engineStore(stream: OutputStream?, password: CharArray?) {}
        override fun engineLoad(stream: InputStream?, password: CharArray?) {}
    }

    class Aes : KeyGeneratorSpi() {
        private var alias = ""
        override fun engineInit(random: SecureRandom?) = throw UnsupportedOperationException()
        override fun engineInit(params: AlgorithmParameterSpec, random: SecureRandom?) { alias = alias(params) }
        override fun engineInit(keysize: Int, random: SecureRandom?) = throw UnsupportedOperationException()
        /**
         * Always 32 random bytes whose encoding can be read, ignoring the spec's key size; real
         * AndroidKeyStore keys follow the spec and give null from getEncoded.
         */
        override fun engineGenerateKey(): SecretKey =
            SecretKeySpec(ByteArray(32).also { SecureRandom().nextBytes(it) }, "AES").also { keys[alias] = it }
    }

    class Ec : KeyPairGeneratorSpi() {
        private var alias = ""
        override fun initialize(keysize: Int, random: SecureRandom?) = throw UnsupportedOperationException()
        override fun initialize(params: AlgorithmParameterSpec, random: SecureRandom?) { alias = alias(params) }
        override fun generateKeyPair(): KeyPair = KeyPairGenerator.getInstance("EC", "SunEC")
            .apply { initialize(ECGenParameterSpec("secp256r1")) }.generateKeyPair().also { keys[alias] = it }
    }

    companion object {
        private val keys = ConcurrentHashMap<String, Any>()

        // KeyGenParameterSpec is read by reflection, since each Robolectric sandbox loads its own copy.
        private fun alias(spec: AlgorithmParameterSpec) = spec.javaClass.getMethod("getKeystoreAlias").invoke(spec) as String

        @JvmStatic fun install() {
            if (Security.getProvider("AndroidKeyStore") == null) Security.addProvider(StubKeyStore())
        }
    }
}
