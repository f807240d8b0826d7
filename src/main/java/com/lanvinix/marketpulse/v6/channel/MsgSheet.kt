/*
 * A closed set of sheet requests that a message screen can show: rich-text editing, a
 * confirmation, video editing and forwarding.
 */
package com.lanvinix.marketpulse.v6.channel

import com.lanvinix.marketpulse.util.TextEntity
import com.lanvinix.marketpulse.v6.video.VideoEditSpec

sealed class MsgSheet {

    /**
     * A null confirmIf skips the check; save suspends and yields null when saved, else the error.
     */
    class EditRich(
        val title: String,
        val text: String,
        val entities: List<TextEntity>,
        val confirmIf: ((String, List<TextEntity>) -> ConfirmText?)? = null,
        val allowEmpty: Boolean = false,
        val save: suspend (String, List<TextEntity>) -> String?,
    ) : MsgSheet()

    /**
     * Unlike EditRich, onConfirm returns nothing, so it cannot report an error back.
     */
    class Confirm(
        val title: String,
        val text: String,
        val confirmLabel: String,
        val danger: Boolean,
        val onConfirm: () -> Unit,
    ) : MsgSheet()

    class EditVideo(val spec: VideoEditSpec) : MsgSheet()

    class Forward(val spec: ForwardSpec) : MsgSheet()
}
