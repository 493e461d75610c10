/*
 * Launcher activity of the kiosk. A kiosk is provisioned by launching it with the device token as
 * a string extra named MediaCacheManager.TOKEN_KEY, which is stored where syncOnce reads it; an
 * extra named API_BASE_KEY points the sync at another server the same way.
 */
package eu.peltarix.vetrina

import android.app.Activity
import android.content.Context
import android.os.Bundle

class MainActivity : Activity() {

    private lateinit var mediaCacheManager: MediaCacheManager

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val prefs = getSharedPreferences(MediaCacheManager.TOKEN_PREFS, Context.MODE_PRIVATE).edit()
        for (key in listOf(MediaCacheManager.TOKEN_KEY, MediaCacheManager.API_BASE_KEY)) {
            intent.getStringExtra(key)?.let { prefs.putString(key, it) }
        }
        prefs.apply()
        mediaCacheManager = MediaCacheManager(this)
        mediaCacheManager.startPeriodicSync()
    }

    override fun onDestroy() {
        mediaCacheManager.stopPeriodicSync()
        super.onDestroy()
    }
}
