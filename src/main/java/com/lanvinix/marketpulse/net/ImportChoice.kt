package com.lanvinix.marketpulse.net

/** The operator's two-way decision for an import row. */
enum class ImportChoice { Add, Skip }
