/*
 * Turns a passcode or a normalised recovery answer into a 32-byte key-encryption key and a
 * separate auth value with PBKDF2, then uses that key to AES-wrap a random 32-byte data key. The
 * data key seals serialised values with AES-GCM, and each blob is base64url of a 12-byte IV
 * followed by ciphertext and tag. P-256 identities are generated and stored as JWK, sealed either
 * under a data key or under a passcode-derived key. Item keys are sent to a recipient's public key
 * through ECDH with a fresh ephemeral key, HKDF and AES-GCM. Records built by the setup and wrap
 * calls hold the salts and wrapped keys that the later unwrap and open calls need.
 */
package com.obbetro.shared

import java.io.IOException
import java.math.BigInteger
import java.security.InvalidKeyException
import java.security.KeyFactory
import java.security.KeyPairGenerator
import java.security.NoSuchAlgorithmException
import java.security.PrivateKey
import java.security.PublicKey
import java.security.SecureRandom
import java.security.spec.ECGenParameterSpec
import java.security.spec.ECParameterSpec
import java.security.spec.ECPoint
import java.security.spec.ECPrivateKeySpec
import java.security.spec.ECPublicKeySpec
import java.security.spec.InvalidKeySpecException
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.KeyAgreement
import javax.crypto.Mac
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec
import kotlin.Pair
import kotlin.collections.plus

object PrivateCrypto {
    /**
     * One shared SecureRandom supplies every IV, salt, data key and item key made here.
     */
    private val rnd = SecureRandom()
    /**
     * derive refuses any kdf record whose iter entry differs from this value, so changing it makes
     * stored records fail to derive.
     */
    const val ITER = 600000

    fun b64(u: ByteArray) = Base64.getUrlEncoder().withoutPadding().encodeToString(u)
    /**
     * Accepts both the standard and URL-safe alphabets, with or without padding, by mapping '+'
     * and '/' and dropping trailing '='; null decodes to zero bytes.
     */
    fun unb64(s: String?) = Base64.getUrlDecoder().decode((s ?: "").replace('+', '-').replace('/', '_').trimEnd('='))
    fun random(n: Int): ByteArray { val b = ByteArray(n); rnd.nextBytes(b); return b }
    fun randomB64(n: Int) = b64(random(n))

    /**
     * Lowercases and removes all whitespace, so "Blue Car" and "bluecar " derive the same key.
     */
    fun normAnswer(s: String?) = (s ?: "").lowercase().replace(Regex("\\s+"), "")

    class Derived(val kek: ByteArray, val auth: String)

    /**
     * PBKDF2-HMAC-SHA256 yields 512 bits: bytes 0..31 become the KEK and bytes 32..63 the auth
     * string, so auth can be stored without exposing the KEK. The combined buffer is zeroed once
     * both halves are copied.
     */
    fun derive(secret: String, kdf: Map<String, Any?>?): Derived {
        if (kdf == null || long_(kdf["iter"]) != ITER.toLong()) throw IllegalArgumentException("bad kdf")
        val f = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
        val spec = PBEKeySpec(secret.toCharArray(), unb64(s(kdf["salt"])), ITER, 512)
        val out = f.generateSecret(spec).encoded
        val res = Derived(out.copyOfRange(0, 32), b64(out.copyOfRange(32, 64)))
        out.fill(0)
        return res
    }

    /**
     * Each call draws a fresh 16-byte salt, so the same passcode gives different keys in different
     * records.
     */
    fun newKdf(): Map<String, Any?> =
        J.obj("salt" to randomB64(16), "iter" to ITER.toLong())

    /* Data Encryption Key */
    fun newDek(): ByteArray = random(32)

    /**
     * AES key wrap of a 32-byte key gives 40 bytes, which base64url without padding encodes as 54
     * characters.
     */
    fun wrap(dek: ByteArray, kek: ByteArray): String {
        val c = Cipher.getInstance("AESWrap")
        c.init(Cipher.WRAP_MODE, SecretKeySpec(kek, "AES"))
        return b64(c.wrap(SecretKeySpec(dek, "AES")))
    }

    fun unwrap(wrapped: String, kek: ByteArray): ByteArray {
        val c = Cipher.getInstance("AESWrap")
        c.init(Cipher.UNWRAP_MODE, SecretKeySpec(kek, "AES"))
        // Unwrapping checks the wrap's integrity value, so a wrong KEK throws instead of returning
        // a wrong key.
        return c.unwrap(unb64(wrapped), "AES", Cipher.SECRET_KEY).encoded
    }

    /* AES-GCM with a 128-bit tag; callers prepend the 12-byte IV to the output. */
    private fun gcm(mode: Int, key: ByteArray, iv: ByteArray, data: ByteArray): ByteArray {
        val c = Cipher.getInstance("AES/GCM/NoPadding")
        c.init(mode, SecretKeySpec(key, "AES"), GCMParameterSpec(128, iv))
        // When decrypting, doFinal verifies the tag and throws if the key, IV or data differ from
        // those used to seal.
        return c.doFinal(data)
    }

    fun sealBytes(key: ByteArray, plain: ByteArray): String {
        // GCM needs a unique IV per key, so each seal takes a new random one.
        val iv = random(12)
        // A 5-byte plaintext becomes 12 IV bytes, 5 ciphertext bytes and a 16-byte tag, which is
        // 33 bytes before encoding.
        return b64(iv + gcm(Cipher.ENCRYPT_MODE, key, iv, plain))
    }

    fun openBytes(key: ByteArray, blob: String): ByteArray {
        val d = unb64(blob)
        return gcm(Cipher.DECRYPT_MODE, key, d.copyOfRange(0, 12), d.copyOfRange(12, d.size))
    }

    fun seal(dek: ByteArray, value: Any?) = sealBytes(dek, J.str(value).encodeToByteArray())

    fun open(dek: ByteArray, blob: String): Any? =
        J.parse(openBytes(dek, blob).decodeToString())

    /* Fresh setup; reuses dek0 when given, otherwise creates a new DEK */
    fun setupEnc(passcode: String, question: String, answer: String,
                 name: String, dek0: ByteArray? = null): Pair<MutableMap<String, Any?>, ByteArray> {
        // Reusing dek0 keeps data already sealed under that key readable after setup.
        val dek = dek0 ?: newDek()
        // Separate salts for passcode and answer give two independent wraps of the same DEK, so
        // either secret alone recovers it.
        val pk = newKdf(); val ak = newKdf()
        val pd = derive(passcode, pk); val ad = derive(normAnswer(answer), ak)
        val obj = J.obj(
            "mode" to "enc", "question" to question,
            "pass_kdf" to pk, "ans_kdf" to ak,
            "auth" to pd.auth, "ans_auth" to ad.auth,
            "wrap_pass" to wrap(dek, pd.kek), "wrap_ans" to wrap(dek, ad.kek),
            "enc_name" to seal(dek, J.obj("name" to name)),
        )
        return obj to dek
    }

    /**
     * Only the passcode wrap is replaced, under a new salt; the answer wrap and sealed data stay
     * valid because the DEK is unchanged.
     */
    fun rewrapPass(dek: ByteArray, passcode: String): Map<String, Any?> {
        val kdf = newKdf(); val d = derive(passcode, kdf)
        return J.obj("pass_kdf" to kdf, "auth" to d.auth, "wrap_pass" to wrap(dek, d.kek))
    }

    /* 32-byte wrap key derived from a PRF output via HKDF-SHA-256. */
    @Throws(IOException::class, InvalidKeyException::class, NoSuchAlgorithmException::class)
    fun prfKey(prfOutput: ByteArray): ByteArray =
        hkdf(prfOutput, "sampleapp-private-prf".encodeToByteArray(), "dek-wrap".encodeToByteArray())

    @Throws(IOException::class, InvalidKeyException::class, NoSuchAlgorithmException::class)
    fun hkdf(ikm: ByteArray, salt: ByteArray, info: ByteArray, len: Int = 32): ByteArray {
        val mac = Mac.getInstance("HmacSHA256")
        mac.init(SecretKeySpec(salt, "HmacSHA256"))
        // Extract step: HMAC keyed by the salt over ikm gives the pseudorandom key.
        val prk = mac.doFinal(ikm)
        mac.init(SecretKeySpec(prk, "HmacSHA256"))
        var t = ByteArray(0); val out = java.io.ByteArrayOutputStream(); var i = 1
        // Expand step: block i is HMAC(prk, previous block, info, i) with a one-byte counter; for
        // len 32 one block suffices, and len 40 takes two blocks cut to 40 bytes.
        while (out.size() < len) { mac.update(t); mac.update(info); mac.update(i.toByte()); t = mac.doFinal(); out.write(t); i++ }
        return out.toByteArray().copyOf(len)
    }

    /* Vault identity key (ECDH P-256). Every P-256 key's coordinates are
       a 32-byte fixed-length big-endian value — they need padding back to
       32 bytes whenever BigInteger's own minimal encoding happens to be
       shorter (leading zero bytes dropped) or longer (leading sign byte
       added), or the JWK / raw-pubkey form round-trips wrong. */
    private val ecSpec: ECParameterSpec by lazy {
        // Generates a throwaway key pair only to obtain the P-256 curve parameters that rebuilding
        // keys from coordinates or a scalar needs.
        KeyPairGenerator.getInstance("EC").apply { initialize(ECGenParameterSpec("secp256r1")) }
            .generateKeyPair().public.let { (it as java.security.interfaces.ECPublicKey).params }
    }

    private fun fixed32(b: BigInteger): ByteArray {
        val raw = b.toByteArray()
        return when {
            raw.size == 32 -> raw
            // A 33-byte encoding keeps its last 32 bytes; a 31-byte one gets a single zero byte in
            // front.
            raw.size > 32 -> raw.copyOfRange(raw.size - 32, raw.size)
            else -> ByteArray(32 - raw.size) + raw
        }
    }

    /* uncompressed public key: 65 bytes 0x04 || x || y */
    fun pubRaw(pub: java.security.interfaces.ECPublicKey): ByteArray {
        val x = fixed32(pub.w.affineX)
        val y = fixed32(pub.w.affineY)
        return byteArrayOf(0x04) + x + y
    }

    @Throws(NoSuchAlgorithmException::class, InvalidKeySpecException::class)
    fun pubFromRaw(raw: ByteArray): PublicKey {
        // Skips the leading 0x04 marker; signum 1 keeps coordinates with a high top bit positive.
        val x = BigInteger(1, raw.copyOfRange(1, 33))
        val y = BigInteger(1, raw.copyOfRange(33, 65))
        return KeyFactory.getInstance("EC").generatePublic(ECPublicKeySpec(ECPoint(x, y), ecSpec))
    }

    /**
     * pub is base64url of the 65-byte raw key; pubX and pubY are the 32-byte coordinates written
     * into the JWK.
     */
    class Identity(val priv: PrivateKey, val pub: String, val pubX: ByteArray, val pubY: ByteArray)

    fun newIdentity(): Identity {
        val kp = KeyPairGenerator.getInstance("EC").apply { initialize(ECGenParameterSpec("secp256r1")) }.generateKeyPair()
        val pub = kp.public as java.security.interfaces.ECPublicKey
        return Identity(kp.private, b64(pubRaw(pub)),
            fixed32(pub.w.affineX), fixed32(pub.w.affineY))
    }

    @Suppress("UNCHECKED_CAST")
    fun privToJwk(id: Identity): Map<String, Any?> {
        val d = fixed32((id.priv as java.security.interfaces.ECPrivateKey).s)
        return J.obj(
            "kty" to "EC", "crv" to "P-256", "d" to b64(d),
            "x" to b64(id.pubX), "y" to b64(id.pubY), "ext" to true, "key_ops" to mutableListOf("deriveBits"),
        )
    }

    fun privFromJwk(jwk: Map<String, Any?>): PrivateKey {
        // Only d is read, so the public half must come from elsewhere, as identityOf supplies it.
        val d = BigInteger(1, unb64(s(jwk["d"])))
        return KeyFactory.getInstance("EC").generatePrivate(ECPrivateKeySpec(d, ecSpec))
    }

    @Suppress("UNCHECKED_CAST")
    fun wrapIdentity(id: Identity, dek: ByteArray?, passcode: String?): Map<String, Any?> {
        val jwk = privToJwk(id)
        // With a DEK the JWK is sealed directly and kdf is null, which is how unwrapIdentity tells
        // the two forms apart.
        if (dek != null) return J.obj("kdf" to null, "wrap" to seal(dek, J.obj("jwk" to jwk)))
        // Passcode form: a fresh random key seals the JWK and is itself wrapped under the passcode
        // KEK, joined with '.', which base64url text never contains.
        val kdf = newKdf(); val kek = derive(passcode!!, kdf).kek
        val key = newDek()
        return J.obj("kdf" to kdf, "wrap" to (wrap(key, kek) + "." + seal(key, J.obj("jwk" to jwk))))
    }

    @Suppress("UNCHECKED_CAST")
    fun unwrapIdentity(w: Map<String, Any?>, dek: ByteArray?, passcode: String?): PrivateKey {
        val pj = when {
            // A null kdf selects the DEK-sealed form, so dek must be supplied here.
            w["kdf"] == null -> o(o(open(dek!!, s(w["wrap"])!!))!!["jwk"])!!
            else -> {
                // passcode wrap: "<wrapped key>.<sealed jwk>"
                val kdf = w["kdf"].let { if (it is String) J.parseObj(it) else o(it) }
                val parts = w["wrap"].toString().split(".")
                val wrappedKey = parts[0]
                val sealedJwk = parts[1]
                // The kdf entry may be stored as text or as a map; derive then re-checks its
                // iteration count.
                val d = derive(passcode!!, kdf)
                // A wrong passcode fails at this key-wrap integrity check, before any GCM open.
                val rawDek = unwrap(wrappedKey, d.kek)
                o(o(open(rawDek, sealedJwk))!!["jwk"])!!
            }
        }
        return privFromJwk(pj)
    }

    private fun ecdhKey(priv: PrivateKey, pubRaw: ByteArray): ByteArray {
        val ka = KeyAgreement.getInstance("ECDH")
        ka.init(priv); ka.doPhase(pubFromRaw(pubRaw), true)
        // Both sides get the same ECDH secret; HKDF with fixed salt and info turns it into a
        // 32-byte AES key tied to this use.
        return hkdf(ka.generateSecret(), "sampleapp-vault-share".encodeToByteArray(), "item-key-wrap".encodeToByteArray())
    }

    fun wrapTo(itemKey: ByteArray, pubB64: String): String {
        // A new ephemeral key per call gives each wrap its own shared key, and the recipient needs
        // only their private key plus the ephemeral public key carried in the output.
        val eph = newIdentity()
        val k = ecdhKey(eph.priv, unb64(pubB64))
        val iv = random(12)
        // A 32-byte item key gives 65 ephemeral-key bytes, 12 IV bytes, 32 ciphertext bytes and a
        // 16-byte tag, which is 125 bytes in all.
        return b64(unb64(eph.pub) + iv + gcm(Cipher.ENCRYPT_MODE, k, iv, itemKey))
    }

    fun unwrapFrom(wrapB64: String, priv: PrivateKey): ByteArray {
        val d = unb64(wrapB64)
        val k = ecdhKey(priv, d.copyOfRange(0, 65))
        // Offsets mirror wrapTo: bytes 0..64 are the ephemeral key, 65..76 the IV, and the rest is
        // ciphertext and tag.
        return gcm(Cipher.DECRYPT_MODE, k, d.copyOfRange(65, 77), d.copyOfRange(77, d.size))
    }

    /* Vault key primitives */
    fun wrapDek(dek: ByteArray, vmk: ByteArray): String = wrap(dek, vmk)

    /**
     * A null or empty wrap means the data key is the vault master key itself, so vmk is returned
     * unchanged.
     */
    fun unwrapDek(w: String?, vmk: ByteArray): ByteArray = if (!w.isNullOrEmpty()) unwrap(w, vmk) else vmk

    fun newItemKey() = newDek()

    fun sealText(key: ByteArray, s: String) = seal(key, s)

    /**
     * When open yields null, the result is an empty string.
     */
    fun openText(key: ByteArray, blob: String): String = open(key, blob)?.toString() ?: ""

    fun identityOf(priv: PrivateKey, pubB64: String): Identity {
        val raw = unb64(pubB64)
        // x and y come straight from the stored raw public key, skipping the 0x04 byte.
        return Identity(priv, pubB64, raw.copyOfRange(1, 33), raw.copyOfRange(33, 65))
    }

    fun unwrapIdentityFull(w: Map<String, Any?>, dek: ByteArray?, passcode: String?, pubB64: String): Identity =
        identityOf(unwrapIdentity(w, dek, passcode), pubB64)

    /* Vault setup: setupEnc without enc_name, flagged as vault and acknowledged */
    fun setupVault(passcode: String, question: String, answer: String): Pair<MutableMap<String, Any?>, ByteArray> {
        val (obj, dek) = setupEnc(passcode, question, answer, "Vault")
        // After enc_name is removed, the vault record keeps only the KDF records, the auth values
        // and the two wraps of the DEK.
        obj.remove("enc_name"); obj["vault"] = true; obj["ack"] = true
        return obj to dek
    }
}
