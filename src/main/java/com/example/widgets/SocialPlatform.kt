/*
 * Social platforms, each with the display name it shows.
 */
package com.example.widgets

enum class SocialPlatform(val label: String) {
    INSTAGRAM("Instagram"),
    YOUTUBE("YouTube"),
    FACEBOOK("Facebook"),
    TIKTOK("TikTok"),
}
