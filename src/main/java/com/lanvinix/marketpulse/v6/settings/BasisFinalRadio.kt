/*
 * Counterpart of the Close mark for the Final price basis: RadioMark gets true only while
 * vm.priceBasis is Api.Basis.Final.
 */
package com.lanvinix.marketpulse.v6.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import com.lanvinix.marketpulse.net.Api
import com.lanvinix.marketpulse.ui.AppViewModel

internal class BasisFinalRadio(private val vm: AppViewModel) {
    @Composable
    operator fun invoke(scope: RowScope) {
        RadioMark(vm.priceBasis == Api.Basis.Final)
    }
}
