/*
 * Undoes the story viewer's window setup when the Compose effect ends. It clears keep-screen-on,
 * resets the navigation bar shade from Pal.isLight, then flushes StoryStore.
 */
package com.lanvinix.marketpulse.v6.stories

import android.content.Context
import android.view.Window
import android.view.WindowManager
import androidx.compose.runtime.DisposableEffectResult
import androidx.core.view.WindowInsetsControllerCompat
import com.lanvinix.marketpulse.ui.theme.Pal
import kotlinx.coroutines.CoroutineScope

internal class StoryViewerDisposable(
  private val window: Window?,
  private val bars: WindowInsetsControllerCompat?,
  private val ctx: Context,
  private val appScope: CoroutineScope
) : DisposableEffectResult {
  override fun dispose() {
    window?.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    bars?.isAppearanceLightNavigationBars = Pal.isLight
    // Runs even when window and bars are null, so the store flush does not depend on having a
    // window.
    StoryStore.flushNow(ctx, appScope)
  }
}
