/*
 * Runs MainActivity under Robolectric and drives its WebView client, download listener, swipe
 * layout and dialogs directly. It then checks the results through shadows: the last loaded URL,
 * reload counts, started activities and view visibility. JUnit makes a new test instance per test,
 * so each lazy activity, shadow and client is fresh for every test. The ad classes here load an ad
 * at once and report dismissal as soon as it is shown, so actions behind ads run synchronously.
 */
package com.quanolio.myapp

import android.app.DownloadManager
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.ResolveInfo
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.webkit.SslErrorHandler
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebViewClient
import com.google.android.gms.ads.AdError
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowNetworkCapabilities

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * setup() takes the activity through onCreate, onStart and onResume, so the start URL is
     * already requested when a test reads it.
     */
    private val activity by lazy { Robolectric.buildActivity(MainActivity::class.java).setup().get() }
    private val web by lazy { shadowOf(activity.webView) }
    private val client by lazy { web.webViewClient }
    private val page404 = "file:///android_asset/404.html"

    /**
     * Pass mainFrame = false to imitate a failing subresource such as an image rather than the
     * page itself.
     */
    private fun request(url: String, mainFrame: Boolean = true) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = mainFrame
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    /**
     * Stands for a failed DNS lookup, the kind of error an unreachable site gives.
     */
    private val error = object : WebResourceError() {
        override fun getErrorCode() = WebViewClient.ERROR_HOST_LOOKUP
        override fun getDescription() = "not found"
    }

    private fun open(url: String) = client.shouldOverrideUrlLoading(activity.webView, request(url))
    /**
     * Removes and returns the next intent the app started, or null when none is left, so each call
     * sees a new start.
     */
    private fun started() = shadowOf(activity.application).nextStartedActivity
    private fun view(id: Int) = activity.findViewById<View>(id)
    private fun viewOf(url: String) = Intent(Intent.ACTION_VIEW, Uri.parse(url))
    /**
     * With checkActivities on, startActivity throws ActivityNotFoundException for any intent
     * nothing resolves. Adding one ResolveInfo makes the given intent the only one an app takes.
     */
    private fun onlyAppFor(intent: Intent) {
        shadowOf(activity.application).checkActivities(true)
        shadowOf(activity.packageManager).addResolveInfoForIntent(intent, ResolveInfo())
    }

    @Test
    fun startLoadsTheSiteUnderTheSplash() {
        assertTrue(client is MainWebViewClient)
        assertTrue(activity.webView.settings.javaScriptEnabled && activity.webView.settings.domStorageEnabled)
        assertEquals("https://example.com/", web.lastLoadedUrl)
        assertEquals(View.VISIBLE, view(R.id.splash).visibility)

        // onPageStarted is expected to inject the opener mock. onPageFinished is expected to add a
        // viewport script, hide the splash and stop the refresh spinner.
        client.onPageStarted(activity.webView, "https://example.com/", null)
        assertTrue(web.lastEvaluatedJavascript.contains("window.opener"))
        activity.swipeRefreshLayout.isRefreshing = true
        client.onPageFinished(activity.webView, "https://example.com/")
        assertTrue(web.lastEvaluatedJavascript.contains("viewport"))
        assertEquals(View.GONE, view(R.id.splash).visibility)
        assertFalse(activity.swipeRefreshLayout.isRefreshing)
    }

    @Test
    fun pullingDownReloads() {
        // DOWN at y 10 then MOVE at y 300 is a 290 px pull, more than 64 dp even at density 4. The
        // WebView is at its top, so the layout refreshes and reloads once.
        val t = SystemClock.uptimeMillis()
        for ((action, y) in listOf(MotionEvent.ACTION_DOWN to 10f, MotionEvent.ACTION_MOVE to 300f)) {
            activity.swipeRefreshLayout.dispatchTouchEvent(MotionEvent.obtain(t, t, action, 100f, y, 0))
        }
        assertTrue(activity.swipeRefreshLayout.isRefreshing)
        assertEquals(1, web.reloadInvocations)
    }

    @Test
    fun linksLoadInThePageOrGoToTheirApp() {
        // A plain https link, a path with oauth, and a site not sent to an app all load in the
        // WebView and start nothing; a YouTube link goes to an app instead.
        assertTrue(open("https://a.example/page"))
        assertEquals("https://a.example/page", activity.webView.url)
        assertTrue(open("https://www.facebook.com/v19.0/dialog/oauth?client_id=1"))
        assertEquals("https://www.facebook.com/v19.0/dialog/oauth?client_id=1", activity.webView.url)
        assertTrue(open("https://www.dropbox.com/s/f"))
        assertEquals("https://www.dropbox.com/s/f", activity.webView.url)
        assertNull(started())
        assertTrue(open("https://www.youtube.com/watch?v=1"))
        assertEquals("https://www.youtube.com/watch?v=1", started().dataString)
    }

    @Test
    fun appLinksFallBackWhenNoAppTakesThem() {
        // Only a zoomus browsable intent resolves. So WhatsApp falls back to wa.me, YouTube stays
        // in the page, and the maps intent loads its https form.
        onlyAppFor(viewOf("zoomus://x").addCategory(Intent.CATEGORY_BROWSABLE))
        open("whatsapp://send?text=Hi")
        assertEquals("https://wa.me/", activity.webView.url)
        open("https://www.youtube.com/watch?v=1")
        assertEquals("https://www.youtube.com/watch?v=1", activity.webView.url)
        open("intent://www.google.com/maps#Intent;scheme=https;package=com.google.android.apps.maps;end")
        assertEquals("https://www.google.com/maps", activity.webView.url)
        open("intent://maps#Intent;scheme=geo;S.browser_fallback_url=https%3A%2F%2Fm.example%2F;end")
        assertEquals("https://m.example/", activity.webView.url)
        assertNull(started())
        open("intent://x#Intent;scheme=zoomus;end")
        assertEquals("zoomus://x", started().dataString)
    }

    @Test
    fun nativineLinksShareRateAndClearTheCache() {
        fun shared() = started().getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT)
        assertTrue(open("nativine://share?text=Hi&url=https://a.example/"))
        assertEquals("Hi\nhttps://a.example/", shared())
        open("nativine://share")
        assertEquals("https://example.com/", shared())
        open("nativine://rate")
        assertEquals("market://details?id=com.quanolio.myapp", started().dataString)

        open("nativine://cache-purge")
        // The button's handler runs through the main looper, so the looper is idled before the
        // cache and reload are checked.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(web.wasClearCacheCalled() && web.didClearCacheIncludeDiskFiles())
        assertEquals(1, web.reloadInvocations)

        // Now only the web store URL resolves, so the market: intent throws and the rate link
        // falls back to it.
        onlyAppFor(viewOf("https://play.google.com/store/apps/details?id=com.quanolio.myapp"))
        open("nativine://rate")
        assertEquals("https://play.google.com/store/apps/details?id=com.quanolio.myapp", started().dataString)
    }

    @Test
    fun premiumAndChatLinksGoThroughAnAd() {
        // Ads load at once, so both fields start non-null. After a link goes through an ad,
        // assertNotSame proves a new ad was loaded in its place.
        val rewarded = activity.rewardedAd
        val interstitial = activity.mInterstitialAd
        assertTrue(open("https://a.example/premium"))
        assertEquals("https://a.example/premium", activity.webView.url)
        assertNotSame(rewarded, activity.rewardedAd)
        assertTrue(open("https://wa.me/1"))
        assertEquals("https://wa.me/1", started().dataString)
        assertNotSame(interstitial, activity.mInterstitialAd)
    }

    @Test
    fun withoutAnAdTheLinkStillOpens() {
        var ran = false
        // Calling the failure hook directly shows the action still runs and the used ad is
        // dropped.
        InterstitialAdCallback(activity) { ran = true }.onAdFailedToShowFullScreenContent(AdError(0, "", ""))
        assertTrue(ran)
        assertNull(activity.mInterstitialAd)
        // Clearing the field forces the no-ad path: the link opens at once and no new ad is
        // loaded.
        activity.rewardedAd = null
        open("https://a.example/premium")
        assertEquals("https://a.example/premium", activity.webView.url)
        assertNull(activity.rewardedAd)
    }

    @Test
    fun offlineShowsRetryAndLoadErrorsShowThe404Page() {
        val cm = activity.getSystemService(ConnectivityManager::class.java)
        // With no active network the availability check fails, so onPageStarted is expected to
        // show the retry view.
        shadowOf(cm).setActiveNetworkInfo(null)
        client.onPageStarted(activity.webView, "https://example.com/", null)
        assertEquals(View.VISIBLE, view(R.id.noInternet).visibility)
        view(R.id.retry).performClick()
        assertEquals(View.GONE, view(R.id.noInternet).visibility)
        assertEquals(1, web.reloadInvocations)

        // Attaching the internet capability to the active network makes the check pass. So the
        // main-frame error loads the 404 page rather than the retry view, and the subresource
        // error changes nothing.
        val internet = ShadowNetworkCapabilities.newInstance()
        shadowOf(internet).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, internet)
        client.onReceivedError(activity.webView, request("https://example.com/a.png", false), error)
        assertEquals("https://example.com/", activity.webView.url)
        client.onReceivedError(activity.webView, request("https://example.com/"), error)
        assertEquals(page404, activity.webView.url)
        assertEquals(View.GONE, view(R.id.noInternet).visibility)
    }

    @Test
    fun sslErrorHidesTheSplashAndShowsThe404Page() {
        // A null SslError is enough here: the client is expected to hide the splash and load the
        // 404 page.
        client.onReceivedSslError(activity.webView, SslErrorHandler(), null)
        assertEquals(View.GONE, view(R.id.splash).visibility)
        assertEquals(page404, activity.webView.url)
    }

    @Test
    fun downloadIsSavedThenOpened() {
        fun download(name: String) = web.downloadListener.onDownloadStart("https://a.example/$name", "UA", "attachment; filename=\"$name\"", "application/pdf", 10)
        download("f.pdf")
        download("g.pdf")
        // The first enqueued request has id 0 in the shadow, so this is f.pdf's request.
        val request = shadowOf(shadowOf(activity.getSystemService(DownloadManager::class.java)).getRequest(0))
        assertTrue(request.destination.toString().endsWith("/Download/f.pdf"))
        assertEquals("application/pdf", request.mimeType)

        // Id 0 must open only f.pdf, and g.pdf's receiver ignores it. Id 1 then opens g.pdf, after
        // which no receiver is left for the action, so each receiver is expected to unregister
        // once it has handled its download.
        val done = Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0L)
        activity.sendBroadcast(done)
        shadowOf(Looper.getMainLooper()).idle()
        val opened = started()
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals("application/pdf", opened.type)
        assertTrue(opened.dataString!!.endsWith("/Download/f.pdf"))
        assertNull(started())
        activity.sendBroadcast(done.putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 1L))
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(started().dataString!!.endsWith("/Download/g.pdf"))
        assertFalse(shadowOf(activity.application).hasReceiverForIntent(done))
    }
}
