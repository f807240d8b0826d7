/*
 * Decides how a video is edited by its id prefix and opens the matching edit sheet. "ch_" ids
 * resolve to a cached channel message through the place's "ch:" chat id, "tut_" ids resolve to a
 * tutorial in the loaded TutorialsStore listing, and any other id is handled as a system video.
 * Each open path builds a VideoEditSpec and assigns it to MsgUi.sheet, so the last assignment
 * replaces any sheet already shown. Save callbacks return null on success or a friendly error
 * text, and the onDone hooks update caches or force reloads. askToPost reuses the same sheet to
 * title and send a picked video, and groupIdOf derives an id from a set of picked files.
 */
package com.lanvinix.marketpulse.v6.video

import android.content.Context
import android.net.Uri
import androidx.lifecycle.viewModelScope
import com.lanvinix.marketpulse.net.Api
import com.lanvinix.marketpulse.net.AttachedFile
import com.lanvinix.marketpulse.net.V6Channels
import com.lanvinix.marketpulse.net.V6MsgApi
import com.lanvinix.marketpulse.net.VideoItem
import com.lanvinix.marketpulse.net.videoFilesOf
import com.lanvinix.marketpulse.ui.AppViewModel
import com.lanvinix.marketpulse.util.Docs
import com.lanvinix.marketpulse.util.Fa
import com.lanvinix.marketpulse.util.TextEntity
import com.lanvinix.marketpulse.v6.L
import com.lanvinix.marketpulse.v6.channel.ConfirmText
import com.lanvinix.marketpulse.v6.channel.MsgSheet
import com.lanvinix.marketpulse.v6.channel.MsgUi
import com.lanvinix.marketpulse.v6.net.NetStatus
import com.lanvinix.marketpulse.v6.server.ChannelOutbox
import com.lanvinix.marketpulse.v6.server.ChannelStore
import com.lanvinix.marketpulse.v6.tutorials.TutorialsApi
import com.lanvinix.marketpulse.v6.tutorials.TutorialsStore
import org.json.JSONObject
import java.security.MessageDigest

/**
 * Edit-video entry points for channel, system and tutorial videos, and how
 * adding a new file is announced.
 */
object VideoEdit {

    /**
     * These limits are passed as titleMax and bodyMax; the channel pair is shared by openServer
     * and askToPost, so changing them affects both editing and posting channel videos.
     */
    private const val CHANNEL_TITLE_MAX = 120
    private const val CAPTION_MAX = 4096
    private const val VIDEO_TITLE_MAX = 200
    private const val VIDEO_DESC_MAX = 4000
    private const val TUTORIAL_TITLE_MAX = 120
    private const val TUTORIAL_DESC_MAX = 2000

    /** Channel video ids are `ch_<messageId>`. */
    private const val SERVER_VIDEO_PREFIX = "ch_"

    // ------------------------------------------------------------------
    // who may edit
    // ------------------------------------------------------------------

    /** Whether the edit action applies to [v] for the current user. */
    fun canEdit(vm: AppViewModel, v: VideoItem, place: VideoPlace?): Boolean {
        if (v.id.startsWith(SERVER_VIDEO_PREFIX)) {
            // serverMessage yields null when the place is not a "ch:" chat or the message is not
            // in the local cache, and the edit is then refused.
            val (chId, m) = serverMessage(v, place) ?: return false
            return canEditServer(vm, chId, m)
        }
        // A tutorial counts as editable only while it is present in the currently loaded
        // TutorialsStore listing.
        if (v.id.startsWith("tut_")) return vm.isPublisher && tutorialOf(v) != null
        // System videos are only editable by a publisher, and only where shown with a place.
        return vm.isPublisher && place != null
    }

    /**
     * Editing channel media needs post rights, and the message must be
     * yours or you must be a publisher.
     */
    fun canEditServer(vm: AppViewModel, chId: String, m: V6Channels.Message): Boolean {
        val channel = ChannelStore.channel(chId) ?: return false
        // && binds tighter than ||, so this reads as canPost and (publisher or own message). A
        // null authorId never matches, even when myUserId is also null.
        return channel.canPost && (vm.isPublisher || m.authorId != null && m.authorId == ChannelStore.myUserId)
    }

    // ------------------------------------------------------------------
    // open the sheet
    // ------------------------------------------------------------------

    /** Opens the edit sheet for the right kind of video; no-ops if it can't. */
    fun open(vm: AppViewModel, context: Context, v: VideoItem, place: VideoPlace?) {
        // The application context, not the caller's, is the one captured by the sheet callbacks,
        // so they hold no reference to the calling screen.
        val app = context.applicationContext
        if (v.id.startsWith(SERVER_VIDEO_PREFIX)) {
            // If the message cannot be resolved, no sheet opens and nothing is reported to the
            // user.
            val (chId, m) = serverMessage(v, place) ?: return
            openServer(vm, app, chId, m)
        } else if (v.id.startsWith("tut_")) {
            openTutorial(vm, app, tutorialOf(v) ?: return)
        } else {
            // A null description becomes an empty body so the sheet always gets a string.
            openSystem(vm, app, v.id, v.title, v.description.orEmpty())
        }
    }

    /**
     * The caption and its entities are editable here but the title is not. On success the returned
     * message is written into ChannelStore with upsertLocal, so the channel shows the edit without
     * a reload.
     */
    fun openServer(
        vm: AppViewModel,
        context: Context,
        chId: String,
        m: V6Channels.Message,
    ) {
        val app = context.applicationContext
        MsgUi.sheet = MsgSheet.EditVideo(
            VideoEditSpec(
                heading = L.t("ویرایش ویدیو", "Edit video"),
                saveLabel = L.t("ذخیره", "Save"),
                title = m.media?.title.orEmpty(),
                body = m.text,
                entities = m.entities,
                titleMax = CHANNEL_TITLE_MAX,
                bodyMax = CAPTION_MAX,
                titleEditable = false,
                onSave = { ed ->
                    when (val r = V6MsgApi.editChannelVideo(
                        app, chId, m.id, ed.title, ed.description, ed.entities,
                    )) {
                        is Api.Result.Ok -> { ChannelStore.upsertLocal(chId, r.data); null }
                        is Api.Result.Err -> NetStatus.friendly(r.message)
                    }
                },
                onDone = { vm.showToast(L.t("ویدیو ذخیره شد", "Video saved")) },
            )
        )
    }

    /**
     * This is the only path where files can be attached or detached, and those calls go to the
     * server as soon as they are made, independently of the Save button.
     */
    fun openSystem(
        vm: AppViewModel,
        context: Context,
        id: String,
        title: String,
        description: String,
    ) {
        val app = context.applicationContext
        // Files of the loaded row: the daily list first, then the VIP list.
        val files = (vm.videosDaily.firstOrNull { it.id == id }
            ?: vm.videosVip.firstOrNull { it.id == id })?.files.orEmpty()
        // The row found in the cached lists supplies only the starting file list; it is empty when
        // neither list holds the id. load wraps errors in friendly text but keeps the status code.
        // attach and detach both pass through filesOf, so the sheet receives the file list parsed
        // from each response.
        val filesSpec = VideoFilesSpec(
            files = files,
            // The notice and confirmation follow the row's own category and status.
            load = { when (val r = V6MsgApi.videoRow(app, id)) {
                is Api.Result.Ok -> Api.Result.Ok(VideoFilesInfo(
                    r.data.files, videoFilesNotice(r.data.category, r.data.status),
                    videoFilesConfirm(r.data.category, r.data.status),
                ))
                is Api.Result.Err -> Api.Result.Err(NetStatus.friendly(r.message), r.status)
            } },
            canAttach = true,
            attach = { doc, gid -> filesOf(
                V6MsgApi.attachVideoFile(app, id, doc.path, doc.name, doc.size, gid)
            ) },
            detach = { f -> filesOf(V6MsgApi.detachVideoFile(app, id, f.path)) },
        )
        // onSave writes nothing locally, which is why onDone must force both the video lists and
        // the feed to reload.
        MsgUi.sheet = MsgSheet.EditVideo(
            VideoEditSpec(
                heading = L.t("ویرایش ویدیو", "Edit video"),
                saveLabel = L.t("ذخیره", "Save"),
                title = title,
                body = description,
                titleMax = VIDEO_TITLE_MAX,
                bodyMax = VIDEO_DESC_MAX,
                titleEditable = true,
                filesSpec = filesSpec,
                onSave = { ed ->
                    when (val r = V6MsgApi.editVideo(app, id, ed.title, ed.description)) {
                        is Api.Result.Ok -> null
                        is Api.Result.Err -> NetStatus.friendly(r.message)
                    }
                },
                onDone = {
                    vm.showToast(L.t("ویدیو ذخیره شد", "Video saved"))
                    // Re-fetch so the lists show the edit.
                    vm.loadVideos(force = true)
                    vm.refreshFeed(force = true)
                },
            )
        )
    }

    /**
     * Tutorials cannot attach files here and use a fixed notice instead of one loaded from the
     * server. Whatever list the sheet returns in ed.files is sent together with the title and
     * description in one save call.
     */
    fun openTutorial(vm: AppViewModel, context: Context, t: TutorialsApi.Tutorial) {
        val app = context.applicationContext
        val filesSpec = VideoFilesSpec(
            files = t.files,
            notice = L.t(
                "آموزش اعلان ندارد؛ هر کاربر واردشده‌ای که این آموزش را می‌بیند فایل‌هایش را هم دانلود می‌کند.",
                "Tutorials send no notification; anyone signed in who sees this tutorial can download its files.",
            ),
            canAttach = false,
        )
        MsgUi.sheet = MsgSheet.EditVideo(
            VideoEditSpec(
                heading = L.t("ویرایش آموزش", "Edit tutorial"),
                saveLabel = L.t("ذخیره", "Save"),
                title = t.title,
                body = t.description,
                titleMax = TUTORIAL_TITLE_MAX,
                bodyMax = TUTORIAL_DESC_MAX,
                titleEditable = true,
                filesSpec = filesSpec,
                onSave = { ed ->
                    when (val r = V6MsgApi.editTutorial(app, t.id, ed.title, ed.description, ed.files)) {
                        is Api.Result.Ok -> null
                        is Api.Result.Err -> NetStatus.friendly(r.message)
                    }
                },
                onDone = {
                    vm.showToast(L.t("آموزش ذخیره شد", "Tutorial saved"))
                    TutorialsStore.refresh(app, vm.viewModelScope, force = true)
                },
            )
        )
    }

    // ------------------------------------------------------------------
    // post a picked video
    // ------------------------------------------------------------------

    /**
     * Asks for a title and caption before a picked video is sent to channel
     * [chId]; [send] creates the message when the sheet is saved.
     */
    fun askToPost(
        context: Context,
        chId: String,
        uri: Uri,
        text: String,
        entities: List<TextEntity>,
        send: () -> V6Channels.Message,
    ) {
        val app = context.applicationContext
        // If Docs.info throws, info is null and the sheet shows no notice at all.
        val info = runCatching { Docs.info(app, uri) }.getOrNull()
        // A file named clip.mp4 with a positive size shows as its name, a middle dot and the
        // formatted size; a size of zero or less falls back to the name alone. U+2068 and U+2069
        // are Unicode first-strong and pop directional isolates, which keep a file name's
        // direction from mixing with surrounding right-to-left text.
        val size = info?.takeIf { it.size > 0 }?.let { "\u2068${info.name}\u2069 \u00b7 ${Fa.bytes(it.size)}" }
            ?: info?.let { "\u2068${it.name}\u2069" }
        // onSave always returns null, so the sheet treats the send as done once sendPicked
        // returns. No onDone is given, so no toast follows.
        MsgUi.sheet = MsgSheet.EditVideo(
            VideoEditSpec(
                heading = L.t("ارسال ویدیو", "Send video"),
                saveLabel = L.t("ارسال", "Send"),
                title = "",
                body = text,
                entities = entities,
                titleMax = CHANNEL_TITLE_MAX,
                bodyMax = CAPTION_MAX,
                titleEditable = true,
                bodyEditable = true,
                notice = size,
                onSave = { ed ->
                    // Create the message first, then let the outbox upload the file into it.
                    val msg = send()
                    ChannelOutbox.sendPicked(
                        app, chId, "video", uri,
                        ed.description, ed.entities, msg, ed.title,
                    )
                    null
                },
            )
        )
    }

    /** What adding a file to a video of [category] in [status] will announce. */
    private fun videoFilesNotice(category: String, status: String): String =
        if (status != "PUBLISHED") {
            // Status is tested before category, so any status other than PUBLISHED gets this text
            // whatever the category is.
            L.t(
                "این ویدیو هنوز منتشر نشده؛ افزودن فایل هیچ اعلان و پیامکی نمی‌فرستد.",
                "This video is not published yet; adding files sends no notification.",
            )
        } else if (category == "DAILY") {
            L.t(
                "فایل تازه یک اعلان به همه کاربران می‌فرستد (پیامک ندارد). دانلودش فقط برای دارندگان «تحلیل عمیق» و «VIP نوسانگیری» است.",
                "New files send one notification to all users (no SMS). Only Deep Analysis and VIP members can download them.",
            )
        } else {
            // Any published category other than DAILY falls through to the VIP text, including
            // values not otherwise handled.
            L.t(
                "فایل تازه برای مشترکان VIP اعلان و پیامک می‌فرستد. پیامک هزینه دارد و برگشت ندارد.",
                "New files send a notification and an SMS to VIP members. SMS costs money and cannot be undone.",
            )
        }

    /**
     * The extra confirmation step for a PUBLISHED video, or none; an
     * unpublished video notifies nobody.
     */
    private fun videoFilesConfirm(category: String, status: String): ConfirmText? {
        // The branch order matches videoFilesNotice, so the notice and the confirmation always
        // describe the same outcome for a given category and status.
        if (status != "PUBLISHED") return null
        return if (category == "DAILY") {
            ConfirmText(
                title = L.t("ویدیوی روزانه — اعلانش به همه می‌رود", "Daily video: everyone is notified"),
                text = L.t(
                    "با ذخیره، فایل‌های تازه روی همین ویدیو می‌نشینند و یک اعلان به همه کاربران می‌رود؛ پیامک فرستاده نمی‌شود. چند فایل با هم فقط یک اعلان می‌فرستند.",
                    "Saving attaches the new files and sends one notification to all users; no SMS. Several files send one notification.",
                ),
                confirmLabel = L.t("ذخیره و اعلان", "Save and notify"),
            )
        } else {
            ConfirmText(
                title = L.t("اطلاع فوری به مشترکان VIP", "Notify VIP members now"),
                text = L.t(
                    "با ذخیره، فایل‌های تازه روی همین ویدیوی VIP می‌نشینند و برای مشترکان نوسانگیری اعلان و پیامک می‌رود. پیامک هزینه دارد و برگشت ندارد. چند فایل با هم فقط یک اعلان می‌فرستند.",
                    "Saving attaches the new files and sends a notification and an SMS to VIP members. SMS costs money and cannot be undone. Several files send one notification.",
                ),
                confirmLabel = L.t("ذخیره و اعلان", "Save and notify"),
            )
        }
    }

    /**
     * An Ok response without a "data" object gives an empty list rather than an error, so the
     * sheet would show no files.
     */
    private fun filesOf(r: Api.Result<JSONObject>): Api.Result<List<AttachedFile>> = when (r) {
        is Api.Result.Ok -> Api.Result.Ok(r.data.optJSONObject("data")?.let(::videoFilesOf).orEmpty())
        is Api.Result.Err -> Api.Result.Err(NetStatus.friendly(r.message), r.status)
    }

    // ------------------------------------------------------------------
    // lookups
    // ------------------------------------------------------------------

    private fun serverMessage(v: VideoItem, place: VideoPlace?): Pair<String, V6Channels.Message>? {
        // For example, a chatId of "ch:42" gives channel "42"; a null place or a chatId without
        // the "ch:" prefix gives null.
        val chId = place?.chatId?.takeIf { it.startsWith("ch:") }?.removePrefix("ch:") ?: return null
        // For example, "ch_123" becomes message id "123".
        val msgId = v.id.removePrefix(SERVER_VIDEO_PREFIX)
        // Only messages already cached for that channel are searched, so a message that is not
        // loaded is not found.
        val m = ChannelStore.messages[chId]?.firstOrNull { it.id == msgId } ?: return null
        return chId to m
    }

    /**
     * A tutorial whose id is 5 matches the VideoItem id "tut_5". A null listing or items list
     * gives null.
     */
    private fun tutorialOf(v: VideoItem): TutorialsApi.Tutorial? =
        TutorialsStore.listing?.items?.firstOrNull { "tut_${it.id}" == v.id }

    // ------------------------------------------------------------------
    // group ids for picked files
    // ------------------------------------------------------------------

    /**
     * A stable identity for a set of picked files: same names and sizes in,
     * same id out.
     */
    fun groupIdOf(docs: List<Docs.Picked>): String {
        // Sorting makes the pick order irrelevant: picking b.mp4 (20 bytes) then a.pdf (10 bytes),
        // or the reverse, both give "a.pdf:10|b.mp4:20".
        val sig = docs.map { "${it.name}:${it.size}" }.sorted().joinToString("|")
        val hash = try {
            // Taking 12 hex characters keeps the first 6 bytes of the SHA-1 digest.
            MessageDigest.getInstance("SHA-1").digest(sig.toByteArray())
                .joinToString("") { "%02x".format(it) }.take(12)
        } catch (e: Exception) {
            // This fallback is String.hashCode in hex, up to 8 characters, so ids from the two
            // paths differ in form and will not match each other for the same files.
            Integer.toHexString(sig.hashCode())
        }
        // The result is "doc-" followed by the hex hash, so equal name and size sets produce equal
        // ids across calls.
        return "doc-$hash"
    }
}
