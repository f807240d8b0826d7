package com.lanvinix.marketpulse.v6.server

import androidx.compose.foundation.layout.heightIn
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.lanvinix.marketpulse.net.V6Channels
import com.lanvinix.marketpulse.v6.L
import com.lanvinix.marketpulse.v6.edit.RichTextField
import com.lanvinix.marketpulse.v6.edit.RichTextState
import com.lanvinix.marketpulse.v6.tg

/** Channel composer's rich-text field. It serves both send and edit modes; the placeholder
 *  reads "Caption" when editing a non-text post. */
internal class RichFieldContent(private val rich: RichTextState, private val editing: V6Channels.Message?) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // A null editing means send mode, which always gets the broadcast placeholder. Only
        // editing a post whose kind is not "text" shows the caption one.
        RichTextField(rich, placeholder = if (editing != null && editing.kind != "text") L.t("کپشن", "Caption") else
             L.t("پیام کانال", "Broadcast a post"), textStyle = tg(16.5f), modifier = Modifier.heightIn(min = 160.dp))
    }
}
