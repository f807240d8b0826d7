package com.lanvinix.marketpulse.audio

import android.content.Context
import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaRecorder
import android.os.Build
import android.os.SystemClock
import android.util.Log
import java.io.File
import java.nio.ByteBuffer

/**
 * Records spoken input to a small AAC file in the cache directory. Tries the profiles in [CHAIN]
 * in order, preferring **AAC-HE** and falling back to plain **AAC-LC**; a profile that proved
 * unusable on this device is skipped afterwards (see [CodecMemory]).
 */
class VoiceRecorder(private val context: Context) {

    /** A recording profile to try, in preference order. */
    class Profile(
        val id: String,
        val encoder: Int,
        val sampleRate: Int,
        val bitRate: Int,
    ) {
        /**
         * For example, 32_000 bit/s gives 4_000 bytes per second, and 96_000 gives 12_000.
         */
        val bytesPerSecond: Long get() = bitRate / 8L
        /** AAC-HE — needs a device probe before it is used. */
        fun isHe(): Boolean = encoder == MediaRecorder.AudioEncoder.HE_AAC
    }

    companion object {
        // Tried in order; the last entry is the baseline profile.
        val CHAIN = listOf(
            Profile("he32", MediaRecorder.AudioEncoder.HE_AAC, 44_100, 32_000),
            Profile("lc32", MediaRecorder.AudioEncoder.AAC, 22_050, 32_000),
            Profile("lc64", MediaRecorder.AudioEncoder.AAC, 44_100, 64_000),
            Profile("lc96", MediaRecorder.AudioEncoder.AAC, 44_100, 96_000),
        )

        /**
         * The baseline is never skipped as bad, and it is the only profile that leaves the channel
         * count unset.
         */
        private val BASELINE = CHAIN.last()

        private const val TAG = "VoiceRecorder"

        /** Recordings shorter than this skip the readback check. */
        private const val VALIDATE_MIN_MS = 1_500L

        /**
         * Best-effort check that [file] actually holds readable audio, using [MediaExtractor]:
         * the first track must be audio and at least 5 of the first 20 samples must be non-empty.
         */
        internal fun isPlayable(file: File): Boolean {
            val ex = MediaExtractor()
            return try {
                ex.setDataSource(file.absolutePath)
                if (ex.trackCount < 1) return false
                val audio = ex.getTrackFormat(0).getString(MediaFormat.KEY_MIME)
                    ?.startsWith("audio/") == true
                if (!audio) return false
                ex.selectTrack(0)
                val buf = ByteBuffer.allocateDirect(64 * 1024)
                var frames = 0
                while (frames < 20) {
                    val n = ex.readSampleData(buf, 0)
                    // A negative size means the end of the stream, so short files stop the loop
                    // early.
                    if (n < 0) break
                    // Empty samples are read past but do not count toward the 20.
                    if (n > 0) frames++
                    if (!ex.advance()) break
                }
                // Passes only if at least 5 non-empty samples were seen among those read.
                frames >= 5
            } catch (e: Exception) {
                Log.w(TAG, "recorded file is not readable", e)
                false
            } finally {
                runCatching { ex.release() }
            }
        }

        /** Kick off encoder probes for the AAC-HE profiles without starting the microphone. */
        fun warmUp(context: Context) {
            val memory = CodecMemory.of(context)
            CHAIN.forEach { if (it.isHe()) memory.ensureProbe(it) }
        }

        /** Profile the most recent recording was started with. */
        @Volatile
        var lastProfile: Profile = CHAIN.first()
            private set

        /** Bytes per second of the most recent recording's profile. */
        val bytesPerSecond: Long get() = lastProfile.bytesPerSecond
    }

    private var recorder: MediaRecorder? = null
    private var currentFile: File? = null
    private var currentProfile: Profile? = null
    private var startedAt = 0L

    val isRecording: Boolean get() = recorder != null

    /** True when the last [stop] discarded the take and marked its profile as unusable. */
    var lastStopFailed: Boolean = false
        private set

    /** Starts recording. Returns true if it began; false if every profile failed on this device. */
    fun start(): Boolean {
        stopQuietly() // never two recorders at once
        // Reset so the flag reflects only the stop() that follows this start.
        lastStopFailed = false
        val memory = CodecMemory.of(context)
        val tried = ArrayList<Profile>(CHAIN.size)
        for (profile in CHAIN) {
            // The baseline is always tried, even when marked bad.
            if (profile != BASELINE && memory.isBad(profile)) continue
            // An AAC-HE profile is used only after its probe has succeeded, so the first start
            // before the probe finishes always skips it.
            if (profile.isHe() && !memory.probeOk(profile)) {
                memory.ensureProbe(profile) // start the probe and skip this profile for now
                continue
            }
            if (tryStart(profile)) {
                // Note the profiles that failed to start before this one.
                tried.forEach(memory::noteStartFailure)
                return true
            }
            tried += profile
        }
        return false
    }

    private fun tryStart(p: Profile): Boolean {
        val file = File(context.cacheDir, "voice_${System.currentTimeMillis()}.m4a")
        val rec = if (Build.VERSION.SDK_INT >= 31) MediaRecorder(context) else @Suppress("DEPRECATION") MediaRecorder()
        return try {
            rec.setAudioSource(MediaRecorder.AudioSource.MIC)
            rec.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
            rec.setAudioEncoder(p.encoder)
            // All profiles but the baseline record in mono.
            if (p != BASELINE) rec.setAudioChannels(1)
            rec.setAudioEncodingBitRate(p.bitRate)
            rec.setAudioSamplingRate(p.sampleRate)
            rec.setOutputFile(file.absolutePath)
            rec.prepare()
            rec.start()
            recorder = rec; currentFile = file; currentProfile = p
            startedAt = SystemClock.elapsedRealtime()
            // This is shared by all instances, so it reflects whichever instance started last.
            lastProfile = p
            true
        } catch (e: Exception) {
            Log.w(TAG, "start failed (${p.id})", e)
            // A failed attempt leaves no live recorder and no partial file behind.
            runCatching { rec.release() }
            file.delete()
            false
        }
    }

    /** Max input amplitude since the last poll (0..32767), for a live level display. */
    fun amplitude(): Int = try { recorder?.maxAmplitude ?: 0 } catch (_: Exception) { 0 }

    /**
     * Stops and returns the recorded file, or null if nothing was recording or the take holds no
     * usable audio. A failed take from any profile but the [BASELINE] is remembered via [markBroken].
     */
    fun stop(): File? {
        val rec = recorder ?: return null
        // The fields are cleared before stopping, so isRecording turns false at once and a second
        // stop() returns null even if rec.stop() throws.
        recorder = null
        val out = currentFile
        currentFile = null
        val p = currentProfile
        currentProfile = null
        // Measured before rec.stop(), so stopping time is not counted toward VALIDATE_MIN_MS.
        val recordedMs = SystemClock.elapsedRealtime() - startedAt
        val ok = runCatching { rec.stop() }.isSuccess
        runCatching { rec.release() }
        // Only non-baseline takes of at least VALIDATE_MIN_MS are checked and blamed.
        val check = p != null && p != BASELINE && recordedMs >= VALIDATE_MIN_MS
        if (ok && out != null && out.exists() && out.length() > 0) {
            if (check && !isPlayable(out)) {
                // check is true only when p is non-null, so the assertion cannot throw here.
                markBroken(p!!, "unreadable")
                out.delete() // discard the broken take
                return null
            }
            return out
        }
        // A stop() that threw, or left a missing or empty file, counts as a failure of the
        // profile, but only under the same length and baseline rule.
        if (check) markBroken(p!!, "stop")
        out?.delete()
        return null
    }

    /** Remembers [p] as unusable on this device and sets [lastStopFailed]. */
    private fun markBroken(p: Profile, why: String) {
        Log.w(TAG, "recording with ${p.id} was not usable ($why); falling back next time")
        CodecMemory.of(context).markBad(p)
        lastStopFailed = true
    }

    fun cancel() {
        // The file fields are cleared here because stopQuietly() resets only the recorder.
        val out = currentFile; currentFile = null; currentProfile = null
        stopQuietly()
        out?.delete()
    }

    private fun stopQuietly() {
        recorder?.let { r ->
            recorder = null
            runCatching { r.stop() }
            runCatching { r.release() }
        }
    }
}
