package com.lanvinix.marketpulse.v6

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextDirection
import androidx.compose.ui.unit.LayoutDirection
import com.lanvinix.marketpulse.net.Session
import com.lanvinix.marketpulse.notify.Notifier
import com.lanvinix.marketpulse.v6.media.NowPlaying

/**
 * Process-wide FA/EN language state. Each call site supplies both strings (`L.t("فارسی", "English")`).
 * FA is the default; the saved choice is restored via [load].
 */
internal object L {
    /** The active language, `"fa"` or `"en"`. */
    var lang by mutableStateOf("fa")
        /**
         * Only load and set write this; set also persists the choice.
         */
        private set

    /** True when Persian is active (anything but `"en"`). */
    val isFa: Boolean get() = lang != "en"

    /** RTL for Persian, LTR for English. */
    val direction: LayoutDirection get() = if (isFa) LayoutDirection.Rtl else LayoutDirection.Ltr

    /** Restore the persisted language. */
    fun load(context: Context) {
        lang = Session.lang(context)
    }

    /** Switches and persists the language (anything but `"en"` means `"fa"`), then re-registers the
     *  notification channels and refreshes the now-playing channel name. */
    fun set(context: Context, value: String) {
        // Any value other than "en", including empty or unknown codes, collapses to "fa", so set
        // only ever stores one of two values.
        val next = if (value == "en") "en" else "fa"
        // Returning early skips persisting and re-registering channels when the language is
        // unchanged.
        if (next == lang) return
        // The state changes first, so the calls below see the new language if they read it through
        // L.
        lang = next
        Session.setLang(context, next)
        val appCtx = context.applicationContext
        Notifier.ensureChannels(appCtx)
        NowPlaying.refreshChannelName(appCtx)
    }

    /** The string for the current language. */
    fun t(fa: String, en: String): String = if (isFa) fa else en

    /** In Persian the style is returned as is; in English [TextDirection.Content] is forced so each
     *  paragraph takes the direction of its first strong character. */
    fun content(style: TextStyle): TextStyle =
        if (isFa) style else style.copy(textDirection = TextDirection.Content)
}
