package com.lanvinix.marketpulse.v6.settings

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

/**
 * Each lambda is a val of this object, so it is built once and the same instance is passed on
 * every recomposition. Compose can then treat the content argument as unchanged and skip
 * recomposing it.
 */
internal object ComposableSingletonsSettingsPages {
  /**
   * ColumnScope receivers fit only Column content slots, and RowScope ones fit only Row slots.
   */
  internal val lambda_524730527: @Composable ColumnScope.() -> Unit =
      {
        PageFrameNotFound()
      }
  /**
   * Emits no content: an empty slot for a Row.
   */
  internal val lambda685052410: @Composable RowScope.() -> Unit = {
    }
  internal val lambda1897099991: @Composable RowScope.() -> Unit =
      {
        SettingsPagesLambda1897099991()
      }
  internal val lambda1570814040: @Composable ColumnScope.() -> Unit =
      {
        LookPreview()
      }
  internal val lambda2023229200: @Composable ColumnScope.() -> Unit =
      {
        FontPicker()
      }
  internal val lambda_64364019: @Composable RowScope.() -> Unit =
      {
        SettingsRowSwitch()
      }
  internal val lambda1637081579: @Composable ColumnScope.() -> Unit =
      {
        SettingsPagesLambda1637081579()
      }
  internal val lambda576633353: @Composable RowScope.() -> Unit =
      {
        SettingsPagesLambda576633353()
      }
  internal val lambda_651487374: @Composable RowScope.() -> Unit =
      {
        SettingsKitRadio()
      }
  internal val lambda_1192906572: @Composable RowScope.() -> Unit =
      {
        SettingsRowChevron1()
      }
  internal val lambda_1295631075: @Composable RowScope.() -> Unit =
      {
        SettingsRowChevron2()
      }
  internal val lambda_1430213764: @Composable RowScope.() -> Unit =
      {
        SettingsRowChevron3()
      }
  internal val lambda1642855023: @Composable RowScope.() -> Unit =
      {
        SettingsPagesLambda1642855023()
      }
  internal val lambda_42951892: @Composable RowScope.() -> Unit =
      {
        SettingsRowChevron6()
      }
  internal val lambda1597518940: @Composable ColumnScope.() -> Unit =
      {
        SettingsPagesLambda1597518940()
      }
  internal val lambda_396669269: @Composable ColumnScope.() -> Unit =
      {
        GroupCardNote()
      }
  internal val lambda_381915089: @Composable RowScope.() -> Unit =
      {
        SettingsRowChevron4()
      }
}
