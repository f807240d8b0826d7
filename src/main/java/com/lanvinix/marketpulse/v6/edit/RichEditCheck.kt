/*
 * Runs a self-check of the rich-text editing helpers and logs the result. `runOnce` gates it to
 * one attempt per process and to debuggable builds. `run` compares actual results with expected
 * ones and collects a message for each mismatch. The cases cover entity shifting on edits,
 * toggling and clearing formats, links, trimming, slicing, paste placement, `capEdit`, and
 * `RichTextState` end to end.
 */
package com.lanvinix.marketpulse.v6.edit

import android.content.Context
import android.content.pm.ApplicationInfo
import android.util.Log
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import com.lanvinix.marketpulse.util.EntityType
import com.lanvinix.marketpulse.util.Rich
import com.lanvinix.marketpulse.util.TextEntity

/**
 * خود-بررسی منطق ویرایش متن غنی. فقط در نسخهٔ دیباگ و یک‌بار در هر پروسه اجرا
 * می‌شود و نتیجه را در تگ RichEditCheck در logcat می‌نویسد.
 */
object RichEditCheck {
    private const val TAG = "RichEditCheck"
    /**
     * The flag is set before the debuggable check, so in a release build later calls also return
     * at once.
     */
    private var done = false

    fun runOnce(context: Context) {
        if (done) return
        done = true
        if (context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE == 0) return
        // An exception from `run` becomes a single failure entry, and the cases after the throwing
        // one are not reported.
        val failures = runCatching { run() }.getOrElse { listOf("استثنا: $it") }
        if (failures.isEmpty()) Log.i(TAG, "OK")
        else for (f in failures) Log.e(TAG, f)
    }

    /**
     * Builds a Bold entity with offset `o` and length `l`.
     */
    private fun b(o: Int, l: Int) = TextEntity(EntityType.Bold, o, l)

    /**
     * An empty result means every expectation matched.
     */
    fun run(): List<String> {
        val f = mutableListOf<String>()
        // The comparison uses `==`, so the order of entities in a list matters.
        fun eq(name: String, got: Any?, want: Any?) {
            if (got != want) f += "$name: got=$got want=$want"
        }

        // جابه‌جایی هنگام ویرایش
        eq("type inside grows", Rich.shiftForEdit("ab cd", "aXb cd", listOf(b(0, 2)), 2), listOf(b(0, 3)))
        // Bold "ab" spans 0–2. An insert at index 2, with the cursor at 3, lands right after it,
        // so it stays length 2.
        eq("type at end edge stays", Rich.shiftForEdit("ab cd", "abX cd", listOf(b(0, 2)), 3), listOf(b(0, 2)))
        eq("type at start edge shifts", Rich.shiftForEdit("ab cd", "Xab cd", listOf(b(0, 2)), 1), listOf(b(1, 2)))
        // "aa" to "aaa" is ambiguous by text alone. Cursor 1 means the insert was at index 0, so
        // bold moves from 0 to 1.
        eq("repeated char uses cursor", Rich.shiftForEdit("aa", "aaa", listOf(b(0, 1)), 1), listOf(b(1, 1)))
        eq("delete whole range", Rich.shiftForEdit("ab cd", "ab ", listOf(b(3, 2)), 3), emptyList<TextEntity>())
        // Removing "bc" (1–3) from "abcdef" cuts the "c" off bold "cde" (2,3), which leaves "de"
        // at (1,2).
        eq("delete across start", Rich.shiftForEdit("abcdef", "adef", listOf(b(2, 3)), 1), listOf(b(1, 2)))
        eq("paste inside grows", Rich.shiftForEdit("abcdef", "abcXYZdef", listOf(b(2, 3)), 6), listOf(b(2, 6)))
        // Five characters are inserted at index 5, with the cursor at 10, so bold on the last word
        // moves from 5 to 10.
        eq("persian typing", Rich.shiftForEdit("سلام دنیا", "سلام زیبا دنیا", listOf(b(5, 4)), 10), listOf(b(10, 4)))

        // toggle
        val t = Rich.toggle("hello world", listOf(b(0, 3)), EntityType.Bold, 0, 5)
        eq("toggle partial -> full", t, listOf(b(0, 5)))
        eq("toggle full -> off", Rich.toggle("hello world", t, EntityType.Bold, 0, 5), emptyList<TextEntity>())
        // The selection 4–6 lies inside "line2", which spans 3–8, so the quote covers the whole
        // line at (3,5).
        eq("quote takes whole line", Rich.toggle("l1\nline2\nl3", emptyList(), EntityType.Quote, 4, 6), listOf(TextEntity(EntityType.Quote, 3, 5)))
        eq("regular clears all", Rich.clear("hello world", listOf(b(0, 5), TextEntity(EntityType.Italic, 2, 6)), 0, 11), emptyList<TextEntity>())

        // لینک
        eq("unsafe link refused", Rich.setLink("hello world", emptyList(), 0, 5, "javascript:alert(1)"), emptyList<TextEntity>())
        // If `linkInput` returns null, an empty URL is passed instead.
        eq(
            "telegram id link",
            Rich.setLink("hello world", emptyList(), 0, 5, Rich.linkInput("@sample_channel") ?: ""),
            listOf(TextEntity(EntityType.Link, 0, 5, "https://t.me/sample_channel")),
        )

        // shared helpers
        eq("trim shifts", Rich.trimWithEntities("  ab  ", listOf(b(2, 2))), "ab" to listOf(b(0, 2)))
        // Only the overlap 2–4 of bold 1–4 survives, rebased to (0,2).
        eq("slice", Rich.slice("abcdef", listOf(b(1, 3)), 2, 6), listOf(b(0, 2)))
        // The pasted "abc" is found at 2, so its entities shift by 2. In the mismatch case the
        // text at 2 reads "abd", so no entities are placed.
        eq("paste place", RichPaste.place("xxabcxx", 2, "abc", listOf(b(0, 1))), listOf(b(2, 1)))
        eq("paste place mismatch", RichPaste.place("xxabdxx", 2, "abc", listOf(b(0, 1))), emptyList<TextEntity>())

        // سقف طول
        fun cap(old: String, new: String, max: Int): Pair<String, TextRange> {
            val r = capEdit(
                TextFieldValue(old, TextRange(old.length)),
                TextFieldValue(new, TextRange(new.length)),
                max,
            )
            return r.text to r.selection
        }
        eq("cap paste", cap("abc", "abcdefgh", 5), "abcde" to TextRange(5))
        // Each emoji is two UTF-16 units, so "ab😀😀" is 6 long. Cap 5 keeps "ab😀" (4) rather than
        // splitting a pair.
        eq("cap keeps surrogate pairs", cap("ab", "ab😀😀", 5).first, "ab😀")
        eq("cap full refuses", cap("abcde", "abcdeX", 5).first, "abcde")
        // The old text is already over the cap, yet a shrinking edit to 6 characters is kept.
        eq("cap allows shrinking", cap("abcdefg", "abcdef", 5).first, "abcdef")

        // حالت یکپارچه روی RichTextState
        val s = RichTextState("سلام دنیا", listOf(b(5, 4)))
        s.onValueChange(TextFieldValue("سلام زیبا دنیا", TextRange(10)))
        eq("state shift", s.entities, listOf(b(10, 4)))
        s.format(RichFormat.Italic, 0, 4)
        eq("state italic", s.entities, listOf(TextEntity(EntityType.Italic, 0, 4), b(10, 4)))
        s.format(RichFormat.Plain, 0, s.text.length)
        eq("state regular", s.entities, emptyList<TextEntity>())
        s.format(RichFormat.Link, 5, 9) // روی "دنیا"
        s.applyLink("sample-host.example")
        eq("state link", s.entities, listOf(TextEntity(EntityType.Link, 5, 4, "https://sample-host.example/")))
        s.reset("  x  ", listOf(b(2, 1)))
        // `content()` is expected to trim the text and shift the entities with it.
        eq("state content", s.content(), RichContent("x", listOf(b(0, 1))))

        return f
    }
}
