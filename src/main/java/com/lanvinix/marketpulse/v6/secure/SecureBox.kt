package com.lanvinix.marketpulse.v6.secure

import android.content.Context
import android.content.pm.ApplicationInfo
import android.util.Log
import java.io.File
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * The app's at-rest encryption, with one AES-256 key per install kept in
 * `filesDir/secure/box.key`.
 *
 * Two forms: [ctr] is AES-CTR at any byte offset, for large files read and written in
 * chunks (the caller keeps the 16-byte IV from [newIv]); [writeFile]/[readFile] seal a whole
 * file with AES-GCM (`"SBX" v1` + 12-byte nonce + ciphertext + tag), so a changed byte is
 * refused. If the key file cannot be read or written, a key that lives only as long as the
 * process is used and [temporaryKey] is true: what is sealed then is unreadable after a restart.
 */
object SecureBox {
    private const val TAG = "SecureBox"
    private const val DIR = "secure"
    private const val KEY_FILE = "box.key"
    private const val KEY_BYTES = 32
    private const val NONCE = 12
    private val MAGIC = byteArrayOf(0x53, 0x42, 0x58, 0x01)   // "SBX" + v1

    private val random = SecureRandom()

    @Volatile private var key: SecretKeySpec? = null

    /** True while the key is a process-only one (the install key could not be kept). */
    @Volatile var temporaryKey = false
        private set

    /** Loads the install key, creating it on first use. */
    fun ensure(context: Context) {
        keyOf(context)
    }

    private fun keyOf(context: Context): SecretKeySpec {
        key?.let { return it }
        synchronized(this) {
            key?.let { return it }
            val stored = runCatching { loadOrCreate(context.applicationContext) }
                .onFailure { Log.w(TAG, "کلید نصب خوانده یا ساخته نشد؛ کلید موقت", it) }
                .getOrNull()
            if (stored == null) temporaryKey = true
            return SecretKeySpec(stored ?: ByteArray(KEY_BYTES).also(random::nextBytes), "AES").also { key = it }
        }
    }

    // A key file of the wrong size can open nothing, so it is replaced like a missing one.
    private fun loadOrCreate(app: Context): ByteArray {
        val dir = File(app.filesDir, DIR).apply { mkdirs() }
        val f = File(dir, KEY_FILE)
        if (f.isFile) f.readBytes().let { if (it.size == KEY_BYTES) return it }
        val k = ByteArray(KEY_BYTES).also(random::nextBytes)
        val tmp = File(dir, "$KEY_FILE.tmp")
        tmp.writeBytes(k)
        if (!tmp.renameTo(f)) { tmp.delete(); error("rename") }
        return k
    }

    /** A fresh random 16-byte IV for [ctr]. */
    fun newIv(): ByteArray = ByteArray(16).also(random::nextBytes)

    /**
     * XORs [buf] `[off, off+len)` in place with the AES-CTR keystream of [iv] starting at byte
     * [pos] of the stream, so any chunk of a file can be encrypted or decrypted on its own.
     */
    fun ctr(context: Context, iv: ByteArray, pos: Long, buf: ByteArray, off: Int, len: Int) {
        if (len <= 0) return
        // The counter block for pos is iv + pos / 16 (128-bit big-endian); the first pos % 16
        // keystream bytes of that block are skipped.
        val counter = iv.copyOf(16)
        var add = pos / 16
        var i = 15
        while (i >= 0 && add != 0L) {
            val sum = (counter[i].toInt() and 0xFF) + (add and 0xFF)
            counter[i] = sum.toByte()
            add = (add ushr 8) + (sum ushr 8)
            i--
        }
        val c = Cipher.getInstance("AES/CTR/NoPadding")
        c.init(Cipher.ENCRYPT_MODE, keyOf(context), IvParameterSpec(counter))
        val skip = (pos % 16).toInt()
        if (skip > 0) c.update(ByteArray(skip))
        c.doFinal(buf, off, len, buf, off)
    }

    /** Seals [plain] into [f] (through a temporary file); false on any failure. */
    fun writeFile(context: Context, f: File, plain: ByteArray): Boolean = try {
        val nonce = ByteArray(NONCE).also(random::nextBytes)
        val c = Cipher.getInstance("AES/GCM/NoPadding")
        c.init(Cipher.ENCRYPT_MODE, keyOf(context), GCMParameterSpec(128, nonce))
        val sealed = c.doFinal(plain)
        f.parentFile?.mkdirs()
        val tmp = File(f.path + ".tmp")
        tmp.outputStream().use { it.write(MAGIC); it.write(nonce); it.write(sealed) }
        if (tmp.renameTo(f)) true else { tmp.delete(); false }
    } catch (e: Exception) {
        Log.w(TAG, "نوشتن فایل رمزی ناموفق: ${f.name}", e)
        false
    }

    /** The plaintext of a file sealed by [writeFile]; null when it is missing, not ours or
     *  altered. */
    fun readFile(context: Context, f: File): ByteArray? {
        if (!f.isFile) return null
        return try {
            val all = f.readBytes()
            if (all.size < MAGIC.size + NONCE + 16 || !all.copyOfRange(0, MAGIC.size).contentEquals(MAGIC)) return null
            val c = Cipher.getInstance("AES/GCM/NoPadding")
            c.init(Cipher.DECRYPT_MODE, keyOf(context), GCMParameterSpec(128, all, MAGIC.size, NONCE))
            c.doFinal(all, MAGIC.size + NONCE, all.size - MAGIC.size - NONCE)
        } catch (e: Exception) {
            null
        }
    }

    /** [writeFile] of [text] as UTF-8. */
    fun writeString(context: Context, f: File, text: String): Boolean =
        writeFile(context, f, text.toByteArray(Charsets.UTF_8))

    /** [readFile] as UTF-8 text. */
    fun readString(context: Context, f: File): String? =
        readFile(context, f)?.toString(Charsets.UTF_8)

    /** Round-trip self-test, debuggable builds only: sealing, tamper refusal, and CTR chunks at
     *  odd offsets giving back the original bytes. */
    fun selfCheck(context: Context) {
        if (context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE == 0) return
        val dir = File(context.cacheDir, "secure-selfcheck").apply { mkdirs() }
        try {
            val problems = mutableListOf<String>()
            val plain = ByteArray(100_003) { (it * 31 + 7).toByte() }
            val f = File(dir, "x.sec")
            if (!writeFile(context, f, plain) || readFile(context, f)?.contentEquals(plain) != true) problems += "seal"
            val bad = f.readBytes().also { it[it.size - 1] = (it[it.size - 1].toInt() xor 1).toByte() }
            f.writeBytes(bad)
            if (readFile(context, f) != null) problems += "tampered accepted"
            val iv = newIv()
            val whole = plain.copyOf().also { ctr(context, iv, 0, it, 0, it.size) }
            val parts = plain.copyOf()
            var p = 0
            for (n in intArrayOf(5, 4096, 17, 100_003)) {
                val len = minOf(n, parts.size - p)
                if (len <= 0) break
                ctr(context, iv, p.toLong(), parts, p, len); p += len
            }
            if (!parts.contentEquals(whole)) problems += "ctr offsets"
            ctr(context, iv, 0, whole, 0, whole.size)
            if (!whole.contentEquals(plain)) problems += "ctr roundtrip"
            if (problems.isEmpty()) Log.i(TAG, "SecureBox: selfCheck OK${if (temporaryKey) " (temporary key)" else ""}")
            else Log.e(TAG, "SecureBox: selfCheck FAILED: $problems")
        } catch (e: Exception) {
            Log.e(TAG, "SecureBox: selfCheck FAILED: $e")
        } finally {
            dir.deleteRecursively()
        }
    }
}
