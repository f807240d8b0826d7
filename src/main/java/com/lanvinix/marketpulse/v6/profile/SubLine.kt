/*
 * Pairs a text string with a Tone, both fixed at construction.
 */
package com.lanvinix.marketpulse.v6.profile

class SubLine(val text: String, val tone: Tone)
