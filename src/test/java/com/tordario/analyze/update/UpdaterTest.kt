/*
 * Tests checkForUpdates and installUpdate against a local HttpServer on a free port. The server
 * serves the manifest at /update.json, answers 404 at /missing.json, and returns the APK bytes as
 * the body for every other path. check() writes a manifest for a versionCode, points
 * Updater.manifestUrl at the server, and runs the check, which fills the available, status and
 * busy states. The app under test reports v1.0 as up to date, so versionCode 2 is offered and 1 is
 * not.
 */
package com.tordario.analyze.update

import android.content.Intent
import androidx.compose.runtime.mutableStateOf
import com.sun.net.httpserver.HttpServer
import com.tordario.analyze.ui.checkForUpdates
import com.tordario.analyze.ui.installUpdate
import java.io.File
import java.net.InetSocketAddress
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class UpdaterTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * The bytes follow a fixed pattern, so the saved file can be compared byte for byte.
     */
    private val apk = ByteArray(3000) { it.toByte() }
    private var manifest = ""
    /**
     * Port 0 picks a free port, and base reads that port back.
     */
    private val server = HttpServer.create(InetSocketAddress("localhost", 0), 0).apply {
        createContext("/") { ex ->
            val body = if (ex.requestURI.path == "/update.json") manifest.toByteArray() else apk
            ex.sendResponseHeaders(if (ex.requestURI.path == "/missing.json") 404 else 200, body.size.toLong())
            ex.responseBody.use { it.write(body) }
        }
        start()
    }
    private val base = "http://localhost:${server.address.port}"
    private val available = mutableStateOf<UpdateResult.Available?>(null)
    private val status = mutableStateOf<String?>(null)
    /**
     * busy starts true, so the final assertion shows that a failed download clears it.
     */
    private val busy = mutableStateOf(true)

    @After
    fun stop() = server.stop(0)

    private fun check(versionCode: Int, path: String = "/update.json") = runBlocking {
        // The unknown extra key is in the manifest to show that extra fields do not break parsing.
        manifest = """{"versionCode":$versionCode,"versionName":"1.$versionCode","apkUrl":"$base/app.apk","extra":1}"""
        Updater.manifestUrl = base + path
        checkForUpdates(app, available, status, busy)
    }

    @Test
    fun newerVersionIsOfferedAndInstalledThroughTheInstaller() {
        check(2)
        assertEquals("v1.2 available", status.value)
        // Installing downloads the APK, then starts a view intent for it.
        runBlocking { installUpdate(app, available.value!!, busy, status) }
        assertEquals("Opening installer…", status.value)
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("application/vnd.android.package-archive", intent.type)
        // The APK is saved as update.apk in cacheDir and handed out through the app's FileProvider
        // under the updates path.
        assertEquals("content://com.tordario.analyze.fileprovider/updates/update.apk", intent.data.toString())
        assertArrayEquals(apk, File(app.cacheDir, "update.apk").readBytes())
    }

    @Test
    fun sameVersionIsUpToDateAndFailuresAreReported() {
        check(1)
        assertEquals("Up to date (v1.0)", status.value)
        assertNull(available.value)
        // The path answers 404, so the check fails with that status before any manifest is read.
        check(2, "/missing.json")
        assertEquals("Check failed: HTTP 404", status.value)
        // Malformed JSON fails the check; only the message prefix is asserted.
        manifest = "not json"
        runBlocking { checkForUpdates(app, available, status, busy) }
        assertEquals(true, status.value!!.startsWith("Check failed: "))
        // Downloading from a URL that answers 404 reports the status and clears busy.
        runBlocking { installUpdate(app, UpdateResult.Available(UpdateManifest(2, "1.2", "$base/missing.json")), busy, status) }
        assertEquals("Download failed: HTTP 404", status.value)
        assertEquals(false, busy.value)
    }
}
