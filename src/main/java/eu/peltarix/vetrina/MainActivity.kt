/*
 * Launcher activity. Stores the launch-intent extras TOKEN_KEY and API_BASE_KEY where syncOnce
 * reads them, so a kiosk is provisioned by launching it with its token.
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
