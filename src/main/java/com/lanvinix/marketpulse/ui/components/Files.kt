/*
 * Renders a rounded card that lists attached files, with open, save and delete actions on each
 * row. AttachedFilesSection holds the only local state: the path of the file whose delete
 * confirmation is open. It passes each FileRow a confirming flag, plus callbacks that toggle or
 * clear that path. FileRow reads fetch and delete progress from the view model and the per-path
 * save state from DocSave, and shows either SaveButton or a plain open square. SaveButton maps the
 * save state to a pill label and, on tap, cancels, opens or starts a save, choosing between a
 * direct save and the system create-document dialog by Android version.
 */
package com.lanvinix.marketpulse.ui.components

import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.lanvinix.marketpulse.net.AttachedFile
import com.lanvinix.marketpulse.net.DocSave
import com.lanvinix.marketpulse.ui.AppViewModel
import com.lanvinix.marketpulse.ui.theme.LocalAccent
import com.lanvinix.marketpulse.ui.theme.Pal
import com.lanvinix.marketpulse.ui.theme.T
import com.lanvinix.marketpulse.ui.theme.vz
import com.lanvinix.marketpulse.util.Fa
import com.lanvinix.marketpulse.v6.L
import com.lanvinix.marketpulse.v6.TgIcon
import com.lanvinix.marketpulse.v6.TgIcons
import com.lanvinix.marketpulse.v6.docs.LocalProtectedFiles
import com.lanvinix.marketpulse.v6.docs.ProtectedDocs

/**
 * «فایل‌های پیوست» در یک کارت گرد؛ برای هر فایل یک ردیف. حذف فقط برای ناشر و وقتی
 * canDelete روشن است، و پیش از آن یک تأیید می‌خواهد.
 */
@Composable
fun AttachedFilesSection(
    vm: AppViewModel,
    files: List<AttachedFile>,
    ownerType: String? = null,
    ownerId: String? = null,
    canDelete: Boolean = ownerType != null || ownerId != null,
    showAttach: Boolean = false,
    modifier: Modifier = Modifier,
) {
    // An empty list draws nothing at all, not even the header or the card frame.
    if (files.isEmpty()) return
    // Keyed on ownerType and ownerId, so switching to another owner drops any half-open
    // confirmation back to null. It stores a path rather than a row index, so the confirmation
    // stays with the same file if the list reorders.
    var pending by remember(ownerType, ownerId) { mutableStateOf<String?>(null) }
    Column(
        modifier.fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(Pal.inner)
            .border(1.dp, Pal.borderSoft, RoundedCornerShape(14.dp))
            .padding(horizontal = 12.dp, vertical = 10.dp),
    ) {
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The attach mode adds the leading icon and also raises the title size from 11.5 to
            // 13.0.
            if (showAttach) {
                TgIcon(TgIcons.attachFile, Pal.body, 18.dp)
                Spacer(Modifier.width(6.dp))
            }
            T(
                L.t("فایل‌های پیوست", "Attached files"),
                vz(if (showAttach) 13.0 else 11.5, FontWeight.Bold, color = Pal.body),
                Modifier.weight(1f),
                maxLines = 1,
            )
            // On the English side the noun follows the count: exactly 1 gives "file", and 0, 2 or
            // more give "files".
            T(
                Fa.d(files.size) + " " +
                    L.t("فایل", if (files.size == 1) "file" else "files"),
                vz(10.0, color = Pal.muted2), maxLines = 1,
            )
        }
        // The spacer comes before every row, including the first, so it also separates the header
        // from the first tile.
        files.forEach { f ->
            Spacer(Modifier.height(8.dp))
            val confirming = pending == f.path
            // onRequestDelete toggles the confirmation. Tapping delete on the row that is already
            // confirming closes it. Tapping delete on another row moves the confirmation there.
            FileRow(
                vm, f, ownerType, ownerId, canDelete, showAttach, confirming,
                onRequestDelete = { pending = if (pending == f.path) null else f.path },
                onCancel = { pending = null },
            )
        }
    }
}

/**
 * Draws one file tile. busy, deleting and the save state are all matched on f.path, so only the
 * row whose path equals the in-progress path shows progress or dimming.
 */
@Composable
private fun FileRow(
    model: AppViewModel,
    f: AttachedFile,
    ownerType: String?,
    ownerId: String?,
    canDelete: Boolean,
    showAttach: Boolean,
    confirming: Boolean,
    onRequestDelete: () -> Unit,
    onCancel: () -> Unit,
) {
    // The view model tracks a single fetch path and a single delete path, so at most one path can
    // be busy and one deleting at a time.
    val busy = model.docBusyPath == f.path
    val deleting = model.fileDeletingPath == f.path
    val blocked = LocalProtectedFiles.current
    // protectedBlock only changes the status text. Saving is hidden by canSave whenever protected
    // mode is on, whether or not the name is viewable.
    val protectedBlock = blocked && !ProtectedDocs.viewable(f.name)
    // روی گوشیهای محافظت‌شده «ذخیره/دانلود» اصلاً روی سطر ساخته نمیشود — نه فقط غیرفعال.
    val canSave = showAttach && !blocked
    // حالتِ ذخیره فقط وقتی ذخیره‌کردن ممکن است از DocSave خوانده می‌شود.
    val doc = if (canSave) DocSave.states[f.path] else null
    // The whole tile drops to half opacity while this file is being deleted.
    Column(
        Modifier.fillMaxWidth()
            .alpha(if (deleting) 0.5f else 1f)
            .clip(RoundedCornerShape(10.dp))
            .background(Pal.tile)
            .padding(horizontal = 10.dp, vertical = 9.dp),
    ) {
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(9.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            ExtBadge(f.ext)
            // Tapping the name area opens the document unless a delete is running, and passes the
            // protected-mode flag along.
            Column(
                Modifier.weight(1f)
                    .tap(!deleting) { model.openDoc(f, blocked) },
            ) {
                T(f.name,
                    vz(12.0, FontWeight.SemiBold, color = Pal.text), maxLines = 1,
                    overflow = TextOverflow.Ellipsis)
                Spacer(Modifier.height(3.dp))
                // Branches are checked in order: fetch progress, save progress, the saved state,
                // the protected hint, then type and size. A negative percent means there is no
                // known percentage, so the text shows without a number; for example, docPercent 40
                // adds the 40 percent figure. doc is null unless canSave, so the DocSave branches
                // only apply in attach mode without protection.
                val line = when {
                    busy && model.docPercent >= 0 -> L.t("در حال دریافت… ", "Getting… ") + Fa.pct(model.docPercent)
                    busy -> L.t("در حال دریافت…", "Getting…")
                    doc is DocSave.State.Working && doc.percent >= 0 -> L.t("در حال دانلود… ", "Downloading… ") + Fa.pct(doc.percent)
                    doc is DocSave.State.Working -> L.t("در حال دانلود…", "Downloading…")
                    doc is DocSave.State.Saved && doc.inDownloads -> L.t("در پوشه دانلودها ذخیره شد", "Saved to Downloads")
                    doc is DocSave.State.Saved -> L.t("ذخیره شد", "Saved")
                    protectedBlock -> ProtectedDocs.blockedHint()
                    canSave -> typeAndSize(f)
                    f.sizeBytes > 0 -> Fa.bytes(f.sizeBytes) + " • " + L.t("دانلود", "Download")
                    else -> L.t("دانلود", "Download")
                }
                // Only a finished save turns the status green; every other state stays muted.
                T(line, vz(9.5,
                    color = if (doc is DocSave.State.Saved) Pal.green else Pal.muted2),
                    maxLines = 1)
            }
            // A row gets either the save pill or the open square, never both. The pill is disabled
            // during a fetch or a delete.
            if (canSave) {
                SaveButton(model, f, doc, enabled = !deleting && !busy)
            } else {
                // The first argument and the tint switch with busy. The click calls openDoc with
                // the same arguments in both cases.
                ActionSquare(
                    // دکمهٔ جداگانهٔ باز/دریافت فقط وقتی «ذخیره/دانلود» نیست.
                    if (busy) Ic.close else Ic.inbox,
                    if (busy) Pal.muted2 else Pal.body,
                    enabled = !deleting,
                ) { model.openDoc(f, blocked) }
            }
            // The delete square appears only for publishers when canDelete is set, and turns red
            // while its confirmation is open.
            if (model.isPublisher && canDelete) {
                ActionSquare(
                    Ic.delete,
                    if (confirming) Pal.red else Pal.muted3,
                    enabled = !deleting,
                    onClick = onRequestDelete,
                )
            }
        }
        // The bar shows only while a save is Working. A percent of 0 or more gives a determinate
        // bar (40 becomes 0.4). A negative percent gives an indeterminate one.
        if (doc is DocSave.State.Working) {
            Spacer(Modifier.height(8.dp))
            val a = LocalAccent.current
            if (doc.percent >= 0) {
                LinearProgressIndicator(
                    progress = { doc.percent / 100f },
                    modifier = Modifier.fillMaxWidth().height(3.dp).clip(RoundedCornerShape(2.dp)),
                    color = a, trackColor = Pal.borderSoft,
                )
            } else {
                LinearProgressIndicator(
                    modifier = Modifier.fillMaxWidth().height(3.dp).clip(RoundedCornerShape(2.dp)),
                    color = a, trackColor = Pal.borderSoft,
                )
            }
        }
        // تأییدِ حذف
        if (confirming && model.isPublisher && canDelete) {
            // The confirmation repeats the publisher and canDelete checks, so it disappears
            // together with the delete square if either turns false while a path is pending.
            Spacer(Modifier.height(9.dp))
            T(
                L.t("این فایل حذف شود؟", "Remove this file?"),
                vz(11.0, FontWeight.SemiBold, color = Pal.redSoft),
            )
            Spacer(Modifier.height(8.dp))
            Row(
                Modifier,
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // The click clears the pending path first and then asks the model to remove the
                // file. After that, the row's dimming comes from fileDeletingPath, not from this
                // block.
                SmallButton(
                    L.t(
                        if (deleting) "در حال حذف…" else "حذف",
                        if (deleting) "Removing…" else "Remove",
                    ),
                    Pal.red, Pal.redBgWeak, Pal.borderRed,
                    enabled = !deleting,
                    modifier = Modifier.weight(1f),
                ) {
                    onCancel()
                    model.removeAttachedFile(ownerType, ownerId, f)
                }
                SmallButton(
                    L.t("انصراف", "Cancel"),
                    Pal.body, Pal.input, Pal.borderInput,
                    enabled = !deleting,
                    modifier = Modifier.weight(1f),
                    onClick = onCancel,
                )
            }
        }
    }
}

/** «PDF · 2.4 KB» — نوع و حجم فایل. */
private fun typeAndSize(f: AttachedFile): String {
    // The extension is uppercased ("pdf" becomes "PDF"). A blank extension falls back to a generic
    // file word.
    val type = f.ext.uppercase().ifBlank { L.t("فایل", "File") }
    // A size of 0 or less leaves out the size part, giving just the type. Otherwise the result is
    // the type, a middle dot, and the formatted size.
    return if (f.sizeBytes > 0) "$type · ${Fa.bytes(f.sizeBytes)}" else type
}

/**
 * قرص «دانلود / لغو / باز کردن» بر پایهٔ حالتِ فایل در [DocSave].
 */
@Composable
private fun SaveButton(model: AppViewModel, f: AttachedFile, doc: DocSave.State?, enabled: Boolean) {
    // The context is captured during composition and later handed to DocSave for starting and
    // opening saves.
    val ctx = LocalContext.current
    val accent = LocalAccent.current
    // Adapts showToast to a two-argument callback. DocSave and the error paths below report
    // messages through it, passing the boolean straight through as showToast's second argument.
    val post: (String, Boolean) -> Unit = { m, long -> model.showToast(m, long) }
    // پنجرهٔ ذخیرهٔ سیستم فقط زیر اندروید ۱۰ به کار می‌رود.
    val picked = rememberLauncherForActivityResult(
        ActivityResultContracts.CreateDocument(
            DocSave.mimeOf(f.name),
        ),
    ) { uri -> if (uri != null) DocSave.start(ctx, f, uri, post) }
    // نماد و متنِ قرص بر اساس حالتِ فایل — منطق فقط دستوراتِ DocSave را صدا میزند.
    val (tgIcon, labelFa, tappable) = when (doc) {
        is DocSave.State.Working -> Triple(TgIcons.close, "لغو", false)  // حین گرفتن: فقط لغو
        is DocSave.State.Saved   -> Triple(TgIcons.description, "باز کردن", false)
        else                     -> Triple(TgIcons.download, "دانلود", true)
    }
    // Mirrors the three branches of the Triple above. Any new DocSave state must be added to both
    // when expressions to keep the two labels matched.
    val labelEn = when (doc) {
        is DocSave.State.Working -> "Cancel"
        is DocSave.State.Saved   -> "Open"
        else                     -> "Download"
    }
    // Only the idle Download state is filled with the accent colour. The Working and Saved states
    // are drawn soft but still respond to taps while enabled.
    PillButton(tgIcon, L.t(labelFa, labelEn), active = tappable, color = accent,
        enabled = enabled) {
        // The current save state decides the action: Working cancels by path, Saved tries to open
        // the saved file, and anything else starts a save.
        when (doc) {
            is DocSave.State.Working -> DocSave.cancel(f.path)
            is DocSave.State.Saved -> if (!DocSave.open(ctx, doc)) {
                // DocSave.open returned false, so the user is told the file could not be opened
                // and that it sits in Downloads.
                post(L.t(
                    "برنامه‌ای برای باز کردن این فایل روی گوشی نیست؛ فایل در پوشه دانلودها هست.",
                    "No app on this phone opens this file; it is in your Downloads folder."), false)
            }
            else -> {
                // از اندروید ۱۰ بدون پنجره ذخیره می‌شود؛ زیر آن پنجرهٔ ذخیرهٔ سیستم باز می‌شود.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    // On API 29 and above the save starts with no chosen location.
                    DocSave.start(ctx, f) { m, long -> post(m, long) }
                } else {
                    // Below API 29 the create-document dialog opens with the file name as the
                    // suggested title. Its result callback starts the save with the chosen URI,
                    // and a dismissed dialog (null URI) does nothing. Any exception thrown by
                    // launch becomes a short message instead of a crash.
                    runCatching { picked.launch(f.name) }.onFailure {
                        post(L.t(
                            "برگه ذخیره فایل روی این گوشی باز نشد",
                            "Could not open the save dialog on this phone"), false)
                    }
                }
            }
        }
    }
}

/** قرص گرد — فعال = پر رنگ، غیرفعال = نرم. */
@Composable
private fun PillButton(icon: ImageVector, label: String, active: Boolean, color: Color, enabled: Boolean, onClick: () -> Unit) {
    // Text and icon are white on the filled accent background and use the body colour on the soft
    // one.
    val ink = if (active) Color.White else Pal.body
    Row(
        Modifier.heightIn(min = 34.dp)
            .clip(RoundedCornerShape(17.dp))
            .background(if (active) color else Pal.chipOffBg)
            .tap(enabled, onClick)
            .alpha(if (enabled) 1f else 0.5f)
            .padding(start = 10.dp, top = 6.dp, end = 12.dp, bottom = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        TgIcon(icon, ink, 17.dp)
        Spacer(Modifier.width(5.dp))
        T(label, vz(11.5, FontWeight.Bold, color = ink), maxLines = 1)
    }
}

/**
 * قابِ پسوند (PDF/ZIP/CSV…)؛ برای پسوندِ خالی چیزی نمی‌کشد.
 */
@Composable
private fun ExtBadge(ext: String) {
    // A blank extension draws no badge, so the name column becomes the first item in the row.
    if (ext.isBlank()) return
    Box(
        Modifier.widthIn(min = 38.dp)
            .clip(RoundedCornerShape(10.dp))
            .background(Pal.chipOffBg)
            .border(1.dp, Pal.borderSoft, RoundedCornerShape(10.dp))
            .padding(horizontal = 7.dp, vertical = 5.dp),
        contentAlignment = Alignment.Center,
    ) { T(ext.uppercase(), vz(9.5, FontWeight.Bold, color = Pal.muted), maxLines = 1) }
}

/** دکمهٔ مربعی گرد کنار ردیفِ فایل. */
@Composable
private fun ActionSquare(icon: Int, tint: Color, enabled: Boolean, onClick: () -> Unit) {
    // A fixed 30dp square. Unlike PillButton it applies no alpha, so when disabled it looks the
    // same and only the tap is turned off.
    Box(
        Modifier.size(30.dp).clip(RoundedCornerShape(10.dp))
            .background(Pal.chipOffBg)
            .tap(enabled, onClick),
        contentAlignment = Alignment.Center,
    ) { Icon(icon, size = 15.dp, tint = tint) }
}

/** دکمهٔ متنی کوچک با نوار رنگی (حذف / انصراف). */
@Composable
private fun SmallButton(
    text: String, textColor: Color, bg: Color, border: Color,
    enabled: Boolean, modifier: Modifier = Modifier, onClick: () -> Unit,
) {
    // Width comes from the caller's modifier; the confirmation row gives both buttons weight 1f,
    // so they share the row equally. Only vertical padding is added here.
    Box(
        modifier.clip(RoundedCornerShape(10.dp))
            .background(bg)
            .border(1.dp, border, RoundedCornerShape(10.dp))
            .tap(enabled, onClick)
            .padding(vertical = 9.dp),
        contentAlignment = Alignment.Center,
    ) {
        T(text, vz(11.5, FontWeight.Bold, color = textColor), maxLines = 1)
    }
}
