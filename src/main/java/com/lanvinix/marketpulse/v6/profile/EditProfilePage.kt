/*
 * The account editing page and its helpers. AccountStore is refreshed on entry, and its profile
 * and extended data are adopted into a remembered ProfileForm that the blocks edit directly.
 * Gender, country and language are kept as the Persian first items of the option lists and shown
 * through labelOf in the current language. Birth dates are typed in the Persian calendar, checked
 * by checkBirth and stored as Gregorian "yyyy-MM-dd". Save takes a snapshot of the form and runs
 * saveEditedProfile in a coroutine with the saving, closeNow and saveError states; a closeNow set
 * to true pops the page.
 */
package com.lanvinix.marketpulse.v6.profile

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Cake
import androidx.compose.material.icons.outlined.Email
import androidx.compose.material.icons.outlined.OpenInNew
import androidx.compose.material.icons.outlined.Phone
import androidx.compose.material.icons.outlined.Public
import androidx.compose.material.icons.outlined.Translate
import androidx.compose.material.icons.outlined.Wc
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.lanvinix.marketpulse.net.Session
import com.lanvinix.marketpulse.ui.AppViewModel
import com.lanvinix.marketpulse.ui.theme.LocalAccent
import com.lanvinix.marketpulse.ui.theme.Pal
import com.lanvinix.marketpulse.ui.theme.T
import com.lanvinix.marketpulse.ui.theme.ltr
import com.lanvinix.marketpulse.util.Jalali
import com.lanvinix.marketpulse.v6.Avatar
import com.lanvinix.marketpulse.v6.GroupCard
import com.lanvinix.marketpulse.v6.GroupNote
import com.lanvinix.marketpulse.v6.L
import com.lanvinix.marketpulse.v6.LocalNav
import com.lanvinix.marketpulse.v6.TgC
import com.lanvinix.marketpulse.v6.TgIcons
import com.lanvinix.marketpulse.v6.VSpace
import com.lanvinix.marketpulse.v6.latinDigits
import com.lanvinix.marketpulse.v6.press
import com.lanvinix.marketpulse.v6.settings.KitRow
import com.lanvinix.marketpulse.v6.settings.PageFrame
import com.lanvinix.marketpulse.v6.settings.PillButton
import com.lanvinix.marketpulse.v6.settings.RadioMark
import com.lanvinix.marketpulse.v6.settings.RemovePhotoDialog
import com.lanvinix.marketpulse.v6.settings.Rule
import com.lanvinix.marketpulse.v6.settings.SiteLinks
import com.lanvinix.marketpulse.v6.settings.TgDialogContent
import com.lanvinix.marketpulse.v6.settings.TgTextField
import com.lanvinix.marketpulse.v6.settings.Tiles
import com.lanvinix.marketpulse.v6.settings.openUrl
import com.lanvinix.marketpulse.v6.tg
import com.lanvinix.marketpulse.v6.tr
import kotlinx.coroutines.launch
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/** The choices of the personal rows, stored as written here (Persian), shown in either language. */
private val GENDERS = listOf("مرد" to "Male", "زن" to "Female")
/**
 * Each pair is the stored value, then its English label; "سایر" is the entry for a country not
 * listed.
 */
private val COUNTRIES = listOf(
    "ایران" to "Iran", "افغانستان" to "Afghanistan", "تاجیکستان" to "Tajikistan", "ترکیه" to "Turkey",
    "امارات" to "UAE", "آلمان" to "Germany", "انگلستان" to "United Kingdom", "کانادا" to "Canada",
    "آمریکا" to "United States", "سایر" to "Other",
)
/**
 * The stored language is the first item of each pair, so the Persian word is what gets saved.
 */
private val LANGUAGES = listOf(
    "فارسی" to "Persian", "انگلیسی" to "English", "ترکی" to "Turkish", "کردی" to "Kurdish", "عربی" to "Arabic",
)

/** A stored value in the current language; a value not in [options] is shown as stored. */
private fun labelOf(options: List<Pair<String, String>>, value: String): String =
    options.firstOrNull { it.first == value }?.let { L.t(it.first, it.second) } ?: value

/** The gender row's value; blank reads "not set", or "not saying" in the picker ([choosing]). */
internal fun genderLabel(gender: String, choosing: Boolean): String =
    if (gender.isBlank()) (if (choosing) L.t("ترجیح می‌دهم نگویم", "Prefer not to say") else L.t("ثبت نشده", "Not set"))
    else labelOf(GENDERS, gender)

/**
 * A stored country outside COUNTRIES, for example one written elsewhere, is shown as is instead of
 * being dropped.
 */
internal fun countryLabel(country: String): String = labelOf(COUNTRIES, country)

/**
 * Like countryLabel, an unknown language falls through to the stored text.
 */
internal fun languageLabel(language: String): String = labelOf(LANGUAGES, language)

/** "5 فروردین 1370" for a stored "1991-03-25"; null when there is no date. */
internal fun birthLabel(birth: String?): String? = Jalali.full(birth).ifEmpty { null }

/**
 * Checks a Jalali birth date typed as year, month and day: incomplete until all three are filled,
 * bad when the date doesn't exist or is in the future, else the Gregorian "yyyy-MM-dd" the server
 * keeps and the label to show.
 */
internal fun checkBirth(year: String, month: String, day: String): DateCheck {
    // Each box goes through latinDigits before toIntOrNull, so a box that is empty or not a number
    // gives null.
    val y = latinDigits(year).toIntOrNull()
    val m = latinDigits(month).toIntOrNull()
    val d = latinDigits(day).toIntOrNull()
    // The year's raw length is checked, so a partly typed "137" stays Incomplete instead of being
    // checked as year 137; "1370", "1", "5" goes on.
    if (y == null || m == null || d == null || year.length < 4) return DateCheck.Incomplete
    // A null from jalaliToEpochMs is reported as a date that doesn't exist in the Persian
    // calendar.
    val ms = Jalali.jalaliToEpochMs(y, m, d)
        ?: return DateCheck.Bad(L.t("این تاریخ در تقویم شمسی وجود ندارد.", "This date doesn't exist in the Persian calendar."))
    // Compared with the device clock, so today's date passes, because its midnight is already
    // past.
    if (ms > System.currentTimeMillis()) return DateCheck.Bad(L.t("تاریخ تولد نمی‌تواند در آینده باشد.", "A birth date can't be in the future."))
    // ms is midnight in Tehran, so the Gregorian day is read in that zone.
    val cal = Calendar.getInstance(TimeZone.getTimeZone("GMT+03:30"), Locale.US).apply { timeInMillis = ms }
    // Calendar.MONTH counts from zero, hence the +1, and Locale.US keeps the digits Latin; the 5
    // فروردین 1370 example comes out as "1991-03-25".
    val gregorian = String.format(Locale.US, "%04d-%02d-%02d", cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1, cal.get(Calendar.DAY_OF_MONTH))
    // The label is built from the same instant, so the text shown matches the date that gets
    // saved.
    return DateCheck.Ok(gregorian, Jalali.full(Date(ms)))
}

/**
 * The account page: photo, name and bio, the personal rows (birth date, gender, country,
 * language), then phone, email and the account type. Save is in the top bar and under the form;
 * a fully saved form closes the page.
 */
@Composable
fun EditProfilePage(vm: AppViewModel) {
    val ctx = LocalContext.current
    // The save path is given the application context, not ctx.
    val app = ctx.applicationContext
    val nav = LocalNav.current
    val accent = LocalAccent.current
    val scope = rememberCoroutineScope()
    // The form lives as long as this composition; edits are kept across recompositions but not
    // once the page leaves.
    val form = remember { ProfileForm() }
    // saving, saveError and closeNow are written by saveEditedProfile and read here to lock Save,
    // show the error and close the page.
    val saving = remember { mutableStateOf(false) }
    val saveError = remember { mutableStateOf<String?>(null) }
    val closeNow = remember { mutableStateOf(false) }
    // The key of the open picker: "birth", "gender", "country", "language" or null for none.
    val pickerState = remember { mutableStateOf<String?>(null) }
    val askRemove = remember { mutableStateOf(false) }
    // GetContent hands back null when the user backs out, and then the avatar is left alone.
    val photoPicker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) vm.setAvatar(uri)
    }
    val pickAvatar: () -> Unit = {
        try {
            photoPicker.launch("image/*")
        } catch (e: Exception) {
            vm.showToast(L.t("برنامه\u200cای برای انتخاب عکس پیدا نشد", "No app found to pick a photo"), false)
        }
    }
    // Keyed on Unit, so the store is refreshed once each time the page enters composition.
    LaunchedEffect(Unit) { AccountStore.refresh(ctx) }
    // The form follows the store; fields the user has edited are kept (ProfileForm.adopt*).
    val profile = AccountStore.profile
    val extended = AccountStore.extended
    // Keyed on the profile object, so a newer copy from the store is adopted again; adopt keeps
    // fields the user already edited.
    LaunchedEffect(profile) { profile?.let { form.adoptProfile(it) } }
    LaunchedEffect(extended) { extended?.let { form.adoptExtended(it) } }
    // Runs when the save sets closeNow; the pop is animated on the page's scope.
    LaunchedEffect(closeNow.value) { if (closeNow.value) nav.popAnimated(scope) }

    // Computed on every recomposition, so the error follows the name as it is typed.
    val nameError = form.nameError()
    // Bio, gender, country and language read from the disk copy (or not at all) aren't saved over
    // the server's.
    val extBlocked = form.ready && (!form.extReady || AccountStore.extendedFromDisk)
    // A dirty form with a valid name still can't save while its extended fields are edited but
    // blocked, such as a changed bio over a disk copy.
    val canSave = form.dirty && nameError == null && !saving.value && !(extBlocked && form.extDirty)
    val save: () -> Unit = {
        if (canSave) {
            saving.value = true
            saveError.value = null
            // The snapshot is taken before launching, so edits made while the request runs are not
            // part of it.
            val snap = form.snapshot()
            val token = Session.token(app)
            scope.launch { saveEditedProfile(snap, app, form, token, vm, saving, closeNow, saveError) }
        }
    }
    PageFrame(
        title = tr("ویرایش حساب", "Edit account"),
        actions = { EditProfilePage9(canSave, save, accent, saving)(this) },
    ) {
        EditProfilePage10(
            vm, pickAvatar, { askRemove.value = true }, form, ctx, nameError, extBlocked, nav,
            pickerState, save, canSave, saving, saveError,
        )(this)
    }
    // Each picker writes straight into its form field and clears pickerState on dismiss.
    when (val k = pickerState.value) {
        "birth" -> BirthDateDialog(form.birth, { form.birth = it }) { pickerState.value = null }
        "gender" -> OptionDialog(tr("جنسیت", "Gender"), GENDERS.map { it.first } + "", form.gender, { genderLabel(it, true) },
            { form.gender = it }) { pickerState.value = null }
        "country" -> OptionDialog(tr("کشور", "Country"), COUNTRIES.map { it.first }, form.country, ::countryLabel,
            { form.country = it }) { pickerState.value = null }
        "language" -> OptionDialog(tr("زبان", "Language"), LANGUAGES.map { it.first }, form.language, ::languageLabel,
            { form.language = it }) { pickerState.value = null }
        else -> if (k != null) pickerState.value = null
    }
    if (askRemove.value) RemovePhotoDialog(vm) { askRemove.value = false }
}

/** The photo, with the way to change it and, when one is set, to remove it. */
@Composable
internal fun PhotoBlock(vm: AppViewModel, pickAvatar: () -> Unit, askRemove: () -> Unit) {
    val name = displayNameOf(vm)
    Column(Modifier.fillMaxWidth().padding(vertical = 12.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        // Tapping the photo opens the picker, the same as the "Choose photo" button.
        Box(Modifier.size(96.dp).press(onClick = pickAvatar), contentAlignment = Alignment.Center) {
            Avatar(meAvatar(vm, name), 96.dp)
            // The spinner is drawn over the avatar while an upload or removal is running.
            if (vm.avatarBusy) CircularProgressIndicator(Modifier.size(32.dp), color = Pal.text, strokeWidth = 2.dp)
        }
        VSpace(10.dp)
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            PillButton(tr("انتخاب عکس", "Choose photo"), enabled = !vm.avatarBusy, onClick = pickAvatar)
            // Remove is offered only when a photo path is set, and both buttons are disabled while
            // a change runs.
            if (vm.avatarPath != null) PillButton(tr("حذف عکس", "Remove photo"), enabled = !vm.avatarBusy, onClick = askRemove)
        }
    }
}

/** Stands in for the form while the profile loads, or after it failed with a retry. */
@Composable
internal fun LoadState(onRetry: () -> Unit) {
    GroupCard {
        // The spinner shows while loading, and also when nothing has failed, so only a recorded
        // error brings up the retry row.
        if (AccountStore.loading || AccountStore.error == null) {
            Row(Modifier.fillMaxWidth().padding(16.dp), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
                CircularProgressIndicator(Modifier.size(20.dp), color = LocalAccent.current, strokeWidth = 2.dp)
                T(tr("در حال دریافت اطلاعات حساب…", "Loading your account…"), tg(15f, color = TgC.text2))
            }
        } else {
            KitRow(
                tr("اطلاعات حساب دریافت نشد", "Your account didn't load"),
                sub = AccountStore.error,
                trailing = { EditProfileRetryButton(onRetry) },
            )
        }
    }
}

/** Name and "about me", each in its own field; the name's error shows under it. */
@Composable
internal fun NameAndBio(form: ProfileForm, nameError: String?) {
    GroupCard {
        TgTextField(form.name, { form.name = it }, placeholder = tr("نام و نام خانوادگی", "Full name"))
        Rule()
        // The bio stays disabled until the extended data is ready, so it can't be typed over a
        // value that hasn't arrived.
        TgTextField(
            form.bio, { form.bio = it }, placeholder = tr("درباره من", "About me"),
            singleLine = false, enabled = form.extReady,
        )
    }
    // The error sits under the card, indented like the group notes.
    if (nameError != null) {
        T(nameError, tg(13.5f, color = Pal.red, lineHeight = 21f), Modifier.padding(start = 28.dp, top = 8.dp, end = 28.dp))
    }
    GroupNote(tr("نام شما در پیام‌ها و پشتیبانی دیده می‌شود.", "Your name shows in messages and support."))
}

/** Birth date, gender, country and language; each row opens its picker through [onPick]. */
@Composable
internal fun PersonalCard(form: ProfileForm, onRetry: () -> Unit, onPick: (String) -> Unit) {
    GroupCard(Modifier.padding(top = 14.dp)) {
        // The birth row is always shown, while the other three rows need extended data.
        KitRow(tr("تاریخ تولد", "Birth date"), icon = Icons.Outlined.Cake, bg = Tiles.Account,
            trailing = { PersonalBirthRow(form) }) { onPick("birth") }
        if (form.extReady) {
            KitRow(tr("جنسیت", "Gender"), icon = Icons.Outlined.Wc, bg = Tiles.Lang, divider = true,
                trailing = { PersonalGenderRow(form) }) { onPick("gender") }
            KitRow(tr("کشور", "Country"), icon = Icons.Outlined.Public, bg = Tiles.Security, divider = true,
                trailing = { PersonalCountryRow(form) }) { onPick("country") }
            KitRow(tr("زبان", "Language"), icon = Icons.Outlined.Translate, bg = Tiles.Look, divider = true,
                trailing = { PersonalLanguageRow(form) }) { onPick("language") }
        } else if (!AccountStore.loading) {
            KitRow(tr("جنسیت، کشور و زبان", "Gender, country and language"), sub = tr("دریافت نشد", "Didn't load"),
                divider = true, trailing = { EditProfileRetryButton(onRetry) })
        }
    }
}

/** A grey note that can be tapped. */
@Composable
internal fun KitRowNote(text: String, onClick: () -> Unit) {
    // The padding comes after press, so the whole padded area takes the tap.
    T(text, tg(13f, color = TgC.text2, lineHeight = 21f),
        Modifier.fillMaxWidth().press(onClick = onClick).padding(start = 28.dp, top = 8.dp, end = 28.dp, bottom = 4.dp))
}

/** The login number; a tap opens the change-number page. */
@Composable
internal fun PhoneCard(vm: AppViewModel, onClick: () -> Unit) {
    val ctx = LocalContext.current
    GroupCard(Modifier.padding(top = 14.dp)) {
        // prettyPhone gives null when there is no number, shown as "Not set".
        KitRow(
            prettyPhone(phoneOf(vm, ctx)) ?: tr("ثبت نشده", "Not set"),
            sub = tr("شماره موبایل · برای تغییر بزنید", "Mobile number · tap to change"),
            icon = Icons.Outlined.Phone, bg = Tiles.Account, chevron = true, onClick = onClick,
        )
    }
}

/** The email; a tap opens the change-email page. */
@Composable
internal fun EmailCard(onClick: () -> Unit) {
    // An empty result from realEmailOf is shown as "No email yet".
    val email = realEmailOf(AccountStore.profile?.email)
    GroupCard(Modifier.padding(top = 14.dp)) {
        KitRow(
            email.ifEmpty { tr("ایمیل ثبت نشده", "No email yet") },
            sub = tr("ایمیل · برای تغییر بزنید", "Email · tap to change"),
            icon = Icons.Outlined.Email, bg = Tiles.Data, chevron = true, onClick = onClick,
        )
    }
}

/** The account type and the way to the profile page of the website. */
internal fun EditProfileGroupContent(vm: AppViewModel): @Composable ColumnScope.() -> Unit = {
    val ctx = LocalContext.current
    with(EditProfileAccountTypeRow(vm)) { invoke() }
    KitRow(
        tr("حساب کاربری در سایت", "Your account on the website"), icon = Icons.Outlined.OpenInNew, bg = Tiles.Gray,
        divider = true, chevron = true,
    ) { openUrl(ctx, SiteLinks.profile, vm) }
}

/** A digits-only box of at most [max] digits, with its [label] above. */
@Composable
internal fun DateBox(
    value: String,
    onChange: (String) -> Unit,
    label: String,
    max: Int,
    modifier: Modifier = Modifier,
    focus: FocusRequester? = null,
) {
    val accent = LocalAccent.current
    Column(modifier, horizontalAlignment = Alignment.CenterHorizontally) {
        T(label, tg(13f, color = TgC.text2))
        VSpace(4.dp)
        // Any typed text is converted to Latin digits, stripped to digits and cut to max, so
        // "19a845" with max 4 becomes "1984".
        BasicTextField(
            value = value,
            onValueChange = { t -> onChange(latinDigits(t).filter { it.isDigit() }.take(max)) },
            modifier = Modifier.fillMaxWidth()
                .border(1.dp, TgC.sep, RoundedCornerShape(12.dp))
                .background(TgC.input, RoundedCornerShape(12.dp))
                .padding(vertical = 12.dp)
                .then(if (focus != null) Modifier.focusRequester(focus) else Modifier),
            textStyle = tg(18f, FontWeight.Bold).ltr().copy(textAlign = TextAlign.Center),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
            singleLine = true,
            cursorBrush = SolidColor(accent),
        )
    }
}

/** Year, month and day of the Persian calendar; a date that doesn't exist is refused with the
 *  reason, and "remove" clears the saved date. */
@Composable
private fun BirthDateDialog(current: String?, onPick: (String?) -> Unit, onDismiss: () -> Unit) {
    // An existing ISO date is turned back into Persian year, month and day to fill the boxes; no
    // date or one that won't parse leaves them empty.
    val start = current?.let { Jalali.epochOfIso(it) }?.let { Jalali.jalaliAt(it) }
    // Seeded only when the dialog enters composition; later changes to current don't reset what is
    // typed.
    val year = remember { mutableStateOf(start?.first?.toString() ?: "") }
    val month = remember { mutableStateOf(start?.second?.toString() ?: "") }
    val day = remember { mutableStateOf(start?.third?.toString() ?: "") }
    val focus = remember { FocusRequester() }
    // Checked again on every keystroke, so the note under the boxes follows the input.
    val check = checkBirth(year.value, month.value, day.value)
    // Holds the "fill in" message, set only after OK is pressed on an incomplete date.
    val shown: MutableState<String?> = remember { mutableStateOf(null) }
    // Without the platform default width the dialog content sets its own width.
    Dialog(onDismissRequest = onDismiss, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        TgDialogContent(
            title = tr("تاریخ تولد", "Birth date"),
            text = tr("به تقویم شمسی وارد کنید.", "Enter it in the Persian calendar."),
            extra = {
                VSpace(12.dp)
                BirthDateDialogFields(focus, year, month, day)()
                val note = when (check) {
                    is DateCheck.Ok -> check.label
                    is DateCheck.Bad -> check.message
                    // While incomplete, nothing is shown until OK has been pressed once.
                    DateCheck.Incomplete -> shown.value
                }
                if (note != null) {
                    VSpace(8.dp)
                    T(note, tg(14f, color = if (check is DateCheck.Bad) Pal.red else TgC.text2))
                }
                if (current != null) {
                    VSpace(8.dp)
                    T(tr("حذف تاریخ تولد", "Remove birth date"), tg(14.5f, FontWeight.Bold, Pal.red),
                        Modifier.press { onPick(null); onDismiss() }.padding(vertical = 6.dp))
                }
            },
            busy = false,
            accent = LocalAccent.current,
            cancel = tr("انصراف", "Cancel"),
            onDismiss = onDismiss,
            confirm = tr("تایید", "OK"),
            danger = false,
            onConfirm = {
                when (check) {
                    is DateCheck.Ok -> { onPick(check.gregorian); onDismiss() }
                    // A bad date stays in the boxes with its reason under them.
                    is DateCheck.Bad -> Unit
                    // Only an incomplete date gets this note; a complete one shows its label or
                    // reason without OK.
                    DateCheck.Incomplete -> shown.value = L.t("سال، ماه و روز را کامل وارد کنید.", "Fill in the year, month and day.")
                }
            },
        )
    }
}

/** One choice of [options], each shown through [label]; a tap picks it and closes. */
@Composable
private fun OptionDialog(
    title: String,
    options: List<String>,
    selected: String,
    label: (String) -> String,
    onPick: (String) -> Unit,
    onDismiss: () -> Unit,
) {
    // A tap on a row picks and closes at once; the confirm button only closes, leaving the value
    // unchanged.
    Dialog(onDismissRequest = onDismiss, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        TgDialogContent(
            title = title,
            text = null,
            extra = {
                VSpace(8.dp)
                options.forEach { o ->
                    KitRow(label(o), trailing = { RadioMark(o == selected) }) { onPick(o); onDismiss() }
                }
            },
            busy = false,
            accent = LocalAccent.current,
            cancel = tr("انصراف", "Cancel"),
            onDismiss = onDismiss,
            confirm = tr("بستن", "Close"),
            danger = false,
            onConfirm = onDismiss,
        )
    }
}
