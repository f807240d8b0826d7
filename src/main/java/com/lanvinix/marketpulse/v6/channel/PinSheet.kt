/*
 * Carries the notify checkbox default and the callback that receives the chosen value.
 */
package com.lanvinix.marketpulse.v6.channel

class PinSheet(
    val notifyDefault: Boolean = true,
    val onConfirm: (Boolean) -> Unit,
) : MsgSheet()
