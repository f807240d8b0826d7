/*
 * Keeps one process-wide record of a sent verification code, tied to the token that sent it. sent
 * stores the phone, the code expiry and a 60-second resend lock. cooldown only sets the lock, and
 * drops the phone and expiry if the token differs. clear resets everything. Readers give null or 0
 * unless the caller's token matches owner. Only resendAt is Compose state, so resend countdowns
 * recompose when it changes.
 */
package com.lanvinix.marketpulse.v6.profile

import android.os.SystemClock
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.setValue

// وضعیت ارسال کد تأیید شماره؛ فقط برای همان token صاحب آن معتبر است.
internal object PhoneFlow {
    private var owner: String? = null
    private var resendAt by mutableLongStateOf(0L)
    private var phone: String? = null
    private var codeUntil = 0L

    /**
     * A null token never matches, even after clear sets owner to null.
     */
    private fun mine(token: String?) = token != null && owner == token

    fun pending(token: String?, now: Long = SystemClock.elapsedRealtime()): String? =
        phone?.takeIf { mine(token) && now < codeUntil }

    /**
     * Rounds up, so 1500 ms left gives (1500+999)/1000 = 2, and 1 ms left still shows 1.
     */
    fun waitSeconds(token: String?, now: Long): Long =
        if (!mine(token)) 0L else ((resendAt - now + 999) / 1000).coerceAtLeast(0L)

    /**
     * Rounds down, so 1500 ms left shows 1, unlike waitSeconds.
     */
    fun codeSecondsLeft(token: String?, now: Long): Long =
        if (!mine(token)) 0L else ((codeUntil - now) / 1000).coerceAtLeast(0L)

    // ارسال دوباره تا ۶۰ ثانیه بعد از ارسال مسدود است.
    fun sent(token: String?, target: String, ttlSeconds: Int) {
        val now = SystemClock.elapsedRealtime()
        owner = token
        phone = target
        codeUntil = now + ttlSeconds * 1000L
        resendAt = now + 60_000L
    }

    fun cooldown(token: String?) {
        if (owner != token) { owner = token; phone = null; codeUntil = 0L }
        resendAt = SystemClock.elapsedRealtime() + 60_000L
    }

    fun clear() {
        owner = null; phone = null
        codeUntil = 0L; resendAt = 0L
    }
}
