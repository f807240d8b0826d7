package com.lanvinix.marketpulse.ui.screens

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.lanvinix.marketpulse.ui.AppViewModel
import com.lanvinix.marketpulse.ui.components.Ic
import com.lanvinix.marketpulse.ui.components.Icon
import com.lanvinix.marketpulse.ui.components.tap
import com.lanvinix.marketpulse.ui.theme.LocalAccent
import com.lanvinix.marketpulse.ui.theme.Pal
import com.lanvinix.marketpulse.ui.theme.T
import com.lanvinix.marketpulse.ui.theme.boldAnnotated
import com.lanvinix.marketpulse.ui.theme.justified
import com.lanvinix.marketpulse.ui.theme.vz
import com.lanvinix.marketpulse.v6.safeTopPadding

/**
 * Full-screen overlay showing the terms document, with loading, error/retry and content states.
 */
@Composable
private fun TermsDocumentOverlay(model: AppViewModel) {
    val accent = LocalAccent.current
    // Always enabled while the overlay is composed, so system back closes the document instead of
    // reaching the screen beneath.
    BackHandler(true) { model.closeTermsDocument() }
    Box(
        Modifier
            .fillMaxSize()
            .background(Pal.appBg)
            .tap { /* swallow taps so they don't reach the app beneath */ },
        contentAlignment = Alignment.TopStart
    ) {
        Column(Modifier.fillMaxSize()) {
            // The background is applied before safeTopPadding, so the header colour also fills the
            // status bar inset.
            Row(
                Modifier
                    .fillMaxWidth()
                    .background(Pal.headerBg)
                    .safeTopPadding()
                    .padding(horizontal = 14.dp, vertical = 12.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start
            ) {
                // The title takes the remaining width, which keeps the close button fixed at the
                // row's end.
                T("توافق\u200cنامه استفاده از خدمات", vz(15.0, FontWeight.ExtraBold), Modifier.weight(1f), 1)
                Box(
                    Modifier
                        .size(32.dp)
                        .clip(RoundedCornerShape(11.dp))
                        .background(Pal.circle)
                        .tap { model.closeTermsDocument() },
                    contentAlignment = Alignment.Center
                ) { Icon(Ic.close, null, 16.dp, Pal.muted) }
            }
            Box(Modifier
                .fillMaxWidth()
                .height(1.dp)
                .background(Pal.line))

            // Branch order matters: the loading text shows only while nothing has arrived yet. If
            // sections already exist during a reload, the else branch keeps showing them rather
            // than blanking the page.
            when {
                // Still loading and nothing to show yet.
                model.termsDocLoading && model.termsDocSections.isEmpty() -> {
                    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                        T("در حال دریافت متن…", vz(12.0, color = Pal.muted2))
                    }
                }
                // No sections available: show the error (or a fallback message) and a retry button.
                model.termsDocSections.isEmpty() -> {
                    Column(
                        Modifier
                            .fillMaxSize()
                            .padding(24.dp),
                        verticalArrangement = Arrangement.Center,
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        T(
                            model.termsDocError ?: "متن در دسترس نیست",
                            vz(12.0, lineHeight = 22.0, color = Pal.muted2).copy(textAlign = TextAlign.Center)
                        )
                        Spacer(Modifier.height(12.dp))
                        Box(
                            Modifier
                                .clip(RoundedCornerShape(12.dp))
                                .background(Pal.inner)
                                .tap { model.openTermsDocument() }
                                .padding(horizontal = 18.dp, vertical = 10.dp)
                        ) { T("تلاش دوباره", vz(11.5, FontWeight.Bold, color = accent)) }
                    }
                }
                else -> {
                    // weight(1f) gives the scrolling body all height left over, which keeps the
                    // footer button pinned at the bottom. verticalScroll comes before padding, so
                    // the padding scrolls with the text.
                    Column(
                        Modifier
                            .weight(1f)
                            .fillMaxWidth()
                            .verticalScroll(rememberScrollState())
                            .padding(horizontal = 16.dp, vertical = 14.dp)
                    ) {
                        model.termsDocSections.forEach { section ->
                            if (section.heading.isNotBlank()) {
                                Spacer(Modifier.height(14.dp))
                                T(section.heading, vz(13.5, FontWeight.ExtraBold))
                                Spacer(Modifier.height(6.dp))
                            }
                            for (paragraph in section.body) {
                                // Paragraphs beginning with either marker get a 12dp start indent.
                                // Start follows layout direction, so this side flips between
                                // right-to-left and left-to-right.
                                val indented = paragraph.startsWith("•") || paragraph.startsWith("◻")
                                T(
                                    boldAnnotated(paragraph),
                                    justified(vz(11.5, lineHeight = 23.0, color = Pal.body)),
                                    modifier = Modifier.padding(start = if (indented) 12.dp else 0.dp, bottom = 7.dp),
                                )
                            }
                        }
                        // Keeps the last paragraph from sitting flush against the footer divider
                        // when scrolled to the end.
                        Spacer(Modifier.height(20.dp))
                    }
                    Box(Modifier
                        .fillMaxWidth()
                        .height(1.dp)
                        .background(Pal.line))
                    // navigationBarsPadding sits inside the background, so the header colour fills
                    // behind the system navigation bar while the button stays above it.
                    Box(
                        Modifier
                            .fillMaxWidth()
                            .background(Pal.headerBg)
                            .navigationBarsPadding()
                            .padding(14.dp)
                    ) {
                        Box(
                            Modifier
                                .fillMaxWidth()
                                .height(48.dp)
                                .clip(RoundedCornerShape(14.dp))
                                .background(accent)
                                .tap { model.closeTermsDocument() },
                            contentAlignment = Alignment.Center
                        ) { T("بازگشت به تیک\u200cها", vz(13.0, FontWeight.ExtraBold, color = Pal.ink)) }
                    }
                }
            }
        }
    }
}
