package com.lanvinix.marketpulse.v6.settings

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.Icon
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.lanvinix.marketpulse.ui.theme.Dims
import com.lanvinix.marketpulse.ui.theme.LocalAccent
import com.lanvinix.marketpulse.ui.theme.Pal
import com.lanvinix.marketpulse.ui.theme.T
import com.lanvinix.marketpulse.ui.theme.ltr
import com.lanvinix.marketpulse.ui.theme.vz
import com.lanvinix.marketpulse.v6.TgC
import com.lanvinix.marketpulse.v6.TgIcons
import kotlin.math.roundToInt

/**
 * The settings kit: the rows, marks and controls the settings and profile pages are built from.
 * Rows are 16dp inset, 52dp tall (60dp with a second line), like the shared SettingRow.
 */

/** Kit tokens; [radius] follows the live inner-radius token. */
internal object R {
    val radius: Dp get() = Dims.innerRadius
}

/**
 * A settings row: a leading slot ([leading], or [icon] — on a [bg] squircle with a white glyph,
 * or plain), [title] and an optional [sub] line, then [trailing] and an optional chevron.
 * [divider] draws a hairline along the top, aligned with the title. With [onClick] null the row
 * itself isn't clickable.
 */
@Composable
fun KitRow(
    title: String,
    sub: String? = null,
    subColor: Color = TgC.text2,
    icon: ImageVector? = null,
    bg: Color? = null,
    leading: (@Composable () -> Unit)? = null,
    /** Size of the leading slot (icon squircle or [leading] content). */
    avatarSize: Dp = 30.dp,
    /** Gap between the row's parts. */
    gap: Dp = 14.dp,
    /** Lines kept of [sub]. */
    maxLines: Int = 2,
    divider: Boolean = false,
    chevron: Boolean = false,
    trailing: (@Composable RowScope.() -> Unit)? = null,
    onClick: (() -> Unit)? = null,
) {
    Box(Modifier.fillMaxWidth()) {
        Row(
            Modifier
                .fillMaxWidth()
                .then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier)
                .heightIn(min = if (sub != null) 60.dp else 52.dp)
                .padding(horizontal = 16.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(gap),
        ) {
            when {
                leading != null -> Box(Modifier.size(avatarSize), contentAlignment = Alignment.Center) { leading() }
                icon != null && bg != null -> Box(
                    Modifier.size(avatarSize).clip(RoundedCornerShape(9.dp)).background(bg),
                    contentAlignment = Alignment.Center,
                ) { Icon(icon, null, Modifier.size(avatarSize * 2 / 3), Color.White) }
                icon != null -> Icon(icon, null, Modifier.size(24.dp), TgC.icon)
            }
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(1.dp)) {
                T(title, vz(16.0, color = TgC.text))
                if (sub != null) T(sub, vz(13.5, color = subColor), maxLines = maxLines, overflow = TextOverflow.Ellipsis)
            }
            trailing?.invoke(this)
            if (chevron) {
                // Points to the row's end in either layout direction.
                val rtl = LocalLayoutDirection.current == LayoutDirection.Rtl
                Icon(if (rtl) TgIcons.chevronLeft else TgIcons.chevronRight, null, Modifier.size(22.dp), TgC.text3)
            }
        }
        if (divider) {
            // With a leading slot the line starts under the title: 16dp padding + slot + gap.
            val start = if (leading != null || icon != null) 16.dp + (if (leading != null || bg != null) avatarSize else 24.dp) + gap else 16.dp
            Box(
                Modifier
                    .align(Alignment.TopEnd)
                    .fillMaxWidth()
                    .padding(start = start)
                    .height(0.6.dp)
                    .background(TgC.sep)
            )
        }
    }
}

/** A grey note under a card, aligned with the group titles; tapping it runs [onClick] (e.g. a retry). */
@Composable
fun KitRowNote(text: String, onClick: (() -> Unit)? = null) {
    T(
        text, vz(13.0, lineHeight = 21.0, color = TgC.text2),
        Modifier
            .fillMaxWidth()
            .then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier)
            .padding(start = 28.dp, top = 8.dp, end = 28.dp, bottom = 4.dp),
    )
}

/** The grey current value in a row's trailing slot. */
@Composable
fun ValueText(text: String, color: Color = TgC.text2) {
    T(text, vz(15.0, color = color), maxLines = 1, overflow = TextOverflow.Ellipsis)
}

/** A small accent-tinted pill button; dimmed and inert while not [enabled]. */
@Composable
fun PillButton(text: String, enabled: Boolean = true, onClick: () -> Unit) {
    val accent = LocalAccent.current
    Box(
        Modifier
            .clip(RoundedCornerShape(50))
            .background(accent.copy(alpha = if (enabled) 0.14f else 0.06f))
            .clickable(enabled = enabled, onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 8.dp),
        contentAlignment = Alignment.Center,
    ) {
        T(text, vz(14.5, FontWeight.Bold, color = if (enabled) accent else accent.copy(alpha = 0.45f)), maxLines = 1)
    }
}

/** A read-only value row: [title] (left to right when [ltr]: phone numbers, emails) over its grey [subtitle]. */
@Composable
fun InfoRow(title: String, subtitle: String, ltr: Boolean = false) {
    Column(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 10.dp)) {
        val style = vz(16.0, color = TgC.text)
        T(title, if (ltr) style.ltr() else style)
        T(subtitle, vz(13.5, color = TgC.text2))
    }
}

/** Radio circle: an accent ring with a dot when [selected], a grey ring otherwise. */
@Composable
fun RadioMark(selected: Boolean) {
    val accent = LocalAccent.current
    Box(
        Modifier.size(22.dp).border(2.dp, if (selected) accent else TgC.text3, CircleShape),
        contentAlignment = Alignment.Center,
    ) {
        if (selected) Box(Modifier.size(12.dp).clip(CircleShape).background(accent))
    }
}

/** Drop-down menu of [items]; picking one closes the menu, then runs the item. */
@Composable
internal fun TgMenu(open: Boolean, onDismiss: () -> Unit, items: List<MenuItem>) {
    DropdownMenu(expanded = open, onDismissRequest = onDismiss, containerColor = Pal.sheet) {
        for (item in items) {
            val color = if (item.danger) Pal.red else TgC.text
            Row(
                Modifier
                    .widthIn(min = 180.dp)
                    .clickable { onDismiss(); item.onClick() }
                    .padding(horizontal = 16.dp, vertical = 12.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(14.dp),
            ) {
                Icon(item.icon, null, Modifier.size(22.dp), if (item.danger) Pal.red else TgC.icon)
                T(item.label, vz(15.5, color = color), maxLines = 1)
            }
        }
    }
}

/** A borderless input row with a grey [placeholder]; the keyboard action runs [onImeAction]. */
@Composable
fun TgTextField(
    value: String,
    onValueChange: (String) -> Unit,
    placeholder: String = "",
    keyboardType: KeyboardType = KeyboardType.Text,
    imeAction: ImeAction = ImeAction.Default,
    singleLine: Boolean = true,
    ltr: Boolean = false,
    enabled: Boolean = true,
    focusRequester: FocusRequester? = null,
    onImeAction: () -> Unit = {},
) {
    val style = vz(16.0, color = TgC.text).let { if (ltr) it.ltr() else it }
    Box(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 14.dp)) {
        if (value.isEmpty()) T(placeholder, style.copy(color = TgC.text3), maxLines = 1)
        BasicTextField(
            value = value,
            onValueChange = onValueChange,
            modifier = Modifier.fillMaxWidth().then(if (focusRequester != null) Modifier.focusRequester(focusRequester) else Modifier),
            enabled = enabled,
            textStyle = style,
            keyboardOptions = KeyboardOptions(keyboardType = keyboardType, imeAction = imeAction),
            keyboardActions = KeyboardActions(onAny = { onImeAction() }),
            singleLine = singleLine,
            cursorBrush = SolidColor(LocalAccent.current),
        )
    }
}

/** A tappable row with an icon, a [title] and an optional grey [value]; red when [destructive]. */
@Composable
fun TgActionRow(
    icon: ImageVector,
    title: String,
    value: String? = null,
    destructive: Boolean = false,
    divider: Boolean = false,
    onClick: () -> Unit,
) {
    val color = if (destructive) Pal.red else TgC.text
    Box(Modifier.fillMaxWidth()) {
        Row(
            Modifier.fillMaxWidth().clickable(onClick = onClick).heightIn(min = 52.dp).padding(horizontal = 16.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            Icon(icon, null, Modifier.size(24.dp), if (destructive) Pal.red else TgC.icon)
            T(title, vz(16.0, color = color), Modifier.weight(1f), maxLines = 1, overflow = TextOverflow.Ellipsis)
            if (value != null) T(value, vz(15.0, color = TgC.text2), maxLines = 1)
        }
        // Under the row, starting below the title (16dp padding + 24dp icon + 16dp gap).
        if (divider) Box(Modifier.align(Alignment.BottomEnd).fillMaxWidth().padding(start = 56.dp).height(0.6.dp).background(TgC.sep))
    }
}

/** Index of the stop nearest [value] among [steps] + 1 even stops from [min] to [max]. */
internal fun tgStepSliderIndexOf(min: Float, max: Float, steps: Int, value: Float): Int =
    if (max <= min || steps <= 0) 0 else ((value - min) / (max - min) * steps).roundToInt().coerceIn(0, steps)

/**
 * A slider with [steps] + 1 even stops from [min] to [max]; a tap picks the nearest stop and
 * reports its value through [onChange]. The first stop is on the start side (right in RTL).
 */
@Composable
fun TgStepSlider(
    value: Float,
    min: Float,
    max: Float,
    steps: Int,
    onChange: (Float) -> Unit,
    modifier: Modifier = Modifier,
) {
    val accent = LocalAccent.current
    val track = Pal.track
    val rtl = LocalLayoutDirection.current == LayoutDirection.Rtl
    val haptic = LocalHapticFeedback.current
    val current = rememberUpdatedState(value)
    val change = rememberUpdatedState(onChange)
    val handler = remember(rtl, steps, min, max, haptic) {
        TgStepSliderPointerHandler(rtl, steps, haptic, min, max, current, change)
    }
    val index = tgStepSliderIndexOf(min, max, steps, value)
    Canvas(modifier.fillMaxWidth().height(32.dp).pointerInput(handler, handler)) {
        // The same 12dp insets the tap handler measures from.
        val pad = 12.dp.toPx()
        val w = (size.width - 2f * pad).coerceAtLeast(1f)
        val y = size.height / 2f
        fun x(i: Int): Float = if (steps <= 0) pad else {
            val t = i.toFloat() / steps
            if (rtl) size.width - pad - t * w else pad + t * w
        }
        drawLine(track, Offset(x(0), y), Offset(x(steps.coerceAtLeast(0)), y), 3.dp.toPx(), StrokeCap.Round)
        drawLine(accent, Offset(x(0), y), Offset(x(index), y), 3.dp.toPx(), StrokeCap.Round)
        for (i in 0..steps.coerceAtLeast(0)) drawCircle(if (i <= index) accent else track, 3.dp.toPx(), Offset(x(i), y))
        drawCircle(accent, 9.dp.toPx(), Offset(x(index), y))
    }
}

/** A number that goes up each time the screen resumes; key re-checks on it (permissions, settings). */
@Composable
fun rememberResumeTick(): Int {
    val owner = LocalLifecycleOwner.current
    val tick = remember { mutableIntStateOf(0) }
    DisposableEffect(owner) {
        val observer = LifecycleEventObserver { _, event -> if (event == Lifecycle.Event.ON_RESUME) tick.intValue++ }
        owner.lifecycle.addObserver(observer)
        ResumeTickDisposable(owner, observer)
    }
    return tick.intValue
}

/** A square text button ([large]: 48dp). */
@Composable
fun IconBtn(text: String, onClick: () -> Unit, large: Boolean = false) {
    Box(
        Modifier
            .size(if (large) 48.dp else 36.dp)
            .clip(RoundedCornerShape(R.radius))
            .background(TgC.chip)
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        T(text, vz(if (large) 18.0 else 15.0, FontWeight.Bold, color = TgC.text))
    }
}

/** An icon row with a title, an explanatory [body] and a switch in [accent]; a tap anywhere toggles. */
@Composable
fun SwitchRow(
    icon: ImageVector,
    title: String,
    body: String,
    on: Boolean,
    accent: Color,
    onChange: (Boolean) -> Unit,
) {
    Row(
        Modifier.fillMaxWidth().clickable { onChange(!on) }.padding(horizontal = 16.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        Icon(icon, null, Modifier.size(24.dp), TgC.icon)
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            T(title, vz(16.0, color = TgC.text))
            T(body, vz(13.5, lineHeight = 20.0, color = TgC.text2))
        }
        Switch(checked = on, onCheckedChange = onChange, colors = SwitchDefaults.colors(checkedTrackColor = accent))
    }
}

/** Hairline between rows of a card. */
@Composable
fun Rule() {
    Box(Modifier.fillMaxWidth().padding(start = 16.dp).height(0.6.dp).background(TgC.sep))
}

/** One bullet point of a list card. */
@Composable
fun Bullet(text: String) {
    Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 10.dp), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        T("•", vz(15.0, FontWeight.Bold, color = LocalAccent.current))
        T(text, vz(15.0, lineHeight = 22.0, color = TgC.text), Modifier.weight(1f))
    }
}

/** A row led by a short grey [label] tag, with [content] stacked beside it. */
@Composable
fun LabeledRow(label: String, content: @Composable ColumnScope.() -> Unit) {
    Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
        T(label, vz(13.0, FontWeight.Bold, color = TgC.text3).ltr(), Modifier.width(48.dp), maxLines = 1)
        Column(Modifier.weight(1f), content = content)
    }
}

/** A tappable [LabeledRow]: the [tag], then [text] in [accent]. */
@Composable
fun ActionRow(tag: String, text: String, accent: Color = TgC.text, onClick: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 16.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        T(tag, vz(13.0, FontWeight.Bold, color = TgC.text3).ltr(), Modifier.width(48.dp), maxLines = 1)
        T(text, vz(16.0, FontWeight.SemiBold, color = accent), Modifier.weight(1f))
    }
}
