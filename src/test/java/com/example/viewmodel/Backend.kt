package com.example.viewmodel

import android.os.Looper
import androidx.lifecycle.ViewModelProvider
import org.robolectric.Shadows.shadowOf
import stubs.baseUrl
import stubs.startAuthStub
import stubs.startRtdbStub

/** The database and sign-in stand-ins of stubs/ on loopback, with the app's settings pointed at them. */
class Backend {
    private val rtdb = startRtdbStub()
    private val auth = startAuthStub()

    init {
        System.setProperty("app.database.url", rtdb.baseUrl)
        System.setProperty("app.auth.url", auth.baseUrl)
        // The default view-model factory is kept in a static field with the Application it was
        // first made for; each test has an Application of its own, so it is made anew.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
    }

    fun stop() {
        rtdb.stop(0)
        auth.stop(0)
    }
}

/** Runs the main looper until [condition] holds, giving IO work time to come back; fails after 10 s. */
fun waitFor(condition: () -> Boolean) {
    val deadline = System.currentTimeMillis() + 10_000
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        check(System.currentTimeMillis() < deadline) { "timed out waiting" }
        Thread.sleep(20)
    }
}
