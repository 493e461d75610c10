package eu.peltarix.vetrina

import android.content.Context
import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @Test
    fun launchStoresTokenFromIntentAndShowsAppName() {
        val intent = Intent().putExtra(MediaCacheManager.TOKEN_KEY, "device-1")
        val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()

        assertEquals("FT Vetrina Kiosk", activity.getString(R.string.app_name))
        assertEquals("FT Vetrina Kiosk", activity.applicationInfo.loadLabel(activity.packageManager).toString())
        val prefs = activity.getSharedPreferences(MediaCacheManager.TOKEN_PREFS, Context.MODE_PRIVATE)
        assertEquals("device-1", prefs.getString(MediaCacheManager.TOKEN_KEY, null))
    }
}
