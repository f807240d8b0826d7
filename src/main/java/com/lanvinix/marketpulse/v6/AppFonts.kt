package com.lanvinix.marketpulse.v6

import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import com.lanvinix.marketpulse.R
import com.lanvinix.marketpulse.ui.theme.AppFont
import kotlin.math.abs

/**
 * Font families for the font picker, built from static font files per weight.
 * A font with a single file uses that file as a single normal-weight family.
 */
object AppFonts {

    /**
     * Must match an id in all, or byId throws when given an unknown id.
     */
    const val DEFAULT_ID = "parastoo"

    // Bolder adjustment range.
    const val MIN_STEP = -2
    /**
     * target and apply clamp any step to this range.
     */
    const val MAX_STEP = 2

    class Option(
        val id: String,
        val fa: String,
        val en: String,
        /** fontWeight constant -> static font resource. */
        private val files: Map<Int, Int>,
    ) {
        /** True when only a single font file exists. */
        val singleWeight: Boolean get() = files.size == 1

        /**
         * Keyed by the step as passed; family(5) and family(2) build equal families but are cached
         * separately.
         */
        private val cache = HashMap<Int, FontFamily>()
        /**
         * Synchronized so concurrent callers share one cache and each step is built once.
         */
        fun family(step: Int): FontFamily = synchronized(cache) { cache.getOrPut(step) { build(files, step) } }
    }

    internal val all = listOf(
        Option("parastoo", "پرستو", "Parastoo", mapOf(
            400 to R.font.parastoo_regular,
            500 to R.font.parastoo_x25,
            600 to R.font.parastoo_x50,
            700 to R.font.parastoo_x75,
            800 to R.font.parastoo_bold,
            900 to R.font.parastoo_x133,
        )),
        Option("vazirmatn", "وزیرمتن", "Vazirmatn", mapOf(
            300 to R.font.vazirmatn_light,
            400 to R.font.vazirmatn_regular,
            500 to R.font.vazirmatn_medium,
            600 to R.font.vazirmatn_semibold,
            700 to R.font.vazirmatn_bold,
            800 to R.font.vazirmatn_extrabold,
            900 to R.font.vazirmatn_black,
        )),
        Option("sahel", "ساحل", "Sahel", mapOf(
            300 to R.font.sahel_light,
            400 to R.font.sahel_regular,
            600 to R.font.sahel_semibold,
            700 to R.font.sahel_bold,
            900 to R.font.sahel_black,
        )),
        Option("samim", "صمیم", "Samim", mapOf(
            400 to R.font.samim_regular,
            500 to R.font.samim_medium,
            700 to R.font.samim_bold,
        )),
        Option("shabnam", "شبنم", "Shabnam", mapOf(
            300 to R.font.shabnam_light,
            400 to R.font.shabnam_regular,
            500 to R.font.shabnam_medium,
            700 to R.font.shabnam_bold,
        )),
        Option("estedad", "استعداد", "Estedad", mapOf(
            400 to R.font.estedad_regular,
            500 to R.font.estedad_medium,
            600 to R.font.estedad_semibold,
            700 to R.font.estedad_bold,
        )),
        Option("mikhak", "میخک", "Mikhak", mapOf(
            400 to R.font.mikhak_regular,
            500 to R.font.mikhak_medium,
            600 to R.font.mikhak_semibold,
            700 to R.font.mikhak_bold,
        )),
        Option("tanha", "تنها", "Tanha", mapOf(
            400 to R.font.tanha_regular,
        )),
        Option("gandom", "گندم", "Gandom", mapOf(
            400 to R.font.gandom_regular,
        )),
        Option("nahid", "ناهید", "Nahid", mapOf(
            400 to R.font.nahid_regular,
        )),
    )

    fun getAll(): List<Option> = all
    /**
     * Unknown ids fall back to the default option.
     */
    fun byId(id: String): Option = all.firstOrNull { it.id == id } ?: all.first { it.id == DEFAULT_ID }

    /**
     * Target weight for design weight [weight] at bolder [step]. Weights above
     * 400 are first lowered by 100; the result is clamped to 100–900.
     */
    fun target(weight: Int, step: Int): Int {
        // Weight 700 at step 1: base 600, result 700. Weight 400 at step -2: 200.
        val base = if (weight > 400) weight - 100 else weight
        // Weight 900 at step 2: 800 + 200 = 1000, clamped to 900.
        return (base + step.coerceIn(MIN_STEP, MAX_STEP) * 100).coerceIn(100, 900)
    }

    /**
     * Build the family for a bolder [step].
     *
     * For each weight 100–900, attach the nearest available file to its target
     * weight (ties go to the lower file weight). A font with only one file
     * returns a single-weight family.
     */
    private fun build(files: Map<Int, Int>, step: Int): FontFamily {
        // With a single file the step is ignored and every weight renders that file.
        if (files.size == 1) return FontFamily(Font(files.values.first(), FontWeight.Normal))
        val avail = files.keys.sorted()
        // Always nine entries, one per weight; several may share a file.
        return FontFamily((100..900 step 100).map { w ->
            val t = target(w, step)
            // Sahel at target 500: 400 and 600 are equally near, so 400 wins. An empty file map
            // leaves this null and the next line throws.
            val file = avail.minWithOrNull(compareBy({ abs(it - t) }, { it }))
            Font(files.getValue(file!!), FontWeight(w))
        })
    }

    /** Applies the chosen font at the given bolder step app-wide. */
    fun apply(id: String, step: Int) {
        AppFont.family = byId(id).family(step.coerceIn(MIN_STEP, MAX_STEP))
    }
}
