package com.lanvinix.marketpulse.v6.channel

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewModelScope
import com.lanvinix.marketpulse.net.Api
import com.lanvinix.marketpulse.net.Session
import com.lanvinix.marketpulse.ui.AppViewModel
import com.lanvinix.marketpulse.v6.GroupCard
import com.lanvinix.marketpulse.v6.GroupHeader
import com.lanvinix.marketpulse.v6.GroupNote
import com.lanvinix.marketpulse.v6.L
import com.lanvinix.marketpulse.v6.PrimaryButton
import com.lanvinix.marketpulse.v6.SettingRow
import com.lanvinix.marketpulse.v6.TgC
import com.lanvinix.marketpulse.v6.TgIcons
import com.lanvinix.marketpulse.v6.TopBar
import com.lanvinix.marketpulse.v6.VSpace
import com.lanvinix.marketpulse.v6.AvatarColors
import com.lanvinix.marketpulse.v6.chats.SysChat
import com.lanvinix.marketpulse.v6.chats.normalizeSysTitle
import com.lanvinix.marketpulse.v6.chats.sysAvatar
import com.lanvinix.marketpulse.v6.chats.sysAvatarWith
import com.lanvinix.marketpulse.v6.chats.sysTitle
import com.lanvinix.marketpulse.v6.LocalNav
import com.lanvinix.marketpulse.v6.server.ChannelAboutGroup
import com.lanvinix.marketpulse.v6.server.ChannelColorGroup
import com.lanvinix.marketpulse.v6.server.ChannelNameHeader
import com.lanvinix.marketpulse.v6.server.ChannelPhotoRows
import com.lanvinix.marketpulse.v6.server.ContentProtectGroup
import com.lanvinix.marketpulse.v6.server.planLabel
import com.lanvinix.marketpulse.v6.tr
import com.lanvinix.marketpulse.v6.latinDigits
import kotlinx.coroutines.launch
import org.json.JSONObject

// Channel-settings page for an app-owned (sys) channel: name and avatar
// header, photos, about, color, access, content protection and admins.
// A sys channel can't be created or deleted here, and its access and
// admins are shown as fixed, read-only rows.
//
// Saving sends ONLY the changed fields, so an untouched field is never
// reset. After a successful save the screen shows a toast and goes back.
@Composable
internal fun SysChannelEditScreen(vm: AppViewModel, sys: SysChat) {
    val ctx = LocalContext.current
    val nav = LocalNav.current
    val scope = androidx.compose.runtime.rememberCoroutineScope()
    // Saving runs in the view-model scope rather than the composition scope, so the request is not
    // cancelled when the screen leaves composition while it is in flight.
    val vmScope = vm.viewModelScope

    // Reload the channel's saved profile every time the screen opens.
    LaunchedEffect(sys.id) { ChannelProfileStore.refresh(ctx, sys.id) }
    val profile = ChannelProfileStore.profiles[sys.id]
    val curTitle = profile?.title.orEmpty()
    val curColor = profile?.color
    val curProtect = profile?.protectContent == true
    val defaultAbout = channelAbout(sys)
    val curAbout = profile?.about.orEmpty()
    // "Touched" makes the form follow the saved profile until the user
    // edits a field; from then on the form keeps the user's values.
    var touched by remember(sys.id) { mutableStateOf(false) }
    // Every form field is remembered per sys.id, so opening another channel starts from that
    // channel's values, not the previous ones.
    var title by remember(sys.id) { mutableStateOf(curTitle.ifEmpty { sysTitle(sys) }) }
    // About pre-fills with the EFFECTIVE about (saved value, else the
    // built-in default explanation). Saving the untouched default sends
    // no change (see the diff below); only a real edit becomes an override.
    var about by remember(sys.id) { mutableStateOf(curAbout.ifBlank { defaultAbout }) }
    var color by remember(sys.id) { mutableStateOf(curColor) }
    var protect by remember(sys.id) { mutableStateOf(curProtect) }
    // Keyed on the saved values only: when the refresh lands, an untouched form re-syncs to the
    // loaded profile, and once touched is set the user's edits are never overwritten.
    LaunchedEffect(curTitle, curColor, curProtect, curAbout) {
        if (!touched) {
            title = curTitle.ifEmpty { sysTitle(sys) }
            // ifBlank, unlike the title's ifEmpty, also treats a whitespace-only saved about as
            // absent and shows the default.
            about = curAbout.ifBlank { defaultAbout }
            color = curColor
            protect = curProtect
        }
    }
    val adder = rememberPhotoAdder(vm, sys.id)
    // Channel photos counts the SAVED gallery (profile?.photos).
    val photosCount = profile?.photos?.size
    // True only while an upload entry for this channel exists and reports running.
    val uploading = ChannelProfileStore.uploads[sys.id]?.running == true
    var saving by remember { mutableStateOf(false) }

    // Save is enabled only when name, color, protection or about differ
    // from the saved values. A cleared name falls back to the app's
    // default title.
    val effectiveTitle = normalizeSysTitle(sys, title)
    // An about equal to the built-in default is sent as "" (no override),
    // so retyping the same words changes nothing and clearing the box
    // restores the default explanation.
    val effectiveAbout = about.trim().let { if (it == defaultAbout.trim()) "" else it }
    // PARTIAL save: send ONLY the fields that differ from the saved
    // values; an untouched field is omitted. A cleared color is sent as
    // JSON null. Nothing changed → button off.
    val changedFields = JSONObject()
    if (effectiveTitle != curTitle) changedFields.put("title", effectiveTitle)
    // org.json's put drops the key when given a Kotlin null, so JSONObject.NULL is needed for a
    // cleared color to reach the server as an explicit null.
    if (color != curColor) changedFields.put("color", color ?: JSONObject.NULL)
    if (protect != curProtect) changedFields.put("protectContent", protect)
    // Example: saved about "Y", user clears the box, so effectiveAbout is "" and "about": "" is
    // sent, dropping the override. Saved about "", box still holds the default, so nothing is
    // sent.
    if (effectiveAbout != curAbout) changedFields.put("about", effectiveAbout)
    val canSave = changedFields.length() > 0

    Column(Modifier.fillMaxSize().background(TgC.groupBg)) {
        TopBar(
            tr("تنظیمات کانال", "Channel settings"),
            onBack = { nav.popAnimated(scope) },
        )
        Column(
            Modifier.fillMaxSize().imePadding().verticalScroll(rememberScrollState())
                .navigationBarsPadding().padding(bottom = 28.dp),
        ) {
            // Built from the unsaved color, so the header previews the change before Save.
            val previewAvatar = sysAvatarWith(sys, color)
            // Channel name + avatar. The avatar follows the chosen color,
            // so edits are visible before saving.
            ChannelNameHeader(
                photoChat = sys.id,
                avatar = previewAvatar,
                title = title,
                onTitle = { if (it.length <= 80) { title = it; touched = true } },
                hint = sysTitle(sys),
                note = tr(
                    "برای افزودن عکس روی آن بزنید. نام را پاک کنید تا نام پیش‌فرض اپ برگردد.",
                    "Tap the picture to add a photo. Clear the name to get the app's default name back.",
                ),
                isEdit = true,
                // Shows progress while a picked photo uploads.
                uploading = uploading,
                onPick = { adder.pick() },
            )
            ChannelPhotoRows(sys.id, photosCount) { adder.pick() }
            ChannelAboutGroup(
                about = about,
                onAbout = { if (it.length <= (profile?.aboutMax ?: 700)) { about = it; touched = true } },
                hint = tr(
                    "درباره این کانال (اختیاری؛ لینک‌ها خودکار آبی می‌شوند)",
                    "About this channel (optional; links become clickable)",
                ),
            )
            // Clearing the box reverts to the built-in default text.
            GroupNote(tr(
                "خالی بگذارید تا متن پیش‌فرض اپ نشان داده شود.",
                "Leave empty to show the app's default text.",
            ))
            ChannelColorGroup(color, { color = it; touched = true }, sysAvatar(sys))
            // Who can see the channel: fixed per channel, shown as read-only rows.
            GroupHeader(tr("چه کسانی ببینند", "Who can see it"))
            GroupCard {
                // The first row gets no divider, so the card has no line above its top row.
                accessPlans(sys).forEachIndexed { i, plan ->
                    SettingRow(
                        tr("مشترکان ", "Subscribers of ") + planLabel(plan),
                        divider = i > 0,
                        trailing = {},
                    )
                }
            }
            GroupNote(
                if (sys == SysChat.Daily) tr(
                    "دسترسی این کانال از اشتراک «تحلیل عمیق» تعیین می‌شود؛ مشترکان VIP هم آن را می‌بینند. از این‌جا عوض نمی‌شود.",
                    "Access comes from the Deep analysis subscription; VIP subscribers see it too. It can't be changed here.",
                ) else tr(
                    "دسترسی این کانال از اشتراک VIP تعیین می‌شود و از این‌جا عوض نمی‌شود.",
                    "Access to this channel comes from the VIP subscription and can't be changed here.",
                ),
            )
            // Flips the current value and ignores the callback's argument.
            ContentProtectGroup(protect, { protect = !protect; touched = true })
            // The channel's single admin row: the signed-in publisher.
            GroupHeader(tr("مدیران کانال", "Channel admins"))
            GroupCard {
                // May be null, in which case the row shows no number.
                val phone = Session.userPhone(ctx)
                SettingRow(tr("ناشر (شما)", "Publisher (you)"),
                    phone?.let { latinDigits(it) }, icon = TgIcons.personFill, iconTint = AvatarColors[0].first)
            }
            // No other admins can be added to a sys channel.
            GroupNote(
                when (sys) {
                    SysChat.VipVideos, SysChat.Daily -> tr(
                        "ویدیوهای این کانال از پنل سایت منتشر می‌شوند؛ مدیر دیگری برای آن تعریف نمی‌شود.",
                        "Videos in this channel are published from the website panel; no other admins can be added.",
                    )
                    SysChat.Actions -> tr(
                        "کارهای این کانال از سیگنال‌های خرید و فروش شما ساخته می‌شود؛ مدیر دیگری برای آن تعریف نمی‌شود.",
                        "This channel is built from your buy and sell signals; no other admins can be added.",
                    )
                    else -> tr(
                        "فقط ناشر در این کانال منتشر می‌کند (انتشار سیگنال و نکته)؛ مدیر دیگری برای آن تعریف نمی‌شود.",
                        "Only the publisher posts here (signals and notes); no other admins can be added.",
                    )
                },
            )
            VSpace(20.dp)
            val saveLabel = if (saving) tr("در حال ذخیره…", "Saving…")
            else tr("ذخیره", "Save")
            PrimaryButton(saveLabel, onClick = {
                saving = true
                vmScope.launch {
                    // PARTIAL save: only the changed fields are in the body.
                    val r = ChannelProfileStore.saveSysSettings(ctx, sys.id, changedFields)
                    // Cleared before the result is handled, so after an error the button turns
                    // back on and the same changedFields can be retried.
                    saving = false
                    when (r) {
                        is Api.Result.Ok -> {
                            vm.showToast(L.t("ذخیره شد", "Saved"))
                            // Leaves only on success. On an error the screen stays and keeps the
                            // user's edits.
                            nav.popAnimated(scope)
                        }
                        is Api.Result.Err -> vm.showToast(r.message, false)
                    }
                }
            }, enabled = !saving && canSave, modifier = Modifier.padding(horizontal = 20.dp).fillMaxWidth())
        }
    }
}

// Subscription plans whose subscribers can see each sys channel: the daily
// channel is visible to "daily" and "vip" subscribers, every other one to "vip".
private fun accessPlans(sys: SysChat): List<String> = when (sys) {
    SysChat.Daily -> listOf("daily", "vip")
    else -> listOf("vip")
}

/**
 * عکس‌افزای کانال [chatId]: گالری را باز می‌کند، عکس‌های انتخاب‌شده را یکی‌یکی برش می‌دهد
 * ([PhotoCropDialog]) و در صف آپلود [ChannelProfileStore.addPhotos] می‌گذارد.
 */
@Composable
fun rememberPhotoAdder(vm: AppViewModel, chatId: String): PhotoAdder {
    val context = LocalContext.current
    var picked by remember(chatId) { mutableStateOf<List<Uri>>(emptyList()) }
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.GetMultipleContents()) { uris ->
        picked = uris
    }
    if (picked.isNotEmpty()) PhotoCropDialog(
        uris = picked,
        onDone = { sources ->
            picked = emptyList()
            ChannelProfileStore.addPhotos(context, chatId, sources) { m, ok -> vm.showToast(m, ok) }
        },
        onCancel = { picked = emptyList() },
    )
    return remember(chatId, launcher) { PhotoAdder { launcher.launch("image/*") } }
}
