/*
 * Checks that StreamRoutes percent-encodes ids so that a slash or space stays inside one route
 * segment, and that adminRoute defaults to the DASHBOARD tab. It also checks that the app's string
 * resources resolve under Robolectric.
 */
package com.example

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.example.screens.admin.AdminTab
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StreamRoutesTest {
    @Test
    fun idsWithSlashesOrSpacesStayOnePathSegment() {
        // The slash becomes %2F and the space %20, so a b c stays one segment.
        assertEquals("watch/a%2Fb%20c", StreamRoutes.watchRoute("a/b c"))
        assertEquals("support_chat/guest%2F1/true", StreamRoutes.supportChatRoute("guest/1", true))
        assertEquals("signup_chat/ABCDE-FGSANG/false", StreamRoutes.signupChatRoute("ABCDE-FGSANG", false))
        assertEquals("admin/${AdminTab.DASHBOARD.name}", StreamRoutes.adminRoute())
    }

    @Test
    fun theAppsResourcesResolveUnderRobolectric() {
        val context = ApplicationProvider.getApplicationContext<Context>()
        assertEquals("Requests", context.getString(R.string.request_screen_title))
    }
}
