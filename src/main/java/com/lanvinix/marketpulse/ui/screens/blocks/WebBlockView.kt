package com.lanvinix.marketpulse.ui.screens.blocks

import android.annotation.SuppressLint
import android.content.Context
import android.webkit.CookieManager
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import com.lanvinix.marketpulse.net.PopupBlock
import com.lanvinix.marketpulse.net.Session
import com.lanvinix.marketpulse.net.isOwnHttpsUrl
import com.lanvinix.marketpulse.ui.theme.Dims
import com.lanvinix.marketpulse.ui.theme.Pal
import com.lanvinix.marketpulse.ui.theme.T
import com.lanvinix.marketpulse.ui.theme.vz

// Embeds the backend's own HTML page for a `web` block.
@SuppressLint("SetJavaScriptEnabled")
@Composable
fun WebBlockView(b: PopupBlock.Web) {
    val context = LocalContext.current
    // Only the server's own https endpoints load; anything else shows the alt text.
    if (!isOwnHttpsUrl(b.url)) {
        T(b.alt, vz(12.0, lineHeight = 21.0, color = Pal.body))
        // Returning here means no WebView is created and no cookie is read.
        return
    }
    // Read the session cookie once, not on every recomposition.
    val cookieHeader = remember { Session.cookieHeader(context) }

    Column(Modifier.fillMaxWidth()) {
        // AndroidView runs the factory only when it first creates the view, so a later b reaches
        // the existing WebView through update, not here.
        val factory = remember(b) {
            { ctx: Context ->
                WebView(ctx).apply {
                    settings.javaScriptEnabled = true
                    settings.domStorageEnabled = true
                    // Keep the page in a sandbox: no access to the app's files,
                    // content providers, or cross-origin file fetches.
                    settings.allowFileAccess = false
                    settings.allowContentAccess = false
                    settings.allowFileAccessFromFileURLs = false
                    settings.allowUniversalAccessFromFileURLs = false
                    // No popups / multi-window escape hatch from the sandbox.
                    settings.setSupportMultipleWindows(false)
                    isVerticalScrollBarEnabled = false
                    // Block any navigation away from the app's own origin.
                    webViewClient = object : WebViewClient() {
                        override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
                            // A missing request or URL cancels the navigation instead of letting
                            // it through.
                            val target = request?.url?.toString() ?: return true
                            return !isOwnHttpsUrl(target)   // true = cancel (stay in-widget)
                        }
                    }
                    // Hand the session cookie to the WebView before the first load.
                    if (cookieHeader != null) {
                        // Any failure here is swallowed, and the page still loads, just without
                        // the session cookie.
                        try {
                            val m = CookieManager.getInstance()
                            m.setAcceptCookie(true)
                            // Don't let embedded third-party content set cookies.
                            m.setAcceptThirdPartyCookies(this, false)
                            // The cookie is scoped to this one origin, so requests to other hosts
                            // don't carry it.
                            m.setCookie("https://app.example", cookieHeader)
                        } catch (_: Throwable) { /* best effort */ }
                    }
                    loadUrl(b.url)
                }
            }
        }
        // Reloads only when the current URL differs from b.url, so recompositions don't refetch. A
        // navigation to another allowed page is reset to b.url on the next update.
        val update = remember(b) {
            { wv: WebView -> if (wv.url != b.url) wv.loadUrl(b.url) }
        }
        AndroidView(
            factory = factory,
            update = update,
            modifier = Modifier
                .fillMaxWidth()
                .height((b.height ?: 320).dp)
                .clip(RoundedCornerShape(Dims.innerRadius)),
        )
        Spacer(Modifier.height(2.dp))
        T(b.alt, vz(9.5, FontWeight.Medium, color = Pal.muted3), maxLines = 2)
    }
}
