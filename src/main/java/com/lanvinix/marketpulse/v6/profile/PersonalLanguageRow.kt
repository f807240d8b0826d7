/*
 * Fills the trailing slot of the language row with the label for the form's language, followed by
 * a chevron.
 */
package com.lanvinix.marketpulse.v6.profile

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import com.lanvinix.marketpulse.v6.RowChevron
import com.lanvinix.marketpulse.v6.settings.ValueText

@Composable
internal fun RowScope.PersonalLanguageRow(form: ProfileForm) {
    ValueText(languageLabel(form.language))
    RowChevron()
}
