package com.example.models

data class SocialPopupConfig(
    val enabled: Boolean = true,
    val title: String = "Follow Admin",
    val subtitle: String = "Follow for latest movies & updates",
    val instagramUrl: String = "https://www.instagram.com/example_admin/",
    val youtubeUrl: String = "",
    val facebookUrl: String = "",
    val tiktokUrl: String = "",
    val displaySeconds: Int = 5,
    val updatedAt: Long = 0L,
) {
    val activePlatformsCount: Int
        get() = listOf(instagramUrl, youtubeUrl, facebookUrl, tiktokUrl).count { it.isNotBlank() }

    val hasAnyLink: Boolean
        get() = activePlatformsCount > 0
}
