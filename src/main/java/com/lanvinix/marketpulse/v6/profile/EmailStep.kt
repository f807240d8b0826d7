package com.lanvinix.marketpulse.v6.profile

/** Steps of the e-mail verification flow. */
internal enum class EmailStep { Input, Code, Done }
