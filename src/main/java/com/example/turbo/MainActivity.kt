package com.example.turbo

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.WindowManager
import android.widget.FrameLayout
import android.window.OnBackInvokedDispatcher
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat

/**
 * Activity principal: crea la vista del juego con su [Progress],
 * gestiona la licencia y la compra, y monta el banner de actualización.
 */
class MainActivity : Activity() {

    private lateinit var gameView: GameView
    private lateinit var licensing: Licensing
    private lateinit var updater: Updater

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        val prefs = getSharedPreferences("turbo", Context.MODE_PRIVATE)
        val store: Storage = object : Storage {
            override fun getInt(key: String, default: Int) = prefs.getInt(key, default)
            override fun putInt(key: String, value: Int) =
                prefs.edit().putInt(key, value).apply()
        }

        // Progress saves its ints in the "turbo" preferences, separate from the licence data.
        gameView = GameView(this, Progress(store))
        licensing = Licensing(this)

        // Compra/licencia: se abre la pantalla de activación.
        gameView.onPurchaseRequested = {
            startActivity(Intent(this, ActivationActivity::class.java))
        }

        updater = Updater(this)

        val root = FrameLayout(this).apply {
            addView(gameView)
            // El banner solo se muestra en menús (no encima de la carrera).
            addView(
                UpdateBanner(this@MainActivity, updater) {
                    // Checked by the banner each time, so it appears only in MENU or STAGES and
                    // never during a race.
                    gameView.game.state == State.MENU ||
                        gameView.game.state == State.STAGES
                }
            )
        }
        setContentView(root)
        hideSystemBars()

        // Android 13+: el botón/gesto "atrás" se maneja así.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // From Android 13 this callback handles back; older versions reach goBack through
            // onBackPressed below.
            onBackInvokedDispatcher.registerOnBackInvokedCallback(
                OnBackInvokedDispatcher.PRIORITY_DEFAULT
            ) { goBack() }
        }
    }

    /** Retroceso: en el menú principal sale del juego; en cualquier otra pantalla lo pasa a la entrada del juego. */
    private fun goBack() {
        if (gameView.game.state == State.MENU) finish()
        else gameView.input.pressBack()
    }

    @Deprecated("Solo para Android 12 o anterior")   // respaldo para Android 12 o anterior
    override fun onBackPressed() = goBack()

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // Bars can reappear after dialogs or other screens, so they are hidden again whenever
        // focus returns.
        if (hasFocus) hideSystemBars()
    }

    override fun onResume() {
        super.onResume()
        // Banner de actualización + estado de licencia.
        updater.resume(this)
        updater.check()
        // Applies the offline state at once; the renewal callback may later run on a worker thread
        // and override it.
        gameView.game.licensed = licensing.isUnlocked
        // Renovación en segundo plano si hace falta.
        licensing.renewInBackground { ok -> gameView.game.licensed = ok }
        gameView.resume()
    }

    override fun onPause() {
        gameView.pause()
        super.onPause()
    }

    override fun onDestroy() {
        gameView.release()
        super.onDestroy()
    }

    /** Oculta las barras de sistema para un juego inmersivo a pantalla completa. */
    private fun hideSystemBars() {
        WindowCompat.setDecorFitsSystemWindows(window, false)
        val controller = WindowInsetsControllerCompat(window, window.decorView)
        controller.hide(WindowInsetsCompat.Type.systemBars())
        controller.systemBarsBehavior =
            WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
    }
}
