package com.lanvinix.marketpulse.v6.channel

import android.content.Context
import android.content.SharedPreferences

// each chat's saved reading spot: the anchored message key, its offset and its sequence,
// cached in memory and persisted in shared preferences
object ChatScroll {

    const val LATEST = "@latest"

    data class Anchor(val key: String, val offset: Int, val seq: Long = -1L)

    private const val PREFS = "v6_chat_scroll"
    private val mem = HashMap<String, Anchor?>()

    private fun prefs(ctx: Context): SharedPreferences =
        ctx.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    @Synchronized
    fun get(ctx: Context, chatKey: String): Anchor? {
        if (mem.containsKey(chatKey)) return mem[chatKey]
        val stored = prefs(ctx).getString(chatKey, null)
        val a = stored?.let { decode(it) }
        mem[chatKey] = a
        return a
    }

    @Synchronized
    fun put(ctx: Context, chatKey: String, a: Anchor?) {
        if (mem.containsKey(chatKey) && mem[chatKey] == a) return
        mem[chatKey] = a
        val e = prefs(ctx).edit()
        if (a == null) e.remove(chatKey) else e.putString(chatKey, encode(a))
        e.apply()
    }

    @Synchronized
    fun clear(ctx: Context) {
        mem.clear()
        prefs(ctx).edit().clear().apply()
    }

    private fun encode(a: Anchor): String = "${a.offset}|${a.seq}|${a.key}"

    private fun decode(s: String): Anchor? {
        val p = s.split(*charArrayOf(), limit = 3)
        if (p.size < 3 || p[2].isBlank()) return null
        val off = p[0].toIntOrNull() ?: return null
        return Anchor(p[2], off, p[1].toLongOrNull() ?: -1L)
    }
}
