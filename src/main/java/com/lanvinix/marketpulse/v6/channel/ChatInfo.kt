/*
 * Builds the info page for a chat. System chats (SysChat) and server channels each feed the shared
 * ChannelInfoScaffold with a title, subtitle, avatar, about text, a row of action buttons, edit
 * rows and a body of grouped cards. ChatInfoScreen sends server ids to ServerInfo after removing
 * the "ch:" prefix. A system chat reads its mute flag from V6Prefs and its content counts from the
 * view model. A server channel reads its state from ChannelStore and writes mute changes back
 * through it, showing the message that ChannelStore hands to a callback as a toast. Locked,
 * manager and poster flags decide which groups a server channel shows.
 */
package com.lanvinix.marketpulse.v6.channel

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewModelScope
import com.lanvinix.marketpulse.ui.AppViewModel
import com.lanvinix.marketpulse.ui.FeedRow
import com.lanvinix.marketpulse.ui.screens.actionRowsOf
import com.lanvinix.marketpulse.ui.screens.adviceRowsOf
import com.lanvinix.marketpulse.v6.GroupCard
import com.lanvinix.marketpulse.v6.GroupHeader
import com.lanvinix.marketpulse.v6.GroupNote
import com.lanvinix.marketpulse.v6.L
import com.lanvinix.marketpulse.v6.LocalNav
import com.lanvinix.marketpulse.v6.Route
import com.lanvinix.marketpulse.v6.TgC
import com.lanvinix.marketpulse.v6.TgIcons
import com.lanvinix.marketpulse.v6.TgSwitch
import com.lanvinix.marketpulse.v6.TopBar
import com.lanvinix.marketpulse.v6.V6Prefs
import com.lanvinix.marketpulse.v6.tgRow
import com.lanvinix.marketpulse.v6.press
import com.lanvinix.marketpulse.v6.tr
import com.lanvinix.marketpulse.v6.chats.SysChat
import com.lanvinix.marketpulse.v6.chats.sysAvatarOf
import com.lanvinix.marketpulse.v6.chats.sysEditRoute
import com.lanvinix.marketpulse.v6.chats.sysName
import com.lanvinix.marketpulse.v6.chats.sysProtect
import com.lanvinix.marketpulse.v6.server.AccessOptions
import com.lanvinix.marketpulse.v6.server.ChannelStore
import com.lanvinix.marketpulse.v6.server.isServerChat
import com.lanvinix.marketpulse.v6.server.planLabel
import com.lanvinix.marketpulse.v6.server.serverAvatar

@Composable
fun ChatInfoScreen(vm: AppViewModel, id: String) {
  // A server channel has its own info page.
  if (isServerChat(id)) { ServerInfo(vm, id.removePrefix("ch:")); return }
  val context = LocalContext.current
  val nav = LocalNav.current
  // An id that SysChat.of does not recognise falls back to the Signals page, so a bad id still
  // renders a page instead of failing.
  val sys = SysChat.of(id) ?: SysChat.Signals
  // Only Advice, VIP videos and Daily can be muted; the others are always on.
  val canMute = sys == SysChat.Advice || sys == SysChat.VipVideos || sys == SysChat.Daily
  // This value is read during composition, and both the Mute button and the switch below toggle
  // from it.
  val muted = V6Prefs.isMuted(sys.id)

  val subtitle = channelSubtitle(sys)
  val about = channelAbout(sys)
  // Publishers get one settings row in the scaffold. The same route is also offered by the Manage
  // card further down, so both entry points must change together.
  val editRows = if (vm.isPublisher)
    listOf(tr("تنظیمات کانال", "Channel settings") to { nav.push(sysEditRoute(sys)) })
  else emptyList()
  // The sixth and seventh arguments are filled the other way round from ServerInfo: here the about
  // text goes in the sixth slot and null in the seventh.
  ChannelInfoScaffold(
    vm, sys.id, sysName(sys), subtitle, sysAvatarOf(sys), about,
    null,
    {
      // A channel that cannot be muted gets only the Search button in the action row.
      if (canMute) {
        InfoButton(
          if (muted) TgIcons.Notifications else TgIcons.notificationsOff,
          if (muted) tr("صدادار", "Unmute") else tr("بی‌صدا", "Mute"),
          Modifier.weight(1f),
        ) {
          // The toast follows the stored state. When it is false, takeIf gives null and the elvis
          // picks the unmuted text.
          V6Prefs.setMuted(context, sys.id, !muted); val now = V6Prefs.isMuted(sys.id)
          vm.showToast(
            L.t("اعلان این کانال بی‌صدا شد", "This channel is now muted")
              .takeIf { now } ?: L.t("صدای اعلان کانال روشن شد", "This channel is now unmuted"),
            false,
          )
        }
      }
      // The search route gets the bare system id, while ServerInfo passes the "ch:"-prefixed id.
      InfoButton(TgIcons.search, tr("جست\u200cوجو", "Search"), Modifier.weight(1f)) {
        nav.push(Route.ChatSearch(sys.id))
      }
    },
    editRows,
  ) {
    GroupHeader(tr("اعلان", "Notifications"))
    GroupCard {
      // tgRow receives canMute, so this row is styled differently for channels that cannot be
      // muted.
      Row(
        Modifier
          .fillMaxWidth()
          .tgRow(canMute)
          .padding(horizontal = 14.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
      ) {
        Text(
          tr("بی‌صدا کردن اعلان کانال", "Mute channel notifications"),
          Modifier.weight(1f), color = MaterialTheme.colorScheme.onSurface, fontSize = 15.sp,
          maxLines = 1, overflow = TextOverflow.Ellipsis,
        )
        // The new value is computed from the muted value captured at composition. For channels
        // that cannot be muted, the press does nothing and the switch only displays the stored
        // flag.
        TgSwitch(muted, Modifier.press { val v = !muted
          if (canMute) {
            // The toast follows the stored state rather than the requested value v.
            V6Prefs.setMuted(context, sys.id, v); val now = V6Prefs.isMuted(sys.id)
            vm.showToast(
              L.t("اعلان این کانال بی‌صدا شد", "This channel is now muted")
                .takeIf { now } ?: L.t("اعلان این کانال دوباره فعال شد", "This channel is now unmuted"),
              false,
            )
          }
        })
      }
    }
    // This note replaces a working switch for the three channels outside canMute: Actions, Signals
    // and Support.
    if (!canMute) {
      // Channels that cannot be muted explain why.
      GroupNote(
        tr(
          "اعلان خرید و فروش هر سبدی که دنبال می‌کنید همیشه فرستاده می‌شود تا هیچ دستوری از دست نرود. خاموش کردنش فقط از تنظیمات اعلان و با کد پیامکی ممکن است.",
          "Buy and sell alerts for the baskets you follow are always sent so no action is missed. Turning them off needs an SMS code in notification settings.",
        )
      )
    }
    // The Manage card is shown under the same publisher check as editRows, so the two stay in
    // step.
    if (vm.isPublisher) {
      GroupHeader(tr("مدیریت", "Manage"))
      GroupCard {
        InfoRow(TgIcons.edit, tr("تنظیمات کانال", "Channel settings")) {
          nav.push(sysEditRoute(sys))
        }
      }
    }
    if (sysProtect(sys)) {
      GroupNote(
        tr(
          "حفاظت محتوا روشن است: اعضا نمی‌توانند از این کانال اسکرین‌شات بگیرند یا متن را کپی کنند.",
          "Content protection is on: members cannot screenshot this channel or copy its text.",
        )
      )
    }
    GroupHeader(tr("محتوا", "Content"))
    // The counts are recomputed on every composition from the view model's current lists, one
    // label and count pair per row.
    val counts = contentCounts(vm, sys)
    GroupCard {
      counts.forEach { (label, count) ->
        Row(
          Modifier
            .fillMaxWidth()
            .padding(horizontal = 14.dp, vertical = 10.dp),
          verticalAlignment = Alignment.CenterVertically,
        ) {
          Text(
            label,
            Modifier.weight(1f), color = MaterialTheme.colorScheme.onSurface, fontSize = 15.sp,
            maxLines = 1, overflow = TextOverflow.Ellipsis,
          )
          // The count is right-aligned by the label's weight(1f), which takes up the remaining
          // width.
          Text(count.toString(), color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 15.sp)
        }
      }
    }
    // This note is shown for every system chat, including Support.
    GroupNote(
      tr(
        "این کانال خصوصی است و فقط مشترکان آن را می‌بینند. اعضا فقط می‌خوانند؛ پیام، نظر و واکنش ندارد.",
        "This is a private channel visible only to subscribers. Members read only; no comments or reactions.",
      )
    )
  }
}

/** Profile page of a server channel: the shared scaffold, but the photo and
 *  name are the channel's own, and who-can-see lines are plain-language. */
@Composable
private fun ServerInfo(model: AppViewModel, id: String) {
  val context = LocalContext.current
  val nav = LocalNav.current
  val scope = rememberCoroutineScope()
  val ch = ChannelStore.channel(id)
  // When ChannelStore has no channel for the id, the page shows only a top bar whose back action
  // animates the pop in the scope remembered above.
  if (ch == null) {
    // Unknown channel: an empty page with just the top bar.
    Column(Modifier.fillMaxSize().background(TgC.groupBg)) {
      TopBar(tr("اطلاعات", "Info"), { nav.popAnimated(scope) })
    }
    return
  }
  // Managers load the shared access options.
  if (ch.canManage) LaunchedEffect(Unit) {
    AccessOptions.ensure(context, model.viewModelScope)
  }

  // A locked channel gets an empty action row: no Mute and no Search.
  val actions: @Composable RowScope.() -> Unit = {
    if (!ch.locked) {
      InfoButton(
        if (ch.muted) TgIcons.Notifications else TgIcons.notificationsOff,
        if (ch.muted) tr("صدادار", "Unmute") else tr("بی‌صدا", "Mute"),
        Modifier.weight(1f),
      ) {
        // The toast shows whatever message ChannelStore passes to the callback, not a text built
        // here.
        ChannelStore.setMuted(context, model.viewModelScope, ch.id, !ch.muted) {
          model.showToast(it, false)
        }
      }
      InfoButton(TgIcons.search, tr("جست\u200cوجو", "Search"), Modifier.weight(1f)) {
        nav.push(Route.ChatSearch("ch:${ch.id}"))
      }
    }
  }
  // Managers get a settings row that opens ChannelEdit with the bare channel id.
  val editRows = if (ch.canManage)
    listOf(tr("تنظیمات کانال", "Channel settings") to { nav.push(Route.ChannelEdit(ch.id)) })
  else emptyList()

  // The subtitle adds "locked" to the private-channel label when ch.locked is true.
  ChannelInfoScaffold(
    model, "ch:${ch.id}", ch.title,
    tr(
      if (ch.locked) "کانال خصوصی · قفل" else "کانال خصوصی",
      if (ch.locked) "Private channel · locked" else "Private channel",
    ),
    serverAvatar(ch), null, ch.about, actions, editRows,
  ) {
    // A locked channel hides the whole Notifications group, matching the empty action row.
    if (!ch.locked) {
      GroupHeader(tr("اعلان", "Notifications"))
      GroupCard {
        Row(Modifier.fillMaxWidth().tgRow(true).padding(horizontal = 14.dp, vertical = 10.dp),
          verticalAlignment = Alignment.CenterVertically) {
          Text(tr("بی‌صدا کردن اعلان کانال", "Mute channel notifications"), Modifier.weight(1f),
            color = MaterialTheme.colorScheme.onSurface, fontSize = 15.sp,
            maxLines = 1, overflow = TextOverflow.Ellipsis)
          // The new state is the opposite of ch.muted as read at composition. ChannelStore is
          // responsible for storing it and reporting back.
          TgSwitch(ch.muted, Modifier.press { val muted = !ch.muted
            ChannelStore.setMuted(context, model.viewModelScope, ch.id, muted) {
              model.showToast(it, false)
            }
          })
        }
      }
    }
    if (ch.canManage) {
      GroupHeader(tr("مدیریت", "Manage"))
      GroupCard {
        // The moderator row opens the same ChannelEdit route as the settings row.
        InfoRow(TgIcons.add, tr("افزودن ناظر", "Add a moderator")) {
          nav.push(Route.ChannelEdit(ch.id))
        }
      }
      // Plain-language summary of who can see this channel.
      ch.settings?.let { s ->
        val parts = buildList {
          // The parts are added in a fixed order: free access, then each plan in list order, then
          // selected members. For example, free=false, two plans and members=true give "Who can
          // see it: plan1, plan2, selected members".
          if (s.free) add(L.t("رایگان برای همه", "free for everyone"))
          s.plans.forEach { add(planLabel(it)) }
          if (s.members) add(L.t("فهرست منتخب", "selected members"))
        }
        // An empty parts list means none of the three rules applies, so the note says only admins
        // can see the channel. When settings is null, no note is shown at all.
        GroupNote(
          if (parts.isEmpty())
            tr("هنوز قاعده دسترسی ندارد؛ فقط مدیران می‌بینند.",
              "No access rule yet; only admins can see it.")
          else tr("چه کسانی می‌بینند: ", "Who can see it: ") +
            parts.joinToString(L.t("، ", ", "))
        )
      }
    } else if (ch.canPost) {
      // Can post without managing: explain what that allows.
      GroupNote(tr(
        "شما مدیر این کانال هستید: می‌توانید عکس‌ها و توضیحات کانال را عوض کنید و در آن بنویسید.",
        "You are an admin of this channel: you can change its photos and description and post in it."))
    }
    // The protection note is shown to every viewer, whatever their role or the locked flag.
    if (ch.protectContent) GroupNote(tr(
      "حفاظت محتوا روشن است: اعضا نمی‌توانند از این کانال اسکرین‌شات بگیرند یا متن را کپی کنند.",
      "Content protection is on: members cannot screenshot this channel or copy its text."))
  }
}

/** The line under a system chat's name on its info page. */
fun channelSubtitle(sys: SysChat): String =
  L.t(if (sys == SysChat.Support) "پشتیبانی" else "کانال خصوصی", if (sys == SysChat.Support) "Support" else "Private channel")

/**
 * Both when expressions list every SysChat case with no else branch, so a new SysChat entry needs
 * a text in each language before this compiles.
 */
fun channelAbout(sys: SysChat): String = L.t(
  when (sys) {
    SysChat.Actions -> "هر خرید و فروشی که در سبدهای شما انجام می‌شود، با تعداد سهم خود شما. بعد از انجام هر کار در کارگزاری، «اگر انجام دادید بزنید» را لمس کنید تا از شمارنده کم شود."
    SysChat.Signals -> "همه سیگنال‌های خرید، فروش و زیر نظر از هر سه سبد، به ترتیب زمان. نسخه کامل و بی‌فیلتر همه آنچه منتشر می‌شود."
    SysChat.Advice -> "نکته‌ها، ویس‌ها و نمودارهای تحلیلی بازار که جدا از سیگنال‌ها منتشر می‌شوند."
    SysChat.VipVideos -> "ویدیوهای آموزشی و تحلیلی ویژه مشترکان VIP."
    SysChat.Daily -> "ویدیوی تحلیل بازار در هر روز معاملاتی (اشتراک تحلیل عمیق؛ VIP هم دارد)."
    SysChat.Support -> "پشتیبانی اکمی"
  },
  when (sys) {
    SysChat.Actions -> "Every buy and sell in the baskets you follow, with your own share count. Tap the done button under each one after placing it at your broker."
    SysChat.Signals -> "Every buy, sell and watch signal from all three baskets, in time order. The full, unfiltered record."
    SysChat.Advice -> "Market notes, voice messages and charts published apart from signals."
    SysChat.VipVideos -> "Educational and analysis videos for VIP subscribers."
    SysChat.Daily -> "A market analysis video every trading day (Deep Analysis subscription; included with VIP)."
    SysChat.Support -> "Acme support"
  },
)

/** Per-kind item counts shown in the Content card. */
private fun contentCounts(vm: AppViewModel, sys: SysChat): List<Pair<String, Int>> = when (sys) {
  // The Actions count is the size of actionRowsOf(vm), the same rows the Actions chat lists.
  SysChat.Actions -> listOf(
    L.t("کارهای خرید و فروش", "Buy and sell actions") to actionRowsOf(vm).size,
  )
  // Signals counts feedRows by row type. For example, 3 Signal, 2 Voice and 1 Video rows give 3, 2
  // and 1. Rows of any other type are not counted anywhere.
  SysChat.Signals -> listOf(
    L.t("سیگنال", "Signals") to vm.feedRows.count { it is FeedRow.Signal },
    L.t("نکته و ویس", "Notes and voice")
      to vm.feedRows.count { it is FeedRow.Voice },
    L.t("ویدیو", "Videos") to vm.feedRows.count { it is FeedRow.Video },
  )
  SysChat.Advice -> {
    // Advice keeps only Voice rows. Posts counts all of them, Voice counts those with hasVoice,
    // and Photos counts those with images. One post can count in both of the last two, so 4 posts
    // with 2 voice and 3 image posts give 4, 2 and 3.
    val posts = adviceRowsOf(vm).filterIsInstance<FeedRow.Voice>()
    listOf(
      L.t("پیام", "Posts") to posts.size,
      L.t("ویس", "Voice") to posts.count { it.voice.hasVoice },
      L.t("عکس و نمودار", "Photos and charts")
        to posts.count { it.voice.imagePaths.isNotEmpty() },
    )
  }
  // VIP videos and Daily each count their own list from the view model.
  SysChat.VipVideos -> listOf(
    L.t("ویدیو", "Videos") to vm.videosVip.size,
  )
  SysChat.Daily -> listOf(
    L.t("ویدیو", "Videos") to vm.videosDaily.size,
  )
  // Support counts the view model's tickets instead of feed rows.
  SysChat.Support -> listOf(
    L.t("تیکت", "Tickets") to vm.tickets.size,
  )
}
