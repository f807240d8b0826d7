package com.lanvinix.marketpulse.v6.stories

/** ردیف کاربر‌ِ استوری‌خوان — برای شیت «بازدیدکنندگان» */
data class StoryViewerRow(val userId: String, val name: String, val viewedAt: Long)
