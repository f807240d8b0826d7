package com.lanvinix.marketpulse.ui

/** Login wizard step. */
enum class LoginStep { Phone, Code }
