/*
 * Renders an invite card that asks the user to pick risk baskets and set aside capital for them,
 * composed only while the view model's basketInviteVisible flag is true. The card is a vertical
 * stack of a heading, an explanation, an inset note, a row with two buttons and a limits hint. The
 * buttons call vm.openBasketSettings or vm.dismissBasketInvite; the card holds no state of its
 * own, so it stays on screen until the view model's flag reads false.
 */
package com.lanvinix.marketpulse.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.lanvinix.marketpulse.ui.AppViewModel
import com.lanvinix.marketpulse.ui.RiskBasket
import com.lanvinix.marketpulse.ui.components.tap
import com.lanvinix.marketpulse.ui.theme.LocalAccent
import com.lanvinix.marketpulse.ui.theme.Pal
import com.lanvinix.marketpulse.ui.theme.T
import com.lanvinix.marketpulse.ui.theme.vz
import com.lanvinix.marketpulse.util.Fa

@Composable
fun BasketInviteCard(vm: AppViewModel) {
    // Returning before any layout call means a hidden card emits nothing and takes no space in its
    // parent.
    if (!vm.basketInviteVisible) return
    // Read once so the card border and the primary button fill share the same accent colour.
    val accent = LocalAccent.current

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(20.dp))
            .background(Pal.card)
            .border(1.dp, accent, RoundedCornerShape(20.dp))
            .padding(16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        T(
            text = "سبد خودتان را انتخاب کنید",
            style = vz(size = 13.5, weight = FontWeight.ExtraBold),
        )
        Spacer(Modifier.height(8.dp))
        // The basket names come from the labels in RiskBasket.settingsOrder, joined with the
        // Persian comma, so the sentence follows that list's order and contents.
        T(
            text = "سه سبد داریم: ${RiskBasket.settingsOrder.joinToString("، ") { it.label }}. کافی است برای دست‌کم یک سبد بگویید چقدر سرمایه کنار گذاشته‌اید (حداکثر هر سه). از آن به بعد کنار هر سیگنال همان سبد می‌نویسیم چقدر بخرید و چند سهم می‌شود.",
            style = vz(size = 11.5, lineHeight = 21.0, color = Pal.body),
        )

        Spacer(Modifier.height(10.dp))
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(14.dp))
                .background(Pal.inner)
                .padding(horizontal = 12.dp, vertical = 10.dp),
            contentAlignment = Alignment.TopStart,
        ) {
            // The inset note explains that signals and notifications stay as they are until a
            // choice is made.
            T(
                text = "تا وقتی انتخاب نکرده‌اید هیچ‌چیز عوض نمی‌شود: همه سیگنال‌ها و همه اعلان‌ها دقیقا مثل الان برایتان می‌آید. بعد از انتخاب، اعلان همان سبدهایی که انتخاب کرده‌اید برایتان می‌آید؛ اگر هر سه را انتخاب کنید، همه‌چیز مثل الان می‌ماند.",
                style = vz(size = 10.5, lineHeight = 18.0, color = Pal.muted2),
            )
        }

        Spacer(Modifier.height(14.dp))
        Row(
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // weight(1f) lets the primary button take all the row width left after the secondary
            // button.
            Box(
                modifier = Modifier
                    .weight(1f)
                    .height(46.dp)
                    .clip(RoundedCornerShape(14.dp))
                    .background(accent)
                    .tap { vm.openBasketSettings() },
                contentAlignment = Alignment.Center,
            ) {
                T(
                    text = "انتخاب سبد و سرمایه",
                    style = vz(size = 12.5, weight = FontWeight.ExtraBold, color = Pal.ink),
                    maxLines = 1,
                )
            }
            // This button has no weight, so its width is its one-line label plus 18dp of padding
            // on each side.
            Box(
                modifier = Modifier
                    .height(46.dp)
                    .clip(RoundedCornerShape(14.dp))
                    .background(Pal.pill)
                    .tap { vm.dismissBasketInvite() }
                    .padding(horizontal = 18.dp),
                contentAlignment = Alignment.Center,
            ) {
                T(
                    text = "فعلا نه",
                    style = vz(size = 12.5, weight = FontWeight.Bold, color = Pal.pillFg),
                    maxLines = 1,
                )
            }
        }
        Spacer(Modifier.height(9.dp))
        // The maximum is taken from settingsOrder.size, so the hint follows the length of that
        // list, while the minimum is fixed at one.
        T(
            text = "حداقل ${Fa.d(1)} سبد و حداکثر ${Fa.d(RiskBasket.settingsOrder.size)} سبد",
            style = vz(size = 10.0, color = Pal.muted3),
        )
    }
}
