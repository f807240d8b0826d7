/*
 * Lays out the data settings page as a summary card, an explanatory note, a "By type" header, a
 * card of per-type cache rows and a closing note. The same useState and busyState objects go to
 * both DataPageContent and DataPageCardItems, so both cards read one shared usage value and busy
 * flag. askAllState reaches only the summary content, while scope, ctx and vm reach only the
 * per-type rows.
 */
package com.lanvinix.marketpulse.v6.settings

import android.content.Context
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import com.lanvinix.marketpulse.ui.AppViewModel
import com.lanvinix.marketpulse.v6.GroupCard
import com.lanvinix.marketpulse.v6.GroupHeader
import com.lanvinix.marketpulse.v6.GroupNote
import com.lanvinix.marketpulse.v6.tr
import kotlinx.coroutines.CoroutineScope

/**
 * total and accent are passed unchanged to DataPageContent.
 */
internal class DataPageFrame(private val total: Long,
                             private val accent: Color,
                             private val useState: MutableState<CacheUse?>,
                             private val busyState: MutableState<Boolean>,
                             private val askAllState: MutableState<Boolean>,
                             private val scope: CoroutineScope,
                             private val ctx: Context,
                             private val vm: AppViewModel) {
    @Composable operator fun invoke(pageFrame: ColumnScope) {
        GroupCard {
            // A new DataPageContent is built on every recomposition of this card, and with makes
            // it the receiver for the Content call.
            with(DataPageContent(total = total, accent = accent, useState = useState, busyState = busyState, askAllState = askAllState)) { Content() }
        }
        GroupNote(tr("پیام‌ها پاک نمی‌شوند؛ فقط فایل‌هایی که روی همین گوشی ذخیره شده‌اند. هر فایل هر وقت لازم شد دوباره دانلود می‌شود.",
            "Messages are not deleted, only files saved on this phone. Each file downloads again whenever it is needed."))
        GroupHeader(tr("به تفکیک نوع", "By type"))
        GroupCard {
            // The card's own ColumnScope is passed as the argument, so the rows compose inside
            // this GroupCard.
            DataPageCardItems(scope = scope, ctx = ctx, vm = vm, useState = useState, busyState = busyState).invoke(this)
        }
        // The 2 GB and 1 GB figures here are display text only; nothing in this method enforces
        // them.
        GroupNote(tr("ویدیو و ویس رمزنگاری‌شده روی گوشی می‌مانند تا بی‌اینترنت هم پخش شوند؛ فقط همین اپ بازشان می‌کند. " +
            "اگر از ۲ گیگابایت بیشتر شوند یا جای خالی گوشی از ۱ گیگابایت کمتر شود، قدیمی‌ترین‌ها خودکار پاک می‌شوند. " +
            "عکس‌ها و فایل‌ها هم خودکار هرس می‌شوند.",
            "Videos and voices stay on the phone encrypted, so they play without internet; only this app can open them. " +
                "If they pass 2 GB, or the phone has less than 1 GB free, the oldest are removed automatically. " +
                "Photos and files are trimmed automatically too."))
    }
}
