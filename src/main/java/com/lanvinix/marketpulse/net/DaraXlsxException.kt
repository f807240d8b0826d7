/*
 * Signals an unreadable portfolio file, carrying one Reason whose name becomes the message.
 */
package com.lanvinix.marketpulse.net

/** Why a file is not a portfolio we can read. */
class DaraXlsxException(val reason: Reason) : Exception(reason.name) {
    enum class Reason { Empty, TooBig, OldXls, Html, NotXlsx, Broken, NoSheet, NoHeader, NoRows }
}
