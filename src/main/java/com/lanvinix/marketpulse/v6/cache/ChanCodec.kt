/*
 * Converts channels, messages and the story feed to org.json objects for a disk cache, and
 * converts cached messages and the feed back. Writers use put for fields that are always stored
 * and putOpt for nullable ones, so a null value leaves its key out. Private helpers build the
 * nested pieces: lock plans, service events and media. The two readers return empty lists or null
 * on bad input instead of throwing. readStoryFeed only accepts objects written by storyFeed, and
 * it filters stories by a clock shifted by the stored skew.
 */
package com.lanvinix.marketpulse.v6.cache

import com.lanvinix.marketpulse.net.V6Channels
import com.lanvinix.marketpulse.util.Rich
import com.lanvinix.marketpulse.v6.stories.Story
import com.lanvinix.marketpulse.v6.stories.StoryApi
import com.lanvinix.marketpulse.v6.stories.StoryBrand
import com.lanvinix.marketpulse.v6.stories.StoryFeed
import com.lanvinix.marketpulse.v6.stories.StoryGroup
import com.lanvinix.marketpulse.v6.stories.StoryLimits
import com.lanvinix.marketpulse.v6.stories.StoryTarget
import org.json.JSONArray
import org.json.JSONObject

/**
 * JSON codec for the disk cache of channels, messages and the story feed.
 */
internal object ChanCodec {
  /** Version of the cache format. */
  const val FORMAT = 1


  /** Serializes a channel with its lock plans, last message preview and access settings. */
  fun channel(c: V6Channels.Channel): JSONObject = JSONObject()
    .put("id", c.id).put("title", c.title).put("about", c.about)
    .putOpt("avatarPath", c.avatarPath).putOpt("avatarColor", c.avatarColor)
    .put("sortOrder", c.sortOrder).put("protectContent", c.protectContent)
    .put("canView", c.canView).put("canPost", c.canPost).put("canManage", c.canManage)
    .put("locked", c.locked)
    .put("lockReason", JSONObject().put("plans", JSONArray().apply {
      // Each lock plan is written in list order inside a nested lockReason.plans array, not as a
      // flat array on the channel.
      c.lockPlans.forEach { put(lockPlan(it)) }
    }))
    .putOpt("lastSeq", c.lastSeq).putOpt("lastRev", c.lastRev)
    .putOpt("lastReadSeq", c.lastReadSeq).put("unread", c.unread)
    .put("muted", c.muted).putOpt("mutedUntil", c.mutedUntil)
    .putOpt("lastMessageAt", c.lastMessageAt)
    .putOpt("lastMessage", c.lastMessage?.let { p ->
      JSONObject().put("id", p.id).put("seq", p.seq).put("kind", p.kind)
        .put("text", p.text).putOpt("publishedAt", p.publishedAt)
        .putOpt("service", p.service?.let(::service))
    })
    .putOpt("settings", c.settings?.let {
      // The settings fields are renamed on write: free becomes accessFree, plans becomes
      // accessPlans and members becomes accessMembers.
      JSONObject().put("accessFree", it.free)
        .put("accessPlans", JSONArray(it.plans))
        .put("accessMembers", it.members)
    })
    .put("archived", c.archived)

  /** Serializes a lock plan; a purchase of "none" is stored as JSON null. */
  private fun lockPlan(p: V6Channels.LockPlan): JSONObject =
    JSONObject().put("key", p.key).put("label", p.label)
      .putOpt("planId", p.planId).putOpt("planName", p.planName)
      .putOpt("price", p.price).putOpt("duration", p.duration)
      .put("isActive", p.isActive).putOpt("labelEn", p.labelEn).also { o ->
        p.purchase?.let { o.put("purchase", it.takeIf { s -> s != "none" } ?: JSONObject.NULL) }
      }

  /** [V6Channels.Message] serialized completely — entities, media, service events, forward
   *  and reply references, author and client id. */
  fun message(m: V6Channels.Message): JSONObject = JSONObject()
    .put("id", m.id).putOpt("seq", m.seq).put("rev", m.rev)
    .put("deleted", m.deleted).put("kind", m.kind).put("text", m.text)
    .put("entities", Rich.toJson(m.entities))
    .putOpt("media", m.media?.let(::media))
    .put("pinned", m.pinned).putOpt("publishedAt", m.publishedAt)
    .putOpt("editedAt", m.editedAt).put("silent", m.silent)
    .putOpt("scheduledAt", m.scheduledAt).putOpt("authorName", m.authorName)
    .putOpt("replyTo", m.replyTo?.let { r ->
      JSONObject().put("id", r.id).putOpt("seq", r.seq).put("kind", r.kind)
        .put("text", r.text).put("deleted", r.deleted)
    })
    .putOpt("forwardedFrom", m.forwardedFrom?.let { f ->
      JSONObject().put("channelId", f.channelId).put("messageId", f.messageId)
        .putOpt("seq", f.seq).put("title", f.title)
    })
    .putOpt("authorId", m.authorId)
    .putOpt("clientId", m.clientId)
    .putOpt("service", m.service?.let(::service))

  /**
   * Shared by the last-message preview in channel and by message, so both write service events in
   * the same shape; the ref key is left out when there is no reference.
   */
  private fun service(s: V6Channels.Service): JSONObject = JSONObject()
    .put("action", s.action)
    .putOpt("ref", s.ref?.let { r ->
      JSONObject().put("kind", r.kind).put("text", r.text).put("deleted", r.deleted)
    })

  /**
   * durationSec is kept only when finite, because org.json throws on NaN or infinite numbers;
   * takeIf turns those into null, so putOpt leaves the key out.
   */
  private fun media(x: V6Channels.Media): JSONObject = JSONObject()
    .put("path", x.path).put("size", x.size).put("mime", x.mime)
    .putOpt("name", x.name)
    .putOpt("durationSec", x.durationSec?.takeIf { it.isFinite() })
    .put("bars", JSONArray(x.bars))
    .putOpt("width", x.width).putOpt("height", x.height)
    .putOpt("title", x.title)

  /**
   * Keeps list order; readMessages reads this array back.
   */
  fun messages(list: List<V6Channels.Message>): JSONArray =
    JSONArray().also { a -> list.forEach { a.put(message(it)) } }

  /** Reads cached messages; rows that fail to parse or have a blank id are skipped. */
  fun readMessages(a: JSONArray?): List<V6Channels.Message> {
    // A missing array, such as an absent key, gives an empty list instead of an exception.
    if (a == null) return emptyList()
    // Entries that are not objects are skipped through optJSONObject, so the result can be shorter
    // than the array while keeping its order.
    return (0 until a.length()).mapNotNull { i ->
      val o = a.optJSONObject(i) ?: return@mapNotNull null
      // One garbled row must not erase every cached message — [runCatching] skips it.
      runCatching { V6Channels.messageFromJson(o) }.getOrNull()?.takeIf { it.id.isNotBlank() }
    }
  }

  // ─── Story feed cache (a single JSON object, not a row set) ─────

  fun story(s: Story): JSONObject = JSONObject()
    .put("id", s.id).put("chat", s.chat).put("kind", s.kind)
    .putOpt("media", s.media?.let { m ->
      JSONObject().put("path", m.path).put("size", m.size).put("mime", m.mime)
        .putOpt("durationSec", m.durationSec?.takeIf { it.isFinite() })
        .putOpt("width", m.width).putOpt("height", m.height)
    })
    .putOpt("background", s.background)
    .put("overlays", JSONArray().apply { s.overlays.forEach { put(StoryApi.overlayJson(it)) } })
    .put("displaySec", s.displaySec)
    .put("createdAt", s.createdAt).put("expiresAt", s.expiresAt)
    .put("seen", s.seen).putOpt("views", s.views)
    .putOpt("authorId", s.authorId)
    .putOpt("manage", s.manage)
    // An unknown audience (null) stays distinct from an empty one.
    .putOpt("audience", s.audience?.let { JSONArray(it) })
    .putOpt("notify", s.notify)

  /**
   * Writes format version 1, which readStoryFeed requires. skewMs is stored so the reader can
   * shift the local clock when it decides which stories have expired.
   */
  fun storyFeed(
    userId: String?, skewMs: Long,
    groups: List<StoryGroup>, targets: List<StoryTarget>, limits: StoryLimits,
    brand: StoryBrand? = null,
  ): JSONObject = JSONObject()
    .put("v", 1).putOpt("userId", userId).put("skew", skewMs)
    .putOpt("brand", brand?.let {
      JSONObject().put("title", it.title).put("titleEn", it.titleEn)
        .putOpt("photo", it.photo).put("protect", it.protect)
    })
    .put("canPostTo", JSONArray().apply {
      // Each postable target keeps its chat and an optional title.
      targets.forEach {
        put(JSONObject().put("chat", it.chat).putOpt("title", it.title))
      }
    })
    .put("groups", JSONArray().apply {
      // Every story of every group is written, expired or not; expired stories are only dropped
      // when the feed is read.
      groups.forEach { g ->
        put(JSONObject().put("chat", g.chat).putOpt("title", g.title)
          .put("canPost", g.canPost)
          .put("stories", JSONArray().apply { g.stories.forEach { put(story(it)) } }))
      }
    })
    .put("limits", JSONObject()
      .put("photoBytes", limits.photoBytes).put("videoBytes", limits.videoBytes)
      .put("videoSec", limits.videoSec).put("hours", JSONArray(limits.hours))
      .put("hoursDefault", limits.hoursDefault)
      .put("displayMin", limits.displayMin).put("displayMax", limits.displayMax)
      .put("displayDefault", limits.displayDefault))

  fun readStoryFeed(o: JSONObject): StoryFeed? {
    // optInt gives 0 when v is missing, so objects without a version, and any other version,
    // return null instead of a partly read feed.
    if (o.optInt("v") != 1) return null
    // Expired stories are dropped; a group left with no live story is dropped too.
    val now = System.currentTimeMillis() + o.optLong("skew")
    // For example, with a clock of 1000 ms and a skew of -200, now is 800: a story expiring at 900
    // is kept, while one expiring at 800 is dropped because the test is strictly greater.
    val groups = (o.optJSONArray("groups") ?: JSONArray()).let { ga ->
      (0 until ga.length()).mapNotNull { i ->
        val g = ga.optJSONObject(i) ?: return@mapNotNull null
        // A group with no stories array is skipped entirely.
        val sa = g.optJSONArray("stories") ?: return@mapNotNull null
        // ifEmpty returns from the outer mapNotNull lambda, which removes a group whose stories
        // all expired or failed to parse.
        val live = (0 until sa.length()).mapNotNull { j ->
          // `runCatching` per story: one garbled entry is skipped, not the whole feed.
          sa.optJSONObject(j)?.let { runCatching { StoryApi.parseStory(it) }.getOrNull() }
            ?.takeIf { it.id.isNotBlank() && it.expiresAt > now }
        }.ifEmpty { return@mapNotNull null }
        // optString gives "" for a missing key and the text "null" for a JSON null, so both cases
        // become a null title.
        val title = g.optString("title").ifBlank { null }?.takeIf { it != "null" }
        StoryGroup(g.optString("chat"), title, g.optBoolean("canPost"), live)
      }
    }
    // A missing canPostTo array gives no targets.
    val ta = o.optJSONArray("canPostTo") ?: JSONArray()
    val canPostTo = (0 until ta.length()).mapNotNull { i ->
      val t = ta.optJSONObject(i) ?: return@mapNotNull null
      // A missing chat becomes "", and the title gets the same null handling as group titles.
      StoryTarget(t.optString("chat"), t.optString("title").ifBlank { null }?.takeIf { it != "null" })
    }
    // Missing keys fall back to the defaults; an hours list without any positive entry
    // falls back to the default hours.
    val lim = o.optJSONObject("limits")
    // optInt turns entries that are not numbers into 0, and the filter drops those along with
    // negatives; for example [24, 0, -1, "x"] becomes [24].
    val parsedHours = lim?.optJSONArray("hours")?.let { a ->
      (0 until a.length()).map { a.optInt(it) }.filter { h -> h > 0 }
    }
    // With no limits object, every field takes the default from StoryLimits(); a field missing
    // inside the object takes only its own default.
    val limits = lim?.let {
      StoryLimits(
        photoBytes = it.optLong("photoBytes", StoryLimits().photoBytes),
        videoBytes = it.optLong("videoBytes", StoryLimits().videoBytes),
        videoSec = it.optInt("videoSec", StoryLimits().videoSec),
        hours = parsedHours?.takeIf { list -> list.isNotEmpty() } ?: StoryLimits().hours,
        hoursDefault = it.optInt("hoursDefault", StoryLimits().hoursDefault),
        displayMin = it.optInt("displayMin", StoryLimits().displayMin),
        displayMax = it.optInt("displayMax", StoryLimits().displayMax),
        displayDefault = it.optInt("displayDefault", StoryLimits().displayDefault),
      )
    } ?: StoryLimits()
    // userId gets the same blank and "null" handling as titles.
    val userId = o.optString("userId").ifBlank { null }?.takeIf { it != "null" }
    val brand = StoryApi.parseBrand(o.optJSONObject("brand"))
    // The skew-adjusted now is passed into the feed, so the feed carries the same reference time
    // that was used to filter out expired stories.
    return StoryFeed(userId, canPostTo, groups, limits, now, brand)
  }
}
