package com.lanvinix.marketpulse.v6.chats

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import com.lanvinix.marketpulse.ui.AppViewModel
import com.lanvinix.marketpulse.v6.AvatarSpec
import com.lanvinix.marketpulse.v6.Route
import com.lanvinix.marketpulse.v6.channel.ChannelProfileStore
import com.lanvinix.marketpulse.v6.secure.SecureWindow

/**
 * Per-channel settings for the system chats, read from the live profile in
 * [ChannelProfileStore], with the built-in title / avatar as fallback.
 */
private const val SYS_EDIT_PREFIX = "sys-"

/** Live display name, else the built-in title. */
fun sysName(c: SysChat): String =
    ChannelProfileStore.profiles[c.id]?.title?.trim()?.takeIf { it.isNotEmpty() } ?: sysTitle(c)

/** Live colour hex — null = never set → built-in avatar fallback. */
fun sysColorHex(c: SysChat): String? = ChannelProfileStore.profiles[c.id]?.color

/** Live protect flag for this system channel, else off. */
fun sysProtect(c: SysChat): Boolean = ChannelProfileStore.profiles[c.id]?.protectContent ?: false

/** Screenshot-protection decision for a system chat. The publisher and the Support chat are exempt;
 *  otherwise the live protect flag applies, defaulting to protected when no profile is known. */
fun sysProtectFor(vm: AppViewModel, c: SysChat): Boolean {
    if (vm.isPublisher || c == SysChat.Support) return false
    // Unlike sysProtect, a missing profile means protected here, so unknown channels fail closed
    // rather than open.
    return ChannelProfileStore.profiles[c.id]?.protectContent ?: true
}

/** Same decision from a raw chat id; ids that are not system chats are not protected. */
fun sysProtectFor(vm: AppViewModel, chatId: String): Boolean =
    SysChat.of(chatId)?.let { sysProtectFor(vm, it) } ?: false

/** Live, fully-composed avatar for the list row / header. */
fun sysAvatarOf(c: SysChat): AvatarSpec = sysAvatarWith(c, sysColorHex(c))

/** Built-in avatar with the chosen colour applied to the Glyph tile / LogoOn fill. Blank or
 *  unparseable colours keep the built-in spec. Pure. */
fun sysAvatarWith(c: SysChat, hex: String?): AvatarSpec {
    val base = sysAvatar(c)
    val solid = parseHexColor(hex) ?: return base
    // Darker shade at 82% per channel, alpha kept: for example #80C0FF gives red 0.5 → 0.41.
    val shaded = solid.copy(
        red = solid.red * 0.82f, green = solid.green * 0.82f, blue = solid.blue * 0.82f
    )
    // Only Glyph and Logo take the colour; every other spec kind is returned as built.
    return when (base) {
        is AvatarSpec.Glyph -> AvatarSpec.Glyph(base.icon, solid, shaded)
        is AvatarSpec.Logo -> AvatarSpec.LogoOn(solid, shaded)
        else -> base
    }
}

/** Parse a `#RRGGBB` hex → [Color]; null if blank/malformed. */
fun parseHexColor(hex: String?): Color? {
    // Exactly seven characters, so #AARRGGBB and named colours that parseColor would accept are
    // rejected too.
    if (hex.isNullOrEmpty() || hex.length != 7 || hex[0] != '#') return null
    // parseColor throws on bad hex digits; runCatching turns that into null.
    return runCatching { Color(android.graphics.Color.parseColor(hex)) }.getOrNull()
}

/** Collapse whitespace and trim; returns "" (→ reset to built-in) when it equals the default
 *  bilingual title or, ignoring case, the fallback title. */
fun normalizeSysTitle(c: SysChat, raw: String): String {
    // "  Market   News " becomes "Market News" before comparing to the defaults.
    val t = raw.replace("\\s+".toRegex(), " ").trim()
    val (bilingual, fallback) = sysTitles(c)
    return if (t == bilingual || t.equals(fallback, ignoreCase = true)) "" else t
}

/**
 * The prefix keeps system edit ids apart from ordinary channel ids; sysChatOfEdit strips it again.
 */
fun sysEditRoute(c: SysChat): Route = Route.ChannelEdit(SYS_EDIT_PREFIX + c.id)

/** A `sys-<id>` card id → its [SysChat] (never Support), else null. */
fun sysChatOfEdit(editId: String?): SysChat? =
    editId?.takeIf { it.startsWith(SYS_EDIT_PREFIX) }
        ?.removePrefix(SYS_EDIT_PREFIX)?.let { SysChat.of(it) }
        ?.takeIf { it != SysChat.Support }

/**
 * LocalContext may be a wrapper around the activity, so unwrap until an Activity or a non-wrapper
 * is reached.
 */
private fun findActivity(context: Context): Activity? {
    var c = context
    while (c is ContextWrapper) {
        if (c is Activity) return c
        c = c.baseContext
    }
    return null
}

/** Holds FLAG_SECURE on the hosting activity's window via [SecureWindow] while [active] is true. */
@Composable
fun SecureWhile(active: Boolean) {
    val context = LocalContext.current
    DisposableEffect(active) {
        // Keyed on active, so each toggle disposes the old hold before deciding again.
        val window = if (active) findActivity(context)?.window else null
        if (window != null) SecureWindow.acquire(window)
        // Releases the same captured window that was acquired, keeping acquire and release paired.
        onDispose { if (window != null) SecureWindow.release(window) }
    }
}
