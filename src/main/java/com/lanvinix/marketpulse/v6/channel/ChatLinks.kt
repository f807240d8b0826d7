package com.lanvinix.marketpulse.v6.channel

import com.lanvinix.marketpulse.v6.NavBus
import com.lanvinix.marketpulse.v6.chats.SysChat
import com.lanvinix.marketpulse.v6.video.VideoEntry

object ChatLinks {

    const val BASE = "https://chatsite.example/c/"

    fun chat(chatId: String): String = "$BASE${slug(chatId)}"
    fun serverMessage(chatId: String, seq: Long): String = "$BASE${slug(chatId)}/$seq"
    fun systemItem(sysId: String, rowKey: String): String = "$BASE$sysId/$rowKey"

    // links use the chat id without its client-side prefix
    private fun slug(chatId: String): String = chatId.removePrefix("ch:")

    fun parse(url: String, isSystem: (String) -> Boolean): Target? {
        val s = url.trim()
        val rest = when {
            s.startsWith(BASE) -> s.removePrefix(BASE)
            s.startsWith("http://chatsite.example/c/") -> s.removePrefix("http://chatsite.example/c/")
            s.startsWith("https://www.chatsite.example/c/") -> s.removePrefix("https://www.chatsite.example/c/")
            else -> return null
        }.substringBefore('?').substringBefore('#').trimEnd(*charArrayOf('/'))
        if (rest.isEmpty()) return null
        val parts = rest.split(*charArrayOf('/'))
        val id = parts[0]
        if (!id.matches(Regex("[A-Za-z0-9_-]+"))) return null
        val part = parts.getOrNull(1)?.takeIf { it.matches(Regex("[A-Za-z0-9_.:-]+")) }
        // a non-system chat gets the client-side prefix back; system chats stay as named
        val chatId = if (!isSystem(id)) "ch:" + id else id
        return Target(chatId, part)
    }

    fun parse(url: String): Target? = parse(url) { SysChat.of(it) != null }

    // open a link inside the app; false when it is not ours or no navigator is set
    fun openInApp(url: String): Boolean {
        val t = parse(url) ?: return false
        if (NavBus.nav == null) return false
        if (VideoEntry.requestLink(t.chatId, t.part)) return true
        ChatFocus.open(t.chatId, if (t.chatId == SysChat.Support.id) null else t.part)
        return true
    }

    data class Target(val chatId: String, val part: String?)
}
