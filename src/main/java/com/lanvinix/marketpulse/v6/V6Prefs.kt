package com.lanvinix.marketpulse.v6

import android.content.Context
import android.view.Window
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.lanvinix.marketpulse.net.Session
import com.lanvinix.marketpulse.ui.theme.FontScale
import com.lanvinix.marketpulse.v6.channel.ChannelProfileStore
import com.lanvinix.marketpulse.v6.channel.Wallpapers
import com.lanvinix.marketpulse.v6.server.ChannelStore
import com.lanvinix.marketpulse.v6.stories.StoryStore

/**
 * Observable client preferences. Compose TRACKS a mutableStateOf read inside composition,
 * so changing one of these when the user saves updates the screen live.
 */
object V6Prefs {
    /**
     * The file name and keys are persisted, so renaming any of them loses the saved values.
     */
    private const val PREFS = "nabze_ui"
    private const val KEY_BUBBLE = "v6_bubble_side"

    /** the selected palette: "day" / "night" / "auto" (follow the clock). */
    var themeMode by mutableStateOf("day")
        private set

    var bubbleSide by mutableStateOf("left")
        private set
    var muted by mutableStateOf<Set<String>>(emptySet())
        private set

    /** user text-size multiplier 0.85..1.30, live-tracked like mute/side. */
    var textScale by mutableStateOf(1f); private set

    private const val KEY_FONT = "v6_font"
    private const val KEY_FONT_WEIGHT = "v6_font_weight"
    private const val KEY_WALLPAPER = "v6_wallpaper"
    private const val KEY_FULLSCREEN = "v6_fullscreen"

    /** the selected [AppFonts] id; live-tracked so the font radio rows repaint the open
     *  settings list. */
    var fontId by mutableStateOf("parastoo"); private set

    /** the selected body-weight bias, -2..+2 (thinner .. thicker); same live-tracking as
     *  the family. */
    var fontWeightStep by mutableStateOf(0); private set

    /** the selected chat wallpaper id ([Wallpapers]) — live-tracked so the settings picker
     *  and every open chat repaint together. */
    var wallpaperId by mutableStateOf("eagle"); private set

    /**
     * Whether the system bottom bar is hidden on the app's screens (mirrored into
     * [SystemBars.hideNavigation]). The DEFAULT is hidden.
     */
    var fullscreen by mutableStateOf(true); private set

    /** Loads the saved preferences into state and applies font, text scale and bar settings. */
    fun load(context: Context) {
        L.load(context)
        themeMode = Session.themeMode(context)
        textScale = Session.textScale(context)
        FontScale.applyUser(textScale.toDouble())
        muted = Session.mutedChannels(context)
        val sp = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // Any stored value other than "right", including a missing one, reads as "left".
        bubbleSide = if (sp.getString(KEY_BUBBLE, "left") == "right") "right" else "left"
        val startFont = AppFonts.byId(sp.getString(KEY_FONT, null).orEmpty())
        // This stores the id of the resolved font, not the raw stored string.
        fontId = startFont.id
        // Clamps an out-of-range stored value, for example 7 becomes 2.
        fontWeightStep = sp.getInt(KEY_FONT_WEIGHT, 0).coerceIn(-2, 2)
        // Runs after both fontId and fontWeightStep are set, so the family and the weight are
        // applied together.
        AppFonts.apply(fontId, fontWeightStep)
        wallpaperId = Wallpapers.byId(sp.getString(KEY_WALLPAPER, null)).id
        fullscreen = sp.getBoolean(KEY_FULLSCREEN, true)
        // Mirrored here so that SystemBars already sees the preference on the first
        // applyAppDefault.
        SystemBars.hideNavigation = fullscreen
    }

    /** chosen wallpaper — stored locally (per device). */
    fun setWallpaper(context: Context, id: String) {
        // This persists the id returned by Wallpapers.byId rather than the raw argument.
        val e = Wallpapers.byId(id).id
        wallpaperId = e
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(KEY_WALLPAPER, e).apply()
    }

    /** chrome-hide preference — applies NOW to whatever is on screen via [window] and
     *  persists locally. */
    fun setFullscreen(context: Context, on: Boolean, window: Window?) {
        fullscreen = on
        // This must come before applyAppDefault, which reads hideNavigation through hideNavFor.
        SystemBars.hideNavigation = on
        // This also leaves fullscreen-video mode. A null window only skips the visual update; the
        // value is still saved.
        SystemBars.applyAppDefault(window)
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean(KEY_FULLSCREEN, on).apply()
    }

    /** pick a chat/UI font family — stored locally. */
    fun setFont(context: Context, id: String) {
        val font = AppFonts.byId(id)
        fontId = font.id
        // The current weight step is kept when the family changes.
        AppFonts.apply(font.id, fontWeightStep)
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(KEY_FONT, font.id).apply()
    }

    /** thicker/thinner body weight (-2..+2). */
    fun setFontWeight(context: Context, step: Int) {
        // For example, 5 becomes 2 and -4 becomes -2.
        val s = step.coerceIn(-2, 2)
        fontWeightStep = s
        AppFonts.apply(fontId, s)
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putInt(KEY_FONT_WEIGHT, s).apply()
    }

    /** saves the palette mode (unknown values fall back to "day"); for day/night the dark
     *  flag is stored as well. */
    fun setThemeMode(context: Context, mode: String) {
        val m = if (mode == "night" || mode == "auto") mode else "day"
        themeMode = m
        Session.setThemeMode(context, m)
        // "auto" leaves the stored dark flag as it was.
        if (m != "auto") Session.setThemeDark(context, m == "night")
    }

    /** moves the preview AND saves — never leave the screen behind its own value. */
    fun setTextScale(context: Context, scale: Float) {
        // For example, 1.5 becomes 1.30 and 0.5 becomes 0.85.
        val s = scale.coerceIn(0.85f, 1.30f)
        textScale = s
        FontScale.applyUser(s.toDouble())
        Session.setTextScale(context, s)
    }

    /** tracked write + persist: the picker repaints the open chat on the very next frame. */
    fun setBubbleSide(context: Context, side: String) {
        val s = if (side == "right") "right" else "left"
        bubbleSide = s
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(KEY_BUBBLE, s).apply()
    }

    fun isMuted(id: String) = id in muted
    fun setMuted(context: Context, id: String, on: Boolean) {
        // A new set is assigned, so the state change is observed. Adding a present id or removing
        // an absent one gives an equal set, which is still saved.
        muted = if (on) muted + id else muted - id
        Session.setMutedChannels(context, muted)
    }

    /** Resets the per-user in-memory state on logout: the mutes and the channel, profile and
     *  story stores. themeMode/textScale carry over. */
    fun onLogout() {
        muted = emptySet()
        ChannelStore.clear()
        ChannelProfileStore.clear()
        StoryStore.clear()
    }

}
