package com.lanvinix.marketpulse.v6.cache

import android.os.Process
import android.os.SystemClock
import android.util.Log
import android.view.View
import android.view.ViewTreeObserver

/**
 * Holds back the first frame until the cache for this run has been applied via
 * [ChanCache.takeAndApply], plus one more frame. Gives up after 900 ms and draws anyway.
 * Logs how long the first frame waited.
 */
class FirstFrameListener(
    private val myRun: Int,
    private val content: View,
    t0: Long,
) : ViewTreeObserver.OnPreDrawListener {

    private val t0 = t0
    private var first = 0L
    /**
     * With after++ < 1, a ready run holds exactly one frame: ready at frame 1, drawn at frame 2.
     */
    private var after = 0

    override fun onPreDraw(): Boolean {
        val now = SystemClock.uptimeMillis()
        // The 900 ms timeout counts from the first onPreDraw, not from t0.
        if (first == 0L) first = now
        ChanCache.takeAndApply()
        // Ready unless this run is current and its cache has not been applied yet.
        val runReady = ChanCache.run != myRun || ChanCache.appliedRun == myRun
        // Not ready: keep waiting, but at most 900 ms.
        if (!runReady && (now - first) < 900L) return false
        // Ready: wait one more frame, unless the 900 ms are already up.
        if (runReady && after++ < 1 && (now - first) < 900L) return false
        // Must be removed before returning true, or later frames keep waiting; skipped when the
        // observer is no longer alive.
        content.viewTreeObserver.takeIf { it.isAlive }?.removeOnPreDrawListener(this)
        val msToCache = now - first
        Log.i("ChanCache", "first frame: waited ${msToCache}ms for the cache " +
            "(${now - t0}ms after start, ${now - Process.getStartUptimeMillis()}ms after process start)" +
            if (!runReady) " (timed out, cache not ready)" else "")
        return true
    }
}
