/*
 * Closed set of three tone values, used by SubLine's tone field.
 */
package com.lanvinix.marketpulse.v6.profile

enum class Tone { Good, Warn, Muted }
