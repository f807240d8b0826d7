/*
 * Builds an AAC encoder from a recorder profile, feeds it one second of generated PCM and reports
 * whether any encoded audio came back before a three-second deadline. A single loop both queues
 * input and drains output until the encoder signals end of stream or time runs out. Once created,
 * the codec is stopped and released on every exit path.
 */
package com.lanvinix.marketpulse.audio

import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaFormat
import kotlin.math.PI
import kotlin.math.sin

/**
 * Checks that the device's AAC encoder really encodes a recorder profile: one second of a mono
 * 440 Hz tone at the profile's sample rate and bit rate must come out as encoded frames.
 */
internal object AacProbe {
    /**
     * Wait per dequeue call in microseconds (10 ms), so the loop checks the deadline often.
     */
    private const val TIMEOUT_US = 10_000L

    /** True when the encoder for [p] (HE-AAC or AAC-LC) produced audio within a few seconds. */
    fun encodes(p: VoiceRecorder.Profile): Boolean {
        val format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, p.sampleRate, 1).apply {
            setInteger(MediaFormat.KEY_BIT_RATE, p.bitRate)
            setInteger(
                MediaFormat.KEY_AAC_PROFILE,
                if (p.isHe()) MediaCodecInfo.CodecProfileLevel.AACObjectHE else MediaCodecInfo.CodecProfileLevel.AACObjectLC,
            )
            setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 16_384)
        }
        val codec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC)
        try {
            codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
            codec.start()
            // 16-bit little-endian PCM samples.
            val pcm = ByteArray(p.sampleRate * 2)
            for (i in 0 until p.sampleRate) {
                // An amplitude of 8000 stays well inside the 16-bit range; the low byte is written
                // first, then the high byte.
                val v = (sin(2 * PI * 440 * i / p.sampleRate) * 8_000).toInt()
                pcm[2 * i] = v.toByte(); pcm[2 * i + 1] = (v shr 8).toByte()
            }
            val info = MediaCodec.BufferInfo()
            var fed = 0
            var inputDone = false
            var encoded = 0L
            // If the codec never signals end of stream, the loop ends here and the result rests on
            // whatever was counted so far.
            val deadline = System.nanoTime() + 3_000_000_000L
            while (System.nanoTime() < deadline) {
                if (!inputDone) {
                    val ix = codec.dequeueInputBuffer(TIMEOUT_US)
                    if (ix >= 0) {
                        val buf = codec.getInputBuffer(ix) ?: continue
                        val n = minOf(buf.remaining(), pcm.size - fed)
                        buf.put(pcm, fed, n)
                        fed += n
                        // The last chunk carries the end-of-stream flag, so the encoder flushes
                        // and later marks its own output end.
                        inputDone = fed >= pcm.size
                        // The presentation time is derived from the bytes fed so far, e.g. 16384
                        // bytes at 44100 Hz give 16384·1e6/88200 ≈ 185759 µs.
                        codec.queueInputBuffer(ix, 0, n, fed * 1_000_000L / (p.sampleRate * 2L),
                            if (inputDone) MediaCodec.BUFFER_FLAG_END_OF_STREAM else 0)
                    }
                }
                val ox = codec.dequeueOutputBuffer(info, TIMEOUT_US)
                if (ox >= 0) {
                    // Codec-config buffers hold setup data, not audio, so they are not counted.
                    if (info.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG == 0) encoded += info.size
                    codec.releaseOutputBuffer(ox, false)
                    if (info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) break
                }
            }
            return encoded > 0
        } finally {
            // stop throws when the codec never reached the started state, for example after a
            // failed configure, so it is guarded and release still runs.
            runCatching { codec.stop() }
            codec.release()
        }
    }
}
