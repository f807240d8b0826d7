package com.lanvinix.marketpulse.net

/** Why a fee row is kept. */
enum class FeeKeep { BoughtToday, CorporateEvent, NotExact }
