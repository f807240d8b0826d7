package com.lanvinix.marketpulse.audio

import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import android.util.Log
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.concurrent.thread

/**
 * Remembers, per recorder profile, which codecs failed or passed a probe, so later sessions can
 * skip them. Every access swallows store errors.
 */
internal class CodecMemory private constructor(private val prefs: SharedPreferences) {

  private val probing = AtomicBoolean(false)

  init {
    // Start over on a new system build, then count a probe that was cut off by the process dying.
    val fp = Build.FINGERPRINT.orEmpty()
    val recovered = runCatching {
      if (str(K_FP) != fp) prefs.edit().clear().putString(K_FP, fp).apply()
      val pending = str(K_PROBING)
      if (pending != null) {
        // Probe deaths are counted per profile. With START_FAILS_TO_SKIP at 2, a second cut-off
        // probe marks the profile bad, so it is never probed again.
        val deaths = int_(K_PROBE_DEATHS + pending) + 1
        val editor = prefs.edit()
        editor.putInt(K_PROBE_DEATHS + pending, deaths)
        if (deaths >= START_FAILS_TO_SKIP) editor.putString(K_PROBE + pending, PROBE_BAD)
        editor.remove(K_PROBING)
        editor.apply()
      }
    }
    // The store itself is unusable; clear it so the session starts clean.
    if (recovered.isFailure) runCatching { prefs.edit().clear().putString(K_FP, fp).commit() }
  }

  // Reads never throw; a broken store reads as the defaults.
  private fun str(key: String) = runCatching { prefs.getString(key, null) }.getOrNull()

  private fun int_(key: String) = runCatching { prefs.getInt(key, 0) }.getOrDefault(0)

  private fun bool(key: String) = runCatching { prefs.getBoolean(key, false) }.getOrDefault(false)

  /**
   * A profile is skipped if it was marked bad outright or after two recorded start failures.
   */
  fun isBad(p: VoiceRecorder.Profile) = bool(K_BAD + p.id) || int_(K_START_FAIL + p.id) >= START_FAILS_TO_SKIP

  fun markBad(p: VoiceRecorder.Profile) {
    runCatching { prefs.edit().putBoolean(K_BAD + p.id, true).apply() }
  }

  fun noteStartFailure(p: VoiceRecorder.Profile) {
    runCatching { prefs.edit().putInt(K_START_FAIL + p.id, int_(K_START_FAIL + p.id) + 1).apply() }
  }

  fun probeOk(p: VoiceRecorder.Profile) = str(K_PROBE + p.id) == PROBE_OK

  fun ensureProbe(p: VoiceRecorder.Profile) {
    // Any stored result, ok or bad, is final. Only one probe runs per process, and a caller that
    // loses the race returns without probing.
    if (str(K_PROBE + p.id) != null || !probing.compareAndSet(false, true)) return
    thread(isDaemon = true, name = "voice-codec-probe") {
      runCatching {
        // Written synchronously, so a crash inside the probe is counted on the next launch.
        prefs.edit().putString(K_PROBING, p.id).commit()
        // A probe that throws counts as rejected.
        val ok = runCatching { AacProbe.encodes(p) }.getOrDefault(false)
        Log.i(TAG, "codec probe ${p.id}: ${if (ok) PROBE_OK else "rejected"}")
        prefs.edit().putString(K_PROBE + p.id, if (ok) PROBE_OK else PROBE_BAD).remove(K_PROBING).commit()  // commit: the probe is worth locking in even if the process dies right after
      }
      // Reached even when the store throws, so the flag never stays set.
      probing.set(false)
    }
  }

  companion object {
    private const val TAG = "VoiceRecorder"
    private const val FILE = "voice_rec"
    private const val K_FP = "fp"
    private const val K_BAD = "bad_"
    private const val K_START_FAIL = "start_fail_"
    private const val K_PROBE = "probe_"
    private const val K_PROBING = "probing"
    private const val K_PROBE_DEATHS = "probe_deaths_"
    private const val PROBE_OK = "ok"
    private const val PROBE_BAD = "bad"
    private const val START_FAILS_TO_SKIP = 2
    // One shared instance per process.
    @Volatile private var instance: CodecMemory? = null
    /**
     * Built from the application context, so the shared instance holds no Activity.
     */
    fun of(context: Context): CodecMemory = instance ?: synchronized(this) {
      instance ?: CodecMemory(context.applicationContext.getSharedPreferences(FILE, Context.MODE_PRIVATE)).also { instance = it }
    }
  }
}
