/*
 * Renders the bottom row of a story composer from state handles the caller owns, and turns a tap
 * on the send button into a posted story. Each MutableState or SnapshotStateList passed to the
 * constructor is read during composition, so a change to any of them recomposes the row. The send
 * path goes in a fixed order: it checks the audience for brands, sets `sent`, builds a StoryDraft,
 * saves a brand's audience, passes everything to StoryStore.send, shows a toast and finally calls
 * close(nav, scope). Setting `sent` before anything else is what keeps the story from being posted
 * twice.
 */
package com.lanvinix.marketpulse.v6.stories

import android.content.Context
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.Send
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import com.lanvinix.marketpulse.ui.AppViewModel
import com.lanvinix.marketpulse.ui.theme.T
import com.lanvinix.marketpulse.v6.Avatar
import com.lanvinix.marketpulse.v6.L
import com.lanvinix.marketpulse.v6.NavState
import com.lanvinix.marketpulse.v6.accent
import com.lanvinix.marketpulse.v6.tg
import com.lanvinix.marketpulse.v6.tr
import kotlinx.coroutines.CoroutineScope

// Bottom row of the story composer: target pill, hours chip and the round send button.
internal class StoryComposeBody(
    val overlays: SnapshotStateList<StoryOverlay>,
    val isBrand: Boolean,
    val vm: AppViewModel,
    val ctx: Context,
    val appScope: CoroutineScope, val nav: NavState, val scope: CoroutineScope,
    val chat: MutableState<String>, val targets: List<StoryTarget>,
    val targetMenu: MutableState<Boolean>, val hours: MutableIntState,
    val hoursMenu: MutableState<Boolean>, val kind: MutableState<String>,
    val source: MutableState<Uri?>, val sent: MutableState<Boolean>,
    val audience: SnapshotStateList<String>,
    val clientId: String, val audienceSheet: MutableState<Boolean>,
    val background: MutableState<String?>,
    val displaySec: MutableIntState,
    val notify: MutableState<Boolean>
) {
    /**
     * Declaring invoke as an operator lets callers draw the row by calling the instance itself, as
     * in body(), from inside their own composable.
     */
    @Composable
    operator fun invoke() {
            Row(
            Modifier.fillMaxWidth().navigationBarsPadding()
                .padding(horizontal = 12.dp, vertical = 10.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // target pill; opens the target menu when there is more than one target
            val pillTitle = storyChatTitle(chat.value)
            // weight(1f) gives the pill all the width left after the hours label and the send
            // button, so a long chat title is cut with an ellipsis instead of pushing those two
            // aside.
            Box(Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                val pillShape = RoundedCornerShape(22.dp)
                // The clickable modifier is only added when targets.size > 1, so with zero or one
                // target the pill shows no ripple and ignores taps.
                Row(
                    Modifier.clip(pillShape).background(Color(0x26FFFFFF))
                        .then(if (targets.size > 1) Modifier.clickable { targetMenu.value = true } else Modifier)
                        .padding(start = 5.dp, end = 12.dp, top = 5.dp, bottom = 5.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The avatar is worked out from the same chat value and title that the text
                    // next to it shows.
                    Avatar(storyChatAvatar(chat.value, pillTitle), 30.dp)
                    Spacer(Modifier.size(8.dp))
                    T(
                        pillTitle, maxLines = 1, overflow = TextOverflow.Ellipsis,
                        style = tg(14.5f, weight = FontWeight.SemiBold, color = Color.White)
                    )
                }
            }
            // Story lifetime in hours; tapping opens the hours menu.
            T(
                "${hours.intValue} ${tr("ساعت", if (hours.intValue == 1) "hour" else "hours")}", style = tg(13.5f, color = Color(0xCCFFFFFF)),
                modifier = Modifier.clip(RoundedCornerShape(14.dp))
                    .clickable { hoursMenu.value = true }
                    .padding(horizontal = 10.dp, vertical = 6.dp)
            )
            Spacer(Modifier.size(6.dp))
            // For kind "text" the story counts as having content only if an overlay has non-blank
            // text, so overlays holding just "  " count as empty; any other kind needs a non-null
            // media source.
            val hasContent = if (kind.value == "text") overlays.any { it.text.isNotBlank() }
            else source.value != null
            // Without content the button is drawn at 40% accent alpha and is disabled, so it
            // cannot be tapped.
            Box(
                Modifier.size(52.dp).clip(CircleShape)
                    .background(if (hasContent) accent else accent.copy(alpha = .4f))
                    .clickable(enabled = hasContent && !sent.value) {
                        // enabled is worked out at composition time, so a second tap that arrives
                        // before recomposition still reaches this lambda; checking the current
                        // value here stops it.
                        if (sent.value) return@clickable
                        // A brand must pick the audience first.
                        if (isBrand && audience.isEmpty()) {
                            // `sent` stays false on this path, so after picking an audience in the
                            // sheet the user can tap send again.
                            audienceSheet.value = true
                            vm.showToast(
                                L.t(
                                    "اول انتخاب کنید چه کسانی این استوری را ببینند",
                                    "First choose who can see this story"
                                ), false
                            )
                            return@clickable
                        }
                        // Mark as sent so a second tap is ignored.
                        sent.value = true
                        // The draft sends a background only for text stories and drops blank
                        // overlays; toList copies the audience, so later edits to the live list do
                        // not change the draft, and non-brands always send an empty audience.
                        val draft = StoryDraft(
                            chat = chat.value, kind = kind.value,
                            background = if (kind.value == "text") background.value else null,
                            overlays = overlays.filter { it.text.isNotBlank() },
                            displaySec = displaySec.intValue,
                            hours = hours.intValue,
                            clientId = clientId,
                            audience = if (isBrand) audience.toList() else emptyList(),
                            notify = notify.value
                        )
                        // a brand's picked audience is saved
                        if (isBrand) StoryAudienceMemory.save(ctx, appScope, audience.toList())
                        // chat, kind and source are passed next to the draft, and every message
                        // the store reports is shown through vm.showToast with its error flag.
                        StoryStore.send(
                            ctx, chat.value, kind.value, source.value, draft
                        ) { msg, isError -> vm.showToast(msg, isError) }
                        // The "posting" toast appears right after handing off to the store and
                        // does not wait for the callback.
                        vm.showToast(
                            L.t("استوری در حال ارسال است", "Posting your story")
                        )
                        // Closing comes last, so the composer only goes away once the draft has
                        // been handed to StoryStore.send.
                        close(nav, scope)
                    },
                contentAlignment = Alignment.Center
            ) {
                // Forced LTR so the send icon is not mirrored in the RTL layout.
                CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Ltr) {
                    // A null content description means screen readers get no label for this icon.
                    Icon(Icons.AutoMirrored.Outlined.Send, null, tint = Color.White, modifier = Modifier.size(24.dp))
                }
            }
        }
    }
}
