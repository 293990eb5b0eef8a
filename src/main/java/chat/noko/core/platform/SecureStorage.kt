package chat.noko.core.platform

import chat.noko.core.PIN_LENGTHS
import chat.noko.core.PIN_LENGTH_DEFAULT

import com.github.javakeyring.Keyring

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.nio.file.FileSystems
import java.nio.file.Files
import java.nio.file.attribute.PosixFilePermissions
import java.security.SecureRandom
import java.util.Base64
import java.util.Properties
import java.util.concurrent.ConcurrentHashMap

import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * Secret storage backed by a 0600 Java Properties file. Values sealed via AES-GCM
 * under master keys held in the OS keyring (when available) or the same file.
 *
 * Also exposes the PIN blob, seal-key primitives, and raw get/put/remove.
 */
object SecureStorage {
    private const val KEYRING_SERVICE = "chat.noko.seal"
    private const val KV_LABEL = "kv" // seal label for kv values

    private const val KV_FORMAT_PROP = "__kv_format"
    private const val KV_FORMAT_SEALED = "2" // kv values sealed at rest
    private const val LEGACY_KEY_PREFIX = "seal_key_"
    private const val PIN_SALT_PROP = "__pin_salt"
    private const val PIN_WRAPPED_PROP = "__pin_wrapped"
    private const val PIN_LEN_PROP = "__pin_len"

    private const val GCM_IV_BYTES = 12
    private const val GCM_TAG_BITS = 128

    private val random = SecureRandom()

    // Seal keys loaded in RAM, by label. For a PIN-gated label, presence in this cache is the
    // gate: `lockSealKey` clears it, and sealKey() throws while it is absent.
    private val keyCache = ConcurrentHashMap<String, SecretKey>()

    private val file: File by lazy {
        val f = File(AppPaths.files.toString(), "secure.properties")
        if (!f.exists()) {
            // Permissions are set only when the file is first created; an existing file keeps its
            // mode.
            f.createNewFile()
            // Only chmod on platforms that support POSIX. setPosixFilePermissions
            // throws UnsupportedOperationException on Windows, so guard first.
            val posix = FileSystems.getDefault().supportedFileAttributeViews().contains("posix")
            if (posix) {
                runCatching {
                    Files.setPosixFilePermissions(f.toPath(), PosixFilePermissions.fromString("rw-------"))
                }.onFailure { e ->
                    // If this fails the file may be readable by other local users,
                    // so report it rather than failing silently.
                    System.err.println("noko: failed to set 0600 on secure.properties: ${e.message}")
                }
            }
        }
        f
    }

    private val props: Properties by lazy {
        val p = Properties()
        // The file is read once on first use; later changes come only from this object's in-memory
        // copy.
        FileInputStream(file).use { p.load(it) }
        p
    }

    private val keyring: Keyring? by lazy {
        // A data folder set by noko.data.dir / NOKO_DATA_DIR keeps its keys in its own file.
        if (AppPaths.isCustomFolder) return@lazy null
        runCatching { Keyring.create() }.getOrElse { e ->
            // No OS keychain available. Falls back to the 0600 properties file.
            System.err.println(
                "noko: OS keyring unavailable (${e.message}); seal key " +
                    "falls back to the 0600 properties file — encryption-at-rest " +
                    "is weaker on this host",
            )
            // A null keyring sends every sealKey call to the file fallback.
            null
        }
    }

    // Labels whose keys are PIN-gated; concurrent because it is touched from several threads.
    private val pinGated = java.util.Collections.newSetFromMap(ConcurrentHashMap<String, Boolean>())

    // Rewrites the whole properties file.
    @Synchronized
    private fun persist() {
        // The file is truncated before store writes it again, so a crash in between can leave it
        // empty or partial.
        FileOutputStream(file).use { props.store(it, "noko secure storage") }
    }

    // --- raw KV ---

    /** Write [value] under key [key], sealed at rest. */
    suspend fun putString(key: String, value: String) {
        ensureKvMigrated()
        props.setProperty(key, encryptKv(value))
        persist()
    }

    /** Read key [key], or null when absent or when it cannot be unsealed. */
    suspend fun getString(key: String): String? {
        ensureKvMigrated()
        val raw = props.getProperty(key) ?: return null
        // Any unseal or Base64 failure is reported as null, the same as a missing key.
        return runCatching { decryptKv(raw) }.getOrNull()
    }

    /**
     * No migration here; removing a row needs no sealing.
     */
    suspend fun remove(key: String) {
        props.remove(key)
        persist()
    }

    // --- seal primitives (used by vault for PIN blob + master key) ---

    /**
     * Seal [plaintext] under the key stored at [label]. Generates a new fresh
     * AES-256 key in the OS keyring (or the properties file) on first use.
     * Returns [12-byte IV || ciphertext || 16-byte tag] concatenated.
     */
    fun seal(label: String, plaintext: ByteArray): ByteArray {
        // A fresh random IV per call, because reusing an IV with the same GCM key breaks its
        // confidentiality and integrity.
        val iv = ByteArray(GCM_IV_BYTES).also { random.nextBytes(it) }
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, sealKey(label), GCMParameterSpec(GCM_TAG_BITS, iv))
        // Output layout: a 10-byte plaintext gives 12 IV + 10 ciphertext + 16 tag = 38 bytes.
        return iv + cipher.doFinal(plaintext)
    }

    /** Unseal bytes previously produced by [seal] under the same [label]. */
    fun unseal(label: String, sealed: ByteArray): ByteArray {
        // At least one byte past the 12-byte IV is required; shorter input fails here rather than
        // inside the cipher.
        require(sealed.size > GCM_IV_BYTES) { "sealed bytes truncated" }
        val iv = sealed.copyOfRange(0, GCM_IV_BYTES)
        val body = sealed.copyOfRange(GCM_IV_BYTES, sealed.size)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.DECRYPT_MODE, sealKey(label), GCMParameterSpec(GCM_TAG_BITS, iv))
        // doFinal throws if the tag does not match, for example with a wrong key or altered bytes.
        return cipher.doFinal(body)
    }

    // --- kv at-rest sealing ---

    private fun encryptKv(value: String): String =
        Base64.getEncoder().encodeToString(seal(KV_LABEL, value.toByteArray(Charsets.UTF_8)))

    private fun decryptKv(stored: String): String =
        String(unseal(KV_LABEL, Base64.getDecoder().decode(stored)), Charsets.UTF_8)

    /** One-time sweep of plaintext kv rows to sealed at rest. The format marker is
     *  stamped only after every row has been sealed; a seal failure propagates
     *  before the stamp, so the sweep runs again next time. */
    @Synchronized
    private fun ensureKvMigrated() {
        // The marker check comes before any sealing, so once stamped, later reads and writes skip
        // the sweep; a plaintext row written after stamping would fail to unseal and read as null.
        if (props.getProperty(KV_FORMAT_PROP) == KV_FORMAT_SEALED) return
        // Skip reserved/namespaced non-kv keys: our own markers + the legacy wrapping-key rows (never double-wrap raw key blobs).
        val kvRows = props.stringPropertyNames().filter {
            // Every reserved name must be listed here; a name left out would have its raw value
            // sealed and no longer read back as plain text.
            it != KV_FORMAT_PROP && it != PIN_SALT_PROP && it != PIN_WRAPPED_PROP &&
                it != PIN_LEN_PROP && !it.startsWith(LEGACY_KEY_PREFIX)
        }
        for (key in kvRows) {
            val plain = props.getProperty(key) ?: continue
            // Each row is sealed under the kv label, which may generate that key on first use; if
            // sealing throws, nothing below runs, so the marker stays unset and the in-memory rows
            // already sealed are rewritten again on the next attempt.
            props.setProperty(key, encryptKv(plain))
        }
        props.setProperty(KV_FORMAT_PROP, KV_FORMAT_SEALED)
        persist()
    }

    /** Whether a key for [label] is loaded in RAM. sealKey() throws while a
     *  PIN-gated key is absent, so callers can branch before sealing. */
    internal fun hasUnlockedKey(label: String): Boolean = keyCache.containsKey(label)

    /** Whether [label]'s key is wrapped by the PIN rather than kept in the keychain. */
    internal fun isPinGated(label: String): Boolean = label in pinGated

    /** Generate a fresh 256-bit key for [label], cache it, mark it PIN-gated, and
     *  return the raw bytes for PIN-wrapping. Drops any keyring/properties
     *  copy so the key stops auto-loading; it returns to the keychain only via
     *  demoteToKeychain. */
    internal fun rotateSealKeyBytes(label: String): ByteArray {
        // A new key means blobs sealed under the old key for this label can no longer be unsealed.
        val key = generateAesKey()
        keyCache[label] = key
        pinGated.add(label)
        // Deletion failures are ignored; the PIN-gated mark still stops sealKey from reading any
        // leftover keyring copy while this process runs.
        runCatching { keyring?.deletePassword(KEYRING_SERVICE, label) }
        props.remove("$LEGACY_KEY_PREFIX$label")
        persist()
        return key.encoded
    }

    /** Drop the cached raw key for a PIN-gated label (other keys are left intact).
     *  sealKey() then throws until the key is installed again. */
    internal fun lockSealKey(label: String) {
        // Only PIN-gated keys are dropped; a keychain-backed key would simply reload from the
        // keyring on the next sealKey call.
        if (label in pinGated) keyCache.remove(label)
    }

    /** Remove a label from all three places (cache + keyring + properties
     *  fallback) and from the PIN-gated set. */
    internal fun forgetSealKey(label: String) {
        keyCache.remove(label)
        pinGated.remove(label)
        runCatching { keyring?.deletePassword(KEYRING_SERVICE, label) }
        props.remove("$LEGACY_KEY_PREFIX$label")
        persist()
    }

    /** Install a PIN-unwrapped raw key and mark it PIN-gated, so it never
     *  auto-loads from the keychain. */
    internal fun installUnlockedKey(label: String, raw: ByteArray) {
        keyCache[label] = javax.crypto.spec.SecretKeySpec(raw, "AES")
        pinGated.add(label)
    }

    /** Move a cached key back to the keychain (and drop it from the PIN-gated
     *  set). Falls back to the 0600 properties file when the keychain is absent
     *  or the write fails. */
    internal fun demoteToKeychain(label: String) {
        // Nothing to move when no key is cached, for example while the label is still locked; the
        // PIN-gated mark is then left as is.
        val key = keyCache[label] ?: return
        // Removing the mark before writing lets sealKey load the key from the keyring or file from
        // now on.
        pinGated.remove(label)
        val hex = key.encoded.toHexString()
        val kr = keyring
        // A failed keyring write falls through to the properties file, so the key always ends up
        // stored somewhere.
        if (kr != null && runCatching { kr.setPassword(KEYRING_SERVICE, label, hex) }.isSuccess) {
            return // keychain now holds it
        }
        // Keychain absent or write failed: degrade to the 0600 properties fallback
        // (same posture as sealKey/fileFallbackKey).
        props.setProperty("$LEGACY_KEY_PREFIX$label", hex)
        persist()
    }

    // --- PIN blob ---

    /** (salt, wrapped) — the PIN-wrapped key, or null when absent or undecodable. */
    internal fun pinBlob(): Pair<ByteArray, ByteArray>? {
        val saltB64 = props.getProperty(PIN_SALT_PROP) ?: return null
        val wrappedB64 = props.getProperty(PIN_WRAPPED_PROP) ?: return null
        // Invalid Base64 in either field gives null, the same as a missing blob.
        return runCatching {
            Base64.getDecoder().decode(saltB64) to Base64.getDecoder().decode(wrappedB64)
        }.getOrNull()
    }

    /** Persist salt+wrapped+length in one store(). Also records the PIN length
     *  for the unlock prompt. */
    internal fun storePinBlob(salt: ByteArray, wrapped: ByteArray, length: Int) {
        props.setProperty(PIN_SALT_PROP, Base64.getEncoder().encodeToString(salt))
        props.setProperty(PIN_WRAPPED_PROP, Base64.getEncoder().encodeToString(wrapped))
        // All three properties are set before the single persist, so the file never holds a salt
        // without its matching wrapped key.
        props.setProperty(PIN_LEN_PROP, length.toString())
        persist()
    }

    /** Stored PIN length if it is one of [PIN_LENGTHS], otherwise 6. */
    internal fun pinLength(): Int {
        val s = props.getProperty(PIN_LEN_PROP) ?: return PIN_LENGTH_DEFAULT
        val n = s.toIntOrNull()
        // A missing, non-numeric or out-of-range length falls back to 6.
        return if (n != null && n in PIN_LENGTHS) n else PIN_LENGTH_DEFAULT
    }

    /** Clear the PIN blob. */
    internal fun clearPinBlob() {
        props.remove(PIN_SALT_PROP)
        props.remove(PIN_WRAPPED_PROP)
        props.remove(PIN_LEN_PROP)
        persist()
    }

    // --- internals ---

    private fun sealKey(label: String): SecretKey {
        // The cache is checked first so a key installed after a PIN unlock is used even though the
        // keyring and file copies were dropped.
        keyCache[label]?.let { return it }
        // A PIN-gated key never auto-generates a fresh key (that would file
        // content under a brand-new key); sealing without it is an error.
        check(label !in pinGated) { "seal key '$label' is PIN-locked" }
        val kr = keyring ?: return fileFallbackKey(label) // no keychain available
        val stored = runCatching { kr.getPassword(KEYRING_SERVICE, label) }.getOrNull()
        if (stored != null) {
            val key = SecretKeySpec(stored.hexToByteArray(), "AES")
            keyCache[label] = key
            return key
        }
        // One-time migration: if the key already exists in the properties
        // fallback, move it into the keychain and drop the file copy.
        // Best-effort — if setPassword fails, stay on the file path so we
        // don't lose the key.
        props.getProperty("$LEGACY_KEY_PREFIX$label")?.let { existingHex ->
            val migrated = runCatching {
                kr.setPassword(KEYRING_SERVICE, label, existingHex)
            }
            if (migrated.isSuccess) {
                props.remove("$LEGACY_KEY_PREFIX$label")
                persist()
            }
            val key = SecretKeySpec(existingHex.hexToByteArray(), "AES")
            keyCache[label] = key
            return key
        }
        // Reached only when neither the keyring nor the file holds a key for this label, so
        // anything sealed earlier under a lost key stays unreadable.
        val key = generateAesKey()
        runCatching {
            kr.setPassword(KEYRING_SERVICE, label, key.encoded.toHexString())
        }.onFailure { e ->
            // Keyring.create() succeeded but the write failed. Fall back to the
            // 0600 properties file — a weaker posture, so log it loudly.
            System.err.println(
                "noko: OS keyring write failed for '$label' (${e.message}); seal key " +
                    "falls back to the 0600 properties file — encryption-at-rest is weaker on this host",
            )
            // The key is written to the file only when the keyring write fails; otherwise the key
            // would live in two places.
            props.setProperty("$LEGACY_KEY_PREFIX$label", key.encoded.toHexString())
            persist()
        }
        keyCache[label] = key
        return key
    }

    /** Seal key stored hex-encoded in the properties file, used when no OS
     *  keyring is available. Generated and persisted on first use. */
    private fun fileFallbackKey(label: String): SecretKey {
        val propKey = "$LEGACY_KEY_PREFIX$label"
        props.getProperty(propKey)?.let {
            val key = SecretKeySpec(it.hexToByteArray(), "AES")
            keyCache[label] = key
            return key
        }
        val key = generateAesKey()
        props.setProperty(propKey, key.encoded.toHexString())
        persist()
        keyCache[label] = key
        return key
    }

    private fun generateAesKey(): SecretKey {
        val gen = KeyGenerator.getInstance("AES")
        // 256-bit AES, drawn from the shared SecureRandom.
        gen.init(256, random)
        return gen.generateKey()
    }
}
