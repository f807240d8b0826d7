package com.lanvinix.marketpulse.v6.cache

import android.content.Context
import com.lanvinix.marketpulse.v6.channel.PhotoBitmaps
import java.util.concurrent.CountDownLatch

/**
 * One warming unit: loads the avatar through [PhotoBitmaps] (warming its cache) and counts
 * [latch] down exactly once, whatever the outcome of the load.
 */
private suspend fun warmAvatar(ctx: Context, p: String, edge: Int, latch: CountDownLatch) {
  runCatching { PhotoBitmaps.load(ctx, p, edge) }   // warms PhotoBitmaps' own cache
  // Counted down after the guarded load, so a failed or throwing load still releases whoever waits
  // on the latch.
  latch.countDown()
}
