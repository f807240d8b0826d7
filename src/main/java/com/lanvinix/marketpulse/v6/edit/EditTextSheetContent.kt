package com.lanvinix.marketpulse.v6.edit

import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import com.lanvinix.marketpulse.ui.theme.T
import com.lanvinix.marketpulse.v6.TgC
import com.lanvinix.marketpulse.v6.tg
import com.lanvinix.marketpulse.v6.tr

// قاب فیلد متن برگهٔ ویرایش: وقتی متن خالی است، جای‌نگهدار (کپشن یا متن پیام)
// زیر فیلد ورودی نشان داده می‌شود.
internal class EditTextSheetContent(
    private val state: RichTextState,
    private val allowEmpty: Boolean,
) {
    @Composable
    operator fun invoke(inner: @Composable () -> Unit) {
        // Both children get the same minimum size. The field is drawn last, on top of the
        // placeholder.
        Box(contentAlignment = Alignment.TopStart, propagateMinConstraints = true) {
            // The label depends on allowEmpty. It is only visible while the text is empty.
            if (state.text.isEmpty()) {
                T(
                    if (allowEmpty) tr("کپشن (اختیاری)", "Caption (optional)") else tr("متن پیام", "Message text"),
                    tg(16f, color = TgC.text3, lineHeight = 24f),
                    maxLines = 1,
                )
            }
            inner()
        }
    }
}
