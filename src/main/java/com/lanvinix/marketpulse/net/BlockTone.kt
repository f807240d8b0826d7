/*
 * Enumerates the five tones a block can take, Normal to Warn.
 */
package com.lanvinix.marketpulse.net

enum class BlockTone { Normal, Muted, Success, Danger, Warn }
