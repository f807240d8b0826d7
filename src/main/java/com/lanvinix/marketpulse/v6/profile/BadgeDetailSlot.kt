/*
 * Composable wrapper that renders an AccountEdit badge via BadgeDetail.
 */
package com.lanvinix.marketpulse.v6.profile

import androidx.compose.runtime.Composable
import com.lanvinix.marketpulse.net.AccountEdit

@Composable
internal fun BadgeDetailSlot(b: AccountEdit.Badge) = BadgeDetail(b)
