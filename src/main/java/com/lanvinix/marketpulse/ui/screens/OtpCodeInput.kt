package com.lanvinix.marketpulse.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import com.lanvinix.marketpulse.ui.theme.LocalAccent
import com.lanvinix.marketpulse.ui.theme.Pal
import com.lanvinix.marketpulse.ui.theme.T
import com.lanvinix.marketpulse.ui.theme.ltr
import com.lanvinix.marketpulse.ui.theme.vz

/** A code the server can check: exactly five digits. */
fun checkOtp(code: String): Boolean = code.length == 5 && code.all { it in '0'..'9' }

/** The five-digit SMS code field of the off-switch dialogs, inside [SmsOffCodeInputBox]. */
@Composable
fun SmsOffCodeInput(value: String, onChange: (String) -> Unit, enabled: Boolean, accent: Color) {
    val style = ltr(vz(16.0, FontWeight.ExtraBold)).copy(textAlign = TextAlign.Center)
    BasicTextField(
        value = value,
        onValueChange = onChange,
        enabled = enabled,
        singleLine = true,
        textStyle = style,
        cursorBrush = SolidColor(accent),
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
        modifier = Modifier.fillMaxWidth(),
        decorationBox = { inner -> SmsOffCodeInputBox(value, style, inner) },
    )
}

/** The terms code field; its outline turns red while [isError]. */
@Composable
fun OtpCodeInput(value: String, onChange: (String) -> Unit, isError: Boolean) {
    val style = ltr(vz(20.0, FontWeight.Bold)).copy(textAlign = TextAlign.Center)
    val border = if (isError) Pal.borderRed else Pal.borderInput
    BasicTextField(
        value = value,
        onValueChange = onChange,
        singleLine = true,
        textStyle = style,
        cursorBrush = SolidColor(LocalAccent.current),
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
        modifier = Modifier.fillMaxWidth(),
        decorationBox = { inner ->
            Box(
                Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(14.dp))
                    .background(Pal.input)
                    .border(1.dp, border, RoundedCornerShape(14.dp))
                    .padding(horizontal = 14.dp, vertical = 15.dp),
                contentAlignment = Alignment.Center,
            ) {
                if (value.isEmpty()) T("- - - - -", style.copy(color = Pal.muted3, fontWeight = FontWeight.Normal))
                inner()
            }
        },
    )
}
