// STAND-IN for the phone: Robolectric hosts the app and this class plays the device's part only.
// It starts StubServer on 127.0.0.1 and routes the app's https addresses to it (its network),
// starts MainActivity as Android would, gives GameView a surface that draws into a bitmap,
// opens ActivationActivity when the app starts it, then reads commands from standard input,
// a line each, for the screen that shows:
//   KEY [SECONDS]  a key by its KeyEvent name without KEYCODE_ (DPAD_UP, ENTER, SPACE, ...), held
//   tap X Y        a tap at screen pixels X, Y
//   type TEXT      puts TEXT into the field that has focus
//   back           the system back gesture
//   wait S         lets the game run for S seconds
//   shot FILE      saves the screen as PNG
// After each command it prints the screen, the game's state, stage, score and fuel (or the
// activation screen's message), and any other activity opened.
package com.example.turbo.stubs

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Rect
import android.os.Looper
import android.os.SystemClock
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.Surface
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.example.turbo.ActivationActivity
import com.example.turbo.GameView
import com.example.turbo.MainActivity
import com.example.turbo.UpdateBanner
import java.io.File
import java.net.URL
import java.net.URLStreamHandler
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.locks.ReentrantLock
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSurfaceView

/** The device's screen: a SurfaceHolder whose canvas draws into a bitmap. */
class BitmapHolder : SurfaceHolder {
    val callbacks = CopyOnWriteArrayList<SurfaceHolder.Callback>()
    private val lock = ReentrantLock()
    var bitmap: Bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)
        private set

    /** Creates the surface at [w]×[h] pixels and tells the view, as Android does. */
    fun create(w: Int, h: Int) {
        bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        for (c in callbacks) c.surfaceCreated(this)
        for (c in callbacks) c.surfaceChanged(this, 0, w, h)
    }

    fun snapshot(): Bitmap {
        lock.lock()
        try { return bitmap.copy(Bitmap.Config.ARGB_8888, true) } finally { lock.unlock() }
    }

    override fun lockCanvas(): Canvas { lock.lock(); return Canvas(bitmap) }
    override fun lockCanvas(dirty: Rect?): Canvas = lockCanvas()
    override fun lockHardwareCanvas(): Canvas = lockCanvas()
    override fun unlockCanvasAndPost(canvas: Canvas) = lock.unlock()
    override fun addCallback(callback: SurfaceHolder.Callback) { callbacks.add(callback) }
    override fun removeCallback(callback: SurfaceHolder.Callback) { callbacks.remove(callback) }
    override fun isCreating() = false
    @Deprecated("Deprecated in Java") override fun setType(type: Int) {}
    override fun setFixedSize(width: Int, height: Int) {}
    override fun setSizeFromLayout() {}
    override fun setFormat(format: Int) {}
    override fun setKeepScreenOn(screenOn: Boolean) {}
    override fun getSurface(): Surface? = null
    override fun getSurfaceFrame() = Rect(0, 0, bitmap.width, bitmap.height)
}

/** Gives every SurfaceView a [BitmapHolder]. */
@Implements(SurfaceView::class)
class BitmapSurface : ShadowSurfaceView() {
    val screen = BitmapHolder()

    @Implementation
    public override fun getHolder(): SurfaceHolder = screen
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [BitmapSurface::class], qualifiers = "w360dp-h800dp-xxhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Phone {

    private var activation: ActivityController<ActivationActivity>? = null

    @Test
    fun run() {
        val server = StubServer()
        URL.setURLStreamHandlerFactory { protocol ->
            if (protocol != "https") null else object : URLStreamHandler() {
                override fun openConnection(u: URL) = URL(server.url + u.file).openConnection()
            }
        }
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = controller.get()
        val root = activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup
        val view = (0 until root.childCount).map { root.getChildAt(it) }.first { it is GameView } as GameView
        val banner = (0 until root.childCount).map { root.getChildAt(it) }.firstOrNull { it is UpdateBanner }
        val screen = Shadow.extract<BitmapSurface>(view).screen
        screen.create(view.width.takeIf { it > 0 } ?: 1080, view.height.takeIf { it > 0 } ?: 2400)
        wait(activity.mainLooper, 0.5)
        println("Pantalla ${screen.bitmap.width}x${screen.bitmap.height}. ${status(view, activity, null)}")

        for (raw in generateSequence(::readLine)) {
            val words = raw.trim().split(Regex("\\s+")).filter { it.isNotEmpty() }
            if (words.isEmpty()) continue
            val shown: Activity = activation?.get() ?: activity
            try {
                when (words[0].lowercase()) {
                    "wait" -> wait(activity.mainLooper, words[1].toDouble())
                    "tap" -> tap(shown, words[1].toFloat(), words[2].toFloat())
                    "type" -> (views(shown.window.decorView).first { it.isFocused } as TextView).append(raw.trim().substringAfter(' ').trim())
                    "back" -> key(shown, KeyEvent.KEYCODE_BACK, 0.0)
                    "shot" -> if (shown == activity) shot(screen.snapshot(), banner, File(words[1]))
                        else shot(draw(shown.window.decorView), null, File(words[1]))
                    else -> key(shown, KeyEvent::class.java.getField("KEYCODE_" + words[0].uppercase()).getInt(null),
                        words.getOrNull(1)?.toDouble() ?: 0.0)
                }
            } catch (e: Exception) {
                println("? ${e.javaClass.simpleName}: ${e.message}")
            }
            wait(activity.mainLooper, 0.1)
            val opened = shadowOf(shown).nextStartedActivity
            if (activation?.get()?.isFinishing == true) {
                activation!!.pause().stop().destroy()
                activation = null
                controller.restart().resume()
            }
            if (opened?.component?.className == ActivationActivity::class.java.name) {
                controller.pause().stop()
                activation = Robolectric.buildActivity(ActivationActivity::class.java, opened).setup()
            }
            println("> $raw  ${status(view, activity, opened)}")
        }
        activation?.pause()?.stop()?.destroy()
        controller.pause().stop().destroy()
        server.stop()
    }

    private fun status(view: GameView, activity: MainActivity, started: Intent?): String {
        val g = view.game
        val opened = if (started == null || started.component != null) "" else "  abrió: ${started.action} ${started.data}"
        val shown = activation?.get() ?: return "pantalla=${activity.javaClass.simpleName} " +
            "estado=${g.state} etapa=${g.stage.number} puntos=${g.score} gasolina=${g.fuel.toInt()}$opened"
        val message = views(shown.window.decorView).last { it.javaClass == TextView::class.java } as TextView
        return "pantalla=${shown.javaClass.simpleName} mensaje=\"${message.text}\"$opened"
    }

    private fun views(v: View): List<View> =
        listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { views(v.getChildAt(it)) } else emptyList()

    private fun draw(v: View): Bitmap =
        Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888).also { v.draw(Canvas(it)) }

    /** Real time passes for the game loop while the main looper runs its posted work. */
    private fun wait(looper: Looper, seconds: Double) {
        val end = System.nanoTime() + (seconds * 1e9).toLong()
        do {
            Thread.sleep(20)
            shadowOf(looper).idleFor(Duration.ofMillis(20))
        } while (System.nanoTime() < end)
    }

    private fun key(activity: Activity, code: Int, hold: Double) {
        val down = SystemClock.uptimeMillis()
        activity.dispatchKeyEvent(KeyEvent(down, down, KeyEvent.ACTION_DOWN, code, 0))
        if (hold > 0) wait(activity.mainLooper, hold)
        activity.dispatchKeyEvent(KeyEvent(down, SystemClock.uptimeMillis(), KeyEvent.ACTION_UP, code, 0))
    }

    private fun tap(activity: Activity, x: Float, y: Float) {
        val down = SystemClock.uptimeMillis()
        activity.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0))
        wait(activity.mainLooper, 0.05)
        activity.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0))
    }

    private fun shot(picture: Bitmap, banner: View?, file: File) {
        if (banner != null && banner.visibility == View.VISIBLE) {
            val c = Canvas(picture)
            c.translate(banner.left.toFloat(), banner.top.toFloat())
            banner.draw(c)
        }
        file.absoluteFile.parentFile?.mkdirs()
        file.outputStream().use { picture.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Captura guardada en ${file.absolutePath}")
    }
}
