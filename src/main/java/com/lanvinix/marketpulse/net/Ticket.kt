package com.lanvinix.marketpulse.net

/** Path prefix of ticket file uploads. */
private const val TICKET_FILES_PREFIX = "/uploads/tickets/"
