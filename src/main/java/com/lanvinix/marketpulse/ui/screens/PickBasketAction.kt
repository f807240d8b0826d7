/*
 * Holds one basket and passes it to vm.pickActionsBasket each time it is invoked.
 */
package com.lanvinix.marketpulse.ui.screens

import com.lanvinix.marketpulse.ui.AppViewModel
import com.lanvinix.marketpulse.ui.RiskBasket

private class PickBasketAction(
    private val vm: AppViewModel,
    private val basket: RiskBasket,
) : () -> Unit {
    override fun invoke() {
        vm.pickActionsBasket(basket)
    }
}
