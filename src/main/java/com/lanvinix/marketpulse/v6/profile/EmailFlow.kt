package com.lanvinix.marketpulse.v6.profile

import android.os.SystemClock
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.setValue

/** Pending e-mail code state, kept outside the composition so it survives the sheet
 *  closing. Code expiry and the 60 s resend cooldown are measured with elapsedRealtime. */
internal object EmailFlow {

    private var owner: String? = null
    private var email: String? = null
    private var masked: String? = null
    private var codeUntil: Long = 0L
    /**
     * Only this field is Compose state, so a visible resend countdown recomposes when it changes.
     */
    private var resendAt by mutableLongStateOf(0L)

    // The state belongs to the token that started it; a null token never matches.
    private fun mine(token: String?) = token != null && owner == token

    fun pending(token: String?, now: Long = SystemClock.elapsedRealtime()): String? =
        email?.takeIf { mine(token) && now < codeUntil }

    fun phoneMasked(token: String?): String? = masked?.takeIf { mine(token) }

    fun waitSeconds(token: String?, now: Long): Long =
        if (mine(token)) ((resendAt - now + 999) / 1000).coerceAtLeast(0) else 0

    fun codeSecondsLeft(token: String?, now: Long): Long =
        if (mine(token)) ((codeUntil - now) / 1000).coerceAtLeast(0) else 0

    fun sent(token: String?, target: String, ttlSeconds: Int, phoneMasked: String?) {
        val now = SystemClock.elapsedRealtime()
        owner = token
        email = target
        this.masked = phoneMasked
        // Long multiplication keeps large TTLs from overflowing Int.
        codeUntil = now + ttlSeconds * 1000L
        resendAt = now + 60_000
    }

    fun cooldown(token: String?) {
        // A different token discards the old pending code before taking ownership.
        if (owner != token) {
            owner = token; email = null; masked = null; codeUntil = 0
        }
        resendAt = SystemClock.elapsedRealtime() + 60_000
    }

    fun clear() {
        owner = null; email = null; masked = null; codeUntil = 0; resendAt = 0L
    }
}
