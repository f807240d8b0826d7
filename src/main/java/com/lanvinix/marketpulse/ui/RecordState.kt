package com.lanvinix.marketpulse.ui

/**
 * وضعِ دکمهٔ ثبت معامله:
 *  - [Idle]   : فشار نخورده.
 *  - [Holding]: در حالِ فشارِ نگه‌داشته.
 *  - [Locked] : قفل‌شده.
 */
enum class RecordState { Idle, Holding, Locked }
