/*
 * Renders a screen that plays a welcome voice message and unlocks a confirm button only after the
 * user has heard enough of it. It also renders a smaller card for replaying the same message
 * later. Both composables read state from AppViewModel. If welcomeVoice is null, neither one draws
 * anything. welcomeCoverage, welcomeCanConfirm, welcomeVoiceSaving and welcomeVoiceFailed drive
 * the progress bar, the labels and the buttons. Both give VoiceRow the same fixed id and
 * voice.url, so playback in either place targets the same entry, and confirmation always goes
 * through model.confirmWelcomeVoice.
 */
package com.lanvinix.marketpulse.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp

import com.lanvinix.marketpulse.ui.AppViewModel
import com.lanvinix.marketpulse.ui.components.Chrome
import com.lanvinix.marketpulse.ui.components.Ic
import com.lanvinix.marketpulse.ui.components.Icon
import com.lanvinix.marketpulse.ui.components.VoiceRow
import com.lanvinix.marketpulse.ui.components.tap
import com.lanvinix.marketpulse.ui.theme.LocalAccent
import com.lanvinix.marketpulse.ui.theme.Pal
import com.lanvinix.marketpulse.ui.theme.T
import com.lanvinix.marketpulse.ui.theme.justified
import com.lanvinix.marketpulse.ui.theme.vz
import com.lanvinix.marketpulse.util.Fa

@Composable
fun WelcomeVoiceGate(model: AppViewModel) {
  val accent = LocalAccent.current
  // With no voice configured, the composable returns before emitting any UI.
  val voice = model.welcomeVoice ?: return
  // Turns the heard fraction into a whole percent, truncating and then clamping. For example,
  // 0.874 becomes 87, 1.2 becomes 100 and -0.1 becomes 0.
  val p = (model.welcomeCoverage * 100).toInt().coerceIn(0, 100)
  // The minimum is used only in the hint text below. Whether the button is enabled comes from
  // welcomeCanConfirm, not from comparing p with this value.
  val minPercentRemote = (voice.minCoverage * 100).toInt()
  // The minimum is clamped so the hint never shows 0. A remote 0.0 displays as 1, and 0.6 displays
  // as 60.
  val minPercent = minPercentRemote.coerceIn(1, 100)
  Column(
    modifier =
      Modifier.fillMaxSize()
        .background(Pal.appBg)
        .verticalScroll(rememberScrollState())
        .padding(horizontal = 18.dp, vertical = 20.dp),
  ) {
    Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
      Box(
        Modifier.size(40.dp).clip(CircleShape).background(accent),
        contentAlignment = Alignment.Center,
      ) {
        Icon(Ic.mic, size = 20.dp, tint = Pal.ink)
      }
      Column(Modifier.weight(1f)) {
        T(voice.title.ifBlank { "قبل از شروع، این را گوش کنید" }, vz(17.5, FontWeight.ExtraBold))
        Spacer(Modifier.height(2.dp))
        T(
          voice.subtitle.ifBlank { "راهنمای صوتی برای کسانی که تازه وارد شده‌اند" },
          vz(11.5, FontWeight.Bold, color = accent),
        )
      }
    }
    Spacer(Modifier.height(14.dp))
    T(
      voice.body.ifBlank { "در این راهنمای صوتی توضیح داده می‌شود که هر بخش اپلیکیشن چه کاری می‌کند و شما باید از کجا شروع کنید." },
      justified(vz(12.0, lineHeight = 23.0, color = Pal.body)),
    )
    Spacer(Modifier.height(16.dp))
    VoiceRow(
      vm = model,
      id = "__welcome_voice__",
      ownerId = voice.url,
      voiceBars = emptyList(),
      durationSeconds = voice.durationMs / 1000.0,
      accent = accent,
    )
    Spacer(Modifier.height(14.dp))
    Column(
      Modifier.fillMaxWidth()
        .clip(RoundedCornerShape(14.dp))
        .background(Pal.inner)
        .border(1.dp, Pal.borderSoft, RoundedCornerShape(14.dp))
        .padding(12.dp),
    ) {
      Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
        T("چقدر از ویس را شنیده‌اید", vz(11.5, FontWeight.Bold, color = Pal.body))
        // The percent text turns accent-coloured from welcomeCanConfirm alone, so its colour and
        // the button state always agree.
        T("${Fa.d(p)}٪", vz(13.0, FontWeight.ExtraBold, color = if (model.welcomeCanConfirm) accent else Pal.muted2))
      }
      Spacer(Modifier.height(8.dp))
      // The progress bar always fills from left to right.
      CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Ltr) {
        Box(Modifier.fillMaxWidth().height(8.dp).clip(RoundedCornerShape(99.dp)).background(Pal.circle)) {
          // The fill width is p as a fraction, so 87 gives 0.87 of the track. Because p is already
          // in 0..100, the fraction stays in 0..1.
          Box(Modifier.fillMaxWidth((p / 100f).coerceIn(0f, 1f)).height(8.dp).clip(RoundedCornerShape(99.dp)).background(accent))
        }
      }
      Spacer(Modifier.height(8.dp))
      T(
        if (model.welcomeCanConfirm) {
          "کامل گوش دادید. حالا می‌توانید تایید کنید."
        } else {
          "جلو زدن حساب نمی‌شود — فقط بخشی که واقعا پخش شود شمرده می‌شود. برای فعال شدن دکمه باید حداقل ${Fa.d(minPercent)}٪ شنیده شود."
        },
        justified(vz(10.5, lineHeight = 19.0, color = Pal.muted2)),
      )
    }
    Spacer(Modifier.height(16.dp))
    // Read once, so the background, the tap handler and the label all use the same value during
    // this composition.
    val canConfirm = model.welcomeCanConfirm
    Box(
      Modifier.fillMaxWidth()
        .height(54.dp)
        .clip(RoundedCornerShape(16.dp))
        .background(if (canConfirm) accent else Pal.circle)
        .then(if (canConfirm) Modifier.tap { model.confirmWelcomeVoice() } else Modifier),
      contentAlignment = Alignment.Center,
    ) {
      T(
        when {
          // The saving label is checked first, so it replaces the confirm text while a save is in
          // progress.
          model.welcomeVoiceSaving -> "در حال ثبت…"
          canConfirm -> "کل ویس را گوش دادم"
          else -> "هنوز کامل گوش نداده‌اید"
        },
        vz(13.5, FontWeight.ExtraBold, color = if (canConfirm) Pal.ink else Pal.muted3),
        maxLines = 1,
      )
    }
    // This block is shown only after playback or download has failed. It offers a way past the
    // gate without reaching the required coverage.
    if (model.welcomeVoiceFailed) {
      Spacer(Modifier.height(12.dp))
      T(
        "دریافت یا پخش ویس روی این دستگاه ممکن نشد. اینترنت خود را بررسی کنید و دوباره دکمه پخش را بزنید. اگر باز هم نشد، می‌توانید فعلا ادامه دهید و بعدا از همین بالای صفحه گوش کنید.",
        justified(vz(11.0, lineHeight = 20.0, color = Pal.redSoft)),
      )
      Spacer(Modifier.height(10.dp))
      Box(
        Modifier.fillMaxWidth()
          .height(46.dp)
          .clip(RoundedCornerShape(14.dp))
          .border(1.dp, Pal.borderStrong, RoundedCornerShape(14.dp))
          .tap(enabled = !model.welcomeVoiceSaving) { model.confirmWelcomeVoice(force = true) },
        contentAlignment = Alignment.Center,
      ) { T("ویس پخش نشد؟ فعلا ادامه بده", vz(12.0, FontWeight.Bold, color = Pal.muted2)) }
    }
    Spacer(Modifier.height(14.dp))
    T(
      "تا زمانی که تایید نکنید، بخش‌های اپلیکیشن باز نمی‌شوند. تب پروفایل همیشه در دسترس است.",
      justified(vz(10.5, lineHeight = 19.0, color = Pal.muted3)),
    )
    // A spacer of Chrome.navClear height is added at the end of the scrolling column.
    Spacer(Modifier.height(Chrome.navClear))
  }
}

/**
 * A compact replay card that shows no progress, percent or confirm controls. It only plays the
 * voice again.
 */
@Composable
fun WelcomeVoiceCard(model: AppViewModel) {
  val accent = LocalAccent.current
  val voice = model.welcomeVoice ?: return
  Column(
    Modifier.fillMaxWidth()
      .clip(RoundedCornerShape(16.dp))
      .background(Pal.sheet)
      .border(1.dp, Pal.borderSoft, RoundedCornerShape(16.dp))
      .padding(12.dp),
  ) {
    Row(horizontalArrangement = Arrangement.spacedBy(9.dp), verticalAlignment = Alignment.CenterVertically) {
      Icon(Ic.mic, size = 18.dp, tint = accent)
      Column(Modifier.weight(1f)) {
        // The replay title and subtitle fall back to built-in text when the remote values are
        // blank, the same as the gate's header.
        T(voice.replayTitle.ifBlank { "راهنمای صوتی شروع" }, vz(13.0, FontWeight.ExtraBold))
        T(
          voice.replaySubtitle.ifBlank { "هر وقت خواستید دوباره گوش کنید" },
          vz(10.5, color = Pal.muted2),
          maxLines = 1,
        )
      }
    }
    Spacer(Modifier.height(9.dp))
    // Passes the same arguments positionally that the gate passes by name: model, the fixed id,
    // voice.url as the owner, no bars, the duration in seconds and the accent.
    VoiceRow(model, "__welcome_voice__", voice.url, emptyList(), voice.durationMs / 1000.0, accent)
  }
}
