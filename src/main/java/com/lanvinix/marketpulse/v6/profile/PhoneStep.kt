package com.lanvinix.marketpulse.v6.profile

// مراحل تأیید شماره
internal enum class PhoneStep { Input, Code, Done }
