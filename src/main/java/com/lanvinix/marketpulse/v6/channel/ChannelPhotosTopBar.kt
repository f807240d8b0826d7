/*
 * Draws the photo viewer's top bar over an animated screen: a back button, a label driven by the
 * pager's page and the photo in `current`, and a button that opens the screen's context menu by
 * setting the shared `menu` flag. All inputs are fixed at construction, and Content reads
 * pager.currentPage during composition, so the label follows each swipe. Back navigation runs
 * nav.popAnimated on the given coroutine scope.
 */
package com.lanvinix.marketpulse.v6.channel

import android.os.Build
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.pager.PagerState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.lanvinix.marketpulse.ui.theme.T
import com.lanvinix.marketpulse.v6.DateFmt
import com.lanvinix.marketpulse.v6.L
import com.lanvinix.marketpulse.v6.NavState
import com.lanvinix.marketpulse.v6.TgIcon
import com.lanvinix.marketpulse.v6.TgIcons
import com.lanvinix.marketpulse.v6.press
import com.lanvinix.marketpulse.v6.safeTopPadding
import com.lanvinix.marketpulse.v6.tg
import com.lanvinix.marketpulse.v6.tr
import kotlinx.coroutines.CoroutineScope

// Top bar. Back | title + page count + date-time | context menu.
//
// `menu` holds the visibility of the screen's context menu; the button here opens it.
internal class ChannelPhotosTopBar(
	private val nav: NavState,
	private val scope: kotlinx.coroutines.CoroutineScope,
	private val protect: Boolean,
	private val current: ChannelProfileApi.Photo?,
	private val canEdit: Boolean,
	private val photos: List<ChannelProfileApi.Photo>,
	private val pager: PagerState,
	private val menu: MutableState<Boolean>,
) {
	/**
	 * Content is an extension on AnimatedVisibilityScope, so it can only be called from inside
	 * animated visibility or transition content.
	 */
	@Composable
	fun AnimatedVisibilityScope.Content() {
		// Gradient scrim behind the bar, kept below the status bar.
		val barModifier = Modifier
			.fillMaxWidth()
			.background(Brush.verticalGradient(listOf(Color.Black.copy(alpha = 0.6f), Color.Transparent)))
			.safeTopPadding()
		// Saving needs an unprotected channel and API 29 or newer.
		val saveable = !protect && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
		Row(
			barModifier.padding(horizontal = 4.dp, vertical = 6.dp),
			verticalAlignment = Alignment.CenterVertically,
			horizontalArrangement = Arrangement.Start,
		) {
			// The lambda is remembered with nav and scope as keys, so press receives the same
			// instance across recompositions unless one of them changes.
			val goBack = remember(nav, scope) { { nav.popAnimated(scope) } }
			Box(
				Modifier.size(48.dp).clip(CircleShape).press(onClick = goBack),
				contentAlignment = Alignment.Center,
			) {
				TgIcon(if (L.isFa) TgIcons.arrowForward else TgIcons.arrowBack, Color.White)
			}

			// Page label + date/time. Recomposes with the pager page.
			Column(
				Modifier.weight(1f).padding(horizontal = 6.dp),
				verticalArrangement = Arrangement.Top,
				horizontalAlignment = Alignment.Start,
			) {
				if (photos.isNotEmpty()) {
					// currentPage is zero-based, so with 5 photos and the pager at index 2 the
					// label is 3, the connecting word, then 5. A single photo gets a fixed title
					// instead of a 1-of-1 count.
					T(
						if (photos.size > 1) {
							"${pager.currentPage + 1} ${tr("از", "of")} ${photos.size}"
						} else {
							tr("عکس کانال", "Channel photo")
						},
						tg(17f, FontWeight.Bold, Color.White),
						maxLines = 1,
					)
					// The date comes from `current`, not from photos at the pager's index. The
					// line is skipped entirely when current is null.
					current?.let { p ->
						// Page 0 shows the channel's current photo.
						val onCurrentPage = pager.currentPage == 0
						// Off page 0 the prefix is empty, so the date starts the line directly.
						val currentLabel =
							if (onCurrentPage) tr("عکس فعلی", "Current photo") + " · " else ""
						T(currentLabel + DateFmt.dayPill(p.createdAt) + " " + DateFmt.clock(p.createdAt),
							tg(13f, color = Color.White.copy(alpha = 0.75f)),
							maxLines = 1, overflow = TextOverflow.Ellipsis)
					}
				}
			}
			// Overflow menu, shown only when there is a photo and something to offer.
			if (current != null && (canEdit || saveable || !protect)) {
				// Because saveable is false whenever protect is true, a protected channel shows
				// this button only when canEdit is true. An unprotected one always shows it.
				// Tapping only sets menu.value to true; nothing here sets it back to false.
				val openMenu = remember { { menu.value = true } }
				Box(
					Modifier.size(48.dp).clip(CircleShape).press(onClick = openMenu),
					contentAlignment = Alignment.Center,
				) { TgIcon(TgIcons.moreVert, Color.White) }
			}
		}
	}
}
