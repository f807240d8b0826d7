package com.lanvinix.marketpulse.net

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

object Api {

  // ── Terms ────────────────────────────────────────────────────
  data class TermsSection(val heading: String, val body: List<String>)
  data class TermsStatus(val accepted: Boolean, val acceptedAt: String?, val outdated: Boolean)

  // ── Today ────────────────────────────────────────────────────
  data class TodaySummary(val summary: FreeSummary, val basis: Basis, val asked: Basis,
      val fallback: Boolean)

  // ── V5 rows ──────────────────────────────────────────────────
  data class V5Row(val watchStage: String?, val stopLossRial: Double?,
      val takeProfitRial: Double?, val basket: String?)

  // ── Welcome voice ────────────────────────────────────────────
  data class WelcomeVoice(
    val enabled: Boolean,
    val required: Boolean,
    val showCard: Boolean,
    val confirmed: Boolean,
    val url: String,
    val durationMs: Long,
    val version: String,
    val minCoverage: Double,
    val title: String,
    val subtitle: String,
    val body: String,
    val replayTitle: String,
    val replaySubtitle: String,
  )

  // ── Voice-upload progress ─────────────────────────────────────
  /** Live state of the in-flight (or failed) voice upload. Compose-observed. */
  object VoiceUpload {
    var active by mutableStateOf(false); private set
    var sentBytes by mutableStateOf(0L); private set
    var totalBytes by mutableStateOf(0L); private set
    /** Request body fully sent; waiting on the server. */
    var awaitingServer by mutableStateOf(false); private set
    /** Non-null ⇒ last attempt failed. */
    var lastError by mutableStateOf<String?>(null); private set

    /**
     * Zero when the total is unknown (zero or below), and clamped so a send count above the total
     * never reads past full; 512 of 2048 bytes gives 0.25.
     */
    val fraction: Float
      get() = if (totalBytes <= 0L) 0f
              else (sentBytes.toDouble() / totalBytes.toDouble()).toFloat().coerceIn(0f, 1f)
    /**
     * Truncates rather than rounds, so 0.999 shows 99 and only a full send shows 100.
     */
    val percent: Int
      get() = (fraction * 100f).toInt().coerceIn(0, 100)

    fun dismissError() { lastError = null }

    internal fun begin(total: Long) {
      totalBytes = total; sentBytes = 0; awaitingServer = false; lastError = null; active = true
    }
    /**
     * Keeps the total, the error and the active flag; only the progress starts over.
     */
    internal fun rewind() { sentBytes = 0; awaitingServer = false } // fresh attempt
    internal fun advance(sent: Long) { sentBytes = sent }
    /**
     * Pins the sent count to the total so the bar reads full while the server responds.
     */
    internal fun waitForServer() { sentBytes = totalBytes; awaitingServer = true }
    /**
     * A null error means the last attempt succeeded.
     */
    internal fun finish(error: String?) {
      active = false; awaitingServer = false; lastError = error
    }
  }

}
