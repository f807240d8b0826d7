/*
 * Gives the video player's controls their icons by name, each getter returning one Material
 * Rounded vector, so screens refer to these names and a picture changes in one place. Most names
 * match their icon, but the ten-second skips map to Replay10 and Forward10, and the playlist icon
 * is the auto-mirrored variant, which flips in right-to-left layouts while the others keep their
 * direction.
 */
package com.lanvinix.marketpulse.v6.video

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.PlaylistPlay
import androidx.compose.material.icons.rounded.CloseFullscreen
import androidx.compose.material.icons.rounded.FastForward
import androidx.compose.material.icons.rounded.Forward10
import androidx.compose.material.icons.rounded.Fullscreen
import androidx.compose.material.icons.rounded.FullscreenExit
import androidx.compose.material.icons.rounded.Replay
import androidx.compose.material.icons.rounded.Replay10
import androidx.compose.material.icons.rounded.SkipNext
import androidx.compose.material.icons.rounded.SkipPrevious
import androidx.compose.material.icons.rounded.Speed
import androidx.compose.material.icons.rounded.VideoLibrary
import androidx.compose.ui.graphics.vector.ImageVector

/** The video player's icons, each mapped to one Material icon. */
object YtIcons {
    val closeFullscreen: ImageVector get() = Icons.Rounded.CloseFullscreen
    val fastForward: ImageVector get() = Icons.Rounded.FastForward
    val fullscreen: ImageVector get() = Icons.Rounded.Fullscreen
    val fullscreenExit: ImageVector get() = Icons.Rounded.FullscreenExit
    val playlist: ImageVector get() = Icons.AutoMirrored.Rounded.PlaylistPlay
    val replay: ImageVector get() = Icons.Rounded.Replay
    /**
     * Backward skip uses the Replay10 picture; there is no separately named rewind icon here.
     */
    val skipBack10: ImageVector get() = Icons.Rounded.Replay10
    val skipForward10: ImageVector get() = Icons.Rounded.Forward10
    val skipNext: ImageVector get() = Icons.Rounded.SkipNext
    val skipPrevious: ImageVector get() = Icons.Rounded.SkipPrevious
    val speed: ImageVector get() = Icons.Rounded.Speed
    val videoLibrary: ImageVector get() = Icons.Rounded.VideoLibrary
}
