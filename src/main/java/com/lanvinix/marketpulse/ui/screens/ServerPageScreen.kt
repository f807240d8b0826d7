/*
 * Renders a page whose content comes from the view model's block slot named "page.<id>", keeping
 * only the blocks that visibleBlocks accepts at the current time. A fixed header holds a back
 * control, which calls vm.closeServerPage(), and the title. Below it sit the now-playing bar and a
 * scrolling list. Each list item is a gap from gapBefore followed by BlockView.
 */
package com.lanvinix.marketpulse.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.lanvinix.marketpulse.net.visibleBlocks
import com.lanvinix.marketpulse.ui.AppViewModel
import com.lanvinix.marketpulse.ui.components.Chrome
import com.lanvinix.marketpulse.ui.components.Ic
import com.lanvinix.marketpulse.ui.components.Icon
import com.lanvinix.marketpulse.ui.components.tap
import com.lanvinix.marketpulse.ui.theme.Dims
import com.lanvinix.marketpulse.ui.theme.Pal
import com.lanvinix.marketpulse.ui.theme.T
import com.lanvinix.marketpulse.ui.theme.vz
import com.lanvinix.marketpulse.v6.media.NowPlayingBar
import com.lanvinix.marketpulse.v6.safeTopPadding

@Composable
fun ServerPageScreen(vm: AppViewModel, id: String, title: String) {
    // The clock is read only while this function composes, so the filter reflects the time of the
    // latest recomposition, not a live timer.
    val blocks = visibleBlocks(vm.slotBlocks("page.$id"), System.currentTimeMillis())
    // The background comes before safeTopPadding in the modifier chain, so the app colour also
    // fills the padded top area.
    Column(Modifier.fillMaxSize().background(Pal.appBg).safeTopPadding()) {
        Row(
            Modifier.fillMaxWidth().padding(start = 8.dp, end = 14.dp, top = 10.dp, bottom = 10.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Back button: closes the server page
            Row(
                Modifier.clip(RoundedCornerShape(Dims.pillRadius)).tap { vm.closeServerPage() }.padding(8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) { Icon(Ic.chevron, Modifier.rotate(180f), 18.dp, Pal.body) }
            Spacer(Modifier.size(4.dp))
            // An empty or whitespace-only title falls back to a fixed label, so the header is
            // never blank.
            T(title.ifBlank { "بخش تازه" }, vz(15.5, FontWeight.ExtraBold))
        }
        // The bar sits outside the LazyColumn, so it stays in place while the blocks scroll.
        NowPlayingBar(Modifier.padding(horizontal = 12.dp), 0.dp, 4.dp)
        LazyColumn(
            Modifier.fillMaxSize(),
            contentPadding = PaddingValues(start = 14.dp, end = 14.dp, top = 4.dp, bottom = Chrome.navClear),
            verticalArrangement = Arrangement.spacedBy(0.dp)
        ) {
            // Keys must be unique in a LazyColumn, so each key pairs the position with the hashCode;
            // a block whose content changes gets a new key and is recomposed as a new item.
            itemsIndexed(blocks, key = { i, b -> "$i:${b.hashCode()}" }) { _, b ->
                Spacer(Modifier.height(gapBefore(b)))
                // This timestamp is read again for each item as it composes, separately from the
                // one used for filtering.
                BlockView(vm, b, System.currentTimeMillis())
            }
        }
    }
}
