/*
 * Draws the save control in a row: a spinner while saving, otherwise a check button when saving is
 * allowed. The caller holds savingState and canSave, so this class only reflects them and calls
 * save on tap.
 */
package com.lanvinix.marketpulse.v6.profile

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.lanvinix.marketpulse.v6.TgIcons
import com.lanvinix.marketpulse.v6.tr
import com.lanvinix.marketpulse.v6.CircleIconButton

internal class EditProfilePage9(private val canSave: Boolean, private val save: () -> kotlin.Unit, private val accent: Color, private val savingState: MutableState<kotlin.Boolean>) {

    @Composable
    operator fun invoke(rowScope: RowScope) {
        // savingState is checked first, so the spinner replaces the button even when canSave is
        // true. If neither holds, nothing is drawn.
        if (savingState.value) Box(Modifier.size(48.dp), contentAlignment = Alignment.Center) { CircularProgressIndicator(Modifier.size(22.dp), accent, strokeWidth = 2.dp) }
        else if (canSave) CircleIconButton(TgIcons.check, save, accent, contentDescription = tr("ذخیره", "Save"))
    }

}
