/*
 * The README's run command (surefire's default pattern leaves it out): runs MainActivity with
 * -Dvetrina.token and -Dvetrina.server as extras for -Dvetrina.seconds, then prints the cache.
 */
package eu.peltarix.vetrina

import android.content.Intent
import java.io.File
import java.net.URLEncoder
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/**
 * Runs the real activity against a live server for a set time and reports what it cached.
 */
@RunWith(RobolectricTestRunner::class)
class RunKiosk {

    @Test
    fun run() {
        // Defaults to a local server when -Dvetrina.server is not given.
        val server = System.getProperty("vetrina.server", "http://127.0.0.1:8080/vetrina/")
        val intent = Intent()
            .putExtra(MediaCacheManager.TOKEN_KEY, System.getProperty("vetrina.token"))
            .putExtra(MediaCacheManager.API_BASE_KEY, server)
        val controller = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        // Keeps the sync running for the chosen number of seconds, five by default.
        Thread.sleep(System.getProperty("vetrina.seconds", "5").toLong() * 1000)

        val activity = controller.get()
        // This second manager is never started. It is only used to query getLocalFile.
        val cache = MediaCacheManager(activity)
        val files = File(activity.cacheDir, "ftvetrina_media").listFiles().orEmpty().sortedBy { it.name }
        println("Media cache holds ${files.size} file(s):")
        for (file in files) {
            // Builds a media URL from the base, media/ and the URL-encoded file name, then shows
            // which file getLocalFile maps it to.
            val url = server + "media/" + URLEncoder.encode(file.name, "UTF-8")
            println("  ${file.name} (${file.length()} bytes); getLocalFile($url) = ${cache.getLocalFile(url)}")
        }
        controller.pause().stop().destroy()
    }
}
