package com.lanvinix.marketpulse.v6.server

import android.content.Context
import androidx.compose.runtime.mutableStateOf
import com.lanvinix.marketpulse.net.Api
import com.lanvinix.marketpulse.v6.L
import com.lanvinix.marketpulse.v6.cache.ChanCache
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/**
 * The server-defined access options (plans + products), fetched from
 * `GET /api/app/v6/channels/access-options`.
 *
 * The last-known-good payload is persisted to the `ChanCache` small-file store and
 * seeded on the first [ensure]; the server fetch then refreshes the in-memory copy +
 * disk in the background (errors are swallowed).
 *
 * Shape:
 *   { options: [ { key, label, labelEn, kind, planId, price, duration, isActive } ] }
 */
object AccessOptions {

  private const val PATH = "/api/app/v6/channels/access-options"
  private const val CACHE_KEY = "cc.access"
  private const val STALE_MS = 10 * 60 * 1000L

  data class Option(
    val key: String,
    val label: String,
    /** Server-provided English name (`labelEn`), or null when missing or blank. */
    val labelEn: String?,
    val kind: String,
    val planId: String?,
    val price: Long?,
    val duration: Int?,
    val isActive: Boolean,
    val unknown: Boolean = false,
  ) {
    val isPlan: Boolean get() = kind == "plan" || key.startsWith("plan:")
  }

  private val opts = mutableStateOf<List<Option>?>(null)
  val options: List<Option>? get() = opts.value
  private var lastFetchAt = 0L

  private var diskTried = false

  private var job: Job? = null

  /**
   * Bumped by [clear]; every async completion ([ensure]'s fetch and disk-read seed)
   * captures it at start and discards its result if it changed meanwhile.
   */
  private var epoch = 0

  /**
   * Drops the cached options, the disk-seed flag and the freshness timestamp, and
   * cancels the in-flight fetch so the next [ensure] starts over.
   */
  fun clear() {
    epoch++
    opts.value = null
    diskTried = false
    lastFetchAt = 0L
    job?.cancel()
    job = null
  }

  fun ensure(context: Context, scope: CoroutineScope, force: Boolean = false) {
    val app = context.applicationContext
    // The epoch is captured before both async steps; a clear() in between bumps it, so their late
    // results are dropped instead of refilling cleared state.
    val startEpoch = epoch
    if (!diskTried) {
      diskTried = true
      // The disk copy is applied only while nothing is in memory, so a fetch that finishes first
      // is not overwritten by the older saved payload.
      ChanCache.readSmall(app, CACHE_KEY) { text ->
        if (startEpoch == epoch && opts.value == null && text != null) {
          runCatching { parse(JSONObject(text)) }.getOrNull()
            ?.let { opts.value = it }
        }
      }
    }
    val j = job
    // Only one fetch runs at a time; an active job returns early even when force is set.
    if (j != null && j.isActive) return
    // Only refetch once per STALE_MS unless forced.
    if (!force && System.currentTimeMillis() - lastFetchAt < STALE_MS) return
    job = scope.launch {
      val r = Api.request(app, "GET", PATH, null, true)
      when (r) {
        is Api.Result.Ok -> {
          if (startEpoch == epoch) {
            runCatching { parse(r.data as JSONObject) }.getOrNull()?.let { parsed ->
              opts.value = parsed
              // The timestamp is set only after a successful, non-empty parse, so errors or empty
              // lists let the next ensure retry at once.
              lastFetchAt = System.currentTimeMillis()
              // Only the options array is saved, wrapped with "v": 1, so the disk copy goes
              // through the same parse as the server payload.
              val list = ((r.data as JSONObject).optJSONArray("options") ?: JSONArray())
              val payload = JSONObject().put("v", 1).put("options", list).toString()
              ChanCache.saveSmall(app, CACHE_KEY, payload)
            }
          }
        }
        is Api.Result.Err -> Unit
      }
    }
  }

  private fun parse(root: JSONObject): List<Option>? {
    val arr = root.optJSONArray("options") ?: return null
    val out = ArrayList<Option>(arr.length())
    for (i in 0 until arr.length()) {
      val o = arr.optJSONObject(i) ?: continue
      val key = o.optString("key").trim()
      if (key.isEmpty()) continue
      // optString returns the text "null" for a JSON null, so that text counts as missing; price
      // and duration stay null rather than 0 when absent or null.
      out.add(
        Option(
          key = key,
          label = o.optString("label").takeUnless { it.isBlank() || it == "null" } ?: key,
          labelEn = o.optString("labelEn").takeUnless { it.isBlank() || it == "null" },
          kind = o.optString("kind").ifBlank { if (key.startsWith("plan:")) "plan" else "product" },
          planId = o.optString("planId").takeUnless { it.isBlank() || it == "null" },
          price = if (o.has("price") && !o.isNull("price")) o.optLong("price") else null,
          duration = if (o.has("duration") && !o.isNull("duration")) o.optInt("duration") else null,
          isActive = o.optBoolean("isActive"),
        ),
      )
    }
    // An empty list becomes null, so the caller keeps its previous options.
    return out.takeIf { it.isNotEmpty() }
  }

  /** Human label for a stored access key, or null if unknown. */
  fun labelOf(key: String): String? =
    options?.firstOrNull { it.key == key }?.let {
      if (L.isFa) it.label else (it.labelEn ?: it.label)
    }

  /**
   * The options to render as checkboxes, given the channel's selected keys. Starts
   * with the built-in plan keys, then the server options (non-built-in, active OR
   * selected/kept). Selected or kept keys that neither the built-ins nor the server
   * list know are appended so a stored value stays visible.
   */
  fun rowsFor(selected: Collection<String>, keep: Collection<String> = emptyList()): List<Option> {
    val all = options ?: emptyList()
    val shown = LinkedHashSet<String>()
    shown.addAll(keep)
    shown.addAll(selected)
    // Built-in keys always come first, in their fixed order; missing ones get an inactive
    // placeholder.
    val fixed = BUILT_IN_PLAN_KEYS.map { k ->
      all.firstOrNull { it.key == k } ?: Option(
        key = k,
        label = planLabelFa(k),
        labelEn = null,
        kind = "product",
        planId = null,
        price = null,
        duration = null,
        isActive = false,
      )
    }
    val servers = all.filter {
      it.key !in BUILT_IN_PLAN_KEYS && (it.isActive || it.key in shown)
    }
    val known = HashSet<String>().apply {
      addAll(BUILT_IN_PLAN_KEYS)
      all.forEach { add(it.key) }
    }
    val orphans = shown.filter {
      it !in known
    }.map {
      // Orphans have an empty label and unknown set to true.
      Option(it, "", null, "plan", null, null, null, false, unknown = true)
    }
    return fixed + servers + orphans
  }
}
