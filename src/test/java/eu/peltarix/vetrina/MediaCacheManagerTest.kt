/*
 * Drives MediaCacheManager against a MockWebServer and checks the ftvetrina_media folder under the
 * cache dir. Each test uses the sync helper, which installs a dispatcher, stores the token and
 * base in the shared preferences and starts a manager. The test then waits, either on files or on
 * log lines under the FTVetrinaCache tag. Tests cover downloading and pruning, a missing token,
 * server errors, failed downloads, URL-to-file lookup, and restarting the loop.
 */
package eu.peltarix.vetrina

import android.content.Context
import java.io.File
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.mockwebserver.SocketPolicy
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class MediaCacheManagerTest {

    private val context: Context = RuntimeEnvironment.getApplication()
    private val dir = File(context.cacheDir, "ftvetrina_media").also { it.mkdirs() }
    private val server = MockWebServer()
    private val managers = mutableListOf<MediaCacheManager>()

    /**
     * Stops every manager the tests started, so no sync loop keeps running after the server is
     * gone.
     */
    @After fun tearDown() { managers.forEach { it.stopPeriodicSync() }; server.shutdown() }

    /**
     * Builds a list reply whose entries point at /media/<name> on this server. Called with no
     * names, it gives an empty media array.
     */
    private fun list(vararg names: String) = MockResponse().setBody("""{"ok":true,"media":[""" +
        names.joinToString(",") { """{"filename":"$it","url":"${server.url("/media/$it")}"}""" } + "]}")

    /**
     * Uses commit rather than apply, so the preferences are written before the manager is built. A
     * null token clears the key.
     */
    private fun sync(token: String? = "t", base: String = server.url("/vetrina/").toString(),
                     answer: (RecordedRequest) -> MockResponse): MediaCacheManager {
        server.dispatcher = object : Dispatcher() { override fun dispatch(request: RecordedRequest) = answer(request) }
        context.getSharedPreferences(MediaCacheManager.TOKEN_PREFS, Context.MODE_PRIVATE).edit()
            .putString(MediaCacheManager.TOKEN_KEY, token).putString(MediaCacheManager.API_BASE_KEY, base).commit()
        return MediaCacheManager(context).also { managers += it; it.startPeriodicSync() }
    }

    /**
     * Polls every 20 ms for up to five seconds, then asserts the condition one last time.
     */
    private fun await(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 5000
        while (!condition() && System.currentTimeMillis() < end) Thread.sleep(20)
        assertTrue(condition())
    }

    private fun logged(text: String) = ShadowLog.getLogsForTag("FTVetrinaCache").any { text in it.msg }

    @Test
    fun roundDownloadsListedFilesAndDeletesUnlistedOnes() {
        File(dir, "old.mp4").writeText("old")
        File(dir, "half.mp4.part").writeText("half")
        // Media requests echo their own path, so each file's contents show which URL filled it.
        // The entry "../x" must be rejected, not written outside the folder.
        sync { if (it.path!!.startsWith("/vetrina/")) list("a.mp4", "b.mp4", "../x") else MockResponse().setBody(it.path!!) }
        await { !File(dir, "old.mp4").exists() }
        assertEquals("/media/a.mp4", File(dir, "a.mp4").readText())
        assertEquals("/media/b.mp4", File(dir, "b.mp4").readText())
        // A leftover .part file is not treated as an unlisted media file.
        assertTrue(File(dir, "half.mp4.part").exists())
        assertTrue(logged("Nome file non valido: ../x"))
        assertFalse(File(context.cacheDir, "x").exists())
        // The first recorded request is the list call, carrying the stored token.
        assertEquals("""{"apiToken":"t"}""", server.takeRequest().body.readUtf8())
    }

    @Test
    fun noTokenMakesNoRequest() {
        sync(token = null) { list() }
        // A missing token produces no event to wait on, so a fixed pause is used before counting
        // requests.
        Thread.sleep(500)
        assertEquals(0, server.requestCount)
    }

    @Test
    fun errorRepliesAndUnreachableServerLeaveCacheAsItWas() {
        File(dir, "kept.mp4").writeText("kept")
        sync { MockResponse().setBody("""{"ok":false,"message":"no"}""") }
        await { logged("ok=false") }
        // Each call starts a new manager on the same folder, and every error case must leave
        // kept.mp4 untouched.
        sync { MockResponse().setResponseCode(500) }
        await { logged("Risposta non valida dal server: 500") }
        // Starting and then shutting down a server yields a URL with nothing listening on it.
        val gone = MockWebServer().apply { start(); shutdown() }
        sync(base = gone.url("/vetrina/").toString()) { list() }
        await { logged("Server non raggiungibile") }
        assertEquals("kept", File(dir, "kept.mp4").readText())
    }

    @Test
    fun failedDownloadLeavesNeitherFileNorPart() {
        sync {
            when (it.path) {
                "/media/missing.mp4" -> MockResponse().setResponseCode(404)
                "/media/cut.mp4" -> MockResponse().setBody("x".repeat(100_000))
                    .setSocketPolicy(SocketPolicy.DISCONNECT_DURING_RESPONSE_BODY)
                else -> list("missing.mp4", "cut.mp4")
            }
        }
        // An empty folder proves that neither a finished file nor a .part remains for the 404 or
        // the cut-off download.
        await { logged("Download fallito (404)") && logged("Errore scaricando") && dir.list()!!.isEmpty() }
    }

    @Test
    fun getLocalFileFindsOnlyNonEmptyFilesInsideTheFolder() {
        File(dir, "clip 1.mp4").writeText("data")
        File(dir, "empty.mp4").createNewFile()
        File(context.cacheDir, "x").writeText("outside")
        val cache = MediaCacheManager(context)
        // The encoded space in clip%201.mp4 must resolve to the file "clip 1.mp4", returned in
        // canonical form.
        assertEquals(File(dir, "clip 1.mp4").canonicalFile, cache.getLocalFile("http://h/media/clip%201.mp4"))
        assertNull(cache.getLocalFile("http://h/media/missing.mp4"))
        assertNull(cache.getLocalFile("http://h/media/empty.mp4"))
        // %2F decodes to "../x", which points outside the folder, so no file is returned even
        // though one exists there.
        assertNull(cache.getLocalFile("http://h/media/..%2Fx"))
    }

    @Test
    fun stopEndsTheLoopAndStartRefillsAClearedCache() {
        val cache = sync { list("a.mp4") }
        await { File(dir, "a.mp4").exists() }
        // Deleting the folder after the first download checks that a stop followed by a start runs
        // a fresh round that downloads again.
        dir.deleteRecursively()
        cache.stopPeriodicSync()
        cache.startPeriodicSync()
        await { File(dir, "a.mp4").exists() }
    }
}
