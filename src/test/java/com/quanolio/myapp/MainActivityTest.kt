package com.quanolio.myapp

import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val activity by lazy { Robolectric.buildActivity(MainActivity::class.java).setup().get() }

    @Test
    fun startLoadsTheSiteUnderTheSplash() {
        val web = shadowOf(activity.webView)
        val splash = activity.findViewById<View>(R.id.splash)
        assertTrue(web.webViewClient is MainWebViewClient)
        assertTrue(activity.webView.settings.javaScriptEnabled && activity.webView.settings.domStorageEnabled)
        assertEquals("https://example.com/", web.lastLoadedUrl)
        assertEquals(View.VISIBLE, splash.visibility)

        web.webViewClient.onPageStarted(activity.webView, "https://example.com/", null)
        assertTrue(web.lastEvaluatedJavascript.contains("window.opener"))
        activity.swipeRefreshLayout.isRefreshing = true
        web.webViewClient.onPageFinished(activity.webView, "https://example.com/")
        assertTrue(web.lastEvaluatedJavascript.contains("viewport"))
        assertEquals(View.GONE, splash.visibility)
        assertFalse(activity.swipeRefreshLayout.isRefreshing)
    }

    @Test
    fun pullingDownReloads() {
        val t = SystemClock.uptimeMillis()
        for ((action, y) in listOf(MotionEvent.ACTION_DOWN to 10f, MotionEvent.ACTION_MOVE to 300f)) {
            activity.swipeRefreshLayout.dispatchTouchEvent(MotionEvent.obtain(t, t, action, 100f, y, 0))
        }
        assertTrue(activity.swipeRefreshLayout.isRefreshing)
        assertEquals(1, shadowOf(activity.webView).reloadInvocations)
    }
}
