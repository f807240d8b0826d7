/*
 * Fills the trailing slot of the gender row with the form's gender label and a chevron.
 */
package com.lanvinix.marketpulse.v6.profile

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import com.lanvinix.marketpulse.v6.TgC
import com.lanvinix.marketpulse.v6.RowChevron
import com.lanvinix.marketpulse.ui.theme.LocalAccent
import com.lanvinix.marketpulse.v6.settings.ValueText

@Composable
internal fun RowScope.PersonalGenderRow(form: ProfileForm) {
    // A blank gender is drawn in the muted text3 colour, and any other value in the current accent
    // colour.
    ValueText(
        genderLabel(form.gender, false),
        if (form.gender.isBlank()) TgC.text3 else LocalAccent.current,
    )
    RowChevron()
}
