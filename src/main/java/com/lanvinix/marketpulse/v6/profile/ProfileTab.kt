/*
 * The Profile tab: a header with photo, name, phone and plan that collapses as the pages scroll, a
 * segmented bar, then the chosen page. Scrolling in the column is fed to CollapsingHeader through
 * its nested scroll connection; a custom layout measures the header at full height, reports that
 * height, and places it shifted by the header's offset inside a clipped box. The title bar name
 * fades in by the header's titleAlpha, and the header's name row reports its vertical span through
 * NameSpanHandler. Each page keeps its own list state, and the profile and plans are refreshed
 * when the tab opens.
 */
package com.lanvinix.marketpulse.v6.profile

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Lightbulb
import androidx.compose.material.icons.outlined.SupportAgent
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.layout.layout
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInParent
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.lanvinix.marketpulse.ui.AppViewModel
import com.lanvinix.marketpulse.ui.components.tapOrHold
import com.lanvinix.marketpulse.ui.theme.T
import com.lanvinix.marketpulse.ui.theme.ltr
import com.lanvinix.marketpulse.v6.Avatar
import com.lanvinix.marketpulse.v6.AvatarColors
import com.lanvinix.marketpulse.v6.AvatarSpec
import com.lanvinix.marketpulse.v6.CircleIconButton
import com.lanvinix.marketpulse.v6.GroupCard
import com.lanvinix.marketpulse.v6.GroupNote
import com.lanvinix.marketpulse.v6.L
import com.lanvinix.marketpulse.v6.LocalNav
import com.lanvinix.marketpulse.v6.Route
import com.lanvinix.marketpulse.v6.Segmented
import com.lanvinix.marketpulse.v6.TgC
import com.lanvinix.marketpulse.v6.TgIcons
import com.lanvinix.marketpulse.v6.VSpace
import com.lanvinix.marketpulse.v6.safeTopPadding
import com.lanvinix.marketpulse.v6.settings.KitRow
import com.lanvinix.marketpulse.v6.settings.RemovePhotoDialog
import com.lanvinix.marketpulse.v6.settings.Tiles
import com.lanvinix.marketpulse.v6.settings.TgMenu
import com.lanvinix.marketpulse.v6.settings.accountMenu
import com.lanvinix.marketpulse.v6.settings.rememberLogoutAction
import com.lanvinix.marketpulse.v6.settings.toneColor
import com.lanvinix.marketpulse.v6.tg
import com.lanvinix.marketpulse.v6.tr
import kotlin.math.roundToInt

/** The user's avatar: the photo when one is set, else the initial on a colour pair picked by name. */
internal fun meAvatar(vm: AppViewModel, name: String): AvatarSpec {
    // floorMod keeps the index in range for a negative hashCode: -7 with 5 pairs picks index 3;
    // the same name always gets the same pair.
    val (c1, c2) = AvatarColors[Math.floorMod(name.hashCode(), AvatarColors.size)]
    // A blank name gives an empty initial.
    val initial = name.trim().take(1)
    return vm.avatarPath?.let { AvatarSpec.Photo(it, initial, c1, c2) } ?: AvatarSpec.Initial(initial, c1, c2)
}

/**
 * The Profile tab: photo, name, badges, phone and plan in a header that scrolls away
 * ([CollapsingHeader]), then the "subscriptions" and "support" pages under a segmented bar.
 */
@Composable
fun ProfileTab(vm: AppViewModel) {
    val ctx = LocalContext.current
    val nav = LocalNav.current
    val header = remember { CollapsingHeader() }
    // The chosen page survives configuration changes; the list states in lists use plain remember
    // and do not.
    val page = rememberSaveable { mutableStateOf("subscriptions") }
    // One list state per page, so each page keeps its own scroll position.
    val lists = remember { HashMap<String, LazyListState>() }
    // A page's list state is made the first time it is asked for and reused after that.
    val pageList: (String) -> LazyListState = { p -> lists.getOrPut(p) { LazyListState() } }
    val menuOpen = remember { mutableStateOf(false) }
    val askRemove = remember { mutableStateOf(false) }
    val askLogout = rememberLogoutAction(vm)
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) vm.setAvatar(uri)
    }
    // Also handed to the menu and the header, so every way to change the photo goes through the
    // same picker.
    val pickAvatar: () -> Unit = {
        try {
            picker.launch("image/*")
        } catch (e: Exception) {
            vm.showToast(L.t("برنامه\u200cای برای انتخاب عکس پیدا نشد", "No app found to pick a photo"), false)
        }
    }
    // The profile (name, badges) and the plans are read fresh each time the tab opens.
    LaunchedEffect(Unit) {
        AccountStore.refresh(ctx)
        // Plans are retried only when they haven't loaded yet, while the profile is always
        // refreshed.
        if (!vm.plansLoaded) vm.retryPlans()
    }
    val name = displayNameOf(vm)
    // Scrolls inside the pages pass through header.connection first, which moves the header
    // offset.
    Column(Modifier.fillMaxSize().background(TgC.groupBg).nestedScroll(header.connection)) {
        // Title bar: the name fades in as the header scrolls past it.
        Row(
            Modifier.fillMaxWidth().background(TgC.bg).safeTopPadding().height(56.dp).padding(horizontal = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The title stays in the layout and only changes alpha, so the bar's height never
            // moves.
            T(name, tg(19f, FontWeight.Bold), Modifier.weight(1f).padding(horizontal = 12.dp).alpha(header.titleAlpha), maxLines = 1)
            Box(contentAlignment = Alignment.TopStart) {
                CircleIconButton(TgIcons.moreVert, { menuOpen.value = true }, TgC.text, contentDescription = tr("منو", "Menu"))
                TgMenu(
                    menuOpen.value, { menuOpen.value = false },
                    accountMenu(vm, { p -> nav.push(Route.Settings(p)) }, pickAvatar, { askRemove.value = true }, askLogout, true),
                )
            }
        }
        // The header is laid out at its full height and shown from [CollapsingHeader.offset] down.
        Box(
            Modifier.fillMaxWidth().clipToBounds().layout { measurable, constraints ->
                val p = measurable.measure(constraints.copy(minHeight = 0, maxHeight = Int.MAX_VALUE))
                // The header's full height is reported on every measure, which bounds how far it
                // can scroll away.
                header.onMeasured(p.height)
                // With a 200 px header and an offset of -40 the box is 160 px tall and the header
                // is drawn 40 px up, its top cut off by clipToBounds; the height never goes below
                // 0.
                val shown = (p.height + header.offset.roundToInt()).coerceAtLeast(0)
                layout(p.width, shown) { p.place(0, header.offset.roundToInt()) }
            },
        ) {
            ProfileHeaderBlock(vm, name, header, pickAvatar) { askRemove.value = true }
        }
        Segmented(
            listOf("subscriptions" to tr("اشتراک‌ها", "Subscriptions"), "support" to tr("پشتیبانی", "Support")),
            page.value, { page.value = it }, Modifier.padding(vertical = 8.dp),
        )
        // The list for the chosen page key is built here, each key keeping its own scroll
        // position.
        Box(Modifier.weight(1f)) { PageListContent(pageList, vm)(page.value) }
    }
    // The same dialog as the menu's remove item and the header's long press.
    if (askRemove.value) RemovePhotoDialog(vm) { askRemove.value = false }
}

/** Photo, name with badges, phone and the plan line, centred. */
@Composable
private fun ProfileHeaderBlock(
    vm: AppViewModel,
    name: String,
    header: CollapsingHeader,
    pickAvatar: () -> Unit,
    askRemove: () -> Unit,
) {
    val ctx = LocalContext.current
    val phone = prettyPhone(phoneOf(vm, ctx))
    val sub = subLineOf(vm)
    // Remembered per header, so a new handler is made only when the header changes.
    val onNameSpan = remember(header) { NameSpanHandler(header) }
    Column(
        Modifier.fillMaxWidth().padding(top = 16.dp, bottom = 8.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Box(
            Modifier.size(96.dp).tapOrHold(onLongClick = { if (vm.avatarPath != null) askRemove() }) { pickAvatar() },
            contentAlignment = Alignment.Center,
        ) { Avatar(meAvatar(vm, name), 96.dp) }
        VSpace(12.dp)
        Row(
            Modifier.onGloballyPositioned { c ->
                val top = c.positionInParent().y
                onNameSpan(top, top + c.size.height)
            },
            verticalAlignment = Alignment.CenterVertically,
        ) {
            T(name, tg(22f, FontWeight.Bold), maxLines = 1)
            NameBadges(20.dp)
        }
        // No phone line is drawn when prettyPhone gives null.
        if (phone != null) T(phone, tg(15f, color = TgC.text2).ltr(), maxLines = 1)
        if (sub != null) {
            VSpace(4.dp)
            T(sub.text, tg(14f, color = toneColor(sub.tone)), maxLines = 1)
        }
    }
}

/** The "subscriptions" page: the plan cards, or their loading and retry states. */
@Composable
internal fun SubscriptionsSegment(vm: AppViewModel) {
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(14.dp)) {
        when {
            // Neither loaded nor failed means the first request is still running.
            !vm.plansLoaded && !vm.plansFailed -> GroupCard { SubscriptionLoadingRow() }
            // A failure shows the retry only while nothing has loaded; loaded plans win over a
            // later failure.
            vm.plansFailed && !vm.plansLoaded -> GroupCard {
                KitRow(
                    tr("وضعیت اشتراک دریافت نشد", "Couldn't load your subscription"),
                    trailing = { with(RetryButton(vm)) { Content() } },
                )
            }
            else -> {
                // Each plan card needs both a status and its visibility check.
                vm.swingStatus?.takeIf { swingCardVisible(vm) }?.let { SwingSubCard(vm, it) }
                vm.dailyStatus?.takeIf { dailyCardVisible(vm) }?.let { DailySubCard(vm, it) }
                // Access without a plan card (e.g. given by the team) still gets its line.
                if (!swingCardVisible(vm) && vm.feed != null && !vm.needsSubscription) GroupCard { VipAccessRow() }
            }
        }
        // The compare-and-buy row is shown in every state, loading and failure included.
        GroupCard {
            KitRow(
                tr("مقایسه و خرید اشتراک", "Compare and buy plans"),
                sub = tr("VIP نوسانگیری و تحلیل عمیق", "Swing VIP and deep analysis"),
                icon = TgIcons.WorkspacePremium, bg = Tiles.Subs, chevron = true,
            ) { vm.openSubscriptions() }
        }
    }
}

/** The "support" page: a message to support or a suggestion. */
@Composable
internal fun SupportSegment(vm: AppViewModel) {
    Column(Modifier.fillMaxWidth()) {
        GroupCard {
            // Both rows open support; suggestion tells the feedback entry apart from a plain
            // message.
            KitRow(
                tr("پیام به پشتیبانی", "Message support"),
                sub = tr("تیکت‌ها و پاسخ‌ها همین‌جا می‌آیند", "Tickets and replies arrive here"),
                icon = Icons.Outlined.SupportAgent, bg = Tiles.Support, chevron = true,
            ) { vm.openSupport(suggestion = false) }
            KitRow(
                tr("نظر و پیشنهاد", "Feedback"),
                sub = tr("هرچه به نظرتان بهتر می‌شود بنویسید", "Tell us what would make it better"),
                icon = Icons.Outlined.Lightbulb, bg = Tiles.Feedback, divider = true, chevron = true,
            ) { vm.openSupport(suggestion = true) }
        }
        // The note sits under the card and is not tappable.
        GroupNote(tr("پاسخ پشتیبانی در همین بخش و با اعلان می‌رسد.", "Support's answer arrives here, with a notification."))
    }
}
