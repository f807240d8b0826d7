/*
 * Plays a story video on a TextureView centred in a Compose box, with playback handled by a
 * StoryPlayerHolder that is rebuilt whenever key changes. Each recomposition pushes loop, protect
 * and the callback lambdas into the holder. Effects keyed on key apply play state and mute, and
 * release the holder. The surface listener attaches the holder once a surface exists and releases
 * it when the surface is destroyed. A per-frame loop reports the position against the duration the
 * holder delivered through onPrepared.
 */
package com.lanvinix.marketpulse.v6.stories

import android.graphics.SurfaceTexture
import android.net.Uri
import android.view.TextureView
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.requiredSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.viewinterop.AndroidView
import java.io.File

@Composable
fun StoryVideo(
    key: String,
    file: File?,
    remotePath: String,
    containerWidth: Float,
    containerHeight: Float,
    width: Int?,
    height: Int?,
    playing: Boolean,
    uri: Uri? = null,
    muted: Boolean = false,
    loop: Boolean = false,
    protect: Boolean = false,
    onRendering: () -> Unit = {},
    onProgress: (positionMs: Int, durationMs: Int) -> Unit = { _, _ -> },
    onCompletion: () -> Unit = {},
    onError: () -> Unit = {},
    onFirstFrame: () -> Unit = {},
) {
    val context = LocalContext.current
    // The holder gets the application context, not the composition's context.
    val holder = remember(key) { StoryPlayerHolder(context.applicationContext) }

    // Starts from the explicit size, or 0 when none is given, so the layout below uses fillMaxSize
    // until onSize supplies real dimensions.
    var videoWidth by remember(key) { mutableIntStateOf(width ?: 0) }
    var videoHeight by remember(key) { mutableIntStateOf(height ?: 0) }
    var duration by remember(key) { mutableIntStateOf(0) }

    // These let the long-lived frame loop and the listener read the newest values without
    // restarting any effect.
    val latestPlaying by rememberUpdatedState(playing)
    val latestOnRendering by rememberUpdatedState(onRendering)
    val latestOnProgress by rememberUpdatedState(onProgress)
    val latestOnCompletion by rememberUpdatedState(onCompletion)
    val latestOnError by rememberUpdatedState(onError)
    val latestOnFirstFrame by rememberUpdatedState(onFirstFrame)

    holder.loop = loop
    holder.protect = protect
    // Duration stays 0 until preparation, which keeps the progress loop silent before then.
    holder.onPrepared = { d -> duration = d }
    holder.onRendering = { latestOnRendering() }
    holder.onCompletion = { latestOnCompletion() }
    holder.onError = { latestOnError() }
    // Reported video size is only used when no explicit size was given
    holder.onSize = { w, h ->
        if (width == null || height == null) {
            videoWidth = w
            videoHeight = h
        }
    }

    DisposableEffect(key) {
        // Release can also run from onSurfaceTextureDestroyed below.
        onDispose { holder.release() }
    }

    LaunchedEffect(key, playing) { holder.setPlaying(playing) }
    LaunchedEffect(key, muted) { holder.muted = muted }

    // Reports playback progress once per frame while playing
    LaunchedEffect(key) {
        // Waits one frame before the first check, then checks once per frame until the key changes
        // or the composable leaves.
        withFrameNanos { }
        while (true) {
            if (latestPlaying && duration > 0) {
                latestOnProgress(holder.position(), duration)
            }
            withFrameNanos { }
        }
    }

    val density = LocalDensity.current
    // Example with a 1080x1920 container and a 1920x1080 video: when fillsFrame is true, scale is
    // max(0.5625, 1.778) = 1.778, giving 3413x1920 cropped by the box. Otherwise it is min =
    // 0.5625, giving 1080x607.5 letterboxed. requiredSize lets the view exceed the container.
    val videoSizeModifier = if (videoWidth > 0 && videoHeight > 0) {
        val fill = fillsFrame(videoWidth, videoHeight)
        val scale = if (fill)
            kotlin.math.max(containerWidth / videoWidth, containerHeight / videoHeight)
        else
            kotlin.math.min(containerWidth / videoWidth, containerHeight / videoHeight)
        with(density) {
            Modifier.requiredSize(
                (videoWidth * scale).toDp(),
                (videoHeight * scale).toDp(),
            )
        }
    } else {
        Modifier.fillMaxSize()
    }

    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        // A new key recreates the view, so its listener and surface belong to the current holder.
        androidx.compose.runtime.key(key) { AndroidView(
            factory = { ctx ->
                TextureView(ctx).apply {
                    surfaceTextureListener = object : TextureView.SurfaceTextureListener {
                        private var drawn = false

                        override fun onSurfaceTextureAvailable(
                            st: SurfaceTexture, w: Int, h: Int,
                        ) {
                            // Applies the playing state requested before the surface existed, then
                            // attaches the source.
                            holder.setPlaying(latestPlaying)
                            holder.attach(st, file, remotePath, uri)
                        }

                        override fun onSurfaceTextureSizeChanged(
                            st: SurfaceTexture, w: Int, h: Int,
                        ) {}

                        override fun onSurfaceTextureDestroyed(st: SurfaceTexture): Boolean {
                            holder.release()
                            // Returning true makes TextureView release the SurfaceTexture itself.
                            return true
                        }

                        override fun onSurfaceTextureUpdated(st: SurfaceTexture) {
                            // The listener lives as long as the view, which is recreated per key,
                            // so onFirstFrame fires once per key.
                            if (!drawn) {
                                drawn = true
                                latestOnFirstFrame()
                            }
                        }
                    }
                }
            },
            modifier = videoSizeModifier,
        ) }
    }
}
