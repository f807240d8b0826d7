/*
 * Renders the create-or-edit form for a non-system channel, after handing system channels to their
 * own editor. Every editable field lives in Compose state that is seeded from ChannelStore and
 * keyed by the channel id. The section composables below hold no form state of their own: they
 * take the current values and report edits through callbacks. Saving builds a ChannelDraft from
 * that state and calls V6Channels.create or update in the view model's scope. A created channel
 * replaces the current route with its edit screen, while an updated one is stored and the screen
 * closes. Admins and the photo collection load on open only for existing channels, and archiving
 * goes through a confirmation menu.
 */
package com.lanvinix.marketpulse.v6.server

import android.graphics.Color as AndroidColor
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Switch
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewModelScope
import com.lanvinix.marketpulse.net.Api
import com.lanvinix.marketpulse.net.V6Channels
import com.lanvinix.marketpulse.ui.AppViewModel
import com.lanvinix.marketpulse.ui.theme.T
import com.lanvinix.marketpulse.v6.AvatarSpec
import com.lanvinix.marketpulse.v6.BottomMenu
import com.lanvinix.marketpulse.v6.RowChevron
import com.lanvinix.marketpulse.v6.GroupCard
import com.lanvinix.marketpulse.v6.GroupHeader
import com.lanvinix.marketpulse.v6.GroupNote
import com.lanvinix.marketpulse.v6.HSpace
import com.lanvinix.marketpulse.v6.LocalNav
import com.lanvinix.marketpulse.v6.Route
import com.lanvinix.marketpulse.v6.SettingRow
import com.lanvinix.marketpulse.v6.TgC
import com.lanvinix.marketpulse.v6.TgIcons
import com.lanvinix.marketpulse.v6.TopBar
import com.lanvinix.marketpulse.v6.VSpace
import com.lanvinix.marketpulse.v6.accent
import com.lanvinix.marketpulse.v6.AvatarColors
import com.lanvinix.marketpulse.v6.press
import com.lanvinix.marketpulse.v6.tg
import com.lanvinix.marketpulse.v6.tr
import com.lanvinix.marketpulse.v6.PrimaryButton
import com.lanvinix.marketpulse.v6.Avatar
import com.lanvinix.marketpulse.v6.channel.ChannelProfileStore
import com.lanvinix.marketpulse.v6.channel.ChatAvatar
import com.lanvinix.marketpulse.v6.channel.SysChannelEditScreen
import com.lanvinix.marketpulse.v6.channel.rememberPhotoAdder
import com.lanvinix.marketpulse.v6.chats.sysChatOfEdit
import java.util.Locale
import kotlinx.coroutines.launch

/** اندازهٔ هر نمونهٔ رنگ و فاصلهٔ حلقهٔ انتخاب از آن. */
private val SWATCH = 34.dp
/**
 * A selected swatch keeps its 34 dp footprint because swatchRing pads its content by this inset on
 * every side, so an avatar inside shrinks to 34 − 2·4 = 26 dp to fit within the ring.
 */
private val SWATCH_INSET = 4.dp

/**
 * A null channelId means a new channel. A non-null id is first checked with sysChatOfEdit, and the
 * regular form applies only when that yields null.
 */
@Composable
fun ChannelEditScreen(vm: AppViewModel, channelId: String?) {
    // کانال‌های سیستمی فرمِ تنظیماتِ خودشان را دارند.
    val chatId = sysChatOfEdit(channelId)
    // The early return comes before any remember call, so the system editor never creates this
    // form's state.
    if (chatId != null) {
        SysChannelEditScreen(vm, chatId)
        return
    }
    val ctx = LocalContext.current
    val nav = LocalNav.current
    val scope = rememberCoroutineScope()
    // Saving, archiving and admin actions run in the view model's scope rather than scope, so a
    // request started here keeps going after the screen leaves composition; scope is used only for
    // the back animation.
    val vScope = vm.viewModelScope
    // The stored channel is read on every recomposition, but the fields below copy from it only
    // when channelId changes, so later store updates do not overwrite edits in progress.
    val channel = channelId?.let { ChannelStore.channel(it) }
    val isNew = channelId == null

    var title by remember(channelId) { mutableStateOf(channel?.title ?: "") }
    var about by remember(channelId) { mutableStateOf(channel?.about ?: "") }
    var colorHex by remember(channelId) { mutableStateOf(channel?.avatarColor) }
    var protect by remember(channelId) { mutableStateOf(channel?.protectContent ?: false) }
    // Plans are copied into a mutable snapshot list that is handed to VisibilityCard as is, with
    // no separate callback; draft() sends a plain copy through toList().
    val plans = remember(channelId) { mutableStateListOf<String>().apply {
        addAll(channel?.settings?.plans ?: emptyList())
    } }
    var free by remember(channelId) { mutableStateOf(channel?.settings?.free ?: false) }
    var members by remember(channelId) { mutableStateOf(channel?.settings?.members ?: false) }
    // saving and confirmArchive are not keyed by channelId; saving is reset in every result branch
    // of the save call.
    var saving by remember { mutableStateOf(false) }
    var confirmArchive by remember { mutableStateOf(false) }

    // فهرستِ گزینه‌های دسترسی را آماده کن.
    LaunchedEffect(Unit) { AccessOptions.ensure(ctx, vScope, true) }

    // مدیران: فقط برای کانالِ موجود (کانال جدید هنوز آدمی ندارد). یک‌بار که باز شد می‌گیریم.
    val admins = remember(channelId) {
        // Keyed by channelId, so a different channel starts with an empty list until its own load
        // finishes.
        mutableStateListOf<V6Channels.AdminGrant>()
    }
    // The admin input text is held here rather than inside AdminsGroupContent and, unlike the
    // admin list, is not reset when channelId changes.
    val adminInput = remember { mutableStateOf("") }
    // On success the list is replaced wholesale rather than merged, so entries from an earlier
    // load cannot pile up as duplicates.
    LaunchedEffect(channelId) {
        if (channelId == null) return@LaunchedEffect
        // If the admin list fails to load, the error is shown as a message and the list stays as
        // it was.
        when (val r = V6Channels.admins(ctx, channelId)) {
            is Api.Result.Ok -> { admins.clear(); admins.addAll(r.data) }
            is Api.Result.Err -> vm.showToast(r.message, false)
        }
    }

    // عکسِ کانال در جعبهٔ جدا با شناسهٔ 'ch:<id>'.
    val photoChat = "ch:" + (channelId ?: "")
    // The adder and the profile store are both addressed with photoChat, so upload progress and
    // the photo count below refer to the same entry.
    val adder = rememberPhotoAdder(vm, photoChat)
    // خواندنِ مجموعهٔ عکس‌ها وقتی صفحه باز شد.
    LaunchedEffect(channelId) { if (channelId != null) ChannelProfileStore.refresh(ctx, photoChat) }
    val profile = ChannelProfileStore.profiles[photoChat]
    // photoCount stays null until the store holds a profile for this key; ChannelPhotoRows treats
    // null like zero.
    val photoCount = profile?.photos?.size
    // A missing upload entry counts as not uploading, the same as one that is not running.
    val uploading = ChannelProfileStore.uploads[photoChat]?.running == true
    // رنگِ انتخاب‌شده، یا رنگِ پیش‌فرض اگر رنگی نیست یا خوانده نمی‌شود.
    val (startColor, endColor) = colorHex
        ?.let { runCatching { Color(AndroidColor.parseColor(it)) }.getOrNull() }
        ?.let { it to it } ?: AvatarColors[0]
    // avatarPath comes from the stored channel, so a new channel always gets the initial, and a
    // blank title shows '?' in either form.
    val avatarPath = channel?.avatarPath
    val avatar = when {
        // در حالت ویرایش عکسِ واقعیِ کانال را نشان بده؛ حرفِ اول فقط وقتی
        // کانال هنوز عکس ندارد یا در حالت «تازه» هستیم.
        avatarPath != null -> AvatarSpec.Photo(avatarPath, title.ifBlank { "?" }, startColor, endColor)
        else -> AvatarSpec.Initial(title.ifBlank { "?" }, startColor, endColor)
    }

    // Built at save time from the current state: title and about are trimmed, so a title of '
    // News  ' is sent as 'News', while colour, switches, plans and members pass through unchanged.
    fun draft() = V6Channels.ChannelDraft(
        title.trim(), about.trim(), colorHex,
        protect, free,
        plans.toList(), members,
    )

    // Replacing the top route instead of pushing means Back from the new channel's settings does
    // not return to an emptied create form.
    fun afterSaved(ch: V6Channels.Channel) {
        ChannelStore.putChannel(ch)
        // کانال تازه را یک‌راست باز کن.
        nav.replaceTop(Route.ChannelEdit(ch.id))
    }

    Column(Modifier.fillMaxSize().background(TgC.groupBg)) {
        TopBar(
            title = if (isNew) tr("کانال تازه", "New channel") else tr("تنظیمات کانال", "Channel settings"),
            onBack = { nav.popAnimated(scope) },
        )
        // Title edits over 80 characters and description edits over 700 are dropped whole rather
        // than cut, so pasting 81 characters into an empty title leaves it empty.
        Column(
            Modifier.fillMaxSize().imePadding().verticalScroll(rememberScrollState())
                .navigationBarsPadding().padding(bottom = 28.dp),
        ) {
            // ── سربرگ: عکس + نام ──
            ChannelNameHeader(
                photoChat = photoChat, avatar = avatar,
                title = title, onTitle = { if (it.length <= 80) title = it },
                hint = tr("نام کانال", "Channel name"),
                note = if (isNew) tr(
                    "عکس را بعد از ساختن کانال می‌گذارید.",
                    "You can set a photo after creating the channel.",
                ) else tr(
                    "برای افزودن عکس روی آن بزنید؛ عکس تازه عکس اصلی کانال می‌شود.",
                    "Tap the picture to add a photo; the new one becomes the main photo.",
                ),
                isEdit = !isNew, uploading = uploading,
                onPick = { adder.pick() },
            )
            // عکس‌های کانال فقط در حالت ویرایش.
            if (!isNew) {
                // Both rows open the same picker as tapping the header avatar.
                ChannelPhotoRows(photoChat = photoChat, photoCount = photoCount, onAdd = { adder.pick() })
            }

            // ── توضیحات ──
            ChannelAboutGroup(
                about = about, onAbout = { if (it.length <= 700) about = it },
                hint = tr("درباره این کانال (اختیاری؛ لینک‌ها خودکار آبی می‌شوند)",
                    "About this channel (optional; links become clickable)"),
            )

            // ── رنگ ──
            ChannelColorGroup(color = colorHex, onColor = { colorHex = it })

            // ── چه کسانی ببینند ──
            GroupHeader(tr("چه کسانی ببینند", "Who can see it"))
            // VisibilityCard receives the stored channel alongside the edited state; free and
            // members come back through callbacks.
            GroupCard {
                VisibilityCard(free, plans, channel, members,
                    onFree = { free = it }, onMembers = { members = it })
            }
            GroupNote(
                tr(
                    "هر کدام روشن باشد کافی است. اگر هیچ‌کدام روشن نباشد فقط مدیران کانال را می‌بینند. «تحلیل عمیق» به‌تنهایی دارندگان VIP را شامل نمی‌شود؛ اگر می‌خواهید هر دو ببینند هر دو را روشن کنید. هر اشتراک تازه‌ای که در سایت بسازید خودش این‌جا اضافه می‌شود.",
                    "Any one switch is enough. With none on, only admins see the channel. Deep analysis alone does not include VIP holders; switch both on if you want both. Any new subscription you create on the website appears here by itself.",
                ),
            )

            // ── محافظت از محتوا ──
            ContentProtectGroup(protect, onToggle = { protect = !protect })

            // ── مدیران کانال — فقط وقتی کانال موجود است ──
            if (!isNew) {
                com.lanvinix.marketpulse.v6.GroupHeader(
                    tr("مدیران کانال", "Channel admins"))
                com.lanvinix.marketpulse.v6.GroupCard {
                    AdminsGroupContent(
                        ctx = ctx,
                        channelId = channelId,
                        vm = vm,
                        admins = admins,
                        newAdmin = adminInput,
                        appScope = vScope,
                    )
                }
                com.lanvinix.marketpulse.v6.GroupNote(
                    tr(
                        "مدیر می‌تواند در همین کانال بنویسد، ویرایش کند و سنجاق کند. ساختن کانال و تنظیم دسترسی فقط با شماست.",
                        "Admins can post, edit and pin in this channel. Creating channels and setting access stay with you.",
                    ),
                )
            }

            VSpace(20.dp)
            // The label checks saving first, so while a request runs it reads Saving in both
            // modes. The button stays disabled while saving, or while the title is blank, e.g.
            // only spaces.
            PrimaryButton(
                when {
                    saving -> tr("در حال ذخیره…", "Saving…")
                    isNew -> tr("ساختن کانال", "Create channel")
                    else -> tr("ذخیره", "Save")
                },
                onClick = {
                    saving = true
                    vScope.launch {
                        // On error the message is shown and the form stays open with the user's
                        // edits intact; only success leaves this screen's state behind.
                        if (isNew) {
                            when (val r = V6Channels.create(ctx, draft())) {
                                is Api.Result.Ok -> {
                                    // saving is cleared after the route swap has been requested.
                                    afterSaved(r.data); saving = false
                                }
                                is Api.Result.Err ->
                                    run { vm.showToast(r.message, false); saving = false }
                            }
                        } else {
                            when (val r = V6Channels.update(ctx, channelId, draft())) {
                                is Api.Result.Ok -> { ChannelStore.putChannel(r.data); saving = false; nav.popAnimated(scope) }
                                is Api.Result.Err -> run { vm.showToast(r.message, false); saving = false }
                            }
                        }
                    }
                },
                modifier = Modifier.padding(horizontal = 20.dp).fillMaxWidth(),
                enabled = !saving && title.isNotBlank(),
            )

            // Archive is offered only for existing channels and here only raises a flag; the
            // confirmation menu is composed after the main column so it draws over it.
            if (!isNew) {
                VSpace(12.dp)
                GroupCard {
                    SettingRow(
                        tr("بایگانی کانال", "Archive channel"),
                        tr("از فهرست کانال‌های شما برداشته می‌شود", "Removed from your channel list"),
                        danger = true,
                        onClick = { confirmArchive = true },
                    )
                }
            }
        }
    }

    // The null check lets channelId be smart-cast to a non-null String inside the lambdas. Cancel
    // does nothing itself; onClose is what clears the flag.
    if (confirmArchive && channelId != null) {
        com.lanvinix.marketpulse.v6.BottomMenu(
            title = tr("این کانال بایگانی شود؟", "Archive this channel?"),
            items = listOf(
                tr("بایگانی", "Archive") to {
                    // What follows the archive request, including any navigation or message, is
                    // left to archiveChannel, which receives nav and vm.
                    vScope.launch { archiveChannel(ctx, channelId, nav, vm) }
                },
                tr("انصراف", "Cancel") to {},
            ),
            onClose = { confirmArchive = false },
        )
    }
}

// ── بخش‌های فرم ─────────────────────────────────────────────────────

@Composable
fun ChannelNameHeader(
    photoChat: String,
    avatar: AvatarSpec, title: String, onTitle: (String) -> Unit,
    hint: String, note: String, isEdit: Boolean, uploading: Boolean,
    onPick: () -> Unit,
) {
    // Avatar and name field sit side by side, and the text column takes all remaining width after
    // the 72 dp avatar and 14 dp gap.
    Row(
        Modifier.fillMaxWidth().background(TgC.bg).padding(16.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // ضربهٔ عکس فقط در حالت ویرایش؛ کانالِ تازه هنوز شناسه ندارد.
        Box(contentAlignment = Alignment.Center) {
            // The avatar and the progress ring share the 72 dp size and the Box centres both, so
            // the ring traces the avatar's edge.
            ChatAvatar(photoChat, avatar, 72.dp,
                Modifier.clip(CircleShape)
                    .press(isEdit) { onPick() })
            // حلقهٔ در حال چرخش روی همان دایره هنگامِ آپلود.
            if (uploading) {
                CircularProgressIndicator(
                    Modifier.size(72.dp),
                    color = accent, strokeWidth = 3.dp,
                )
            }
        }
        HSpace(14.dp)
        Column(Modifier.weight(1f)) {
            // The name field is always single-line with the default keyboard.
            Field(title, onTitle, hint, singleLine = true, phone = false)
            VSpace(4.dp)
            T(note, tg(12.5f, color = TgC.text3))
        }
    }
}

/**
 * ردیف‌های عکس‌های کانال:
 * - «عکس‌های کانال»: اگر عکسی هست مجموعه را باز می‌کند، وگرنه عکس می‌افزاید.
 * - «افزودن عکس»: یک یا چند عکسِ جدید برای همین کانال.
 */
@Composable
fun ChannelPhotoRows(photoChat: String, photoCount: Int?, onAdd: () -> Unit) {
    // A null or zero count both show 'No photos yet', and tapping the first row then adds a photo
    // instead of opening an empty gallery. With 3 photos it reads '3 photos' and opens the gallery
    // at index 0.
    val nav = LocalNav.current
    GroupCard(Modifier.padding(top = 12.dp)) {
        val pc = photoCount
        SettingRow(
            title = tr("عکس‌های کانال", "Channel photos"),
            subtitle = if (pc == null || pc == 0)
                tr("هنوز عکسی ندارد", "No photos yet")
            else
                tr("$pc عکس · دیدن، عکس اصلی، حذف", "$pc photos · view, set main, delete"),
            icon = TgIcons.photoLibraryFill, iconTint = AvatarColors[5].first,
            trailing = { RowChevron() },
            onClick = { if ((pc ?: 0) > 0) nav.push(Route.ChannelPhotos(photoChat, 0)) else onAdd() },
        )
        // This row always adds, whatever the count.
        SettingRow(
            title = tr("افزودن عکس", "Add photo"),
            subtitle = tr("یک یا چند عکس، هر کدام با برش مربعی", "One or more photos, each cropped square"),
            icon = TgIcons.addPhotoAlternateFill, iconTint = AvatarColors[3].first,
            divider = true, onClick = { onAdd() },
        )
    }
}

/** توضیحات: یک کارتِ گروه‌دار با فیلدِ چندخطی. */
@Composable
fun ChannelAboutGroup(about: String, onAbout: (String) -> Unit, hint: String) {
    GroupHeader(tr("توضیح", "Description"))
    GroupCard {
        Box(Modifier.padding(horizontal = 16.dp, vertical = 12.dp)) {
            // The description wraps across lines and shows at most six at a time, scrolling beyond
            // that.
            Field(about, onAbout, hint, singleLine = false)
        }
    }
}

/** انتخابِ رنگِ آواتارِ کانال. */
@Composable
fun ChannelColorGroup(
    color: String?, onColor: (String?) -> Unit,
    /** نمونهٔ پیش‌فرض که رنگ را پاک می‌کند؛ اگر null باشد نشان داده نمی‌شود. */
    defaultSwatch: AvatarSpec? = null,
) {
    // The colour arrives as #RRGGBB text or null. Each swatch compares itself case-insensitively,
    // so a stored '#2aabee' still marks the swatch whose hexOf is '#2AABEE'. A null colour marks
    // no palette swatch, only the default one when it is given.
    GroupHeader(tr("رنگ", "Colour"))
    GroupCard {
        Row(
            Modifier.fillMaxWidth()
                .horizontalScroll(rememberScrollState())
                .padding(horizontal = 16.dp, vertical = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // The default swatch shows at the full 34 dp when unselected and at 26 dp inside the
            // ring when selected; tapping it reports null, clearing the colour.
            if (defaultSwatch != null) {
                val selected = color == null
                Box(
                    Modifier.size(SWATCH).swatchRing(selected).clip(CircleShape)
                        .press { onColor(null) },
                    contentAlignment = Alignment.TopStart,
                ) {
                    com.lanvinix.marketpulse.v6.Avatar(defaultSwatch, if (selected) SWATCH - SWATCH_INSET * 2 else SWATCH)
                }
            }
            // رنگ‌های آواتار.
            for ((fill, _) in com.lanvinix.marketpulse.v6.AvatarColors) {
                // Only the first colour of each pair is used; a swatch is a flat fill of it, and
                // hexOf drops alpha, so an ARGB of 0xFF112233 becomes '#112233'.
                val hex = hexOf(fill)
                val on = color.equals(hex, ignoreCase = true)
                // Modifier order matters: ring and inset come first, then clip and background, so
                // the fill sits inside the ring with a gap of 4 − 2.5 = 1.5 dp.
                Box(
                    Modifier.size(SWATCH).swatchRing(on).clip(CircleShape).background(fill)
                        .press { onColor(hex) },
                )
            }
        }
    }
}

/** حلقهٔ انتخاب: حاشیه و فاصله‌ای به اندازهٔ SWATCH_INSET تا محتوا. */
private fun Modifier.swatchRing(on: Boolean): Modifier =
    if (on) border(2.5.dp, TgC.text, CircleShape).padding(SWATCH_INSET) else this

/** رنگ به‌صورت #RRGGBB. */
private fun hexOf(c: Color): String =
    String.format(Locale.US, "#%06X", c.toArgb() and 0xFFFFFF)

/**
 * The Switch takes no change callback, so the whole row is the only toggle and the switch just
 * mirrors protect.
 */
@Composable
fun ContentProtectGroup(protect: Boolean, onToggle: () -> Unit) {
    GroupHeader(tr("حفاظت محتوا", "Content protection"))
    GroupCard {
        SettingRow(
            tr("جلوگیری از ذخیره محتوا", "Restrict saving content"),
            tr(
                "اعضا اسکرین‌شات و ضبط صفحه نمی‌توانند بگیرند و متن کپی نمی‌شود",
                "Members cannot screenshot, record the screen or copy text",
            ),
            onClick = onToggle, trailing = { Switch(checked = protect, onCheckedChange = null) },
        )
    }
}

/** جعبهٔ ورودی ساده با متنِ راهنما وقتی خالی است. */
@Composable
fun Field(value: String, onChange: (String) -> Unit, hint: String, singleLine: Boolean,
                  phone: Boolean = false) {
    // The hint is drawn beneath the text field in the same Box and only while the value is empty,
    // so it disappears with the first character; phone switches the keyboard to the phone layout.
    Box(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp))
            .background(TgC.input).padding(horizontal = 12.dp, vertical = 11.dp),
        contentAlignment = Alignment.CenterStart,
    ) {
        if (value.isEmpty()) T(hint, tg(15.5f, color = TgC.text3))
        // Multi-line fields show up to six lines before scrolling; single-line ones stay on one.
        BasicTextField(
            value, onChange, Modifier.fillMaxWidth(),
            textStyle = tg(15.5f),
            keyboardOptions = if (phone) KeyboardOptions(keyboardType = KeyboardType.Phone) else KeyboardOptions.Default,
            singleLine = singleLine, maxLines = if (singleLine) 1 else 6,
            cursorBrush = SolidColor(accent),
        )
    }
}
