/*
 * Launches MainActivity through Robolectric with the token and API base passed as intent extras,
 * then checks on a MockWebServer that the sync started in onCreate posts that token as JSON to
 * player_get_media_list.php under the given base.
 */
package eu.peltarix.vetrina

import android.content.Intent
import java.util.concurrent.TimeUnit
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @Test
    fun launchStoresTokenFromIntentAndSyncPostsIt() {
        val server = MockWebServer().apply { enqueue(MockResponse().setBody("""{"ok":true}""")) }
        val intent = Intent().putExtra(MediaCacheManager.TOKEN_KEY, "device-1")
            .putExtra(MediaCacheManager.API_BASE_KEY, server.url("/vetrina/").toString())
        val controller = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        val activity = controller.get()
        // Blocks up to five seconds for the first request. The non-null assertion fails the test
        // if the activity never calls the server.
        val request = server.takeRequest(5, TimeUnit.SECONDS)!!
        // Destroying the activity runs onDestroy, which stops the periodic sync before the server
        // shuts down.
        controller.pause().stop().destroy()
        server.shutdown()
        assertEquals("/vetrina/player_get_media_list.php", request.path)
        assertEquals("""{"apiToken":"device-1"}""", request.body.readUtf8())
        assertEquals(activity.getString(R.string.app_name), activity.applicationInfo.loadLabel(activity.packageManager).toString())
    }
}
