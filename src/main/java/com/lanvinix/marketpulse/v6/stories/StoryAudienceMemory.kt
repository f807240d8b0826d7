package com.lanvinix.marketpulse.v6.stories

import android.content.Context
import com.lanvinix.marketpulse.v6.secure.SecureStore
import com.lanvinix.marketpulse.v6.server.AccessOptions
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray

/**
 * آخرین مخاطب‌های انتخاب‌شده‌ی ساخت استوری — روی دستگاه، در SecureStore.
 * فقط کلیدهای گروه ذخیره می‌شوند.
 */
object StoryAudienceMemory {

    private const val KEY = "stories.audience.last"

    /** آخرین انتخاب مخاطب؛ اگر چیزی ذخیره نشده باشد، تهی. */
    suspend fun load(context: Context): List<String> = withContext(Dispatchers.IO) {
        val raw = runCatching { SecureStore.get(context, KEY) }.getOrNull() ?: return@withContext emptyList()
        // Malformed stored JSON yields an empty list.
        runCatching {
            val array = JSONArray(raw)
            buildList {
                for (index in 0 until array.length()) {
                    array.optString(index).trim().takeIf { it.isNotEmpty() }?.let(::add)
                }
            }
        }.getOrElse { emptyList() }
    }

    /** ذخیره‌ی انتخاب تازه در پس‌زمینه؛ فهرست خالی ذخیره نمی‌شود. */
    fun save(context: Context, scope: CoroutineScope, keys: List<String>) {
        // An empty selection leaves the previously saved one in place.
        if (keys.isEmpty()) return
        // The launched write may outlive the caller, so only the application context is held.
        val appContext = context.applicationContext
        scope.launch(Dispatchers.IO) {
            runCatching { SecureStore.put(appContext, KEY, JSONArray(keys).toString()) }
        }
    }

    /**
     * آخرین انتخاب با دانستن تعرفه‌های موجود: کلیدی که دیگر وجود ندارد
     * حذف می‌شود تا مخاطب شبح انتخاب نشود.
     */
    fun stillValid(keys: List<String>): List<String> {
        // When options are unknown (null), keys pass through unfiltered rather than being dropped.
        val oferte = AccessOptions.options ?: return keys
        // Inactive options still count when their kind is "product".
        val valid = oferte.filter { it.isActive || it.kind == "product" }.map { it.key }.toSet()
        // "all" and "free" are always kept, whatever the options hold.
        return keys.filter { it == "all" || it == "free" || it in valid }
    }
}
