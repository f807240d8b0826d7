/*
 * Releases the wrapped PdfDoc when the Compose effect that returned this object is disposed.
 */
package com.lanvinix.marketpulse.v6.docs

import androidx.compose.runtime.DisposableEffectResult

class DocDisposer(private val doc: PdfDoc) : DisposableEffectResult {
    override fun dispose() = doc.release()
}
