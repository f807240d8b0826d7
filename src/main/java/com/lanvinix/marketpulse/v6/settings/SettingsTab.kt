package com.lanvinix.marketpulse.v6.settings

import androidx.activity.compose.BackHandler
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
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Language
import androidx.compose.material.icons.outlined.Storage
import androidx.compose.material.icons.outlined.SupportAgent
import androidx.compose.material.icons.outlined.Gavel
import androidx.compose.material.icons.outlined.Lightbulb
import androidx.compose.material.icons.outlined.Savings
import androidx.compose.material.icons.outlined.ShowChart
import androidx.compose.material.icons.outlined.Send
import androidx.compose.material.icons.outlined.Email
import androidx.compose.material.icons.outlined.Phone
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.lanvinix.marketpulse.net.AppVersionGate
import com.lanvinix.marketpulse.ui.AppViewModel
import com.lanvinix.marketpulse.ui.components.tapOrHold
import com.lanvinix.marketpulse.ui.screens.BasketInviteCard
import com.lanvinix.marketpulse.ui.theme.Pal
import com.lanvinix.marketpulse.ui.theme.T
import com.lanvinix.marketpulse.ui.theme.ltr
import com.lanvinix.marketpulse.v6.Avatar
import com.lanvinix.marketpulse.v6.GroupCard
import com.lanvinix.marketpulse.v6.GroupNote
import com.lanvinix.marketpulse.v6.L
import com.lanvinix.marketpulse.v6.LocalNav
import com.lanvinix.marketpulse.v6.Route
import com.lanvinix.marketpulse.v6.RowChevron
import com.lanvinix.marketpulse.v6.TgC
import com.lanvinix.marketpulse.v6.TgIcon
import com.lanvinix.marketpulse.v6.TgIcons
import com.lanvinix.marketpulse.v6.VSpace
import com.lanvinix.marketpulse.v6.goSettings
import com.lanvinix.marketpulse.v6.latinDigits
import com.lanvinix.marketpulse.v6.press
import com.lanvinix.marketpulse.v6.safeTopPadding
import com.lanvinix.marketpulse.v6.profile.AccountStore
import com.lanvinix.marketpulse.v6.profile.Tone
import com.lanvinix.marketpulse.v6.profile.basketsSummaryOf
import com.lanvinix.marketpulse.v6.profile.displayNameOf
import com.lanvinix.marketpulse.v6.profile.meAvatar
import com.lanvinix.marketpulse.v6.profile.phoneOf
import com.lanvinix.marketpulse.v6.profile.prettyPhone
import com.lanvinix.marketpulse.v6.profile.subLineOf
import com.lanvinix.marketpulse.v6.profile.telegramCaptionOf
import com.lanvinix.marketpulse.v6.tg
import com.lanvinix.marketpulse.v6.tr
import com.lanvinix.marketpulse.v6.tutorials.TutorialsTile
import com.lanvinix.marketpulse.v6.tutorials.openTutorials

/** تب تنظیمات: سربرگ با جست‌وجو و منو، کارت «من»، پیشنهادها و کارت‌های تنظیمات. */
@Composable
fun SettingsTab(vm: AppViewModel) {
    val ctx = LocalContext.current
    val nav = LocalNav.current
    val searching = rememberSaveable { mutableStateOf(false) }
    val query = rememberSaveable { mutableStateOf("") }
    val menuOpen = remember { mutableStateOf(false) }
    val askRemove = remember { mutableStateOf(false) }
    val askLogout = rememberLogoutAction(vm)
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) vm.setAvatar(uri)
    }
    val pickAvatar: () -> Unit = {
        // The launch throws when no app on the device can pick an image.
        try {
            picker.launch("image/*")
        } catch (e: Exception) {
            vm.showToast(L.t("برنامه\u200cای برای انتخاب عکس پیدا نشد", "No app found to pick a photo"), false)
        }
    }
    val closeSearch: () -> Unit = { searching.value = false; query.value = "" }
    BackHandler(enabled = searching.value) { closeSearch() }
    // The rows' values (Telegram, terms, profile) are read fresh each time the tab opens.
    LaunchedEffect(Unit) {
        vm.loadTelegram()
        vm.loadTermsStatus()
        AccountStore.refresh(ctx)
    }
    Box(Modifier.fillMaxSize().background(TgC.groupBg)) {
        SettingsTabContent(
            searching = searching,
            query = query,
            closeSearch = closeSearch,
            vm = vm,
            open = { page -> nav.push(Route.Settings(page)) },
            pickAvatar = pickAvatar,
            askRemove = { askRemove.value = true },
            askLogout = askLogout,
            menuOpen = menuOpen,
        )
    }
    if (askRemove.value) RemovePhotoDialog(vm) { askRemove.value = false }
}

/** Asks before the profile photo is removed. */
@Composable
internal fun RemovePhotoDialog(vm: AppViewModel, onDismiss: () -> Unit) {
    TgDialog(
        title = tr("حذف عکس پروفایل؟", "Remove profile photo?"),
        message = tr("عکس از حساب شما برداشته می‌شود.", "The photo is removed from your account."),
        confirm = tr("حذف", "Remove"),
        destructive = true,
        onConfirm = { onDismiss(); vm.clearAvatar() },
        onDismiss = onDismiss,
    )
}

/** The search field that replaces the title bar while searching; back closes it. */
@Composable
internal fun SearchBar(value: String, onChange: (String) -> Unit, onClose: () -> Unit) {
    val focus = remember { FocusRequester() }
    // Opening the bar puts the cursor in the field right away.
    LaunchedEffect(Unit) { runCatching { focus.requestFocus() } }
    Row(
        Modifier.fillMaxWidth().safeTopPadding().height(56.dp).padding(horizontal = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(Modifier.size(48.dp).clip(CircleShape).press(onClick = onClose), Alignment.Center) {
            TgIcon(if (L.isFa) TgIcons.arrowForward else TgIcons.arrowBack, TgC.text, contentDescription = tr("بستن جست‌وجو", "Close search"))
        }
        Box(Modifier.weight(1f)) {
            TgTextField(value, onChange, placeholder = tr("جست‌وجو در تنظیمات", "Search settings"), focusRequester = focus)
        }
        if (value.isNotEmpty()) {
            Box(Modifier.size(48.dp).clip(CircleShape).press { onChange("") }, Alignment.Center) {
                TgIcon(TgIcons.close, TgC.text2)
            }
        }
    }
}

/** The "me" card at the top of the tab: photo, name, phone and plan. A tap on the photo picks a
 *  new one, a long press asks to remove it; the row under it opens the account page. */
@Composable
internal fun MeHeader(vm: AppViewModel, pickAvatar: () -> Unit, askRemove: () -> Unit) {
    val ctx = LocalContext.current
    val nav = LocalNav.current
    val name = displayNameOf(vm)
    val phone = prettyPhone(phoneOf(vm, ctx))
    val sub = subLineOf(vm)
    GroupCard(Modifier.padding(top = 6.dp)) {
        Row(
            Modifier.fillMaxWidth().padding(16.dp),
            horizontalArrangement = Arrangement.spacedBy(14.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box(
                Modifier.size(64.dp).clip(CircleShape).tapOrHold(onLongClick = {
                    if (vm.avatarPath != null) askRemove()
                }) { pickAvatar() },
                contentAlignment = Alignment.Center,
            ) { Avatar(meAvatar(vm, name), 64.dp) }
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                T(name, tg(20f, FontWeight.Bold), maxLines = 1)
                if (phone != null) T(phone, tg(14.5f, color = TgC.text2).ltr(), maxLines = 1)
                if (sub != null) T(sub.text, tg(13.5f, color = toneColor(sub.tone)), maxLines = 1)
            }
        }
        KitRow(
            tr("ویرایش حساب", "Edit account"),
            icon = TgIcons.AccountCircle, bg = Tiles.Account, divider = true, chevron = true,
        ) { nav.push(Route.Settings("account")) }
    }
}

/** The colour of a subscription line's tone. */
@Composable
internal fun toneColor(tone: Tone): Color = when (tone) {
    Tone.Good -> Pal.green
    Tone.Warn -> Pal.redSoft
    Tone.Muted -> TgC.text2
}

/** Suggestions under the "me" card: the basket invite while no basket capital is set. */
@Composable
internal fun Suggestions(vm: AppViewModel) {
    if (!vm.basketInviteVisible) return
    Box(Modifier.padding(start = 12.dp, top = 14.dp, end = 12.dp)) { BasketInviteCard(vm) }
}

/** The device and account settings. */
@Composable
internal fun MainCard(vm: AppViewModel, open: (String) -> Unit) {
    GroupCard(Modifier.padding(top = 14.dp)) {
        KitRow(tr("اعلان‌ها و صداها", "Notifications and sounds"), icon = TgIcons.Notifications, bg = Tiles.Notify,
            trailing = { with(NotifyRowTrailing) { invoke() } }) { open("notify") }
        KitRow(tr("داده و حافظه", "Data and storage"), icon = Icons.Outlined.Storage, bg = Tiles.Data, divider = true,
            trailing = { with(DataRowTrailing) { invoke() } }) { open("data") }
        KitRow(tr("امنیت و دستگاه‌ها", "Security and devices"), icon = TgIcons.lock, bg = Tiles.Security, divider = true,
            trailing = { with(SecurityRowTrailing) { invoke() } }) { open("security") }
        KitRow(tr("ظاهر", "Appearance"), icon = TgIcons.palette, bg = Tiles.Look, divider = true,
            trailing = { with(LookRowTrailing) { invoke() } }) { open("look") }
        KitRow(tr("پس‌زمینه کانال‌ها", "Channel background"), icon = TgIcons.Wallpaper, bg = Tiles.Look, divider = true,
            trailing = { WallpaperRowTrailing() }) { open("wallpaper") }
        KitRow(tr("زبان", "Language"), icon = Icons.Outlined.Language, bg = Tiles.Lang, divider = true,
            trailing = { with(LangRowTrailing) { invoke() } }) { open("lang") }
    }
}

/** What this app adds: plans, baskets, price basis and the Telegram bot. */
@Composable
internal fun OursCard(vm: AppViewModel, open: (String) -> Unit) {
    GroupCard(Modifier.padding(top = 14.dp)) {
        val sub = subLineOf(vm)
        KitRow(tr("اشتراک‌ها", "Subscriptions"), sub = sub?.text, subColor = sub?.let { toneColor(it.tone) } ?: TgC.text2,
            icon = TgIcons.WorkspacePremium, bg = Tiles.Subs,
            trailing = { with(SubscriptionsRowTrailing) { invoke() } }) { vm.openSubscriptions() }
        KitRow(tr("سبدها و سرمایه", "Baskets and capital"), sub = basketsSummaryOf(vm), icon = Icons.Outlined.Savings, bg = Tiles.Baskets,
            divider = true, trailing = { BasketRowTrailing() }) { vm.openBasketSettings() }
        KitRow(tr("مبنای قیمت", "Price basis"), icon = Icons.Outlined.ShowChart, bg = Tiles.Basis, divider = true,
            trailing = { OursCardBasisRow(vm) }) { open("basis") }
        KitRow(tr("ربات تلگرام", "Telegram bot"), sub = telegramCaptionOf(vm), icon = Icons.Outlined.Send, bg = Tiles.Bot,
            divider = true, trailing = { OursCardTelegramRow(vm) }) { vm.openTelegramSheet() }
    }
}

/** Help, terms and the app itself. */
@Composable
internal fun HelpCard(vm: AppViewModel, open: (String) -> Unit) {
    GroupCard(Modifier.padding(top = 14.dp)) {
        KitRow(tr("پیام به پشتیبانی", "Message support"), icon = Icons.Outlined.SupportAgent, bg = Tiles.Support,
            chevron = true) { vm.openSupport(suggestion = false) }
        KitRow(tr("نظر و پیشنهاد", "Feedback"), icon = Icons.Outlined.Lightbulb, bg = Tiles.Feedback, divider = true,
            chevron = true) { vm.openSupport(suggestion = true) }
        KitRow(tr("توافق‌نامه استفاده از خدمات", "Terms of service"), icon = Icons.Outlined.Gavel, bg = Tiles.Terms, divider = true,
            trailing = { HelpCardTermsRow(vm) }) { vm.openTermsReview() }
        KitRow(tr("درباره نسخه 6", "About version 6"), icon = TgIcons.info, bg = Tiles.About, divider = true,
            chevron = true) { open("about") }
        KitRow(tr("آموزش\u200cهای ویدئویی", "Video tutorials"), icon = TgIcons.SmartDisplay, bg = TutorialsTile, divider = true,
            chevron = true) { openTutorials() }
    }
}

/** The app and its version, under the cards. */
@Composable
internal fun Footer() {
    val ctx = LocalContext.current
    val version = remember { AppVersionGate.myName(ctx) }
    T(
        tr("VIP چشم عقاب · نسخه $version", "Cheshm Oghab VIP · version $version"),
        tg(13f, color = TgC.text3).copy(textAlign = TextAlign.Center),
        Modifier.fillMaxWidth().padding(top = 20.dp, bottom = 8.dp),
    )
}

/** The terms row's value: not known yet, updated, accepted or not accepted. */
internal fun termsValueOf(vm: AppViewModel): String = when {
    vm.termsAccepted == null -> "…"
    vm.termsOutdated -> L.t("به‌روز شده", "Updated")
    vm.termsAccepted == true -> L.t("پذیرفته‌اید", "Accepted")
    else -> L.t("نپذیرفته‌اید", "Not accepted")
}

/** Red while the terms still need the user, grey otherwise. */
internal fun termsValueColor(vm: AppViewModel): Color =
    if (vm.termsAccepted == false || vm.termsOutdated) Pal.redSoft else TgC.text2

/** Search text in one shape: lower case, Latin digits, Persian ی/ک for the Arabic letters and no
 *  zero-width joiners, so "كد" finds "کد" and "۱۲" finds "12". */
internal fun norm(text: String): String =
    latinDigits(text).lowercase()
        .replace('ي', 'ی').replace('ى', 'ی').replace('ك', 'ک')
        .replace("\u200c", " ")
        .trim()

/** Every setting the tab search can reach, each with the section it lives in. */
internal fun searchEntries(
    vm: AppViewModel,
    open: (String) -> Unit,
    pickAvatar: () -> Unit,
    askLogout: () -> Unit,
): List<SearchEntry> {
    val account = "حساب" to "Account"
    val settings = "تنظیمات" to "Settings"
    val look = "ظاهر" to "Appearance"
    val ours = "امکانات" to "Features"
    val help = "کمک" to "Help"
    fun e(fa: String, en: String, at: Pair<String, String>, icon: androidx.compose.ui.graphics.vector.ImageVector, tile: Color, keys: String, action: () -> Unit) =
        SearchEntry(fa, en, at.first, at.second, icon, tile, keys, action)
    return listOf(
        e("ویرایش حساب", "Edit account", account, TgIcons.AccountCircle, Tiles.Account, "نام تولد درباره جنسیت کشور name birth bio profile") { open("account") },
        e("عکس پروفایل", "Profile photo", account, TgIcons.photoCameraFill, Tiles.Account, "آواتار avatar picture") { pickAvatar() },
        e("تغییر شماره موبایل", "Change mobile number", account, Icons.Outlined.Phone, Tiles.Account, "تلفن phone login") { open("phone") },
        e("ایمیل", "Email", account, Icons.Outlined.Email, Tiles.Account, "پست الکترونیک mail") { open("email") },
        e("اعلان‌ها و صداها", "Notifications and sounds", settings, TgIcons.Notifications, Tiles.Notify, "اعلان صدا بی‌صدا notification sound mute") { open("notify") },
        e("داده و حافظه", "Data and storage", settings, Icons.Outlined.Storage, Tiles.Data, "حافظه کش پاک دانلود cache clear download") { open("data") },
        e("امنیت و دستگاه‌ها", "Security and devices", settings, TgIcons.lock, Tiles.Security, "دستگاه خروج نشست device session logout") { open("security") },
        e("ظاهر", "Appearance", look, TgIcons.palette, Tiles.Look, "تم شب روز رنگ اندازه متن theme dark night accent color text size") { open("look") },
        e("قلم", "Font", look, TgIcons.TextFields, Tiles.Look, "فونت ضخامت font weight") { open("font") },
        e("پس‌زمینه کانال‌ها", "Channel background", look, TgIcons.Wallpaper, Tiles.Look, "والپیپر wallpaper") { open("wallpaper") },
        e("زبان", "Language", look, Icons.Outlined.Language, Tiles.Lang, "فارسی انگلیسی persian english") { open("lang") },
        e("اشتراک‌ها", "Subscriptions", ours, TgIcons.WorkspacePremium, Tiles.Subs, "خرید تمدید پلن vip plan buy renew") { vm.openSubscriptions() },
        e("سبدها و سرمایه", "Baskets and capital", ours, Icons.Outlined.Savings, Tiles.Baskets, "سبد سرمایه basket capital") { vm.openBasketSettings() },
        e("مبنای قیمت", "Price basis", ours, Icons.Outlined.ShowChart, Tiles.Basis, "آخرین معامله قیمت پایانی last trade closing") { open("basis") },
        e("ربات تلگرام", "Telegram bot", ours, Icons.Outlined.Send, Tiles.Bot, "تلگرام ربات telegram bot") { vm.openTelegramSheet() },
        e("پیام به پشتیبانی", "Message support", help, Icons.Outlined.SupportAgent, Tiles.Support, "تیکت پشتیبانی ticket support") { vm.openSupport(suggestion = false) },
        e("نظر و پیشنهاد", "Feedback", help, Icons.Outlined.Lightbulb, Tiles.Feedback, "پیشنهاد نظر feedback suggestion") { vm.openSupport(suggestion = true) },
        e("توافق‌نامه استفاده از خدمات", "Terms of service", help, Icons.Outlined.Gavel, Tiles.Terms, "قوانین شرایط terms") { vm.openTermsReview() },
        e("درباره نسخه 6", "About version 6", help, TgIcons.info, Tiles.About, "نسخه به‌روزرسانی version update") { open("about") },
        e("تنظیمات نسخه 5", "Version 5 settings", help, TgIcons.history, Tiles.Legacy, "قدیمی legacy") { open("legacy") },
        e("خروج از حساب", "Log out", account, TgIcons.logout, Tiles.Danger, "خروج logout sign out") { askLogout() },
    )
}

/** The entries whose text holds every word of [query]; a hint while the query is empty. */
@Composable
internal fun SearchResults(entries: List<SearchEntry>, query: String, onPick: (SearchEntry) -> Unit) {
    val words = norm(query).split(' ').filter { it.isNotBlank() }
    if (words.isEmpty()) {
        GroupNote(tr("نام یک تنظیم را بنویسید؛ مثلاً «اعلان» یا «زبان».", "Type the name of a setting, for example “notifications” or “language”."))
        return
    }
    val hits = entries.filter { e -> words.all { it in e.blob } }
    if (hits.isEmpty()) {
        GroupNote(tr("تنظیمی با این عبارت پیدا نشد.", "No setting matches this."))
        return
    }
    VSpace(8.dp)
    GroupCard {
        hits.forEachIndexed { i, e ->
            KitRow(
                tr(e.fa, e.en), sub = tr(e.inFa, e.inEn), icon = e.icon, bg = e.tile,
                divider = i > 0, chevron = true,
            ) { onPick(e) }
        }
    }
}

/** The ⋮ menu of the account: edit, photo, log out; [withSettings] adds the way to Settings
 *  where the menu is opened outside them. */
internal fun accountMenu(
    vm: AppViewModel,
    open: (String) -> Unit,
    pickAvatar: () -> Unit,
    askRemove: () -> Unit,
    askLogout: () -> Unit,
    withSettings: Boolean,
): List<MenuItem> = buildList {
    add(MenuItem(TgIcons.edit, L.t("ویرایش حساب", "Edit account")) { open("account") })
    add(MenuItem(TgIcons.photoCameraFill, L.t("گذاشتن عکس", "Set photo")) { pickAvatar() })
    if (vm.avatarPath != null) add(MenuItem(TgIcons.delete, L.t("حذف عکس", "Remove photo"), danger = true) { askRemove() })
    if (withSettings) add(MenuItem(TgIcons.settings, L.t("تنظیمات", "Settings")) { goSettings(vm) })
    add(MenuItem(TgIcons.logout, L.t("خروج از حساب", "Log out"), danger = true) { askLogout() })
}
