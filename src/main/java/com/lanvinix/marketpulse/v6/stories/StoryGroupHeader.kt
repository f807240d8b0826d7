/*
 * Draws the header row of a story page: the chat's avatar and name, how long ago the story was
 * posted, and its control buttons. StoryGroupPageContent builds a StoryGroupHeader from its
 * arguments and invokes it at once, so a new instance is made on each recomposition. The caller
 * owns the muted and menu states; the buttons only write to them, and the caller reacts to the new
 * values.
 */
package com.lanvinix.marketpulse.v6.stories

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.lanvinix.marketpulse.ui.theme.T
import com.lanvinix.marketpulse.v6.Avatar
import com.lanvinix.marketpulse.v6.TgIcons
import com.lanvinix.marketpulse.v6.tg
import com.lanvinix.marketpulse.v6.tr

// Chat identity, posted time and controls.
private class StoryGroupHeader(
    private val group: StoryGroup,
    private val story: Story,
    private val manage: Boolean,
    private val onClose: () -> Unit,
    private val muted: MutableState<Boolean>,
    private val menu: MutableState<Boolean>
) {
    /**
     * The invoke operator lets an instance be called like a function, as StoryGroupPageContent
     * does with its trailing ().
     */
    @Composable
    operator fun invoke() {
        Row(modifier = Modifier.fillMaxWidth().padding(top = 10.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
            // The name is resolved once and used for both the avatar and the title text.
            val chatName = storyChatTitle(group.chat, group.title)
            Avatar(storyChatAvatar(group.chat, chatName), 34.dp)
            // weight(1f) gives the text column all leftover width, so the buttons stay at the
            // right end and a long name is cut to one ellipsized line.
            Column(modifier = Modifier.weight(1f).padding(horizontal = 9.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                T(text = chatName, style = tg(15f, FontWeight.Bold, Color.White), maxLines = 1, overflow = TextOverflow.Ellipsis)
                // 0xCCFFFFFF is white at alpha 0xCC (204 of 255), about 80% opaque.
                T(text = storyAgo(story.createdAt), style = tg(12.5f, color = Color(0xCCFFFFFF)), maxLines = 1)
            }
            // Shown only when kind is exactly "video". While muted it shows the volume-off icon
            // and the label "Unmute", naming what a tap will do; each tap flips muted.
            if (story.kind == "video") HeaderButton(
                TgIcons.volumeOff.takeIf { muted.value } ?: StoryIcons.volumeUp,
                if (muted.value) tr("پخش صدا", "Unmute") else tr("بی\u200cصدا", "Mute"),
                { muted.value = !muted.value }
            )
            // The button only sets the menu flag to true; the caller shows the menu and resets the
            // flag.
            if (manage) HeaderButton(TgIcons.moreVert, tr("گزینه\u200cهای بیشتر", "More options")) {
                menu.value = true
            }
            // The close button appears on every story, managed or not.
            HeaderButton(TgIcons.close, tr("بستن", "Close"), onClose)
        }
    }
}

/** The page header drawn under the progress bars: the [StoryGroupHeader] of the story shown. */
@Composable
internal fun StoryGroupPageContent(
    group: StoryGroup,
    story: Story,
    manage: Boolean,
    onClose: () -> Unit,
    muted: MutableState<Boolean>,
    menu: MutableState<Boolean>,
) = StoryGroupHeader(group, story, manage, onClose, muted, menu)()
