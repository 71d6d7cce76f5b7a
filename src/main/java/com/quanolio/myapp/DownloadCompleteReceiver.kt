package com.quanolio.myapp

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Environment
import java.io.File

/**
 * One instance per download, carrying that file's name and MIME type.
 */
class DownloadCompleteReceiver(
    private val activity: MainActivity,
    private val filename: String,
    private val mimetype: String
) : BroadcastReceiver() {
    /**
     * Failures opening the file are swallowed. The receiver always unregisters after its first
     * broadcast.
     */
    override fun onReceive(context: Context?, intent: Intent?) {
        try {
            val public = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
            val file = File(public, filename)
            activity.openFile(file, mimetype)
        } catch (e: Exception) {
        }
        activity.unregisterReceiver(this)
    }
}
