/*
 * Names the four chart line kinds, each paired with a lowercase string key.
 */
package com.lanvinix.marketpulse.v6.promo

enum class PromoLineKind(val key: String) { Index("index"), Dollar("dollar"), Gold("gold"), Fixed("fixed") }
