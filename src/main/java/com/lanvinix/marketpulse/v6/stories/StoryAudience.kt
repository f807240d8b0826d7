/*
 * Builds the story audience and notification controls and the text for them. Label helpers turn
 * audience keys into localized text: the two reserved keys get fixed labels, and any other key is
 * treated as a plan. AudiencePill and NotifyPill show the current choice. AudienceSheet edits a
 * caller-owned SnapshotStateList through its own local state (all, free, plans), seeded once from
 * that list. Collectors on snapshotFlow write the combined keys back after each change. The brand
 * helpers read StoryStore.brand, and storyAudienceLine sums up a saved Story's audience and notify
 * flag.
 */
package com.lanvinix.marketpulse.v6.stories

import androidx.activity.compose.BackHandler
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.lanvinix.marketpulse.ui.theme.T
import com.lanvinix.marketpulse.v6.AvatarSpec
import com.lanvinix.marketpulse.v6.L
import com.lanvinix.marketpulse.v6.TgIcons
import com.lanvinix.marketpulse.v6.TgIcon
import com.lanvinix.marketpulse.v6.tg
import com.lanvinix.marketpulse.v6.accent
import com.lanvinix.marketpulse.v6.tr
import com.lanvinix.marketpulse.v6.server.AccessOptions
import com.lanvinix.marketpulse.v6.server.planLabel
import kotlinx.coroutines.CoroutineScope

/**
 * Reserved audience keys; every other string in an audience list is handled as a plan key.
 */
const val AUD_ALL = "all"   // همه
const val AUD_FREE = "free" // کاربران رایگان

// Chat id of the brand group.
const val BRAND_CHAT = "brand"

fun isBrandChat(chatId: String): Boolean = chatId == BRAND_CHAT

/** The brand's title in the current locale. */
fun brandTitle(): String = StoryStore.brand.let { if (L.isFa) it.title else it.titleEn }

// Uses the brand photo when one is set, otherwise the app logo.
fun brandAvatar(): AvatarSpec {
    // Without a brand photo the logo is returned before any color is built; otherwise the same
    // dark color is passed for both color arguments.
    val p = StoryStore.brand.photo ?: return AvatarSpec.Logo
    val c = Color(0xFF16202C)
    return AvatarSpec.Photo(p, brandTitle(), c, c)
}

/**
 * Any key that is neither reserved key falls to the else branch, so an unknown key still yields
 * the "Subscribers of " prefix plus whatever planLabel returns for it.
 */
fun audienceLabel(key: String): String =
    when (key) {
        AUD_ALL -> L.t("همه کاربران", "All users")
        AUD_FREE -> L.t("کاربران رایگان", "Free users")
        else -> L.t("مشترکان ", "Subscribers of ") + planLabel(key)
    }

/** One line naming who can see the story: "همه کاربران" for all, otherwise the first audience
 *  and "و N گروه دیگر" for any further ones. `null` when nothing is selected yet. */
fun audienceSummary(keys: List<String>): String? {
    if (keys.isEmpty()) return null
    // AUD_ALL overrides every other key wherever it sits in the list.
    if (keys.contains(AUD_ALL)) return audienceLabel(AUD_ALL)
    val first = audienceLabel(keys.first())
    // For example, ["free", "p1", "p2"] gives "Free users and 2 more"; the count is the size minus
    // the first entry.
    return if (keys.size == 1) first else first + L.t(" و ${keys.size - 1} گروه دیگر", " and ${keys.size - 1} more")
}

@Composable
fun AudiencePill(keys: List<String>, modifier: Modifier = Modifier, onClick: () -> Unit) {
    // A null summary drives both the "Choose" placeholder and its warning tint below.
    val summary = audienceSummary(keys)
    Row(
        modifier = modifier.clip(RoundedCornerShape(20.dp)).background(Color(0x26FFFFFF))
            .clickable(onClick = onClick).padding(start = 10.dp, top = 6.dp, end = 8.dp, bottom = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        TgIcon(TgIcons.groupFill, Color.White, 20.dp); Spacer(Modifier.size(8.dp))
        // The weighted column takes the width left over after the icons, so a long summary is
        // ellipsized and the arrow stays at the end.
        Column(Modifier.weight(1f)) {
            T(tr("چه کسانی ببینند", "Who can see it"), tg(11.5f, color = Color(0xB3FFFFFF)), maxLines = 1)
            T(
                summary ?: tr("انتخاب کنید", "Choose"),
                tg(14f, FontWeight.SemiBold, if (summary == null) Color(0xFFFFB4A9) else Color.White),
                maxLines = 1, overflow = TextOverflow.Ellipsis,
            )
        }
        Spacer(Modifier.size(4.dp))
        TgIcon(TgIcons.keyboardArrowDown, Color.White, 20.dp)
    }
}

/** The notification switch shown with a story. */
@Composable
fun NotifyPill(on: Boolean, modifier: Modifier = Modifier, onToggle: () -> Unit) {
    Row(
        modifier = modifier.clip(RoundedCornerShape(20.dp)).background(Color(0x26FFFFFF))
            .clickable(onClick = onToggle).padding(start = 10.dp, top = 9.dp, end = 8.dp, bottom = 9.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        TgIcon(if (on) TgIcons.notificationsActiveFill else TgIcons.notificationsOff, Color.White, 20.dp)
        Spacer(Modifier.size(6.dp))
        T(tr("ارسال اعلان", "Notify"), tg(14f, FontWeight.Medium, Color.White), maxLines = 1)
        Spacer(Modifier.size(8.dp))
        // The switch only displays state; toggling comes from the whole pill's clickable.
        DarkSwitch(on)
    }
}

// A small switch for dark backgrounds: the track takes the accent color and the knob slides right when on.
@Composable
private fun DarkSwitch(on: Boolean) {
    val accentColor = accent
    // Track color and knob offset share the same 160 ms tween, so they move together.
    val track by animateColorAsState(if (on) accentColor else Color(0x59FFFFFF), tween(160), label = "dsw")
    val knob by animateDpAsState(if (on) 14.dp else 0.dp, tween(160), label = "dknob")
    Box(
        Modifier.size(width = 34.dp, height = 20.dp).clip(RoundedCornerShape(10.dp)).background(track),
    ) {
        Box(
            Modifier.align(Alignment.CenterStart).offset(x = 3.dp + knob).size(14.dp).clip(CircleShape).background(Color.White),
        )
    }
}

/** Full-screen picker for who can see a story; every change is written back into [selected]. */
@Composable
fun AudienceSheet(selected: SnapshotStateList<String>, scope: CoroutineScope, onClose: () -> Unit) {
    val ctx = LocalContext.current
    // Refresh the plan options whenever the sheet opens.
    LaunchedEffect(Unit) { AccessOptions.ensure(ctx, scope, true) }
    // Back closes the sheet through onClose instead of leaving the screen.
    BackHandler { onClose() }
    // These remember calls take no keys, so they read selected only on first composition; later
    // outside changes to selected are not picked up while the sheet stays open.
    var all by remember { mutableStateOf(selected.contains(AUD_ALL)) }
    var free by remember { mutableStateOf(selected.contains(AUD_FREE)) }
    val plans = remember {
        // Plans keep their original order, with the two reserved keys filtered out.
        mutableStateListOf<String>().apply { addAll(selected.filter { it != AUD_ALL && it != AUD_FREE }) }
    }
    LaunchedEffect(Unit) {
        // Seeding previous with the initial plans keeps the first emission from counting existing
        // plans as new. Only added keys turn "all" off; removals leave it unchanged.
        var previous = plans.toList()
        snapshotFlow { plans.toList() }.collect { current ->
            // Picking a plan narrows the audience, so "all" is switched off.
            if (current.any { it !in previous }) all = false
            previous = current
        }
    }
    // Push every change back into the caller's list.
    LaunchedEffect(Unit) {
        // snapshotFlow also emits once when collection starts, so opening the sheet rewrites
        // selected in the fixed order all, free, then plans. For example, ["p1", "free"] becomes
        // ["free", "p1"].
        snapshotFlow { Triple(all, free, plans.toList()) }.collect { (allOn, freeOn, planKeys) ->
            val keys = buildList {
                if (allOn) add(AUD_ALL)
                if (freeOn) add(AUD_FREE)
                addAll(planKeys)
            }
            // The caller's list is refilled in place rather than replaced, so anyone holding that
            // same list sees the new keys.
            selected.clear()
            selected.addAll(keys)
        }
    }
    // Layout direction follows L.direction, so the Persian UI lays out right to left.
    CompositionLocalProvider(LocalLayoutDirection provides L.direction) {
        BoxWithConstraints(
            Modifier.fillMaxSize().background(Color(0x66000000))
                .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null, onClick = onClose),
        ) {
            // Options are rebuilt on each recomposition. Plan rows are always shown as on, and
            // tapping one removes that plan, so the row disappears instead of switching off.
            val options: List<Triple<String, Boolean, () -> Unit>> =
                listOf<Triple<String, Boolean, () -> Unit>>(
                    Triple(audienceLabel(AUD_ALL), all, { all = !all }),
                    Triple(audienceLabel(AUD_FREE), free, { free = !free }),
                ) + plans.map { key -> Triple(audienceLabel(key), true, { plans.remove(key) }) }
            Column(
                Modifier.align(Alignment.BottomCenter).fillMaxWidth()
                    .clip(RoundedCornerShape(topStart = 16.dp, topEnd = 16.dp)).background(Color(0xFF16202C))
                    // Taps inside the sheet must not reach the scrim behind it.
                    .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null, onClick = {})
                    .padding(16.dp),
            ) {
                T(tr("چه کسانی ببینند", "Who can see it"), tg(16f, FontWeight.SemiBold, Color.White))
                options.forEach { (label, checked, toggle) ->
                    Row(
                        Modifier.fillMaxWidth().clickable(onClick = toggle).padding(vertical = 10.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        T(label, tg(14f, color = Color.White))
                        Spacer(Modifier.weight(1f))
                        DarkSwitch(checked)
                    }
                }
            }
        }
    }
}

/** One story's audience and notification setting as a single line, `null` when neither is set. */
fun storyAudienceLine(s: Story): String? {
    val parts = buildList {
        // A null or empty audience adds nothing; labels are joined with the Persian comma when the
        // locale is Persian.
        s.audience?.takeIf { it.isNotEmpty() }?.let { add(L.t("برای: ", "For: ") + it.joinToString(L.t("، ", ", ")) { k -> audienceLabel(k) }) }
        // A null notify is skipped, but false still adds the "No notification" part.
        s.notify?.let { add(if (it) L.t("با اعلان", "Notified") else L.t("بی اعلان", "No notification")) }
    }
    // For example, audience ["all"] with notify true gives "For: All users · Notified"; with
    // neither set the result is null.
    return parts.takeIf { it.isNotEmpty() }?.joinToString(" · ")
}
