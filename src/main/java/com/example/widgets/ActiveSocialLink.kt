/*
 * Pairs a social platform with the URL that links to it.
 */
package com.example.widgets

internal data class ActiveSocialLink(val platform: SocialPlatform, val url: String)
