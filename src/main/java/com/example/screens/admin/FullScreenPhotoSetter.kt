/*
 * Callback that stores the given url as the photo to show full screen.
 */
package com.example.screens.admin

import androidx.compose.runtime.MutableState

internal class FullScreenPhotoSetter(
    private val fullScreenPhotoUrl: MutableState<String?>
) : (String) -> Unit {
    override fun invoke(url: String) {
        fullScreenPhotoUrl.value = url
    }
}
