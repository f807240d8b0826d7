package com.lanvinix.marketpulse.v6.stories

import android.content.Context
import android.os.SystemClock
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.viewModelScope
import com.lanvinix.marketpulse.data.Tab
import com.lanvinix.marketpulse.ui.AppViewModel
import com.lanvinix.marketpulse.v6.NavBus
import com.lanvinix.marketpulse.v6.Route
import com.lanvinix.marketpulse.v6.V6Ui
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.Dp

/**
 * Single entry point for opening story groups (ring tap or push deep-link).
 * If the first story's media is not warm yet, it is preloaded for a short while,
 * with a delayed spinner on the tapped chat, before the stories route is pushed.
 */
object StoryOpen {

    private const val MAX_WAIT_MS = 2500L
    private const val PUSH_WAIT_MS = 6000L
    private const val SPIN_AFTER_MS = 150L
    private const val PRELOAD_VIDEO_BYTES = 6L * 1024L * 1024L

    // Chat whose ring shows a loading spinner while its first story is being prepared.
    var spinning by mutableStateOf<String?>(null)
        private set
    private val scope = MainScope()

    private var pendingChat: String? = null
    private var job: Job? = null
    private var pushJob: Job? = null
    var closing = false

    /** Open a group. [storyId] starts at a specific story (push); null = first unseen. */
    fun open(context: Context, chatId: String, storyId: String? = null) {
        val app = context.applicationContext
        // A second tap on the chat that is still loading opens it right away.
        if (pendingChat == chatId) {
            // Passing the current top key and tab makes the check in finish always pass, so this
            // tap navigates at once and cancels the running preload.
            finish(chatId, storyId, NavBus.nav?.top?.key, V6Ui.tab)
            return
        }
        job?.cancel()

        val group = StoryStore.group(chatId)
        val first = group?.let { startStory(it, storyId) }
        val fromTop = NavBus.nav?.top?.key
        val fromTab = V6Ui.tab

        // first is null when the group is unknown or has no stories; the route is pushed anyway.
        if (first == null || StoryMemory.ready(first)) {
            // Nothing to preload or media already warm: open right away.
            pendingChat = null
            spinning = null
            NavBus.push(Route.Stories(chatId, storyId))
            return
        }

        pendingChat = chatId
        job = scope.launch {
            val spin = launch { delay(SPIN_AFTER_MS); spinning = chatId }
            // Preload while spinner shows. Waits until loaded, capped by MAX_WAIT_MS.
            withTimeoutOrNull(MAX_WAIT_MS) {
                StoryMemory.prepare(app, first, PRELOAD_VIDEO_BYTES)
            }
            spin.cancel()
            // Runs after a finished preload or after MAX_WAIT_MS, so the stories open even when
            // the media is still cold.
            finish(chatId, storyId, fromTop, fromTab)
        }
    }

    private fun finish(chatId: String, storyId: String?, fromTop: String?, fromTab: String?) {
        // When called from inside job, this cancels the calling coroutine, but nothing below
        // suspends, so the rest still runs.
        job?.cancel(); job = null; pendingChat = null
        // Clear the spinner before navigating.
        spinning = null
        // Only navigate if the user hasn't navigated away during the load.
        if (NavBus.nav?.top?.key != fromTop || V6Ui.tab != fromTab) return
        NavBus.push(Route.Stories(chatId, storyId))
    }

    // ── latest push: fetch first, then open ───────────────────────────────

    /**
     * A story push: go to the Signals tab, then refresh story rings and open as soon
     * as the target group exists, waiting at most [PUSH_WAIT_MS].
     */
    fun fromPush(context: Context, vm: AppViewModel, payload: String) {
        val chatId = payload.substringBefore('|').trim()
        // "c1|s9" gives chat c1 and story s9; "c1" or "c1|" gives no story id.
        val storyId = payload.substringAfter('|', "").trim().ifEmpty { null }
        if (chatId.isEmpty()) return
        val app = context.applicationContext
        vm.goTab(Tab.Signals)
        pushJob?.cancel()
        pushJob = scope.launch {
            // Ask for fresh story rings in the background, but only wait until this
            // story exists in the local cache.
            StoryStore.refresh(app, vm.viewModelScope, true, true)

            // elapsedRealtime is monotonic, so wall-clock changes cannot stretch or cut the wait.
            val until = SystemClock.elapsedRealtime() + PUSH_WAIT_MS
            while (SystemClock.elapsedRealtime() < until) {
                val g = StoryStore.group(chatId)
                if (g != null && (storyId == null || g.stories.any { it.id == storyId })) break
                delay(SPIN_AFTER_MS)
            }
            // Short settle delay before opening.
            delay(120)
            val g = StoryStore.group(chatId) ?: return@launch
            // An id missing from the group is dropped, so open falls back to the first unseen
            // story.
            val target = storyId?.takeIf { id -> g.stories.any { it.id == id } }
            open(app, chatId, target)
        }
    }

    /**
     * Order is the requested story, then the first unseen, then the first; null only for an empty
     * group.
     */
    private fun startStory(g: StoryGroup, storyId: String?): Story? =
        g.stories.firstOrNull { it.id == storyId }
            ?: g.stories.firstOrNull { !StoryStore.isSeen(it) }
            ?: g.stories.firstOrNull()
}

/**
 * Spinning gradient arc drawn over a chat's story ring while [StoryOpen.spinning]
 * matches [chatId]; draws nothing otherwise.
 */
@Composable
fun LoadingRing(chatId: String, ringSize: Dp, strokeWidth: Dp, modifier: Modifier = Modifier) {
    // spinning is Compose state, so a change recomposes this. Returning here also skips creating
    // the transition.
    if (StoryOpen.spinning != chatId) return
    val palette = storyRingPalette()
    // One linear turn every 900 ms. Restart jumps from 360 back to 0, which looks identical.
    val angle by rememberInfiniteTransition(label = "storyLoad").animateFloat(
        initialValue = 0f,
        targetValue = 360f,
        animationSpec = infiniteRepeatable(tween(900, easing = LinearEasing), RepeatMode.Restart),
        label = "a",
    )
    Box(
        modifier
            .size(ringSize)
            .graphicsLayer { rotationZ = angle }
            .drawWithCache {
                val strokePx = strokeWidth.toPx()
                // Gradient runs from bottom-left to top-right.
                val brush = Brush.linearGradient(
                    palette.unseen,
                    Offset(0f, size.height),
                    Offset(size.width, 0f),
                )
                // Inset the arc by half the stroke so it stays inside the bounds.
                val arcSize = Size(size.width - strokePx, size.height - strokePx)
                val style = Stroke(strokePx, cap = StrokeCap.Round)
                // For example, a 48 px box with a 4 px stroke gives a 44×44 arc placed at (2, 2).
                val inset = strokePx / 2f
                onDrawBehind {
                    // A fixed 110° sweep starting at 3 o'clock; the layer rotation makes it spin.
                    drawArc(brush, 0f, 110f, false, Offset(inset, inset), arcSize, style = style)
                }
            }
    )
}
