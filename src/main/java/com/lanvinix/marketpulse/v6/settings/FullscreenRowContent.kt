package com.lanvinix.marketpulse.v6.settings

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.lanvinix.marketpulse.v6.SettingRow
import com.lanvinix.marketpulse.v6.TgIcons
import com.lanvinix.marketpulse.v6.V6Prefs
import com.lanvinix.marketpulse.v6.tr

/** Full-screen toggle. */
internal class FullscreenRowContent(
    private val context: Context
) : @Composable ColumnScope.() -> Unit {

    @Composable
    override fun invoke(scope: ColumnScope) {
        // Walk the ContextWrapper chain to find the hosting Activity's window
        val window = generateSequence(context) { (it as? ContextWrapper)?.baseContext }.filterIsInstance<Activity>().firstOrNull()?.window
        // The new value is the negation of V6Prefs.fullscreen at click time. Window is null when
        // no Activity wraps context, and it is passed on as is. Keying remember on window rebuilds
        // the callback if the host changes.
        SettingRow(title = tr("تمام‌صفحه", "Full screen"), subtitle = tr("پنهان کردن دکمه‌های پایین اندروید", "Hide Android's bottom buttons"), icon = TgIcons.phoneAndroid, tint = Tiles.Look, trailing = { }, onClick = remember(context, window) { { V6Prefs.setFullscreen(context, !V6Prefs.fullscreen, window) } })
    }
}
