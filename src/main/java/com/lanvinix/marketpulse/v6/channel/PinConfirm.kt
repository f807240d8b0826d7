/*
 * Shows a confirmation dialog for pinning a message, with a checkbox row that decides whether
 * members are notified. PinConfirmDialog owns the checkbox state, seeded from the PinSheet
 * default, and passes it down to NotifyRow, which reports each toggle back through onChange.
 * CheckSquare draws the box from that same value. On confirm the dialog closes first and then
 * hands the final checkbox value to the sheet's onConfirm, while dismissing only closes.
 */
package com.lanvinix.marketpulse.v6.channel

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ripple
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import com.lanvinix.marketpulse.ui.theme.T
import com.lanvinix.marketpulse.v6.HSpace
import com.lanvinix.marketpulse.v6.TgC
import com.lanvinix.marketpulse.v6.TgIcon
import com.lanvinix.marketpulse.v6.TgIcons
import com.lanvinix.marketpulse.v6.accent
import com.lanvinix.marketpulse.v6.tg
import com.lanvinix.marketpulse.v6.tr

@Composable
fun PinConfirmDialog(s: PinSheet, close: () -> Unit) {
    // Seeded once, because remember has no key; a later PinSheet with a different notifyDefault
    // does not reset it while this composable stays in the composition.
    var notify by remember { mutableStateOf(s.notifyDefault) }

    // The confirm lambda reads notify when it is tapped, so it passes the latest toggle, for
    // example false after one tap from a default of true.
    ConfirmDialog(
        tr("سنجاق کردن پیام", "Pin message"),
        tr("این پیام بالای کانال سنجاق شود؟",
            "Pin this message at the top of the channel?"),
        tr("سنجاق", "Pin"),
        false,
        { close(); s.onConfirm(notify) },
        close,
    ) {
        NotifyRow(checked = notify, onChange = { notify = it })
    }
}

@Composable
private fun NotifyRow(checked: Boolean, onChange: (Boolean) -> Unit) {
    // The whole row is toggleable, so tapping the label flips the box too; clip comes before
    // toggleable so the ripple follows the rounded corners, and the inner padding stays inside the
    // touch area.
    Row(
        Modifier
            .fillMaxWidth()
            .padding(top = 12.dp)
            .clip(RoundedCornerShape(10.dp))
            .toggleable(
                value = checked,
                interactionSource = remember { MutableInteractionSource() },
                indication = ripple(),
                role = Role.Checkbox,
                onValueChange = onChange,
            )
            .padding(horizontal = 2.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically,
    ) {
        CheckSquare(checked)
        HSpace(14.dp)
        T(
            tr("اعلان به اعضا", "Notify all members"),
            tg(15.5f),
        )
    }
}

@Composable
private fun CheckSquare(checked: Boolean) {
    val accentColor = accent
    // Fades the fill between the accent color and transparent over 140 ms on each toggle.
    val box by animateColorAsState(
        if (checked) accentColor else Color.Transparent,
        tween(140), label = "pin-notify",
    )
    val shape = RoundedCornerShape(6.dp)
    Box(
        Modifier
            .size(22.dp)
            .clip(shape)
            .background(box)
            .then(if (checked) Modifier else Modifier.border(2.dp, TgC.text3, shape)),
        contentAlignment = Alignment.Center,
    ) {
        if (checked) TgIcon(TgIcons.check, Color.White, 18.dp)
    }
}
