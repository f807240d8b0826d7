package com.lanvinix.marketpulse.v6.media

import android.app.Service
import android.content.Intent
import android.os.IBinder

// Holds no logic of its own: every lifecycle event is handed to NowPlaying.
class NowPlayingService : Service() {

    /**
     * Returns null, so the service cannot be bound and runs only through start requests.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Runs on every start request, so NowPlaying may see this call several times for one
        // service instance.
        NowPlaying.onServiceStart(this)
        // NOT_STICKY: the service is not recreated after the OS kills the process.
        return START_NOT_STICKY
    }

    override fun onTaskRemoved(rootIntent: Intent?) {
        // The user swiped the task away from recents.
        NowPlaying.onTaskRemoved()
        super.onTaskRemoved(rootIntent)
    }

    override fun onDestroy() {
        NowPlaying.onServiceDestroyed(this)
        super.onDestroy()
    }
}
