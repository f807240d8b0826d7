/*
 * Draws the story viewer as a horizontal pager with one page per group id in order. The vertical
 * drag offset dragY shrinks, shifts and fades the whole pager. Each page is either an EmptyPage,
 * when StoryStore has no group for its id, or a StoryGroupPage. Their callbacks scroll the pager
 * to a neighbouring page or call closeStory with the shared closing flag. Only the settled current
 * page is treated as visible.
 */
package com.lanvinix.marketpulse.v6.stories

import android.content.Context
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.graphics.graphicsLayer
import com.lanvinix.marketpulse.ui.AppViewModel
import com.lanvinix.marketpulse.v6.NavState
import kotlin.ranges.coerceIn
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class StoryViewerPagerContent(
  private val pager: PagerState,
  private val dragY: Animatable<Float, AnimationVector1D>,
  private val heightPx: Float,
  private val order: List<String>,
  private val visible: Boolean,
  private val scope: CoroutineScope,
  private val ctx: Context,
  private val appScope: CoroutineScope,
  private val nav: NavState,
  private val vm: AppViewModel,
  private val startPage: Int,
  private val storyId: String?,
  private val isTop: Boolean,
  private val closing: MutableState<Boolean>
) : @Composable () -> Unit {
  @Composable
  override fun invoke() {
    // base content transform (scale+translate+alpha)
    val sheetGfx =
      remember<GraphicsLayerScope.() -> Unit>(dragY, heightPx) {
        {
          // The drag fraction is clamped to 0..1, so an upward (negative) drag moves the content
          // without shrinking it. Example: dragY 300 and heightPx 1200 give p 0.25, scale 0.97 and
          // alpha 0.875.
          val p = (dragY.value / heightPx).coerceIn(0f, 1f)
          translationY = dragY.value
          val s = 1f - 0.12f * p
          scaleX = s
          scaleY = s
          alpha = 1f - 0.5f * p
        }
      }

    HorizontalPager(
      state = pager,
      modifier = Modifier.fillMaxSize().graphicsLayer(sheetGfx),
      beyondViewportPageCount = 1,
      key = remember(order) { { page: Int -> order[page] } }) { page ->
        val gid = order[page]
        Box(
          modifier = Modifier.fillMaxSize().cube(pager, page),
          contentAlignment = Alignment.TopStart) {
            val grp = StoryStore.group(gid)
            // A page is visible only if it is the current page, no swipe is running, the viewer is
            // not closing and the viewer is shown. This is false during a swipe, even on the
            // target page.
            val pageVisible =
              page == pager.currentPage &&
                !pager.isScrollInProgress &&
                !closing.value &&
                visible
            if (grp == null) {
              // Empty page: move on to the next group, or close after the last one.
              val advance = remember<() -> Unit>(page, order, scope, ctx, appScope, nav) {
                {
                  if (page < order.lastIndex) scope.launch { pager.animateScrollToPage(page + 1) }
                  else closeStory(ctx, appScope, nav, scope, closing)
                }
              }
              EmptyPage(pageVisible, advance)
            } else {
              // First unseen story of the next group, or its first story.
              val nextGroup = order.getOrNull(page + 1)?.let { StoryStore.group(it) }
              // If every story in the next group is seen, the group's first story is used instead.
              val nextStory = nextGroup?.let { it.stories.firstOrNull { s -> !StoryStore.isSeen(s) } ?: it.stories.first() }
              // Only the start page opens at the requested story.
              val openStoryId = if (page == startPage) storyId else null
              // Same behaviour as the empty-page advance. It moves to the next page, or closes on
              // the last one.
              val onStoryNext = remember<() -> Unit>(page, order, scope, ctx, appScope, nav) {
                {
                  if (page < order.lastIndex) scope.launch { pager.animateScrollToPage(page + 1) }
                  else closeStory(ctx, appScope, nav, scope, closing)
                }
              }
              // Step back to the previous group's page; false on the first group.
              val onStoryPrev = remember(page, scope) {
                {
                  // Returns true as soon as the scroll is launched, without waiting for it to
                  // finish.
                  if (page > 0) { scope.launch { pager.animateScrollToPage(page - 1) }; true }
                  else false
                }
              }
              val onStoryClose = remember(ctx, appScope, nav, scope) {
                { closeStory(ctx, appScope, nav, scope, closing) }
              }
              // All navigation goes through these callbacks, so StoryGroupPage never touches the
              // pager directly.
              StoryGroupPage(
                vm, grp, nextStory, openStoryId, pageVisible, isTop, heightPx, dragY, onStoryNext, onStoryPrev, onStoryClose)
            }
          }
      }
  }
}
