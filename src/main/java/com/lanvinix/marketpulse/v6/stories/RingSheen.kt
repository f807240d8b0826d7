package com.lanvinix.marketpulse.v6.stories

import android.os.SystemClock

/**
 * زمانِ نخستین درخواستِ درخشش برای هر کلید را نگه می‌دارد. تا [WINDOW_MS] پس از آن
 * درخشش پخش می‌شود و پس از آن حلقه ساکن می‌مانَد، تا وقتی که [clear] صدا زده شود.
 */
internal object RingSheen {
    /** مدتی که درخشش بعد از نخستین درخواست ادامه دارد. */
    private const val WINDOW_MS = 1500L
    private val first = HashMap<String, Long>()

    /** `true` یعنی همین الان نباید ساکن کشیده شود (sheen را پخش کن). */
    fun shouldPlay(key: String): Boolean {
        val now = SystemClock.uptimeMillis()
        // Only the first call stores a time, so repeated calls never extend the window.
        val t = first.getOrPut(key) { now }
        // First call at 1000: true through 2499, false from 2500.
        return now - t < WINDOW_MS
    }

    /** پاکسازیِ همهٔ زمان‌های ثبت‌شده. */
    fun clear() { first.clear() }
}
