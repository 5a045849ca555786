/*
 * The start: runs the app in its host. It starts the stand-ins of stubs/ on loopback, points the
 * app's settings at them, seeds the database stand-in from a JSON file when one is given, then
 * launches the real MainActivity under Robolectric, prints the text of each Compose root (the
 * screen and any dialog over it) and saves a screenshot when Robolectric's native graphics can take one.
 * Run it with `mvn -q -B test-compile exec:exec@start` (README).
 */
package start

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.printToString
import com.example.MainActivity
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import kotlin.system.exitProcess
import org.junit.Rule
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import stubs.baseUrl
import stubs.startAuthStub
import stubs.startImgBbStub
import stubs.startRtdbStub

fun main(args: Array<String>) {
    val servers = listOf(startRtdbStub(), startAuthStub(), startImgBbStub())
    val (rtdb, auth, imgBb) = servers
    System.setProperty("app.database.url", rtdb.baseUrl)
    System.setProperty("app.auth.url", auth.baseUrl)
    System.setProperty("app.auth.key", "start-key") // the sign-in stand-in checks no key
    System.setProperty("app.imgbb.url", imgBb.baseUrl + "/1/upload")
    args.firstOrNull { it.isNotBlank() }?.let { seedFile ->
        val connection = URL("${rtdb.baseUrl}/.json").openConnection() as HttpURLConnection
        connection.requestMethod = "PUT"
        connection.doOutput = true
        connection.outputStream.use { it.write(File(seedFile).readBytes()) }
        println("Seeded the database from $seedFile: HTTP ${connection.responseCode}")
    }
    val result = JUnitCore.runClasses(AppRun::class.java)
    result.failures.forEach { println(it.trace) }
    servers.forEach { it.stop(0) }
    exitProcess(if (result.wasSuccessful()) 0 else 1)
}

/** The program in its host: MainActivity on a phone-sized screen, with native graphics. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppRun {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun run() {
        // The home screen settles once the catalogue's grid shows; an empty database shows none.
        runCatching { compose.waitUntil(15_000) { compose.onAllNodes(hasTestTag("home_grid")).fetchSemanticsNodes().isNotEmpty() } }
        compose.waitForIdle()
        // Each window is a root of its own: the home screen and, when it shows, the launch popup.
        println(compose.onAllNodes(isRoot(), useUnmergedTree = true).printToString(maxDepth = Int.MAX_VALUE))
        val png = File("target/start-screen.png")
        runCatching {
            val view = compose.activity.window.decorView
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("Screenshot saved to ${png.path}")
        }.onFailure { println("No screenshot: ${it.message}") }
    }
}
