/*
 * Draws the radio mark for the Close price basis, passing true only while vm.priceBasis equals
 * Api.Basis.Close.
 */
package com.lanvinix.marketpulse.v6.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import com.lanvinix.marketpulse.net.Api
import com.lanvinix.marketpulse.ui.AppViewModel

internal class BasisCloseRadio(private val vm: AppViewModel) {
    @Composable
    operator fun invoke(scope: RowScope) {
        RadioMark(vm.priceBasis == Api.Basis.Close)
    }
}
