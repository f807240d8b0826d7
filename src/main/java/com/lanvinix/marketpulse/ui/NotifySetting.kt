package com.lanvinix.marketpulse.ui

/**
 * Notification toggles. [wire] is the setting's key, [label] its display text.
 */
enum class NotifySetting(val wire: String, val label: String) {
    Push("push", "اعلان فوری محتوای تازه"),
    SoundSignals("sound_signals", "صدای اعلان سیگنال\u200cها"),
    SoundNotes("sound_notes", "صدای نکته\u200cها و ویس\u200cها"),
    WakeScreen("wake_screen", "روشن شدن صفحه با اعلان"),
}
