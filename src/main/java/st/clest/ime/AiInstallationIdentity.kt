/*
 * Holds a per-installation P-256 signing key in the Android keystore under the given alias and
 * creates it on first use. Both public methods call ensure first, then either export the public
 * key or sign text, and both return Base64 without line breaks.
 */
package st.clest.ime

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.MessageDigest
import java.security.PrivateKey
import java.security.Signature
import java.security.spec.ECGenParameterSpec

internal class AiInstallationIdentity(private val alias: String) {
    private fun store(): KeyStore = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
    /**
     * The class-level lock makes the check-and-create atomic across every instance, so two
     * concurrent first calls cannot generate the key twice.
     */
    private fun ensure() = synchronized(AiInstallationIdentity::class.java){if(!store().containsAlias(alias)){val generator=KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_EC,"AndroidKeyStore");generator.initialize(KeyGenParameterSpec.Builder(alias,KeyProperties.PURPOSE_SIGN or KeyProperties.PURPOSE_VERIFY).setAlgorithmParameterSpec(ECGenParameterSpec("secp256r1")).setDigests(KeyProperties.DIGEST_SHA256).build());generator.generateKeyPair()}}
    fun publicKey():String{ensure();return encode(store().getCertificate(alias).publicKey.encoded)}
    /**
     * Signs the UTF-8 bytes of the text, then converts the DER signature to raw r||s before
     * encoding it.
     */
    fun sign(text:String):String{ensure();val sig=Signature.getInstance("SHA256withECDSA");sig.initSign(store().getKey(alias,null) as PrivateKey);sig.update(text.toByteArray(Charsets.UTF_8));return encode(rawSignature(sig.sign()))}
    companion object{
        fun encode(bytes:ByteArray):String=Base64.encodeToString(bytes,Base64.NO_WRAP)
        fun digest(text:String):String=encode(MessageDigest.getInstance("SHA-256").digest(text.toByteArray(Charsets.UTF_8)))
        // Convert the DER ECDSA signature into the raw 64-byte r||s form.
        fun rawSignature(der:ByteArray):ByteArray{
            // Only the short DER form is accepted: a single length byte that must equal the number
            // of remaining bytes.
            require(der.size in 8..72 && der[0]==0x30.toByte() && (der[1].toInt() and 255)==der.size-2)
            val raw=ByteArray(64);var i=2
            repeat(2){
                require(i+2<=der.size && der[i]==0x02.toByte());i++
                val len=der[i++].toInt() and 255;require(len in 1..33 && i+len<=der.size)
                // A 33-byte integer carries a leading zero sign byte, which must be zero and is
                // skipped.
                val part=if(len==33){require(der[i].toInt()==0);1}else 0
                // Right-aligns each value in its 32-byte half, so an s of length 31 lands at
                // offset 33 and raw[32] stays zero.
                der.copyInto(raw,it*32+32-(len-part),i+part,i+len);i+=len
            }
            require(i==der.size);return raw
        }
    }
}
