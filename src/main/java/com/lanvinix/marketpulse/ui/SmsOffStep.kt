package com.lanvinix.marketpulse.ui

/**
 * گامِ مسیرِ خاموش‌کردنِ پیامک:
 *  - [Explain]: توضیح.
 *  - [Code]: واردکردنِ کُد.
 */
enum class SmsOffStep { Explain, Code }
