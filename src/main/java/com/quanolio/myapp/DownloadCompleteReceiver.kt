package com.quanolio.myapp

import android.app.DownloadManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Environment
import java.io.File

/**
 * One instance per download, carrying that file's name, MIME type and download id.
 */
class DownloadCompleteReceiver(
    private val activity: MainActivity,
    private val filename: String,
    private val mimetype: String,
    private val downloadId: Long
) : BroadcastReceiver() {
    /**
     * Failures opening the file are swallowed. Other downloads' broadcasts are ignored; the
     * receiver unregisters after its own.
     */
    override fun onReceive(context: Context?, intent: Intent?) {
        if (intent?.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1L) != downloadId) return
        try {
            val downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
            val file = File(downloads, filename)
            activity.openFile(file, mimetype)
        } catch (e: Exception) {
        }
        activity.unregisterReceiver(this)
    }
}
