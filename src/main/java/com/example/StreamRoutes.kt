/*
 * Holds the navigation route patterns and builds concrete routes from them, and each builder fills
 * its pattern's placeholders in the same order.
 */
package com.example

import android.net.Uri
import com.example.screens.admin.AdminTab

object StreamRoutes {
    const val ROUTE_AUTH = "auth"
    const val ROUTE_HOME = "home"
    const val ROUTE_WATCH = "watch/{movieId}"
    const val ROUTE_REQUESTS = "requests"
    const val ROUTE_SUPPORT_CHAT = "support_chat/{chatId}/{isAdmin}"
    const val ROUTE_SIGNUP_CHAT = "signup_chat/{code}/{isAdmin}"
    const val ROUTE_COMMUNITY = "community"
    const val ROUTE_PROFILE = "profile"
    const val ROUTE_STAFF_ROOM = "staff_room"
    const val ROUTE_ADMIN = "admin/{tab}"

    /**
     * Uri.encode keeps an ID with slashes or spaces in one path segment, so "a/b" becomes "a%2Fb".
     */
    fun watchRoute(movieId: String) = "watch/${Uri.encode(movieId)}"
    fun signupChatRoute(code: String, isAdmin: Boolean) = "signup_chat/${Uri.encode(code)}/$isAdmin"
    fun supportChatRoute(chatId: String, isAdmin: Boolean) = "support_chat/${Uri.encode(chatId)}/$isAdmin"
    /**
     * Uses the enum name, so adminRoute() gives "admin/DASHBOARD", while isAdmin flags above
     * render as "true" or "false".
     */
    fun adminRoute(tab: AdminTab = AdminTab.DASHBOARD) = "admin/${tab.name}"
}
