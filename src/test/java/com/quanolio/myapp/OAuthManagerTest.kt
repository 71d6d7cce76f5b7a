/*
 * Checks both ways into the WebView, a listed host in any case and oauth in the path in any case.
 * It also checks that rejections happen for an unlisted host, for oauth only in the query, for a
 * host with a space that URI cannot parse, and for plain text.
 */
package com.quanolio.myapp

import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class OAuthManagerTest {
    @Test
    fun signInHostsAndOauthPathsStayInTheWebView() {
        for (url in listOf("https://accounts.google.com/o/signin", "https://APPLEID.apple.com/auth",
                "https://login.microsoftonline.com/common", "https://github.com/login/OAuth/authorize")) {
            assertTrue(url, OAuthManager.isOAuthUrl(url))
        }
        for (url in listOf("https://mail.google.com/", "https://a.example/?next=oauth", "http://a example/oauth", "not a url")) {
            assertFalse(url, OAuthManager.isOAuthUrl(url))
        }
    }
}
