package com.lanvinix.marketpulse.ui

/**
 * Where a share-count buy advice got its price from; [Live] marks a live price
 * (see BuyAdvice.Shares.live).
 */
enum class BuyBasis { Live, ManagerNoLive, ManagerBuy }
