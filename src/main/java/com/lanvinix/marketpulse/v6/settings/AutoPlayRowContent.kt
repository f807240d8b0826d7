package com.lanvinix.marketpulse.v6.settings

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.lanvinix.marketpulse.ui.AppViewModel
import com.lanvinix.marketpulse.v6.SettingRow
import com.lanvinix.marketpulse.v6.TgIcons
import com.lanvinix.marketpulse.v6.TgSwitch
import com.lanvinix.marketpulse.v6.tr

/** Auto-play-voices toggler. */
internal class AutoPlayRowContent(
    private val vm: AppViewModel
) : @Composable ColumnScope.() -> Unit {

    @Composable
    override fun invoke(scope: ColumnScope) {
        // The switch shows vm.autoPlayVoices, and a tap anywhere on the row flips it through
        // toggleAutoPlay. Keying remember on vm keeps one callback per view model.
        SettingRow(title = tr("پخش خودکار ویس‌ها", "Auto-play voices"), subtitle = tr("بعد از تمام شدن یک ویس، ویس بعدی همان فهرست پخش می‌شود", "When a voice ends, the next one in the same list plays"), icon = TgIcons.playCircle, tint = Tiles.Look, trailing = { TgSwitch(on = vm.autoPlayVoices) }, onClick = remember(vm) { { vm.toggleAutoPlay() } })
    }
}
