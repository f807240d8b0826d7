/*
 * Fills the trailing slot of the country row with the label for the form's country, followed by a
 * chevron.
 */
package com.lanvinix.marketpulse.v6.profile

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import com.lanvinix.marketpulse.v6.RowChevron
import com.lanvinix.marketpulse.v6.settings.ValueText

@Composable
internal fun RowScope.PersonalCountryRow(form: ProfileForm) {
    ValueText(countryLabel(form.country))
    RowChevron()
}
