package com.lanvinix.marketpulse.v6.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.AbsoluteRoundedCornerShape
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.AbsoluteAlignment
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.lanvinix.marketpulse.ui.theme.Pal
import com.lanvinix.marketpulse.ui.theme.T
import com.lanvinix.marketpulse.v6.LocalNav
import com.lanvinix.marketpulse.v6.TgC
import com.lanvinix.marketpulse.v6.TgIcon
import com.lanvinix.marketpulse.v6.TgIcons
import com.lanvinix.marketpulse.v6.TopBar
import com.lanvinix.marketpulse.v6.V6Prefs
import com.lanvinix.marketpulse.v6.accent
import com.lanvinix.marketpulse.v6.press
import com.lanvinix.marketpulse.v6.tg
import com.lanvinix.marketpulse.v6.tr
import com.lanvinix.marketpulse.v6.channel.WallGroup
import com.lanvinix.marketpulse.v6.channel.WallLook
import com.lanvinix.marketpulse.v6.channel.WallPreset
import com.lanvinix.marketpulse.v6.channel.WallpaperCanvas
import com.lanvinix.marketpulse.v6.channel.Wallpapers

/** صفحهٔ انتخاب پس‌زمینهٔ کانال — شبکهٔ 3 ستونه + سوییچ روز/شب روی پیش‌نمایش «حباب نمونه». */
@Composable
fun WallpaperPage() {
    val ctx = LocalContext.current
    val nav = LocalNav.current
    val scope = rememberCoroutineScope()
    // Starts on the app's current theme. rememberSaveable keeps the user's toggle across
    // recreation, so after a theme change it may no longer match Pal.isLight.
    var night by rememberSaveable { mutableStateOf(!Pal.isLight) }
    val preset = Wallpapers.current
    // Built once per composition with no keys, so later changes to Wallpapers.all do not regroup
    // while the page is shown. A group with no presets still gets a header item with nothing under
    // it.
    val groups = remember {
        WallGroup.entries.map { g -> g to Wallpapers.all.filter { it.group == g } }
    }
    // Bottom padding is the navigation-bar inset plus 28dp, so the last tile row scrolls clear of
    // the system bar.
    val navBottom = WindowInsets.navigationBars.asPaddingValues().calculateBottomPadding()

    Column(
        Modifier
            .fillMaxSize()
            .background(TgC.groupBg),
    ) {
        TopBar(
            tr("\u067e\u0633\u200c\u0632\u0645\u06cc\u0646\u0647 \u06a9\u0627\u0646\u0627\u0644\u200c\u0647\u0627", "Channel background"),
            onBack = { nav.popAnimated(scope) },
        )
        BigPreview(preset = preset, night = night, onToggle = { night = it })
        // weight(1f) gives the grid whatever height remains under the top bar and preview. That
        // makes only the grid scroll, while the preview stays fixed.
        LazyVerticalGrid(
            columns = GridCells.Fixed(3),
            modifier = Modifier.weight(1f).fillMaxWidth(),
            contentPadding = PaddingValues(
                start = 12.dp, end = 12.dp, top = 2.dp, bottom = navBottom + 28.dp,
            ),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // Lazy grid keys must be unique across the whole grid. Preset ids share this key space
            // with "note" and the "h:" header keys, so a preset id equal to one of them, or two
            // presets with the same id, would collide.
            item(key = "note", span = { GridItemSpan(maxLineSpan) }) {
                NoteContent(night = night)
            }
            groups.forEach { (g, items) ->
                item(key = "h:${g.name}", span = { GridItemSpan(maxLineSpan) }) {
                    GroupHeader(g)
                }
                items(items, key = { it.id }) { p ->
                    WallTile(
                        preset = p,
                        night = night,
                        selected = p.id == preset.id,
                        onClick = { select(ctx, p) },
                    )
                }
            }
        }
    }
}

/**
 * Bubble/body/time ink for the wallpaper preview under a given day/night pick.
 * Adapts to whichever day/night the preview is showing, so the preview tracks the toggle.
 */
@Composable
private fun previewInk(night: Boolean): PreviewInk {
    // The preview pick matches the app's own theme only when night equals !Pal.isLight. Only then
    // do the live TgC colours fit. Otherwise a fixed day or night palette is used, because TgC
    // reflects just the theme currently applied.
    val follow = night == !Pal.isLight
    return when {
        // The pick matches the app's own theme: use the live chat colours.
        follow -> PreviewInk(TgC.bubble, TgC.text, TgC.text3)
        night -> PreviewInk(
            bubble = Color(0xFF232E3B),
            text = Color(0xFFF3F6F9),
            time = Color(0xFF8592A0),
        )
        else -> PreviewInk(
            bubble = Color.White,
            text = Color(0xFF1A1D21),
            time = Color(0xFF6D7176),
        )
    }
}

@Composable
private fun BigPreview(preset: WallPreset, night: Boolean, onToggle: (Boolean) -> Unit) {
    // Both the preview and every tile derive their look from the same night flag. Flipping the
    // switch restyles the whole page at once.
    val look = preset.look(night = night)
    val ink = previewInk(night)
    // Only the exact value "left" puts bubbles on the left. Any other value, including an unset
    // one, falls back to the right side.
    val left = V6Prefs.bubbleSide == "left"
    Box(
        Modifier
            .padding(horizontal = 12.dp, vertical = 8.dp)
            .fillMaxWidth()
            .shadow(4.dp, RoundedCornerShape(20.dp), clip = false)
            .clip(RoundedCornerShape(20.dp)),
        contentAlignment = Alignment.TopStart,
    ) {
        // matchParentSize sizes the canvas to the Box without affecting its measurement, so the
        // preview's height comes from the chat column.
        WallpaperCanvas(look = look, modifier = Modifier.matchParentSize())
        // Chat-like column anchored to the user's bubble side.
        Column(
            Modifier
                .fillMaxWidth()
                .padding(start = 12.dp, end = 12.dp, top = 12.dp, bottom = 16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = if (left) AbsoluteAlignment.Left else AbsoluteAlignment.Right,
        ) {
            // The toggle lives inside the preview, centered.
            DayNightSwitch(
                night = night,
                onToggle = onToggle,
                modifier = Modifier.align(Alignment.CenterHorizontally),
            )
            T(
                text = tr("\u0627\u0645\u0631\u0648\u0632", "Today"),
                style = tg(
                    size = 13f,
                    weight = FontWeight.SemiBold,
                    color = Color.White,
                ),
                modifier = Modifier
                    .align(Alignment.CenterHorizontally)
                    .clip(RoundedCornerShape(12.dp))
                    .background(look.pill)
                    .padding(horizontal = 10.dp, vertical = 3.dp),
            )
            PreviewPost(
                text = tr(
                    "\u0634\u0627\u062e\u0635 \u06a9\u0644 \u0627\u0645\u0631\u0648\u0632 1.2 \u062f\u0631\u0635\u062f \u0628\u0627\u0644\u0627 \u0631\u0641\u062a \u0648 \u0627\u0631\u0632\u0634 \u0645\u0639\u0627\u0645\u0644\u0627\u062a \u062e\u0631\u062f \u0628\u0647 8,450 \u0645\u06cc\u0644\u06cc\u0627\u0631\u062f \u062a\u0648\u0645\u0627\u0646 \u0631\u0633\u06cc\u062f.",
                    "The main index rose 1.2 percent today and retail trade value reached 8,450 billion toman.",
                ),
                timeText = "12:40",
                left = left,
                ink = ink,
            )
            PreviewPost(
                text = tr(
                    "\u062c\u0632\u0626\u06cc\u0627\u062a \u062f\u0631 \u0648\u06cc\u0633 \u0628\u0639\u062f\u06cc.",
                    "Details in the next voice.",
                ),
                timeText = "12:42",
                left = left,
                ink = ink,
            )
        }
        // The name pill goes in the bottom corner opposite the bubbles, so it stays clear of the
        // chat column. Left bubbles put it at bottom-right.
        T(
            text = preset.name,
            style = tg(size = 12.5f, weight = FontWeight.SemiBold, color = Color.White),
            modifier = Modifier
                .align(if (left) AbsoluteAlignment.BottomRight else AbsoluteAlignment.BottomLeft)
                .padding(10.dp)
                .clip(RoundedCornerShape(10.dp))
                .background(look.pill)
                .padding(horizontal = 8.dp, vertical = 2.dp),
        )
    }
}

@Composable
private fun PreviewPost(text: String, timeText: String, left: Boolean, ink: PreviewInk) {
    // AbsoluteRoundedCornerShape takes topLeft, topRight, bottomRight, bottomLeft. The 5dp corner
    // is the tail, so it sits bottom-left for left bubbles and bottom-right otherwise. Absolute
    // corners do not mirror under RTL, matching the AbsoluteAlignment used for the column.
    val shape = if (left) {
        AbsoluteRoundedCornerShape(17.dp, 17.dp, 17.dp, 5.dp)
    } else {
        AbsoluteRoundedCornerShape(17.dp, 17.dp, 5.dp, 17.dp)
    }
    Column(
        Modifier
            .widthIn(max = 290.dp)
            .shadow(1.dp, shape, clip = false)
            .clip(shape)
            .background(ink.bubble)
            .padding(start = 12.dp, end = 12.dp, top = 7.dp, bottom = 5.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // At most two lines with an ellipsis, so long translations cannot grow the preview's
        // height.
        T(
            text = text,
            style = tg(size = 15f, color = ink.text, lineHeight = 22f),
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
        )
        T(
            text = timeText,
            style = tg(size = 11.5f, color = ink.time),
            modifier = Modifier.align(Alignment.End),
        )
    }
}

@Composable
private fun DayNightSwitch(night: Boolean, onToggle: (Boolean) -> Unit, modifier: Modifier = Modifier) {
    Row(
        modifier
            .clip(RoundedCornerShape(16.dp))
            .background(if (night) Color(0xCC1C2530) else Color(0xE6FFFFFF))
            .padding(3.dp),
        horizontalArrangement = Arrangement.spacedBy(2.dp),
        verticalAlignment = Alignment.Top,
    ) {
        listOf(false to tr("\u0631\u0648\u0632", "Day"), true to tr("\u0634\u0628", "Night")).forEach { (isNight, label) ->
            val selected = isNight == night
            val pill = Modifier
                .clip(RoundedCornerShape(13.dp))
                .background(if (selected) accent else Color.Transparent)
            // The unselected ink is light on the dark night background and dark on the light day
            // background, so the label stays readable on either.
            val unselected = if (night) Color(0xFFC9D3DD) else Color(0xFF5F6469)
            Row(
                pill.press(onClick = { onToggle(isNight) })
                    .padding(horizontal = 10.dp, vertical = 3.dp),
                horizontalArrangement = Arrangement.spacedBy(4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                TgIcon(
                    icon = if (isNight) TgIcons.darkMode else TgIcons.lightMode,
                    tint = if (selected) Color.White else unselected,
                    size = 15.dp,
                )
                T(label, style = tg(size = 12.5f, weight = FontWeight.SemiBold, color = if (selected) Color.White else unselected))
            }
        }
    }
}

@Composable
private fun WallTile(preset: WallPreset, night: Boolean, selected: Boolean, onClick: () -> Unit) {
    val look = preset.look(night = night)
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        Box(
            Modifier
                .fillMaxWidth()
                .aspectRatio(0.74f)
                .clip(RoundedCornerShape(14.dp))
                .then(
                    if (selected) {
                        // The selected tile gets a 2.5dp accent border, while the rest get a 0.6dp
                        // separator-coloured one. Both use the same 14dp shape as the clip.
                        Modifier.border(2.5.dp, accent, RoundedCornerShape(14.dp))
                    } else {
                        Modifier.border(0.6.dp, TgC.sep, RoundedCornerShape(14.dp))
                    },
                )
                .press(onClick = onClick),
            contentAlignment = Alignment.TopStart,
        ) {
            // Tiles draw the wallpaper at 45% alpha, unlike the full-opacity canvas in BigPreview.
            WallpaperCanvas(look = look, modifier = Modifier.matchParentSize(), alpha = 0.45f)
            MiniChat(look = look, night = night)
            if (selected) {
                Box(
                    Modifier
                        .align(Alignment.TopEnd)
                        .padding(6.dp)
                        .size(22.dp)
                        .clip(CircleShape)
                        .background(accent)
                        .border(1.5.dp, Color.White, CircleShape),
                    contentAlignment = Alignment.Center,
                ) {
                    TgIcon(icon = TgIcons.check, tint = Color.White, size = 15.dp)
                }
            }
        }
        // The preset with id "eagle" is the one labelled as default here. Renaming that id drops
        // the suffix.
        T(
            text = preset.name + if (preset.id == "eagle") tr(" (\u067e\u06cc\u0634\u200c\u0641\u0631\u0636)", " (default)") else "",
            style = tg(
                size = 12f,
                weight = if (selected) FontWeight.Bold else FontWeight.Normal,
                color = if (selected) accent else TgC.text2,
            ),
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier.padding(start = 2.dp, end = 2.dp, top = 4.dp),
        )
    }
}

@Composable
private fun MiniChat(look: WallLook, night: Boolean) {
    val ink = previewInk(night)
    val left = V6Prefs.bubbleSide == "left"
    Column(
        Modifier.fillMaxSize().padding(horizontal = 7.dp, vertical = 9.dp),
        verticalArrangement = Arrangement.spacedBy(5.dp, Alignment.Bottom),
        horizontalAlignment = if (left) AbsoluteAlignment.Left else AbsoluteAlignment.Right,
    ) {
        // date pill
        Box(
            Modifier
                .align(Alignment.CenterHorizontally)
                .size(width = 26.dp, height = 8.dp)
                .clip(RoundedCornerShape(4.dp))
                .background(look.pill),
        )
        MiniBubble(ink = ink, fill = 0.78f, lines = 2, left = left)
        MiniBubble(ink = ink, fill = 0.55f, lines = 1, left = left)
    }
}

@Composable
private fun MiniBubble(ink: PreviewInk, fill: Float, lines: Int, left: Boolean) {
    val shape = if (left) {
        AbsoluteRoundedCornerShape(7.dp, 7.dp, 7.dp, 2.dp)
    } else {
        AbsoluteRoundedCornerShape(7.dp, 7.dp, 2.dp, 7.dp)
    }
    Column(
        Modifier
            .fillMaxWidth(fraction = fill)
            .clip(shape)
            .background(ink.bubble)
            .padding(horizontal = 5.dp, vertical = 5.dp),
        verticalArrangement = Arrangement.spacedBy(3.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // lines = 0 draws no bars, leaving an empty padded bubble.
        repeat(lines) { i ->
            Box(
                Modifier
                    .fillMaxWidth(fraction = if (i == lines - 1 && lines > 1) 0.6f else 1f)
                    .height(3.dp)
                    .clip(RoundedCornerShape(2.dp))
                    .background(ink.text.copy(alpha = .28f)),
            )
        }
    }
}
