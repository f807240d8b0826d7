/*
 * Wraps the card named OursCard as a settings list item, and hands the view model and open
 * callback to it unchanged.
 */
package com.lanvinix.marketpulse.v6.settings

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.lanvinix.marketpulse.ui.AppViewModel

/** آیتم‌های لیست تنظیمات — هر بلوک در فایل جداست. */
internal class SettingsOursCardItem(
    private val vm: AppViewModel,
    private val open: (String) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        OursCard(vm, open)
    }
}
