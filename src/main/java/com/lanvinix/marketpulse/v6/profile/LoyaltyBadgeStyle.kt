/*
 * Names the three badge looks that LoyaltyBadgeIcon can draw.
 */
package com.lanvinix.marketpulse.v6.profile

/**
 * Each constant selects one branch of LoyaltyBadgeIcon's drawing switch.
 */
enum class LoyaltyBadgeStyle { Gem, Shield, Crown }
