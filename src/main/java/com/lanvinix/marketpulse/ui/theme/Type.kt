package com.lanvinix.marketpulse.ui.theme

import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDirection
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.sp
import com.lanvinix.marketpulse.R

/** The bundled Vazirmatn family, one static file per weight; [AppFont]'s default. */
internal val vazirmatnFamily: FontFamily = FontFamily(
    Font(R.font.vazirmatn_light, FontWeight.Light),
    Font(R.font.vazirmatn_regular, FontWeight.Normal),
    Font(R.font.vazirmatn_medium, FontWeight.Medium),
    Font(R.font.vazirmatn_semibold, FontWeight.SemiBold),
    Font(R.font.vazirmatn_bold, FontWeight.Bold),
    Font(R.font.vazirmatn_extrabold, FontWeight.ExtraBold),
    Font(R.font.vazirmatn_black, FontWeight.Black),
)

/** The app text family: whatever [AppFont] holds now (the font picker swaps it). */
val vazir: FontFamily get() = AppFont.family

/** Remote scale × the user's own scale; every size below is multiplied by it. */
private fun scale(): Double = FontScale.value * FontScale.user

/**
 * App text style in the app font. [size] and [lineHeight] are sp before the font scale;
 * [lineHeight] defaults to 1.4 × [size].
 */
fun vz(
    size: Double,
    weight: FontWeight = FontWeight.Normal,
    lineHeight: Double? = null,
    color: Color = Pal.text,
): TextStyle {
    val k = scale()
    return TextStyle(
        color = color,
        fontSize = (size * k).sp,
        fontWeight = weight,
        fontFamily = vazir,
        lineHeight = ((lineHeight ?: (size * 1.4)) * k).sp,
    )
}

/** Monospaced figures (chart axes, counters), scaled like [vz]. */
fun mono(size: Double, color: Color = Pal.text): TextStyle =
    TextStyle(color = color, fontSize = (size * scale()).sp, fontFamily = FontFamily.Monospace)

/** [style] laid out left to right (numbers, codes, Latin text) inside RTL screens. */
fun ltr(style: TextStyle): TextStyle = style.copy(textDirection = TextDirection.Ltr)

/** [ltr] as an extension: `vz(…).ltr()`. */
@JvmName("ltrOf")
fun TextStyle.ltr(): TextStyle = ltr(this)

/** [style] justified on both edges (long legal paragraphs). */
fun justified(style: TextStyle): TextStyle = style.copy(textAlign = TextAlign.Justify)

/** [justified] as an extension. */
@JvmName("justifiedOf")
fun TextStyle.justified(): TextStyle = justified(this)

/** [text] with every `**…**` run set bold and the markers dropped; an unclosed marker stays as is. */
fun boldAnnotated(text: String): AnnotatedString = buildAnnotatedString {
    var i = 0
    while (i < text.length) {
        val open = text.indexOf("**", i)
        val close = if (open < 0) -1 else text.indexOf("**", open + 2)
        if (close < 0) { append(text.substring(i)); break }
        append(text.substring(i, open))
        pushStyle(SpanStyle(fontWeight = FontWeight.Bold))
        append(text.substring(open + 2, close))
        pop()
        i = close + 2
    }
}

/** The app's text. [modifier] null means none. */
@Composable
fun T(
    text: String,
    style: TextStyle,
    modifier: Modifier? = null,
    maxLines: Int = Int.MAX_VALUE,
    overflow: TextOverflow = TextOverflow.Clip,
    onTextLayout: ((TextLayoutResult) -> Unit)? = null,
) = BasicText(text, modifier ?: Modifier, style, onTextLayout, overflow, maxLines = maxLines)

/** [T] for styled (annotated) text. */
@Composable
fun T(
    text: AnnotatedString,
    style: TextStyle,
    modifier: Modifier? = null,
    maxLines: Int = Int.MAX_VALUE,
    overflow: TextOverflow = TextOverflow.Clip,
    onTextLayout: ((TextLayoutResult) -> Unit)? = null,
) = BasicText(text, modifier ?: Modifier, style, onTextLayout, overflow, maxLines = maxLines)
