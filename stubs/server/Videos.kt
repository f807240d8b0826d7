// A stand-in for the app's backend, written from the client's calls: the VIP and daily video lists
// with their locks by plan, the tutorials, the publisher's edits of videos and tutorials, and the
// stand-in's own seed media (short MP4 files and thumbnails, voice notes as WAV, a PDF report), all
// served under /uploads with Range.
package stubs.server

import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import javax.imageio.ImageIO
import org.json.JSONArray
import org.json.JSONObject
import stubs.server.StandInState.Companion.iso

private val VIDEO_STATUSES = setOf("PUBLISHED", "DRAFT", "HIDDEN")
private val TUTORIAL_CATEGORIES = listOf(
    obj("key" to "bot", "title" to "ربات تلگرام", "titleEn" to "Telegram bot"),
    obj("key" to "app", "title" to "کار با اپلیکیشن", "titleEn" to "Using the app"),
)

internal fun Routes.videoRoutes() {
    get("/api/app/videos") { c ->
        val s = c.state
        val u = c.user()
        val pub = u.phone in s.publishers
        val vipLocked = !pub && !s.hasPlan(u)
        val dailyLocked = !pub && dailyVia(s, u) == null
        fun list(cat: String) = s.clips.filter { it.optString("category") == cat && (pub || it.optString("status") == "PUBLISHED") }
            .sortedByDescending { it.getLong("publishedAt") }
        ok(obj("vip" to if (vipLocked) emptyList() else list("VIP"), "daily" to if (dailyLocked) emptyList() else list("DAILY"),
            "vipLocked" to vipLocked, "dailyLocked" to dailyLocked, "dailyVia" to dailyVia(s, u),
            // A locked daily list still shows what it holds.
            "dailyPreview" to if (!dailyLocked) emptyList() else list("DAILY").map { v ->
                obj("id" to v.get("id"), "title" to v.get("title"), "thumbnail" to v.opt("thumbnail"), "duration" to v.opt("duration"), "publishedAt" to v.get("publishedAt"))
            }))
    }

    get("/api/admin/videos/{id}") { c -> c.publisher(); ok(videoOf(c.state, c.args[0])) }
    put("/api/admin/videos/{id}") { c ->
        c.publisher()
        val v = videoOf(c.state, c.args[0])
        val b = c.body
        val title = b.text("title") ?: throw Halt(400, "عنوان ویدیو را بنویسید")
        val url = b.text("videoUrl") ?: throw Halt(400, "لینک ویدیو خالی است")
        val status = b.text("status")?.uppercase() ?: v.optString("status", "PUBLISHED")
        if (status !in VIDEO_STATUSES) throw Halt(400, "وضعیت نامعتبر است")
        v.put("title", title).put("description", wire(b.text("description"))).put("videoUrl", url).put("status", status)
        for (k in listOf("thumbnail", "duration")) if (b.has(k)) v.put(k, wire(b.text(k)))
        c.state.feedRevision++
        ok(v)
    }
    delete("/api/admin/videos/{id}") { c ->
        c.publisher()
        val v = videoOf(c.state, c.args[0])
        c.state.clips.remove(v) || c.state.videos.remove(v)
        c.state.feedRevision++
        ok(null)
    }

    get("/api/app/tutorials") { c -> c.user(); ok(obj("categories" to TUTORIAL_CATEGORIES, "items" to c.state.tutorials.toList())) }
    get("/api/admin/tutorials/{id}") { c -> c.publisher(); ok(tutorialOf(c.state, c.args[0])) }
    patch("/api/admin/tutorials/{id}") { c ->
        c.publisher()
        val t = tutorialOf(c.state, c.args[0])
        val b = c.body
        val title = b.text("title") ?: throw Halt(400, "عنوان آموزش را بنویسید")
        val files = b.optJSONArray("files")?.let { a ->
            JSONArray().apply {
                for (i in 0 until a.length()) {
                    val f = a.getJSONObject(i)
                    val path = f.text("path")?.takeIf { it.startsWith("/uploads/docs/") && it in c.state.files } ?: throw Halt(400, "فایل بارگذاری‌شده پیدا نشد")
                    put(obj("path" to path, "name" to (f.text("name") ?: path.substringAfterLast('/')), "size" to c.state.files[path]!!.data.size,
                        "at" to (f.text("at") ?: iso(now()))))
                }
            }
        }
        t.put("title", title).put("description", b.text("description") ?: "").put("updatedAt", now())
        files?.let { t.put("files", it) }
        ok(t)
    }
    delete("/api/admin/tutorials/{id}") { c -> c.publisher(); c.state.tutorials.remove(tutorialOf(c.state, c.args[0])); ok(null) }
}

private fun videoOf(s: StandInState, id: String) = (s.clips + s.videos).firstOrNull { it.optString("id") == id } ?: throw Halt(404, "ویدیو پیدا نشد")
private fun tutorialOf(s: StandInState, id: String) = s.tutorials.firstOrNull { it.optString("id") == id } ?: throw Halt(404, "آموزش پیدا نشد")

/** Whether [u] may watch clip [v]: VIP with a swing plan, daily with the daily plan or a swing plan. */
internal fun canWatch(s: StandInState, u: User, v: JSONObject) =
    u.phone in s.publishers || if (v.optString("category") == "VIP") s.hasPlan(u) else dailyVia(s, u) != null

/** [sec] seconds of an MP4 container: `ftyp`, a `moov` whose `mvhd` gives the length, then an `mdat` of silence. */
internal fun mp4(sec: Int): ByteArray {
    val mdat = 4096 * sec
    val b = ByteBuffer.allocate(24 + 116 + 8 + mdat)
    b.putInt(24).put("ftyp".toByteArray()).put("isom".toByteArray()).putInt(0x200).put("isommp41".toByteArray())
    b.putInt(116).put("moov".toByteArray())
    b.putInt(108).put("mvhd".toByteArray()).putInt(0).putInt(0).putInt(0).putInt(1000).putInt(sec * 1000).putInt(0x10000).putShort(0x100).put(ByteArray(10))
    intArrayOf(0x10000, 0, 0, 0, 0x10000, 0, 0, 0, 0x40000000).forEach { b.putInt(it) }
    b.put(ByteArray(24)).putInt(2)
    b.putInt(8 + mdat).put("mdat".toByteArray())
    return b.array()
}

/** A 320×180 PNG of one colour picked by [seed]. */
internal fun png(seed: Int): ByteArray {
    val img = BufferedImage(320, 180, BufferedImage.TYPE_INT_RGB)
    val g = img.createGraphics()
    g.color = Color.getHSBColor(seed * 0.17f, 0.6f, 0.7f)
    g.fillRect(0, 0, 320, 180)
    g.dispose()
    return ByteArrayOutputStream().also { ImageIO.write(img, "png", it) }.toByteArray()
}

/** [n] loudness bars (0–100) of a 16-bit mono WAV. */
private fun bars(wav: ByteArray, n: Int): List<Int> {
    val samples = (wav.size - 44) / 2
    return (0 until n).map { k ->
        val from = samples * k / n
        val peak = (from until samples * (k + 1) / n).maxOfOrNull { i -> Math.abs(((wav[45 + 2 * i].toInt() shl 8) or (wav[44 + 2 * i].toInt() and 0xff)).toShort().toInt()) } ?: 0
        peak * 100 / 8000
    }
}

/** The stand-in's seed media: videos, tutorials, the market notes' voices and a report on the first post. */
internal fun seedMedia(s: StandInState) {
    listOf(
        Triple("VIP", "مرور هفتگی سبدها", "سیگنال‌های باز و حد ضرر هر کدام"),
        Triple("VIP", "خرید پله‌ای", "چطور خرید را در چند مرحله انجام دهیم"),
        Triple("DAILY", "تحلیل روزانه بازار", "شاخص، ارزش معاملات و ورود پول حقیقی"),
        Triple("DAILY", "نمادهای پرتراکنش امروز", "فولاد، شپنا و وبملت زیر ذره‌بین"),
    ).forEachIndexed { i, (cat, title, about) ->
        val id = "vid${i + 1}"
        val sec = 6 + 2 * i
        s.files["/uploads/videos/$id.mp4"] = Bytes(mp4(sec), "video/mp4")
        s.files["/uploads/images/$id.png"] = Bytes(png(i), "image/png")
        s.clips += obj("id" to id, "title" to title, "description" to about, "videoUrl" to "/uploads/videos/$id.mp4",
            "thumbnail" to "/uploads/images/$id.png", "duration" to "0:%02d".format(sec), "publishedAt" to s.sessionMs(s.last - i),
            "category" to cat, "status" to "PUBLISHED", "files" to emptyList<Any>(), "symbols" to listOf("فولاد", "شپنا").take(i % 3))
    }
    listOf(
        Triple("bot", "ساخت ربات در BotFather", "توکن ربات را از BotFather بگیرید و در اپ بچسبانید"),
        Triple("bot", "وصل کردن ربات به حساب", "کد اتصال را در ربات خودتان بفرستید"),
        Triple("app", "خواندن سیگنال‌ها", "خرید، فروش و دیده‌بان در یک نگاه"),
    ).forEachIndexed { i, (cat, title, about) ->
        val id = "tut${i + 1}"
        s.files["/uploads/videos/$id.mp4"] = Bytes(mp4(5 + i), "video/mp4")
        s.files["/uploads/images/$id.png"] = Bytes(png(5 + i), "image/png")
        s.tutorials += obj("id" to id, "title" to title, "description" to about, "category" to cat, "url" to "/uploads/videos/$id.mp4",
            "thumbnail" to "/uploads/images/$id.png", "durationSec" to 5 + i, "updatedAt" to s.sessionMs(s.last - 10 + i), "files" to emptyList<Any>())
    }
    // The manager's market notes, each with a voice.
    s.voices += obj("id" to "v2", "text" to "شپنا به محدوده ورود نزدیک شد؛ پله اول خرید را آماده کنید.",
        "createdAt" to iso(s.sessionMs(s.last)), "imagePaths" to emptyList<Any>(), "files" to emptyList<Any>())
    s.voices.forEachIndexed { i, v ->
        val wav = toneWav(6 - 2 * i, 330 + 110 * i, 1.5)
        val path = "/uploads/voice/seed-${v.getString("id")}.wav"
        s.files[path] = Bytes(wav, "audio/wav")
        v.put("voicePath", path).put("voiceDuration", (6 - 2 * i).toDouble()).put("voiceBars", JSONArray(bars(wav, 30)))
    }
    val report = pdf("Folad - quarterly report")
    s.files["/uploads/docs/seed-folad-report.pdf"] = Bytes(report, "application/pdf")
    s.posts[0].put("files", wire(listOf(obj("path" to "/uploads/docs/seed-folad-report.pdf", "name" to "گزارش فصلی فولاد.pdf",
        "size" to report.size, "at" to s.posts[0].getString("createdAt")))))
}
