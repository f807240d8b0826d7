/*
 * Opens the given file as a plain FileInputStream for reading voice data.
 */
package com.lanvinix.marketpulse.v6.server

import java.io.File
import java.io.FileInputStream
import java.io.InputStream

suspend fun openVoiceStream(file: File): InputStream = FileInputStream(file)
