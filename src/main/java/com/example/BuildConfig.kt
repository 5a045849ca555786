/*
 * The build's flags, as the Android build would generate them for the app's package; the Maven
 * build generates none, so they stand here.
 */
package com.example

object BuildConfig {
    // Set in a build for screenshots, to make the call screen redraw its page once it is ready.
    const val ENABLE_DEV_SCREENSHOT = false
}
