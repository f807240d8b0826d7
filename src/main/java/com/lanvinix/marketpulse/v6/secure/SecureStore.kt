package com.lanvinix.marketpulse.v6.secure

import android.content.Context
import com.lanvinix.marketpulse.net.Session
import java.io.File
import java.security.MessageDigest

/** A per-owner (per signed-in account) secure cache: files live under
 * `filesDir/secure-cache/<owner>/` and every read and write goes through [SecureBox].
 *
 * The directory is keyed to the owner, a hash of the signed-in user's phone; with no
 * active session nothing is read or written.
 */
internal object SecureStore {
    private const val ROOT = "secure-cache"

    private fun root(ctx: Context) = File(ctx.filesDir, ROOT)

    /** The owner directory for the signed-in account, or null with no valid session.
     * The owner id is the first 8 bytes of a SHA-256 hash of the user's phone, in hex. */
    private fun ownerDir(ctx: Context): File? {
        // A blank phone counts as no session.
        val phone = Session.userPhone(ctx)?.takeIf { it.isNotBlank() } ?: return null
        // Eight digest bytes give a 16-character lowercase hex id, the same for the same phone
        // across sessions.
        val id = MessageDigest.getInstance("SHA-256")
            .digest(phone.toByteArray()).take(8).joinToString("") { "%02x".format(it) }
        return File(root(ctx), id)
    }

    /**
     * Characters outside [A-Za-z0-9._-] become "_" and the name is cut to 120, so keys differing
     * only there share one file.
     */
    private fun fileOf(ctx: Context, key: String): File? =
        ownerDir(ctx)?.let { File(it, key.replace(Regex("[^A-Za-z0-9._-]"), "_").take(120) + ".bin") }

    /** Store [text] under [key] for the signed-in account; false with no session. */
    fun put(context: Context, key: String, text: String): Boolean {
        val f = fileOf(context, key) ?: return false
        return SecureBox.writeString(context, f, text)
    }

    /** Read back [key]; null with no session or when [SecureBox] returns nothing. */
    fun get(context: Context, key: String): String? {
        val f = fileOf(context, key) ?: return null
        return SecureBox.readString(context, f)
    }

    /**
     * Does nothing with no session.
     */
    fun remove(context: Context, key: String) { fileOf(context, key)?.delete() }

    /** A private per-account directory, created under the owner directory.
     * Null with no session. */
    fun accountDir(context: Context, name: String): File? {
        val dir = ownerDir(context) ?: return null
        val safe = name.replace(Regex("[^A-Za-z0-9._-]"), "_").take(60)
        // The ".d" suffix keeps these directories apart from the ".bin" files made by fileOf;
        // mkdirs runs on every call.
        return File(dir, "$safe.d").apply { mkdirs() }
    }

    /** Total on-disk size of the secure cache in bytes (every account). */
    fun bytes(context: Context): Long =
        root(context).walkTopDown().filter { it.isFile }.sumOf { it.length() }

    /** Wipe every secure cache file. */
    fun clearAll(context: Context) { root(context).deleteRecursively() }
}
