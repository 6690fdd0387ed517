// Stands in for the device's "AndroidKeyStore" JCA provider, which Robolectric's host lacks: a KeyStore
// and an EC KeyPairGenerator that takes a KeyGenParameterSpec, holding software P-256 keys in memory
// by alias. Signature.getInstance("SHA256withECDSA") works on these keys through the default provider.
package stubs

import java.io.InputStream
import java.io.OutputStream
import java.security.InvalidAlgorithmParameterException
import java.security.Key
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.KeyPairGeneratorSpi
import java.security.KeyStoreException
import java.security.KeyStoreSpi
import java.security.PrivateKey
import java.security.Provider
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

object AndroidKeyStoreProvider : Provider("AndroidKeyStore", "1.0", "Stand-in AndroidKeyStore: software EC keys in memory") {
    /** Entries by alias, shared by every KeyStore instance of this provider, as on a device. */
    internal val keyPairs = ConcurrentHashMap<String, Pair<KeyPair, Date>>()

    init {
        putService(object : Service(this, "KeyStore", "AndroidKeyStore", StubKeyStoreSpi::class.java.name, null, null) {
            override fun newInstance(constructorParameter: Any?): Any = StubKeyStoreSpi()
        })
        putService(object : Service(this, "KeyPairGenerator", "EC", StubEcKeyPairGeneratorSpi::class.java.name, null, null) {
            override fun newInstance(constructorParameter: Any?): Any = StubEcKeyPairGeneratorSpi()
        })
    }

    /** Adds the provider once; later calls (from any test or class loader) leave the installed one. */
    @JvmStatic
    @Synchronized
    fun install() {
        if (Security.getProvider("AndroidKeyStore") == null) Security.addProvider(this)
    }
}

/** A certificate that only carries the entry's public key, which is all the app reads from it. */
class StubKeyCertificate(private val key: PublicKey) : Certificate("X.509") {
    /**
     * getEncoded gives the public key's own encoding, not a certificate's DER as the device's
     * AndroidKeyStore returns.
     */
    override fun getEncoded(): ByteArray = key.encoded
    /**
     * verify never throws here, whatever key is given; a real X.509 certificate checks its
     * signature.
     */
    override fun verify(key: PublicKey) = Unit
    override fun verify(key: PublicKey, sigProvider: String?) = Unit
    override fun toString(): String = "StubKeyCertificate(${key.algorithm})"
    override fun getPublicKey(): PublicKey = key
}

class StubKeyStoreSpi : KeyStoreSpi() {
    private val entries get() = AndroidKeyStoreProvider.keyPairs

    override fun engineLoad(stream: InputStream?, password: CharArray?) = Unit
    override fun engineStore(stream: OutputStream?, password: CharArray?) = throw UnsupportedOperationException("AndroidKeyStore cannot be stored")
    override fun engineGetKey(alias: String, password: CharArray?): Key? = entries[alias]?.first?.private
    override fun engineGetCertificateChain(alias: String): Array<Certificate>? = engineGetCertificate(alias)?.let { arrayOf(it) }
    override fun engineGetCertificate(alias: String): Certificate? = entries[alias]?.first?.public?.let { StubKeyCertificate(it) }
    override fun engineGetCreationDate(alias: String): Date? = entries[alias]?.second
    override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) {
        val publicKey = chain?.firstOrNull()?.publicKey
        if (key !is PrivateKey || publicKey == null) throw KeyStoreException("Only a private key with its certificate can be stored")
        entries[alias] = KeyPair(publicKey, key) to Date()
    }
    override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) = throw KeyStoreException("Encoded keys are not supported")
    /**
     * Certificate entries are refused and engineIsCertificateEntry is always false, while the
     * device's AndroidKeyStore can hold trusted certificates.
     */
    override fun engineSetCertificateEntry(alias: String, cert: Certificate) = throw KeyStoreException("Certificate entries are not supported")
    override fun engineDeleteEntry(alias: String) { entries.remove(alias) }
    override fun engineAliases(): Enumeration<String> = Collections.enumeration(entries.keys.toList())
    override fun engineContainsAlias(alias: String): Boolean = entries.containsKey(alias)
    override fun engineSize(): Int = entries.size
    override fun engineIsKeyEntry(alias: String): Boolean = entries.containsKey(alias)
    override fun engineIsCertificateEntry(alias: String): Boolean = false
    override fun engineGetCertificateAlias(cert: Certificate): String? = entries.entries.firstOrNull { it.value.first.public == cert.publicKey }?.key
}

/**
 * Takes an android.security.keystore.KeyGenParameterSpec. It is read by reflection, because under
 * Robolectric the installed provider may come from another test's class loader than the spec.
 */
class StubEcKeyPairGeneratorSpi : KeyPairGeneratorSpi() {
    private var alias: String? = null
    private var curve = ECGenParameterSpec("secp256r1")
    private var random: SecureRandom? = null

    override fun initialize(keysize: Int, random: SecureRandom?) =
        throw InvalidAlgorithmParameterException("AndroidKeyStore needs a KeyGenParameterSpec")

    override fun initialize(params: AlgorithmParameterSpec?, random: SecureRandom?) {
        if (params == null || params.javaClass.name != "android.security.keystore.KeyGenParameterSpec") {
            throw InvalidAlgorithmParameterException("AndroidKeyStore needs a KeyGenParameterSpec, got $params")
        }
        // Only the alias and the curve are read; the spec's purposes, digests and other limits are
        // ignored, though the device's AndroidKeyStore enforces them. The private key made here is
        // a software key whose getEncoded gives bytes, whereas the device's gives null.
        alias = params.javaClass.getMethod("getKeystoreAlias").invoke(params) as String
        (params.javaClass.getMethod("getAlgorithmParameterSpec").invoke(params) as? ECGenParameterSpec)?.let { curve = it }
        this.random = random
    }

    override fun generateKeyPair(): KeyPair {
        val alias = alias ?: throw IllegalStateException("Not initialized")
        // The software generator of the first other provider that has one (SunEC on the JDK).
        val provider = Security.getProviders("KeyPairGenerator.EC").first { it.name != "AndroidKeyStore" }
        val generator = KeyPairGenerator.getInstance("EC", provider)
        if (random != null) generator.initialize(curve, random) else generator.initialize(curve)
        return generator.generateKeyPair().also { AndroidKeyStoreProvider.keyPairs[alias] = it to Date() }
    }
}
