/*
 * Renders the video library from state held in AppViewModel and sends user choices back to it.
 * VideosScreen starts the video load and consumes a pending request when it enters composition. It
 * then either shows a section chooser or builds one column for the active section: a locked card,
 * a loading or empty state, or a lazy list of VideoCard rows. A picked section reaches the model
 * through pickVideoSection or selectVideoSection, and the next recomposition reads it back as
 * videosPicked or videosTab. Taps on locked content all lead to openSubscriptions, and taps on
 * open rows lead to openVideo.
 */
package com.lanvinix.marketpulse.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import com.lanvinix.marketpulse.net.VideoItem
import com.lanvinix.marketpulse.net.VideoPreview
import com.lanvinix.marketpulse.ui.AppViewModel
import com.lanvinix.marketpulse.ui.components.EmptyState
import com.lanvinix.marketpulse.ui.components.AttachedFilesSection
import com.lanvinix.marketpulse.ui.components.Icon
import com.lanvinix.marketpulse.ui.components.Ic
import com.lanvinix.marketpulse.ui.components.RemoteChart
import com.lanvinix.marketpulse.ui.components.SegmentButton
import com.lanvinix.marketpulse.ui.components.tap
import com.lanvinix.marketpulse.ui.theme.T
import com.lanvinix.marketpulse.ui.theme.Pal
import com.lanvinix.marketpulse.ui.theme.LocalAccent
import com.lanvinix.marketpulse.ui.theme.vz
import com.lanvinix.marketpulse.util.Fa
import com.lanvinix.marketpulse.util.Jalali
import com.lanvinix.marketpulse.v6.chats.SysChat
import com.lanvinix.marketpulse.v6.chats.sysName
import com.lanvinix.marketpulse.v6.channel.videoRowMenu

/**
 * Video library.
 *
 *   * While no section is fixed by the caller, the videos have loaded, VIP is not locked and
 *     no section has been picked yet, a chooser asks which section to browse.
 *   * Otherwise the daily or VIP list is shown for the chosen section, or a locked / loading /
 *     empty / error state in its place.
 *
 * [section] fixes the section and hides the section tabs; [state] overrides the list state;
 * [reversed] reverses the list order.
 */
@Composable
fun VideosScreen(
    vm: AppViewModel,
    modifier: Modifier = Modifier,
    section: AppViewModel.VideoSection? = null,
    state: LazyListState? = null,
    reversed: Boolean = false,
) {
    // The accent from the composition local tints the badges, the VIP chooser card and the
    // subscription button, so every part of the screen shares one highlight color.
    val accent = LocalAccent.current
    // LaunchedEffect(Unit) runs once each time the screen enters composition, not on each
    // recomposition, so leaving and reopening the screen is what triggers a fresh load; the error
    // caption below relies on this.
    LaunchedEffect(Unit) { vm.loadVideos() }
    // Read during composition, while the effect below runs only after this composition commits, so
    // this frame still sees the value from before consumeVideosRequest runs.
    val videosPicked = vm.videosPicked
    // Declared before the early return below, like the load effect, so both effects are registered
    // even on frames that only show the chooser.
    LaunchedEffect(Unit) { vm.consumeVideosRequest() }

    // Ask for a section first while none is fixed or picked yet.
    if (section == null && vm.videosLoaded && !vm.videosVipLocked && !videosPicked) {
        // Both list sizes are passed so each chooser card can show its own count; a size of 0
        // hides that count.
        VideoSectionChooser(accent, vm.videosDaily.size, vm.videosVip.size) {
            vm.pickVideoSection(it)
        }
        // Returning here skips the tabs and the list entirely; nothing below is composed until a
        // section is picked, fixed, or the VIP lock is seen.
        return
    }

    // A caller-fixed section always wins over the model's tab, so selectVideoSection can't change
    // what a fixed screen shows; the tabs are hidden in that case anyway.
    val videosTab = section ?: vm.videosTab
    // Any section other than Daily falls through to the VIP list.
    val items = if (videosTab == AppViewModel.VideoSection.Daily) vm.videosDaily else vm.videosVip
    // A caller-fixed section gets a smaller bottom padding.
    val full = section != null
    // The lock flags count only after loading finishes, so before then a locked section shows the
    // loading or empty state instead of the lock card.
    val vipLocked = videosTab == AppViewModel.VideoSection.Vip && vm.videosLoaded && vm.videosVipLocked
    val dailyLocked = videosTab == AppViewModel.VideoSection.Daily && vm.videosLoaded && vm.videosDailyLocked

    Column(
        modifier = modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        if (section == null) {
            // Section tabs, shown only when the caller doesn't fix the section.
            Row(
                Modifier.fillMaxWidth().padding(start = 14.dp, top = 12.dp, end = 14.dp, bottom = 4.dp),
                horizontalArrangement = Arrangement.spacedBy(7.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // One button is created per enum entry, and each gets weight 1f, so with two
                // entries each takes half the row minus the 7 dp gap.
                AppViewModel.VideoSection.entries.forEach { option ->
                    SegmentButton(
                        label = option.label,
                        selected = videosTab == option,
                        modifier = Modifier.weight(1f),
                    ) { vm.selectVideoSection(option) }
                }
            }
        }

        // Order matters: locks are checked first, then loading, then emptiness. Because the
        // loading message needs an empty list, a section that already has items keeps showing them
        // while a reload runs.
        if (vipLocked) {
            VipLockedCard(vm, accent)
        } else if (dailyLocked) {
            DailyLockedSection(vm, accent)
        } else if (items.isEmpty() && vm.videosLoading) {
            // Shown only while the chosen list is empty and a load is in progress.
            EmptyState("در حال دریافت ویدیوها…", "چند لحظه صبر کنید.", Modifier.fillMaxWidth())
        } else if (items.isEmpty()) {
            // The failure title needs both no completed load and an error. After an earlier
            // successful load, an error keeps the section's own empty title, with the error text
            // as the body. The retry caption appears whenever any error is set.
            EmptyState(
                if (!vm.videosLoaded && vm.videosError != null) "دریافت ویدیوها ممکن نشد"
                else if (videosTab == AppViewModel.VideoSection.Daily) "هنوز ویدیوی روزانه\u200cای منتشر نشده"
                else "هنوز ویدیوی VIP منتشر نشده",
                vm.videosError ?: "به\u200cزودی ویدیوهای تحلیلی این\u200cجا قرار می\u200cگیرد.",
                Modifier.fillMaxWidth(),
                caption = if (vm.videosError != null) "برای تلاش دوباره صفحه را باز و بسته کنید" else null,
            )
        } else {
            // The "slot:videos.top" slot is the first list item.
            val list = state ?: rememberLazyListState()
            // Bottom padding is 20 dp when the caller fixes the section and 130 dp otherwise.
            LazyColumn(
                Modifier.fillMaxWidth(),
                state = list,
                contentPadding = androidx.compose.foundation.layout.PaddingValues(
                    14.dp,
                    8.dp,
                    14.dp,
                    if (full) 20.dp else 130.dp
                ),
                verticalArrangement = androidx.compose.foundation.layout.Arrangement.spacedBy(12.dp),
            ) {
                // The slot is added before the rows and outside the reversal, so it stays on top
                // even when reversed is true.
                item(key = "slot:videos.top") { VideosTopSlot(vm) }
                // [reversed] flips the list order.
                val rows = if (reversed) items.asReversed() else items
                // Rows are keyed by video id, so ids must be unique within the list; Compose's
                // lazy lists reject duplicate keys. asReversed gives a reversed view of the same
                // list. Both the row menu and openVideo receive the caller's section, which is
                // null on the unfixed screen.
                items(rows, key = { it.id }) { item ->
                    Box(Modifier.videoRowMenu(vm, item, section)) { VideoCard(vm, item, accent) { vm.openVideo(item, section) } }
                }
            }
        }
    }
}

/**
 * The daily section when it is locked: a lock banner, a picker, and previews of the locked
 * daily videos that lead to the subscriptions screen.
 */
@Composable
private fun DailyLockedSection(model: AppViewModel, accent: Color) {
    // A separate lazy list with its own fixed 130 dp bottom padding, whether or not the caller
    // fixed the section.
    LazyColumn(
        Modifier.fillMaxWidth(),
        contentPadding = androidx.compose.foundation.layout.PaddingValues(14.dp, 8.dp, 14.dp, 130.dp),
        verticalArrangement = androidx.compose.foundation.layout.Arrangement.spacedBy(12.dp),
    ) {
        // The fixed items use plain string keys, and previews are prefixed with "p:", so a preview
        // id can't collide with them.
        item(key = "daily-lock") { DailyLockedTitle(accent) }
        item(key = "daily-picker") { DailyLockedPlanPicker(model) }
        val preview = model.videosDailyPreview
        // The heading is added only when there are previews, so an empty preview list leaves just
        // the banner and the picker.
        if (preview.isNotEmpty()) {
            item(key = "daily-preview-title") { DailyPreviewTitle() }
            // Every preview opens the subscriptions screen rather than the video.
            items(preview, key = { "p:${it.id}" }) { p ->
                LockedPreviewCard(p, accent) { model.openSubscriptions() }
            }
        }
    }
}

/** Heading above the previews of the locked daily videos. */
@Composable
private fun DailyPreviewTitle() {
    T("ویدیوهای اخیر روزانه", vz(12.5, FontWeight.ExtraBold, color = Pal.muted2), Modifier.padding(top = 4.dp))
}

/** Preview row for a locked daily video: thumbnail with a lock badge, title, date and duration. */
@Composable
fun LockedPreviewCard(p: VideoPreview, accent: Color, onClick: () -> Unit) {
    // The whole row is one tap target.
    Row(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(20.dp))
            .background(Pal.card)
            .border(1.dp, Pal.border, RoundedCornerShape(20.dp))
            .tap(onClick = onClick)
            .padding(10.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Thumbnail with the lock badge centered on it.
        Box(
            Modifier.size(104.dp, 58.dp).clip(RoundedCornerShape(12.dp)).background(Pal.inner),
            contentAlignment = Alignment.Center,
        ) {
            // With no thumbnail, only the inner background and the lock badge are drawn.
            p.thumbnail?.let { RemoteChart(it, Modifier.size(104.dp, 58.dp), 12.dp, scale = ContentScale.Crop) }
            // Declared after the thumbnail, so the Box stacks it on top.
            Box(
                Modifier.size(30.dp).clip(CircleShape).background(Color(0xCC000000)).border(1.dp, accent, CircleShape),
                contentAlignment = Alignment.Center,
            ) { Icon(Ic.lock, size = 15.dp, tint = accent) }
        }
        // Takes all the width left after the fixed 104 dp thumbnail and the 10 dp gap.
        Column(Modifier.weight(1f)) {
            T(p.title, vz(12.5, FontWeight.Bold, 20.0), maxLines = 2)
            Spacer(Modifier.height(4.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                // A publishedAt of 0 or less hides the date.
                if (p.publishedAt > 0L) {
                    T(Jalali.stampOf(p.publishedAt), vz(10.5, FontWeight.Medium, color = Pal.muted2), maxLines = 1)
                }
                // The bullet is drawn only together with a duration, so a video with a duration
                // but no date shows a line that starts with the bullet.
                p.duration?.let {
                    T("•", vz(10.5, color = Pal.muted3))
                    T(it, vz(10.5, FontWeight.Medium, color = Pal.muted2), maxLines = 1)
                }
            }
        }
    }
}

/**
 * Only the inner column handles taps, so taps inside the attached files section don't call
 * onClick.
 */
@Composable
internal fun VideoCard(model: AppViewModel, video: VideoItem, accent: Color, onClick: () -> Unit) {
    // A video card: the thumbnail with a play badge, title, description, date and duration,
    // then the video's attached files below the clickable part.
    Column(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(20.dp))
            .background(Pal.card)
            .border(1.dp, Pal.border, RoundedCornerShape(20.dp))
            .padding(10.dp),
    ) {
        Column(Modifier.fillMaxWidth().tap { onClick() }) {
            Box(
                Modifier.fillMaxWidth().aspectRatio(16f / 9f).clip(RoundedCornerShape(14.dp)).background(Pal.inner),
                contentAlignment = Alignment.Center,
            ) {
                // The thumbnail fills the same 16:9 box and is cropped to it; when it is null, the
                // plain inner background stays under the play badge.
                video.thumbnail?.let { RemoteChart(it, Modifier.fillMaxWidth().aspectRatio(16f / 9f), 12.dp, scale = ContentScale.Crop) }
                // Centered play arrow over the thumbnail.
                Box(
                    Modifier.size(52.dp).clip(CircleShape).background(Color(0xCC000000)).border(1.5.dp, accent, CircleShape),
                    contentAlignment = Alignment.Center,
                ) { Icon(Ic.play, size = 24.dp, tint = accent) }
            }
            Spacer(Modifier.height(10.dp))
            T(video.title, vz(13.0, FontWeight.Bold, 21.0), maxLines = 2)
            // Only null hides the description; an empty string still adds the 5 dp spacer.
            video.description?.let {
                Spacer(Modifier.height(5.dp))
                T(it, vz(11.5, lineHeight = 20.0, color = Pal.body), maxLines = 2)
            }
            // Footer: the Jalali publish date and the duration.
            Spacer(Modifier.height(8.dp))
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Same rule as the preview row: a date of 0 or less is hidden.
                if (video.publishedAt > 0L) {
                    T(
                        Jalali.stampOf(video.publishedAt),
                        vz(10.5, FontWeight.Medium, color = Pal.muted2),
                    )
                }
                video.duration?.let {
                    T("•", vz(10.5, color = Pal.muted3))
                    T(it, vz(10.5, FontWeight.Medium, color = Pal.muted2))
                }
            }
        }
        // With no files, the card ends at the footer with no extra spacing.
        if (video.files.isNotEmpty()) {
            Spacer(Modifier.height(10.dp))
            AttachedFilesSection(model, video.files)
        }
    }
}

/**
 * Asks which section to browse, daily or VIP, showing how many videos each one has.
 */
@Composable
private fun VideoSectionChooser(
    accent: Color,
    dailyCount: Int,
    vipCount: Int,
    onSelect: (AppViewModel.VideoSection) -> Unit,
) {
    // The chooser fills the screen and is centered vertically.
    Column(
        Modifier.fillMaxSize().padding(horizontal = 14.dp),
        verticalArrangement = Arrangement.Center,
    ) {
        T(
            "کدام ویدیوها را می\u200cخواهید ببینید؟",
            vz(15.0, FontWeight.ExtraBold).copy(textAlign = TextAlign.Center),
            Modifier.fillMaxWidth(),
        )
        Spacer(Modifier.height(18.dp))
        // The daily card uses the muted color and the VIP card uses the accent, which sets the VIP
        // option apart.
        ChooserCard(
            title = "ویدیوهای روزانه",
            subtitle = "تحلیل عمیق روزانه بازار",
            count = dailyCount,
            color = Pal.muted,
        ) { onSelect(AppViewModel.VideoSection.Daily) }
        Spacer(Modifier.height(12.dp))
        ChooserCard(
            title = "ویدیوهای VIP",
            subtitle = "تحلیل\u200cهای اختصاصی اشتراک نوسانگیری",
            count = vipCount,
            color = accent,
        ) { onSelect(AppViewModel.VideoSection.Vip) }
    }
}

/**
 * A tappable card with an icon, a title, an optional count, a subtitle and a chevron.
 */
@Composable
private fun ChooserCard(title: String, subtitle: String, count: Int, color: Color, onClick: () -> Unit) {
    Row(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(20.dp))
            .background(Pal.card)
            .border(1.dp, Pal.border, RoundedCornerShape(20.dp))
            .tap(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 18.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(Ic.video, size = 26.dp, tint = color)
        Column(Modifier.weight(1f)) {
            Row(horizontalArrangement = Arrangement.spacedBy(7.dp), verticalAlignment = Alignment.CenterVertically) {
                T(title, vz(14.0, FontWeight.ExtraBold), maxLines = 1)
                // A count of 0 hides the count label instead of showing zero videos.
                if (count > 0) {
                    T(
                        Fa.d(count) + " ویدیو",
                        vz(10.5, FontWeight.Bold, color = Pal.muted2),
                        maxLines = 1,
                    )
                }
            }
            Spacer(Modifier.height(4.dp))
            T(subtitle, vz(11.0, lineHeight = 18.0, color = Pal.muted2))
        }
        // The trailing chevron is always muted, whatever color the card uses.
        Icon(Ic.chevron, size = 18.dp, tint = Pal.muted3)
    }
}

/**
 * Shown in place of the VIP videos while they are locked, with a button that opens the
 * subscriptions screen ([AppViewModel.openSubscriptions]). When the daily videos are open,
 * a hint points to them: in the daily system chat if [showChannelLink], else in the daily tab.
 */
@Composable
fun VipLockedCard(vm: AppViewModel, accent: Color, showChannelLink: Boolean = false) {
    // The first padding acts as an outer margin, because it comes before the clip and background;
    // the second padding, after the border, pads the content inside the card.
    Column(
        Modifier
            .fillMaxWidth()
            .padding(14.dp)
            .clip(RoundedCornerShape(20.dp))
            .background(Pal.card)
            .border(1.dp, Pal.border, RoundedCornerShape(20.dp))
            .padding(20.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Icon(Ic.lock, size = 28.dp, tint = accent)
        Spacer(Modifier.height(12.dp))
        T("ویدیوهای VIP قفل است", vz(13.5, FontWeight.ExtraBold), maxLines = 1)
        Spacer(Modifier.height(7.dp))
        // The hint is added only once loading has finished and daily is open. It starts with a
        // space because it is appended directly after the main sentence.
        val dailyHint = if (vm.videosLoaded && !vm.videosDailyLocked) {
            if (showChannelLink) " ویدیوهای روزانه برای شما باز است — در کانال «${sysName(SysChat.Daily)}» ببینیدشان." else " ویدیوهای روزانه برای شما باز است — از بخش «روزانه» ببینیدشان."
        } else ""
        T(
            "این بخش فقط برای دارندگان اشتراک «VIP نوسانگیری» باز است.$dailyHint",
            vz(12.0, lineHeight = 22.0, color = Pal.body).copy(textAlign = TextAlign.Center),
        )
        Spacer(Modifier.height(14.dp))
        // The whole 46 dp accent bar is the tap target for openSubscriptions.
        Box(
            Modifier.fillMaxWidth().height(46.dp).clip(RoundedCornerShape(14.dp)).background(accent)
                .tap { vm.openSubscriptions() },
            contentAlignment = Alignment.Center,
        ) { T("مشاهده اشتراک\u200cها", vz(13.0, FontWeight.ExtraBold, color = Pal.ink), maxLines = 1) }
    }
}
