package com.example.turbo

import android.annotation.SuppressLint
import android.app.Activity
import android.view.Gravity
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView

/**
 * Aviso de versión nueva a lo ancho de la parte superior; visible solo mientras [updater]
 * conoce una actualización y [show] lo permite. Un toque abre la descarga.
 */
@SuppressLint("ViewConstructor")
class UpdateBanner(activity: Activity, private val updater: Updater, private val show: () -> Boolean) :
    TextView(activity) {

    // The game's state changes on its own thread, so visibility is re-read a few times a second.
    private val refresh = object : Runnable {
        override fun run() {
            val version = updater.newVersion
            val wanted = if (version != null && show()) VISIBLE else GONE
            if (visibility != wanted) visibility = wanted
            if (version != null) {
                val line = "Nueva versión $version disponible. Toca para descargar."
                if (text.toString() != line) text = line
            }
            postDelayed(this, 250)
        }
    }

    init {
        layoutParams = FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP
        )
        val pad = (12 * resources.displayMetrics.density).toInt()
        setPadding(pad, pad, pad, pad)
        setBackgroundColor(0xEE1565C0.toInt())
        setTextColor(0xFFFFFFFF.toInt())
        textSize = 16f
        gravity = Gravity.CENTER
        visibility = GONE
        setOnClickListener { updater.openDownload() }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        post(refresh)
    }

    override fun onDetachedFromWindow() {
        removeCallbacks(refresh)
        super.onDetachedFromWindow()
    }
}
