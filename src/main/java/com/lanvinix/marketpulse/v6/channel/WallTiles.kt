package com.lanvinix.marketpulse.v6.channel

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.asAndroidPath
import androidx.compose.ui.graphics.asImageBitmap
import com.lanvinix.marketpulse.v6.V6Prefs
import kotlin.math.roundToInt

/**
 * Pre-renders each pattern into a seamless white tile on an offscreen
 * [Bitmap] (a 3×3 blit so every shape is drawn whole at the tile edges and
 * repeats without seams). Tiles are kept in a small LRU cache keyed by
 * pattern name and pixel size.
 */
object WallTiles {

    private const val MAX = 10   // LRU capacity

    /**
     * Access order is on, so a get marks the entry as recent and the least recently used tile is
     * evicted once there are more than MAX.
     */
    private val cache = object : LinkedHashMap<String, ImageBitmap>(16, 0.75f, true) {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, ImageBitmap>?) =
            size > MAX
    }

    fun tile(p: WallPattern, pxPerDp: Float): ImageBitmap {
        // The floor of 2 px keeps the bitmap size nonzero, e.g. 0.4 dp at 2 px/dp rounds to 1 and
        // becomes 2.
        val w = (p.w * pxPerDp).roundToInt().coerceAtLeast(2)
        val h = (p.h * pxPerDp).roundToInt().coerceAtLeast(2)
        val key = "${p.name}:${w}x$h"
        // The lock is not held while baking, so two threads that miss at once may both bake and
        // the later store wins; a slow bake never blocks cache readers.
        synchronized(cache) { cache[key]?.let { return it } }
        val bmp = bake(p, w, h)
        synchronized(cache) { cache[key] = bmp }
        return bmp
    }

    /** Pre-bakes the tile for the currently selected wallpaper's day pattern;
        any failure is swallowed. */
    fun warm(density: Float) {
        runCatching {
            val pat = Wallpapers.byId(V6Prefs.wallpaperId).day.pattern ?: return@runCatching
            tile(pat, density)
        }
    }

    private fun bake(p: WallPattern, w: Int, h: Int): ImageBitmap {
        val out = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        val c = Canvas(out)
        // Scaling by the rounded size makes one pattern period fill the bitmap exactly.
        c.scale(w / p.w, h / p.h)         // pattern coords → tile pixels
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = 0xFFFFFFFF.toInt()    // white
            if (p.stroke > 0f) {
                style = Paint.Style.STROKE
                strokeWidth = p.stroke
                strokeCap = Paint.Cap.ROUND
                strokeJoin = Paint.Join.ROUND
            } else {
                style = Paint.Style.FILL
            }
        }
        val paths = ArrayList<Pair<android.graphics.Path, Float>>()
        paths += patternPath(p).asAndroidPath() to p.stroke
        if (p == WallPattern.Grid) {
            // fine minor grid — its own (thinner) path so stroke can differ
            val minor = Path().apply {
                moveTo(0f, -2f); lineTo(0f, p.h + 2f)
                moveTo(-2f, 0f); lineTo(p.w + 2f, 0f)
            }
            paths += minor.asAndroidPath() to 1.7f
        }
        for ((path, sw) in paths) {
            // Fill paths carry 0 and leave the paint alone.
            if (sw > 0f) paint.strokeWidth = sw
            for (ix in -1..1) for (iy in -1..1) {
                c.save()
                c.translate(ix * p.w, iy * p.h)
                c.drawPath(path, paint)
                c.restore()
            }
        }
        return out.asImageBitmap()
    }
}
