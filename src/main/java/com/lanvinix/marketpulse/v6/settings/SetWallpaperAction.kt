/*
 * Saves the preset's id through V6Prefs.setWallpaper with the held context each time this callback
 * is invoked.
 */
package com.lanvinix.marketpulse.v6.settings

import android.content.Context

import com.lanvinix.marketpulse.v6.V6Prefs
import com.lanvinix.marketpulse.v6.channel.WallPreset

class SetWallpaperAction(private val ctx: Context, private val preset: WallPreset) : Function0<Unit> {
    override fun invoke() {
        V6Prefs.setWallpaper(ctx, preset.id)
    }
}
