/*
 * Keeps a local copy of a server-provided media list in the app's cache folder and maps remote
 * URLs to those cached files. startPeriodicSync runs syncOnce about once a minute on an IO scope.
 * Each round posts the stored device token, downloads listed files that are missing, then deletes
 * cached files that are no longer listed. Downloads are written to a ".part" sibling and renamed
 * when finished. Every file name goes through resolveInMediaDir so it stays inside the media
 * folder.
 */
package eu.peltarix.vetrina

import android.content.Context
import android.util.Log
import java.io.File
import java.io.IOException
import java.net.URI
import java.net.URLDecoder
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

class MediaCacheManager(private val context: Context) {

    companion object {
        private const val TAG                  = "FTVetrinaCache"
        private const val API_BASE             = "https://media.example/vetrina/"
        private const val CHECK_INTERVAL_MS    = 60_000L
        private const val JSON_CONTENT_TYPE    = "application/json; charset=utf-8"
        const val TOKEN_PREFS                  = "ftvetrina_prefs"
        const val TOKEN_KEY                    = "ftvetrina_device_token"
        const val API_BASE_KEY                 = "ftvetrina_api_base"
    }

    /**
     * OkHttp's read timeout limits each wait between reads, not the whole transfer, so a large
     * file can take longer than 60 seconds overall.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .build()

    // Cartella di cache interna dell'app per i media scaricati.
    private val mediaDir: File
        get() = File(context.cacheDir, "ftvetrina_media").also { it.mkdirs() }

    /**
     * Keeps the running loop so that a second startPeriodicSync call returns early instead of
     * starting a parallel loop.
     */
    private var syncJob: Job? = null
    /**
     * stopPeriodicSync cancels only syncJob, which leaves this scope usable for a later start.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    fun startPeriodicSync() {
        if (syncJob?.isActive == true) return
        syncJob = scope.launch {
            // Exceptions thrown by syncOnce, such as a malformed JSON item, are logged here, so
            // one failed round waits the interval and retries instead of ending the loop.
            while (isActive) {
                try { syncOnce() }
                catch (e: Exception) { Log.w(TAG, "Errore durante la sincronizzazione: ${e.message}") }
                delay(CHECK_INTERVAL_MS)
            }
        }
    }

    fun stopPeriodicSync() { syncJob?.cancel() }

    /**
     * A missing or blank token gives null, which makes syncOnce skip the round without any network
     * call.
     */
    private fun readToken(): String? {
        val prefs = context.getSharedPreferences(TOKEN_PREFS, Context.MODE_PRIVATE)
        return prefs.getString(TOKEN_KEY, null)?.takeIf { it.isNotBlank() }
    }

    private suspend fun syncOnce() = withContext(Dispatchers.IO) {
        val token = readToken() ?: return@withContext
        val apiBase = context.getSharedPreferences(TOKEN_PREFS, Context.MODE_PRIVATE)
            .getString(API_BASE_KEY, null) ?: API_BASE

        val payload = JSONObject().put("apiToken", token).toString()
        val request = Request.Builder()
            .url("${apiBase}player_get_media_list.php")
            .post(payload.toRequestBody(JSON_CONTENT_TYPE.toMediaType()))
            .build()

        // An IOException here means no connection or a timeout, and the round ends without
        // touching the cache.
        val response = try {
            client.newCall(request).execute()
        } catch (e: IOException) {
            Log.d(TAG, "Server non raggiungibile (probabilmente offline): ${e.message}")
            return@withContext
        }

        response.use { resp ->
            if (!resp.isSuccessful) {
                Log.w(TAG, "Risposta non valida dal server: ${resp.code}")
                return@withContext
            }
            val body = resp.body?.string() ?: return@withContext
            val json = JSONObject(body)

            // Only an ok=true reply drives downloads and deletions, so an error reply leaves the
            // cache as it is.
            if (!json.optBoolean("ok", false)) {
                Log.w(TAG, "Server ha risposto ok=false: ${json.optString("message")}")
                return@withContext
            }

            // A missing "media" array counts as empty, so the cleanup below then deletes every
            // cached file except the ".part" ones.
            val mediaArray = json.optJSONArray("media") ?: JSONArray()
            val neededFilenames = mutableSetOf<String>()

            // Prima: scarica i file mancanti
            for (i in 0 until mediaArray.length()) {
                val item = mediaArray.getJSONObject(i)
                val filename = item.getString("filename")
                val url = item.getString("url")
                neededFilenames.add(filename)

                // For example, "../x" resolves outside mediaDir, gives null and is skipped.
                val dest = resolveInMediaDir(filename)
                if (dest == null) {
                    Log.w(TAG, "Nome file non valido: $filename")
                    continue
                }
                // Files that already exist are never fetched again, so a file changed on the
                // server under the same name keeps its cached content.
                if (!dest.exists()) downloadFile(url, dest)
            }

            // Poi: elimina i file non più presenti nella lista (esclusi i download parziali)
            mediaDir.listFiles()?.forEach { existing ->
                if (!existing.name.endsWith(".part") && existing.name !in neededFilenames) {
                    Log.d(TAG, "Elimino (non più necessario): ${existing.name}")
                    existing.delete()
                }
            }
        }
    }

    private fun downloadFile(url: String, dest: File) {
        // Writing under "<name>.part" first means getLocalFile does not find a half-written file
        // under the final name.
        val tmp = File(dest.parentFile, "${dest.name}.part")
        try {
            val request = Request.Builder().url(url).build()
            client.newCall(request).execute().use { response ->
                if (!response.isSuccessful) {
                    Log.w(TAG, "Download fallito (${response.code}): $url")
                    return
                }
                response.body?.byteStream()?.use { inputStream ->
                    tmp.outputStream().use { out -> inputStream.copyTo(out, bufferSize = 256 * 1024) }
                }
            }
            tmp.renameTo(dest)
            Log.d(TAG, "Scaricato: ${dest.name}")
        } catch (e: Exception) {
            Log.w(TAG, "Errore scaricando $url: ${e.message}")
            // Removing the partial file leaves dest absent, so the next round tries the download
            // again.
            tmp.delete()
        }
    }

    // Dato un URL remoto, restituisce il file
    // locale corrispondente se esiste in cache, altrimenti null.
    fun getLocalFile(remoteUrl: String): File? {
        val filename = extractFilename(remoteUrl) ?: return null
        val file = resolveInMediaDir(filename) ?: return null
        // A zero-length file counts as not cached.
        return if (file.exists() && file.length() > 0) file else null
    }

    // Risolve un nome di file dentro mediaDir; null se il percorso esce dalla cartella.
    private fun resolveInMediaDir(filename: String): File? {
        return try {
            val base = mediaDir.canonicalFile
            val file = File(base, filename).canonicalFile
            // Canonical paths resolve ".." and symlinks before the check. Path.startsWith compares
            // whole components, so a sibling folder such as "ftvetrina_media2" does not match. The
            // equality test rejects names like "." that point at the folder itself.
            if (file != base && file.toPath().startsWith(base.toPath())) file else null
        } catch (e: IOException) { null }
    }

    private fun extractFilename(url: String): String? {
        return try {
            val path = URI(url).path ?: return null
            URLDecoder.decode(path.substringAfterLast('/'), "UTF-8").takeIf { it.isNotBlank() }
        } catch (e: Exception) { null }
    }
}
