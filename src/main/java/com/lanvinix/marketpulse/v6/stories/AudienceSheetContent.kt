/*
 * Draws a bottom sheet for choosing who can see a story, placed inside a BoxWithConstraintsScope
 * so its height can follow the available space. The class holds Compose state handed in by its
 * caller: plans, all and free go to GroupsContent inside a scrollable card, while only selected
 * decides the confirm button's label and whether it is enabled. These values are snapshot-backed,
 * so changing them recomposes the sheet. onClose is called only from the button, and the button is
 * disabled while selected is empty.
 */
package com.lanvinix.marketpulse.v6.stories

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.lanvinix.marketpulse.ui.theme.Pal
import com.lanvinix.marketpulse.ui.theme.T
import com.lanvinix.marketpulse.v6.TgC
import com.lanvinix.marketpulse.v6.tr
import com.lanvinix.marketpulse.v6.tg
import com.lanvinix.marketpulse.v6.GroupCard
import com.lanvinix.marketpulse.v6.GroupNote
import com.lanvinix.marketpulse.v6.PrimaryButton
import com.lanvinix.marketpulse.v6.VSpace

private class AudienceSheetContent(
    private val selected: SnapshotStateList<String>,
    private val onClose: () -> Unit,
    private val plans: SnapshotStateList<String>,
    private val all: MutableState<Boolean>,
    private val free: MutableState<Boolean>,
) {
    @Composable
    fun BoxWithConstraintsScope.Content() {
        // The sheet is pinned to the bottom and capped at 88% of the constraint height, so with
        // maxHeight 800.dp it is at most 704.dp tall and longer content scrolls in the middle
        // section. The remembered interaction source with a null indication lets the sheet take
        // taps without showing a ripple.
        Column(
            Modifier
                .align(Alignment.BottomCenter)
                .fillMaxWidth()
                .heightIn(max = maxHeight * 0.88f)
                .clip(RoundedCornerShape(topStart = 22.dp, topEnd = 22.dp))
                .background(Pal.sheet)
                // Swallows taps on the sheet itself
                .clickable(remember { MutableInteractionSource() }, null) { }
                .navigationBarsPadding()
                .padding(top = 10.dp, bottom = 12.dp),
        ) {
            // A 38 by 4 dp grip bar that is only drawn; no drag handling is attached to it here.
            Box(
                Modifier
                    .align(Alignment.CenterHorizontally)
                    .size(38.dp, 4.dp)
                    .clip(RoundedCornerShape(2.dp))
                    .background(Pal.grip)
            )
            T(
                tr(fa = "چه کسانی این استوری را ببینند؟", en = "Who can see this story?"),
                tg(17f, FontWeight.Bold, TgC.text),
                Modifier.padding(start = 22.dp, top = 14.dp, end = 22.dp, bottom = 2.dp),
            )
            T(
                tr(fa = "هر کدام روشن باشد کافی است.", en = "Any one switch is enough."),
                tg(13.5f, color = TgC.text2),
                Modifier.padding(horizontal = 22.dp, vertical = 4.dp),
            )

            // weight(1f, fill = false) keeps this section at its natural height when the content
            // is short. When the content is long, it shrinks the section to the space left after
            // the title and button, so the button stays on screen and the overflow scrolls.
            Column(
                Modifier
                    .weight(1f, fill = false)
                    .verticalScroll(rememberScrollState())
                    .padding(top = 8.dp)
            ) {
                GroupCard { GroupsContent(plans, all, free) }
                GroupNote(
                    tr(
                        fa = "مشترکان هر اشتراک فقط تا وقتی اشتراکشان فعال است می‌بینند. هر اشتراک تازه‌ای که در سایت بسازید خودش این‌جا اضافه می‌شود. اعلان (اگر روشن باشد) فقط به همین کسان می‌رود.",
                        en = "Subscribers see it only while their subscription is active. Any new subscription you create on the website appears here by itself. The notification (if on) goes only to these people.",
                    )
                )
            }
            VSpace(10.dp)
            // The label and the enabled flag both come from selected.isEmpty(). An empty list
            // shows the prompt to switch on a group and disables the button, so onClose cannot be
            // reached with no audience chosen.
            PrimaryButton(
                tr(
                    fa = if (selected.isEmpty()) "دست‌کم یک گروه را روشن کنید" else "تایید",
                    en = if (selected.isEmpty()) "Switch on at least one group" else "Done",
                ),
                onClose,
                Modifier
                    .padding(horizontal = 22.dp)
                    .fillMaxWidth(),
                enabled = selected.isNotEmpty(),
            )
        }
    }
}
