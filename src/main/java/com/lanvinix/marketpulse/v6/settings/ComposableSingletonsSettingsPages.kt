/*
 * Holds composable lambdas with a ColumnScope or RowScope receiver, most of which call one
 * settings composable, so they fit content parameters that expect those scopes. Because each
 * lambda is a property of an object, it is built once and the same instance is passed on every
 * recomposition.
 */
package com.lanvinix.marketpulse.v6.settings

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

internal object ComposableSingletonsSettingsPages {
  internal val pageNotFound: @Composable ColumnScope.() -> Unit =
      {
        PageFrameNotFound()
      }
  /**
   * Emits no UI, so a slot given this lambda shows nothing.
   */
  internal val emptyRow: @Composable RowScope.() -> Unit = {
    }
  internal val wallpaperRowTrailing: @Composable RowScope.() -> Unit =
      {
        WallpaperRowTrailing()
      }
  internal val lookPreview: @Composable ColumnScope.() -> Unit =
      {
        LookPreview()
      }
  internal val fontPicker: @Composable ColumnScope.() -> Unit =
      {
        FontPicker()
      }
  internal val rowSwitch: @Composable RowScope.() -> Unit =
      {
        SettingsRowSwitch()
      }
  internal val alertChatPreview: @Composable ColumnScope.() -> Unit =
      {
        AlertChatPreview()
      }
  internal val persianRadio: @Composable RowScope.() -> Unit =
      {
        PersianRadio()
      }
  internal val englishRadio: @Composable RowScope.() -> Unit =
      {
        SettingsKitRadio()
      }
  internal val chevron1: @Composable RowScope.() -> Unit =
      {
        SettingsRowChevron1()
      }
  internal val chevron2: @Composable RowScope.() -> Unit =
      {
        SettingsRowChevron2()
      }
  internal val chevron3: @Composable RowScope.() -> Unit =
      {
        SettingsRowChevron3()
      }
  /**
   * BasketRowTrailing is itself a RowScope composable lambda, so it is called with this lambda's
   * RowScope receiver.
   */
  internal val basketRowTrailing: @Composable RowScope.() -> Unit =
      {
        BasketRowTrailing()
      }
  internal val chevron6: @Composable RowScope.() -> Unit =
      {
        SettingsRowChevron6()
      }
  internal val basisHelpText: @Composable ColumnScope.() -> Unit =
      {
        BasisHelpText()
      }
  internal val groupCardNote: @Composable ColumnScope.() -> Unit =
      {
        GroupCardNote()
      }
  internal val chevron4: @Composable RowScope.() -> Unit =
      {
        SettingsRowChevron4()
      }
}
