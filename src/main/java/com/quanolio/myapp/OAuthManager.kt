/*
 * Decides from host and path alone whether a URL is a sign-in page: a listed host in any letter
 * case, or a path containing oauth in any case. Text that URI cannot parse gives false.
 */
package com.quanolio.myapp

import java.net.URI
import java.net.URISyntaxException

/**
 * Tells which URLs are sign-in pages that must stay inside the WebView.
 */
object OAuthManager {
    private val OAUTH_HOSTS = setOf("accounts.google.com", "appleid.apple.com", "login.microsoftonline.com")

    fun isOAuthUrl(url: String): Boolean = try {
        val uri = URI(url)
        (uri.host ?: "").lowercase() in OAUTH_HOSTS || (uri.path ?: "").contains("oauth", ignoreCase = true)
    } catch (e: URISyntaxException) {
        false
    }
}
