/*
 * Chooses the trailing top-bar buttons from the editing, canEdit and saving flags, handing taps to
 * ChannelInfoEditActions or to the shared menu state that the caller reads.
 */
package com.lanvinix.marketpulse.v6.channel

import android.content.Context
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.lanvinix.marketpulse.ui.AppViewModel
import com.lanvinix.marketpulse.v6.CircleIconButton
import com.lanvinix.marketpulse.v6.TgIcons
import com.lanvinix.marketpulse.v6.accent
import com.lanvinix.marketpulse.v6.tr
import kotlinx.coroutines.CoroutineScope

/**
 * Top-bar trailing action buttons of the channel info screen: while editing, a save button (or a
 * progress spinner while saving); otherwise the edit button (admins) and the overflow menu button.
 */
@Composable
internal fun RowScope.ChannelInfoTopBarActions(
    editing: Boolean, canEdit: Boolean, saving: Boolean,
    serverAbout: String, defaultAbout: String, hasMenu: Boolean,
    menu: MutableState<Boolean>, draft: MutableState<String>, edit: MutableState<Boolean>,
    scope: CoroutineScope, ctx: Context, chatId: String, vm: AppViewModel, savingState: MutableState<Boolean>,
) {
    // Editing without canEdit falls to the else branch; with editing=true and canEdit=false, only
    // the menu button can appear.
    if (editing && canEdit) {
        if (saving) {
            // The spinner replaces the save button, so no second save tap is offered while saving
            // is true.
            CircularProgressIndicator(Modifier.padding(12.dp).size(22.dp), color = accent, strokeWidth = 2.5.dp)
        } else {
            // saveAbout gets the draft plus the savingState and edit states; the spinner itself
            // follows the separate saving flag.
            CircleIconButton(TgIcons.check, { ChannelInfoEditActions.saveAbout(scope, savingState, ctx, chatId, vm, draft, edit) },
                tint = accent, contentDescription = tr("ذخیره", "Save"))
        }
    } else {
        // startEdit gets both the server and default descriptions along with the draft and edit
        // states.
        if (canEdit) CircleIconButton(TgIcons.edit, { ChannelInfoEditActions.startEdit(serverAbout, defaultAbout, draft, edit) },
            contentDescription = tr("ویرایش توضیحات", "Edit description"))
        // Only sets the shared flag; showing the menu is left to the code that reads menu.
        if (hasMenu) CircleIconButton(TgIcons.moreVert, { menu.value = true },
            contentDescription = tr("گزینه\u200cهای بیشتر", "More options"))
    }
}
