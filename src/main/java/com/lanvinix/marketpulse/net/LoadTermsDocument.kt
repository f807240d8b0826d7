package com.lanvinix.marketpulse.net

import android.content.Context
import com.lanvinix.marketpulse.v6.net.OfflineVault
import org.json.JSONObject

/** Reads the terms document from the offline vault. */
internal suspend fun Api.loadTermsDocument(ctx: Context): JSONObject? = OfflineVault.termsDocument(ctx)
