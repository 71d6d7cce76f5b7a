/*
 * Decides where the main WebView's navigations go. Each URL is checked in this order: OAuth URLs
 * stay in the WebView; the nativine scheme triggers in-app actions such as rating, cache clearing
 * and sharing; URLs containing premium wait behind a rewarded ad; messaging links wait behind an
 * interstitial. After that, handleUrl sends app links and known app domains to other apps through
 * intents and loads remaining http(s) pages in place. The page callbacks keep MainActivity's UI in
 * step by injecting the opener mock and a viewport and style override, stopping the refresh
 * spinner, hiding the splash screen and showing an offline or 404 page on errors.
 */
package com.quanolio.myapp

import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.net.http.SslError
import android.webkit.SslErrorHandler
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

class MainWebViewClient(private val activity: MainActivity) : WebViewClient() {

    /**
     * Checks connectivity when a load begins; the no-internet view is shown, but the load itself
     * is not cancelled here.
     */
    override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
        if (!activity.isNetworkAvailable()) {
            activity.showNoInternet()
        }
        super.onPageStarted(view, url, favicon)
        // Ensure the opener mock is present
        activity.injectOpenerMock(view)
    }

    override fun onPageFinished(view: WebView?, url: String?) {
        // Re-inject the opener mock
        activity.injectOpenerMock(view)

        // --- FORCE-SCALING INJECTION ---
        view?.evaluateJavascript("""
            (function() {
                var meta = document.createElement('meta');
                meta.name = 'viewport';
                meta.content = 'width=device-width, initial-scale=1.0, maximum-scale=1.0, user-scalable=no';
                document.getElementsByTagName('head')[0].appendChild(meta);
                
                var style = document.createElement('style');
                style.innerHTML = 'html, body { touch-action: pan-x pan-y !important; -webkit-user-select: none; } base44-edit-badge { visibility: hidden !important; display: none !important; }';
                document.head.appendChild(style);
            })();
        """.trimIndent(), null)
        // Appends a viewport meta tag with maximum-scale=1.0 and user-scalable=no, which turns off
        // pinch zoom, and a style rule that limits touch to panning, turns off text selection and
        // hides the edit-badge element.
        view?.evaluateJavascript("""
            (function() {
                var meta = document.createElement('meta');
                meta.name = 'viewport';
                meta.content = 'width=device-width, initial-scale=1.0, maximum-scale=1.0, user-scalable=no';
                document.getElementsByTagName('head')[0].appendChild(meta);
                
                var style = document.createElement('style');
                style.innerHTML = 'html, body { touch-action: pan-x pan-y !important; -webkit-user-select: none; } base44-edit-badge { visibility: hidden !important; display: none !important; }';
                document.head.appendChild(style);
            })();
        """.trimIndent(), null)
        view?.evaluateJavascript("""
            (function() {
                var meta = document.createElement('meta');
                meta.name = 'viewport';
                meta.content = 'width=device-width, initial-scale=1.0, maximum-scale=1.0, user-scalable=no';
                document.getElementsByTagName('head')[0].appendChild(meta);
                
                var style = document.createElement('style');
                style.innerHTML = 'html, body { touch-action: pan-x pan-y !important; -webkit-user-select: none; } base44-edit-badge { visibility: hidden !important; display: none !important; }';
                document.head.appendChild(style);
            })();
        """.trimIndent(), null)

        // Stops any pull-to-refresh spinner and hides the splash screen after each finished page.
        activity.swipeRefreshLayout.isRefreshing = false
        activity.hideSplashScreen()
        super.onPageFinished(view, url)
    }

    /**
     * OAuth URLs are loaded in this WebView and reported as handled; everything else goes to the
     * String overload, so both entry points apply the same rules.
     */
    override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
        // A null request or URL returns false, which lets the WebView load normally.
        val url = request?.url?.toString() ?: return false
        
        // --- OAUTH GUARD: If it's an OAuth URL, don't open in external browser ---
        if (OAuthManager.isOAuthUrl(url)) {
            view?.loadUrl(url) // Load it inside the same webview
            return true
        }

        return shouldOverrideUrlLoading(view, url)
    }

    /**
     * Returns true when the navigation was handled here (opened elsewhere, loaded explicitly, or
     * deferred behind an ad) and false to let the WebView load the URL itself.
     */
    override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
        if (url == null) return false
        
        // --- OAUTH GUARD ---
        if (OAuthManager.isOAuthUrl(url)) {
            view?.loadUrl(url)
            return true
        }
        
        val uri = Uri.parse(url)
        val scheme = uri.scheme

        // --- NATIVINE CUSTOM ACTIONS ---
        if (scheme == "nativine") {
            // Every nativine URL is consumed; an unrecognised host simply does nothing.
            when (uri.host) {
                "rate" -> activity.triggerPlayStoreRating()
                "cache-purge" -> activity.showClearCacheDialog()
                "share" -> {
                    val shareText = uri.getQueryParameter("text") ?: ""
                    val shareUrl = uri.getQueryParameter("url") ?: ""
                    val shareIntent = Intent(Intent.ACTION_SEND).apply {
                        type = "text/plain"
                        // Joins the non-empty parts with a newline, so text=Hi and url=X give Hi,
                        // a newline, then X; if both are empty, the WebView's current URL is
                        // shared instead.
                        val content = listOfNotNull(shareText.takeIf { it.isNotEmpty() }, shareUrl.takeIf { it.isNotEmpty() }).joinToString("\n")
                        putExtra(Intent.EXTRA_TEXT, content.ifEmpty { activity.webView.url ?: "" })
                    }
                    activity.startActivity(Intent.createChooser(shareIntent, "Share"))
                }
            }
            return true
        }

        // These are substring checks, so a URL containing any of these fragments anywhere counts,
        // as do the tel and mailto schemes.
        val isSpecialLink = url.contains("wa.me") || url.contains("whatsapp.com") || 
                           url.contains("t.me") || url.contains("telegram.dog") || 
                           scheme == "tel" || scheme == "mailto"

        // This check comes before the messaging check, so a messaging link that also contains
        // premium, in any case, is gated by the rewarded ad rather than the interstitial.
        if (url.contains("premium", ignoreCase = true)) {
            // True is returned at once so the WebView does not load the URL while the ad shows;
            // handleUrl runs later and its result is discarded.
            activity.showRewardedAdAndPerformAction { handleUrl(view, url) }
            return true
        }

        if (isSpecialLink) {
            activity.showInterstitialAndPerformAction { handleUrl(view, url) }
            return true
        }

        return handleUrl(view, url)
    }

    /**
     * Returns true when the URL was sent to another app, loaded in the WebView, or deliberately
     * dropped; false leaves the decision to the caller.
     */
    private fun handleAppIntent(view: WebView?, url: String): Boolean {
        if (url.startsWith("intent://")) {
            try {
                // Adding CATEGORY_BROWSABLE and clearing component and selector limits the parsed
                // intent to activities that accept browsable links, not a component named inside
                // the URL.
                val intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME).apply {
                    addCategory(Intent.CATEGORY_BROWSABLE)
                    component = null
                    selector = null
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                }
                // The intent's data URI takes priority over browser_fallback_url; an http(s) value
                // on a Google or OAuth host is loaded in the WebView so sign-in flows stay in the
                // app.
                val fallbackUrl = intent.dataString ?: intent.getStringExtra("browser_fallback_url")
                if (fallbackUrl != null && (fallbackUrl.startsWith("http://") || fallbackUrl.startsWith("https://"))) {
                    val host = Uri.parse(fallbackUrl).host?.lowercase() ?: ""
                    if (host.contains("google.com") || host.contains("accounts.youtube.com") || OAuthManager.isOAuthUrl(fallbackUrl)) {
                        view?.loadUrl(fallbackUrl)
                        return true
                    }
                }
                // If no activity resolves, the browser_fallback_url extra is loaded when present;
                // either way the URL counts as handled.
                if (activity.packageManager.resolveActivity(intent, 0) != null) {
                    activity.startActivity(intent); return true
                } else {
                    intent.getStringExtra("browser_fallback_url")?.let { view?.loadUrl(it) }; return true
                }
            } catch (e: Exception) { e.printStackTrace() }
            return true
        }

        val uri = Uri.parse(url)
        val scheme = uri.scheme ?: ""
        // Schemes that only another app can open; each one is tried as an ACTION_VIEW intent.
        val isSystemScheme = when (scheme) {
            "whatsapp", "tel", "mailto", "sms", "smsto", "market", "instagram", "fb", "fb-messenger", "twitter", "tg", "sgnl", "reddit", "spotify", "linkedin", "snapchat", "skype", "discord", "viber", "geo" -> true
            else -> false
        }
        // Lowercased so domain matching ignores case. A domain matches itself and its subdomains.
        val host = uri.host?.lowercase() ?: ""
        // Matches the domain or any subdomain: for wa.me, api.wa.me matches but notwa.me does not,
        // because a dot must come before the suffix.
        fun isDomain(domain: String) = host == domain || host.endsWith(".$domain")
        val isSystemDomain = isDomain("wa.me") || isDomain("api.whatsapp.com") || isDomain("whatsapp.com") ||
                             isDomain("t.me") || isDomain("telegram.dog") || isDomain("m.me") || isDomain("messenger.com") ||
                             isDomain("facebook.com") || isDomain("fb.com") || isDomain("instagram.com") || isDomain("instagr.am") ||
                             isDomain("x.com") || isDomain("twitter.com") || isDomain("linkedin.com") || isDomain("youtube.com") || isDomain("youtu.be") ||
                             isDomain("reddit.com") || isDomain("snapchat.com") || isDomain("discord.gg") || isDomain("discord.com") ||
                             isDomain("signal.me") || isDomain("viber.com") || isDomain("skype.com") || isDomain("pinterest.com") ||
                             isDomain("spotify.com") || isDomain("open.spotify.com") || isDomain("play.google.com") || 
                             (isDomain("maps.google.com") || (isDomain("google.com") && uri.path.orEmpty().startsWith("/maps")))

        // If the launch fails, for example because no app handles the scheme, http(s) links fall
        // through to return false and are then loaded in the WebView by handleUrl.
        if (isSystemScheme || isSystemDomain) {
            try {
                val intent = Intent(Intent.ACTION_VIEW, uri).apply { addFlags(Intent.FLAG_ACTIVITY_NEW_TASK) }
                activity.startActivity(intent); return true
            } catch (e: Exception) {
                if (scheme != "http" && scheme != "https") {
                    // Known app schemes fall back to that service's web home page in the WebView;
                    // others such as tel, sms or geo load nothing but are still reported as
                    // handled.
                    val fallback = when (scheme) {
                        "whatsapp" -> "https://wa.me/"
                        "instagram" -> "https://instagram.com/"
                        "fb", "fb-messenger" -> "https://facebook.com/"
                        "twitter" -> "https://x.com/"
                        "tg" -> "https://t.me/"
                        "linkedin" -> "https://linkedin.com/"
                        "reddit" -> "https://reddit.com/"
                        "spotify" -> "https://open.spotify.com/"
                        "market" -> "https://play.google.com/store"
                        "discord" -> "https://discord.com/"
                        else -> null
                    }
                    fallback?.let { view?.loadUrl(it) }; return true
                }
            }
        }
        return false
    }
    
    /**
     * Any http or https URL that no app claims is loaded in this WebView explicitly; any other
     * scheme returns false and is left to the WebView.
     */
    private fun handleUrl(view: WebView?, url: String): Boolean {
        if (handleAppIntent(view, url)) return true
        
        val uri = Uri.parse(url)
        val scheme = uri.scheme

        return if (scheme == "http" || scheme == "https") {
            view?.loadUrl(url)
            true
        } else {
            false
        }
    }

    override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
        // When offline, an error on any request, main frame or not, shows the no-internet view.
        if (!activity.isNetworkAvailable()) {
            activity.showNoInternet()
        } else {
            // With a connection, only main-frame failures swap in the bundled 404 page; a failed
            // image or script leaves the page as it is.
            if (request?.isForMainFrame == true) {
                view?.loadUrl("file:///android_asset/404.html")
            }
        }
        super.onReceivedError(view, request, error)
    }

    override fun onReceivedSslError(view: WebView?, handler: SslErrorHandler?, error: SslError?) {
        activity.hideSplashScreen()
        // The base WebViewClient cancels the request, so nothing loads over the failed
        // certificate; the bundled 404 page replaces it, and the splash was hidden first so that
        // page is visible.
        super.onReceivedSslError(view, handler, error)
        view?.loadUrl("file:///android_asset/404.html")
    }
}
