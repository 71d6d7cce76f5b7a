/*
 * Runs the app as a single WebView screen. onCreate binds the views, sets up the page client, the
 * download handling and pull-to-refresh, starts loading both ad kinds and then opens the start
 * URL. The other public methods toggle the splash and offline views, inject the opener script,
 * open the store page, clear the cache and open downloaded files for code that holds this
 * activity, such as the MainWebViewClient given it in onCreate. Each ad lives in a nullable field
 * that its load callback fills or clears. The show methods read that field and run the action at
 * once when it is empty.
 */
package com.quanolio.myapp

import android.app.Activity
import android.app.AlertDialog
import android.app.DownloadManager
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.view.View
import android.webkit.URLUtil
import android.webkit.WebView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback
import java.io.File

/**
 * The app's one screen: the site in a WebView under pull-to-refresh, with a splash and a
 * no-internet view over it.
 */
class MainActivity : Activity() {
    /**
     * These are public and lateinit so code handed this activity can reach them. They are set in
     * onCreate, and reading one earlier throws UninitializedPropertyAccessException.
     */
    lateinit var webView: WebView
    lateinit var swipeRefreshLayout: SwipeRefreshLayout
    private lateinit var splash: View
    private lateinit var noInternet: View
    /**
     * Holds null until a load callback delivers an ad, and again after a failed load; the show
     * methods treat null as no ad.
     */
    var mInterstitialAd: InterstitialAd? = null
    var rewardedAd: RewardedAd? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        webView = findViewById(R.id.webView)
        swipeRefreshLayout = findViewById(R.id.swipeRefreshLayout)
        splash = findViewById(R.id.splash)
        noInternet = findViewById(R.id.noInternet)

        webView.settings.javaScriptEnabled = true
        webView.settings.domStorageEnabled = true
        webView.webViewClient = MainWebViewClient(this)
        // Each download gets its own request and its own receiver, so several downloads can be
        // pending at once. The receiver is given the enqueue id so it can pick its own completion
        // out of the ACTION_DOWNLOAD_COMPLETE broadcasts, which are sent for every download.
        webView.setDownloadListener { url, userAgent, contentDisposition, mimetype, _ ->
            val fileName = URLUtil.guessFileName(url, contentDisposition, mimetype)
            val request = DownloadManager.Request(Uri.parse(url))
                .setMimeType(mimetype)
                .addRequestHeader("User-Agent", userAgent)
                .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                .setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName)
            val id = (getSystemService(DOWNLOAD_SERVICE) as DownloadManager).enqueue(request)
            val receiver = DownloadCompleteReceiver(this, fileName, mimetype, id)
            val filter = IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
            // The overload that takes an export flag exists only from API 33; older versions get
            // the two-argument form.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                registerReceiver(receiver, filter, RECEIVER_EXPORTED)
            } else {
                registerReceiver(receiver, filter)
            }
        }
        swipeRefreshLayout.setOnRefreshListener { webView.reload() }
        findViewById<View>(R.id.retry).setOnClickListener {
            noInternet.visibility = View.GONE
            webView.reload()
        }

        loadInterstitial()
        loadRewardedAd()
        // The client and listeners are set before this first load, so the start page's callbacks
        // already reach them.
        webView.loadUrl(getString(R.string.start_url))
    }

    fun isNetworkAvailable(): Boolean {
        val cm = getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager
        // With no connection, activeNetwork is null, the chain yields null and the comparison
        // gives false. A network without the internet capability also counts as unavailable.
        return cm.getNetworkCapabilities(cm.activeNetwork)
            ?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) == true
    }

    fun showNoInternet() {
        noInternet.visibility = View.VISIBLE
    }

    fun hideSplashScreen() {
        splash.visibility = View.GONE
    }

    /** Sign-in pages that message their opener find one that posts back to the page itself. */
    fun injectOpenerMock(view: WebView?) {
        // The check leaves a real opener in place, so only pages opened without one get the mock.
        // Its close does nothing, so the page stays loaded. The null second argument means no
        // result callback.
        view?.evaluateJavascript(
            "if (!window.opener) { window.opener = { postMessage: function (m) { window.postMessage(m, '*'); }, close: function () {} }; }",
            null
        )
    }

    fun triggerPlayStoreRating() {
        try {
            // The market: link needs an installed store app. When none handles it, the web store
            // page for the same package is opened instead.
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$packageName")))
        } catch (e: ActivityNotFoundException) {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=$packageName")))
        }
    }

    fun showClearCacheDialog() {
        AlertDialog.Builder(this)
            .setMessage(R.string.clear_cache)
            .setPositiveButton(android.R.string.ok) { _, _ ->
                webView.clearCache(true)
                webView.reload()
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    fun loadInterstitial() {
        InterstitialAd.load(this, getString(R.string.interstitial_ad_unit_id), AdRequest.Builder().build(),
            object : InterstitialAdLoadCallback() {
                override fun onAdLoaded(ad: InterstitialAd) { mInterstitialAd = ad }
                override fun onAdFailedToLoad(error: LoadAdError) { mInterstitialAd = null }
            })
    }

    fun loadRewardedAd() {
        RewardedAd.load(this, getString(R.string.rewarded_ad_unit_id), AdRequest.Builder().build(),
            object : RewardedAdLoadCallback() {
                override fun onAdLoaded(ad: RewardedAd) { rewardedAd = ad }
                override fun onAdFailedToLoad(error: LoadAdError) { rewardedAd = null }
            })
    }

    fun showInterstitialAndPerformAction(action: () -> Unit) {
        // With no ad loaded, return action() runs the action and leaves. Otherwise the action is
        // handed to InterstitialAdCallback and runs only when that callback calls it.
        val ad = mInterstitialAd ?: return action()
        ad.fullScreenContentCallback = InterstitialAdCallback(this, action)
        ad.show(this)
    }

    fun showRewardedAdAndPerformAction(action: () -> Unit) {
        val ad = rewardedAd ?: return action()
        ad.fullScreenContentCallback = RewardedAdCallback(this, action)
        // The empty lambda is the earned-reward listener, so earning a reward triggers nothing.
        // Only RewardedAdCallback decides when the action runs.
        ad.show(this) {}
    }

    /**
     * Opens a local file in whichever app handles ACTION_VIEW for the mime type. If no app does,
     * startActivity throws ActivityNotFoundException to the caller.
     */
    fun openFile(file: File, mimetype: String) {
        val intent = Intent(Intent.ACTION_VIEW)
            .setDataAndType(Uri.fromFile(file), mimetype)
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        startActivity(intent)
    }
}
