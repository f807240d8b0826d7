package com.lanvinix.marketpulse.net

/** Where an announcement was dismissed from. */
enum class DismissVia { Announcement, Catchup }
