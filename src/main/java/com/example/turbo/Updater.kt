package com.example.turbo

import android.app.Activity
import android.content.Intent
import android.net.Uri
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

/** Busca en [url] una versión más nueva que esta y abre su descarga. */
class Updater(activity: Activity, private val url: String = BuildConfig.UPDATE_URL) {

    @Volatile private var activity: Activity = activity

    /** Version name of a newer release, or null while none is known. */
    @Volatile var newVersion: String? = null
        private set

    /** Takes the activity the download is opened from. */
    fun resume(activity: Activity) {
        this.activity = activity
    }

    /** Fetches the version file off the main thread; an unreachable server or a bad file means no update. */
    fun check() {
        Thread {
            newVersion = try {
                val c = URL(url).openConnection() as HttpURLConnection
                try {
                    c.connectTimeout = 10000
                    c.readTimeout = 15000
                    val json = JSONObject(c.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() })
                    if (json.getInt("versionCode") > BuildConfig.VERSION_CODE) json.optString("versionName") else null
                } finally {
                    c.disconnect()
                }
            } catch (_: Exception) {
                null
            }
        }.start()
    }

    fun openDownload() {
        activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(BuildConfig.NUEVA_URL)))
    }
}
