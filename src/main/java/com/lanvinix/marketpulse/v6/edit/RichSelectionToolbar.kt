package com.lanvinix.marketpulse.v6.edit

import android.graphics.Typeface
import android.text.Spannable
import android.text.SpannableString
import android.text.style.StrikethroughSpan
import android.text.style.StyleSpan
import android.text.style.TypefaceSpan
import android.text.style.UnderlineSpan
import android.view.ActionMode
import android.view.Menu
import android.view.MenuItem
import android.view.View

import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.platform.TextToolbar
import androidx.compose.ui.platform.TextToolbarStatus
import androidx.compose.ui.text.TextRange

import com.lanvinix.marketpulse.v6.L

import java.util.HashMap

/**
 * A Compose text toolbar backed by the platform's floating action mode: labels are drawn
 * in the app's fonts, and formatting entries from [RichFormat] are added to cut, copy,
 * paste and select all.
 */
class RichSelectionToolbar(private val view: View) : TextToolbar {

    /** What the toolbar can ask of the field that owns the selection. */
    interface Host {
        /** The live selection. */
        fun selection(): TextRange
        /** Whether formatting entries are offered for this field. */
        fun formatsEnabled(): Boolean
        /** A format action was picked. */
        fun onFormat(format: RichFormat)
        /** The user cut or copied; called before the field's own cut or copy. */
        fun onCopy()
        /** The user is about to paste. */
        fun beforePaste()
        /** The paste has run. */
        fun afterPaste()
    }

    /**
     * Read at menu build and click time; null means no formatting entries and no host hooks around
     * cut, copy or paste.
     */
    var host: Host? = null

    /** Fonts for the labels (see [labelFonts]); null leaves labels in the default font. */
    var fonts: LabelFonts? = null

    /** Language and fonts the cached labels were built under. */
    private var labelsKey: Any? = null
    /**
     * Keyed by menu item id, so a format's itemId must not clash with the platform cut, copy,
     * paste or select all ids.
     */
    private val labels = HashMap<Int, CharSequence>()

    /**
     * Null whenever no floating mode belongs to this toolbar; onDestroyActionMode compares against
     * it to ignore stale modes.
     */
    private var actionMode: ActionMode? = null

    // Set on every showMenu() and read at click time.
    private var rect: Rect = Rect.Zero
    private var onCopy: (() -> Unit)? = null
    private var onPaste: (() -> Unit)? = null
    private var onCut: (() -> Unit)? = null
    private var onSelectAll: (() -> Unit)? = null

    /** Bumped on every show/hide. A re-derive that was scheduled while the menu was up
     *  must not rebuild it once the selection has collapsed or the field moved on. */
    private var reshowToken = 0

    override var status: TextToolbarStatus = TextToolbarStatus.Hidden
        private set

    override fun showMenu(
        rect: Rect,
        onCopyRequested: (() -> Unit)?,
        onPasteRequested: (() -> Unit)?,
        onCutRequested: (() -> Unit)?,
        onSelectAllRequested: (() -> Unit)?,
    ) {
        // Stored for later use: fill() offers an item only when its callback is non-null, and
        // clicks invoke these stored callbacks.
        this.rect = rect
        onCopy = onCopyRequested
        onPaste = onPasteRequested
        onCut = onCutRequested
        onSelectAll = onSelectAllRequested
        // Any reshow scheduled before this call sees a changed token and does nothing.
        reshowToken++
        status = TextToolbarStatus.Shown
        val existing = actionMode
        if (existing == null) {
            actionMode = view.startActionMode(callback, ActionMode.TYPE_FLOATING)
            // The platform may refuse to start a floating mode, and status must not claim a menu
            // that never appeared.
            if (actionMode == null) status = TextToolbarStatus.Hidden
        } else {
            // Already showing: refresh the items and move the toolbar.
            existing.invalidate()
            // Makes the platform ask onGetContentRect again, so the toolbar follows the new rect.
            existing.invalidateContentRect()
        }
    }

    override fun showMenu(
        rect: Rect,
        onCopyRequested: (() -> Unit)?,
        onPasteRequested: (() -> Unit)?,
        onCutRequested: (() -> Unit)?,
        onSelectAllRequested: (() -> Unit)?,
        onAutofillRequested: (() -> Unit)?,
    ) {
        // Autofill is not offered.
        showMenu(rect, onCopyRequested, onPasteRequested, onCutRequested, onSelectAllRequested)
    }

    override fun hide() {
        reshowToken++
        status = TextToolbarStatus.Hidden
        val mode = actionMode
        // Cleared before finish so onDestroyActionMode sees a mode that is no longer current and
        // leaves state alone.
        actionMode = null
        mode?.finish()
    }

    /** Finishes [mode] and, two animation frames later, starts a new one if nothing showed
     *  or hid the toolbar meanwhile and the selection is still not collapsed. */
    private fun reshow(mode: ActionMode) {
        val token = ++reshowToken
        // Cleared before finish so the destroy callback does not set status to Hidden; status
        // stays Shown across the gap until the recheck decides.
        actionMode = null
        mode.finish()
        val recheck = Runnable {
            // A changed token or a mode already present means something else showed or hid the
            // toolbar meanwhile.
            if (token != reshowToken || actionMode != null) return@Runnable
            val live = host
            if (live == null || live.selection().collapsed) {
                status = TextToolbarStatus.Hidden
                return@Runnable
            }
            actionMode = view.startActionMode(callback, ActionMode.TYPE_FLOATING)
            if (actionMode == null) status = TextToolbarStatus.Hidden
        }
        // Posted twice to wait two animation frames, giving the finished mode and the selection
        // change time to settle.
        view.postOnAnimation { view.postOnAnimation(recheck) }
    }

    private fun fill(menu: Menu) {
        val live = host
        // A collapsed range has nothing to format.
        val formatting = live != null &&
                !live.selection().collapsed &&
                live.formatsEnabled()

        // Items marked overflow never show as actions; the rest always do.
        fun add(id: Int, order: Int, title: CharSequence, overflow: Boolean) {
            menu.add(0, id, order, title).setShowAsAction(
                if (!overflow) MenuItem.SHOW_AS_ACTION_ALWAYS else MenuItem.SHOW_AS_ACTION_NEVER
            )
        }

        onCut?.let { add(android.R.id.cut, 0, plain(android.R.id.cut, "برش", "Cut"), overflow = false) }
        onCopy?.let { add(android.R.id.copy, 1, plain(android.R.id.copy, "کپی", "Copy"), overflow = false) }
        onPaste?.let { add(android.R.id.paste, 2, plain(android.R.id.paste, "جای\u200cگذاری", "Paste"), overflow = false) }

        // Quote stays on the bar, spoiler goes to the overflow.
        if (formatting) {
            add(RichFormat.Quote.itemId, 3, styled(RichFormat.Quote), overflow = false)
            add(RichFormat.Spoiler.itemId, 4, styled(RichFormat.Spoiler), overflow = true)
        }

        // Select all is on the bar when no formats are offered; with formats it moves to the
        // overflow, so the bar only holds cut, copy, paste and quote.
        onSelectAll?.let { add(android.R.id.selectAll, 5, plain(android.R.id.selectAll, "انتخاب همه", "Select all"), overflow = formatting) }

        // The remaining formats, in the overflow.
        if (formatting) OVERFLOW_TAIL.forEachIndexed { i, f ->
            add(f.itemId, 6 + i, styled(f), overflow = true)
        }
    }

    /** Labels are cached per id and rebuilt when the language or the fonts change. */
    private fun cached(id: Int, make: () -> CharSequence): CharSequence {
        // Comparing the pair means a change of either language or fonts drops every cached label.
        val key = L.lang to fonts
        if (key != labelsKey) { labelsKey = key; labels.clear() }
        return labels.getOrPut(id, make)
    }

    private fun plain(id: Int, fa: String, en: String): CharSequence =
        cached(id) {
            val s = L.t(fa, en)
            // Without a regular face the bare string is cached as the label.
            val f = fonts?.regular ?: return@cached s
            SpannableString(s).apply { setSpan(FontSpan(f), 0, length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE) }
        }

    private fun styled(f: RichFormat): CharSequence = cached(f.itemId) { makeStyled(f) }

    private fun makeStyled(f: RichFormat): CharSequence {
        val text = f.label
        val s = SpannableString(text)
        val len = text.length
        val ff = fonts
        when (f) {
            // A real weight when the bold face is available, a style flag otherwise.
            RichFormat.Bold -> {
                val bold = ff?.bold
                if (bold != null) s.setSpan(FontSpan(bold), 0, len, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                else s.setSpan(StyleSpan(Typeface.BOLD), 0, len, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            }
            // Monospace, except in Persian, where the regular app font is used.
            RichFormat.Mono -> {
                // In Persian the monospace label gets no monospace span, only the regular app font
                // when one is available.
                if (L.isFa) {
                    ff?.regular?.let { s.setSpan(FontSpan(it), 0, len, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE) }
                } else {
                    s.setSpan(TypefaceSpan("monospace"), 0, len, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                }
            }
            // Everything else uses the regular app font, with the format's style on top.
            else -> {
                ff?.regular?.let { s.setSpan(FontSpan(it), 0, len, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE) }
                when (f) {
                    RichFormat.Italic -> s.setSpan(StyleSpan(Typeface.ITALIC), 0, len, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                    RichFormat.Strike -> s.setSpan(StrikethroughSpan(), 0, len, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                    RichFormat.Underline -> s.setSpan(UnderlineSpan(), 0, len, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                    else -> {}
                }
            }
        }
        return s
    }

    private val callback = object : ActionMode.Callback2() {
        override fun onCreateActionMode(mode: ActionMode?, menu: Menu?): Boolean {
            if (menu == null) return false
            fill(menu)
            return true
        }

        override fun onPrepareActionMode(mode: ActionMode?, menu: Menu?): Boolean {
            if (menu == null) return false
            // invalidate() runs prepare again on a menu that already holds items, so it is cleared
            // first to avoid duplicates.
            menu.clear()
            fill(menu)
            return true
        }

        override fun onActionItemClicked(mode: ActionMode?, item: MenuItem?): Boolean {
            if (mode == null || item == null) return false
            when (item.itemId) {
                android.R.id.selectAll -> {
                    onSelectAll?.invoke()
                    // Rebuild the menu on the new selection.
                    reshow(mode)
                    // The platform's floating menu is finished in reshow and, if the selection is
                    // still not collapsed, restarted two frames later.
                    return true
                }
                android.R.id.cut, android.R.id.copy -> {
                    val isCut = item.itemId == android.R.id.cut
                    val action = if (isCut) onCut else onCopy
                    // The host copies first, then the field's own cut or copy runs.
                    host?.onCopy()
                    action?.invoke()
                    mode.finish()
                    return true
                }
                android.R.id.paste -> {
                    // The host brackets the field's paste.
                    val live = host
                    live?.beforePaste()
                    try {
                        onPaste?.invoke()
                    } finally {
                        live?.afterPaste()
                    }
                    mode.finish()
                    return true
                }
            }
            // Formatting items; an id that maps to no format is left unhandled.
            val format = RichFormat.entries.find { it.itemId == item.itemId } ?: return false
            host?.onFormat(format)
            if (format == RichFormat.Link) {
                // The link dialog takes over: drop the menu instead of reshowing it.
                // Bumping the token cancels any pending reshow.
                reshowToken++
                actionMode = null
                // Status is set here because the mode is already detached, so onDestroyActionMode
                // will not do it.
                status = TextToolbarStatus.Hidden
                mode.finish()
            } else {
                reshow(mode)
            }
            return true
        }

        override fun onDestroyActionMode(mode: ActionMode?) {
            // Only let go of the current mode; an older one may be destroyed after a new one started.
            if (mode != null && mode == actionMode) {
                actionMode = null
                status = TextToolbarStatus.Hidden
            }
        }

        override fun onGetContentRect(mode: ActionMode?, v: View?, outRect: android.graphics.Rect?) {
            // The Compose rect holds floats; each edge is truncated to whole pixels.
            outRect?.set(rect.left.toInt(), rect.top.toInt(), rect.right.toInt(), rect.bottom.toInt())
        }
    }
}
