/*
 * Turns the server's update response into an UpdateInfo, filling blank texts with built-in Persian
 * defaults, and reads the installed app's version code and name from the package manager, falling
 * back to placeholders when the lookup fails.
 */
package com.lanvinix.marketpulse.net

import android.content.Context
import android.os.Build

import org.json.JSONObject

object AppVersionGate {
    fun parse(json: JSONObject): UpdateInfo? {
        // A missing or non-object "data" field yields null.
        val d = json.optJSONObject("data") ?: return null
        // Any other action, including a missing one, maps to None.
        val action = when (d.optString("action")) { "block" -> UpdateAction.Block; "notice" -> UpdateAction.Notice; else -> UpdateAction.None }
        return UpdateInfo(
            action = action, latestName = d.optString("latestName"), url = d.optString("url"),
            title = d.optString("title").ifBlank { "نسخه تازه چشم عقاب آماده است" },
            message = d.optString("message").ifBlank { "نسخه جدید را دریافت و نصب کنید." },
            button = d.optString("button").ifBlank { "دانلود نسخه جدید" },
        )
    }

    fun myCode(context: Context): Long = try {
        val pi = context.packageManager.getPackageInfo(context.packageName, 0)
        // API 28 and later expose the long code; older devices widen the deprecated int code.
        if (Build.VERSION.SDK_INT >= 28) pi.longVersionCode else @Suppress("DEPRECATION") pi.versionCode.toLong()
    } catch (_: Exception) { 0L }

    fun myName(context: Context): String = try {
        // A null versionName or any exception both give "?".
        context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: "?"
    } catch (_: Exception) { "?" }
}
