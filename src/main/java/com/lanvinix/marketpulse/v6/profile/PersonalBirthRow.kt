package com.lanvinix.marketpulse.v6.profile

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import com.lanvinix.marketpulse.v6.TgC
import com.lanvinix.marketpulse.v6.RowChevron
import com.lanvinix.marketpulse.ui.theme.LocalAccent
import com.lanvinix.marketpulse.v6.tr
import com.lanvinix.marketpulse.v6.settings.ValueText

//  Trailing content of the personal card rows: the current value and a chevron.

@Composable
internal fun RowScope.PersonalBirthRow(form: ProfileForm) {
    // A null label means no birth date; the row then shows the placeholder in the dimmer text3
    // colour.
    val label = birthLabel(form.birth)
    ValueText(
        label ?: tr("ثبت نشده", "Not set"),
        if (label == null) TgC.text3 else LocalAccent.current,
    )
    RowChevron()
}
