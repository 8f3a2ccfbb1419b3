package com.example.turbo

import android.content.Context
import android.os.Build
import android.os.VibrationEffect
import android.view.InputDevice
import android.view.InputEvent
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.SurfaceHolder
import android.view.SurfaceView
import kotlin.math.max

/**
 * Hosts the fixed-timestep game loop on a dedicated thread and forwards input.
 *
 * Logic always advances in 60 Hz ticks driven by real elapsed time, taking
 * however many ticks the frame is behind, while drawing simply reflects the
 * current simulation.
 *
 * On API 26+ rendering uses a hardware canvas.
 *
 * A single surface-pixel -> logical-Canvas scale maps every touch to the same
 * logical units the game and Renderer use.
 *
 * Touch uses real multi-touch: every finger is resolved to a [Zone] and acts
 * at once (hold gas + tap pause, or hold left + hold right).
 */
class GameView(context: Context, progress: Progress) : SurfaceView(context), SurfaceHolder.Callback, Runnable {

    internal val input = Input()
    internal val game = Game(input, progress)
    private val renderer = Renderer()
    private val audio = Audio(context)

    @Volatile private var running = false
    private var surfaceReady = false
    private var thread: Thread? = null

    // Surface-pixel -> logical-Canvas scale (width/100, since the game is 100 units
    // across). viewH is kept in sync so the touch layout matches the logical canvas.
    private var scale = 1f

    // Physical-key steering plus the last-used controller, used to route force feedback.
    private val heldKeys = HashSet<Int>()
    @Volatile private var padDeviceId = -1

    // Fired on the main thread when the game requests the premium purchase.
    var onPurchaseRequested: (() -> Unit)? = null

    init {
        holder.addCallback(this)
        isFocusable = true
        isFocusableInTouchMode = true
    }

    override fun surfaceCreated(holder: SurfaceHolder) {
        surfaceReady = true
        requestFocus()
        resume()
    }

    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {
        // Logical canvas is 100 wide; the surface arrives in real pixels.
        scale = width / 100f
        // Keeps the game's logical height in touch units; a 1080x2400 surface gives scale 10.8 and
        // viewH about 222.
        game.viewH = height / scale
    }

    override fun surfaceDestroyed(holder: SurfaceHolder) {
        surfaceReady = false
        pause()
    }

    /** Starts (or restarts) the game loop and audio once a surface exists. */
    fun resume() {
        // Guarded so a repeat call while the loop runs, or before a surface exists, starts no
        // second thread.
        if (surfaceReady && !running) {
            running = true
            audio.resume()
            thread = Thread(this, "GameLoop").also { it.start() }
        }
    }

    /** Stops the game loop thread cleanly and pauses audio. */
    fun pause() {
        // Clear the flag before joining, or the loop never exits and join blocks the caller.
        running = false
        // The flag stays set until the game thread consumes it, so it survives the loop stopping.
        input.requestPause()
        try {
            thread?.join()
        } catch (_: InterruptedException) {
        }
        thread = null
        audio.pause()
    }

    /** Releases audio resources. */
    fun release() {
        audio.release()
    }

    override fun run() {
        // Fixed-timestep accumulator. After a stall at most a quarter second of
        // simulation is replayed.
        var last = System.nanoTime()
        var acc = 0f
        while (running) {
            val now = System.nanoTime()
            // Each frame adds at most 0.25 s, so a 2 s stall replays 15 ticks rather than 120.
            acc += ((now - last) / 1_000_000_000f).coerceAtMost(0.25f)
            last = now
            // Runs whole ticks and carries the remainder: at 30 fps a frame runs two ticks, at 120
            // fps every other frame runs one.
            while (acc >= STEP) {
                game.update(STEP)
                acc -= STEP
            }

            // Route this frame's sound effects, with a rumble on the last-used
            // controller for hits and explosions.
            for (sound in game.sounds) {
                audio.play(sound)
                when (sound) {
                    Sound.HIT -> rumble(150, 180)
                    Sound.EXPLOSION -> rumble(450, 255)
                    else -> {}
                }
            }
            game.sounds.clear()

            // Hop to the main thread to hand the purchase request to the host.
            if (game.purchaseRequest.getAndSet(false)) {
                // Posted so the host callback runs on the main thread, not the loop thread.
                post { onPurchaseRequested?.invoke() }
            }

            audio.music = game.music
            audio.suspended = game.state == State.PAUSED
            audio.engine = game.engineRate

            // Draw the current state.
            val canvas = if (Build.VERSION.SDK_INT >= 26) {
                holder.lockHardwareCanvas()
            } else {
                holder.lockCanvas()
            }
            // The lock returns null while the surface is unavailable; that frame is skipped.
            if (canvas != null) {
                try {
                    renderer.render(canvas, game, input)
                } finally {
                    // In finally so a throwing render still releases the surface.
                    holder.unlockCanvasAndPost(canvas)
                }
            }
        }
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        input.gamepadActive = false
        val action = event.actionMasked
        var steer = 0f; var brake = false; var turbo = false
        // Resolve every down finger to a zone, skipping the one being lifted.
        if (action != MotionEvent.ACTION_UP && action != MotionEvent.ACTION_CANCEL) {
            val layout = TouchLayout(game.viewH)
            for (i in 0 until event.pointerCount) {
                // On ACTION_POINTER_UP the lifting finger is still reported at actionIndex, so it
                // is excluded.
                if (action == MotionEvent.ACTION_POINTER_UP && i == event.actionIndex) continue
                when (layout.zoneAt(event.getX(i) / scale, event.getY(i) / scale)) {
                    Zone.LEFT -> steer -= 1f
                    Zone.RIGHT -> steer += 1f
                    Zone.BRAKE -> brake = true
                    Zone.TURBO -> turbo = true
                    Zone.PAUSE, Zone.NONE -> {}
                }
            }
        }
        // Two fingers in one steering zone sum to ±2, clamped to ±1.
        input.touchSteer = steer.coerceIn(-1f, 1f)
        input.touchBrake = brake
        input.touchTurbo = turbo
        // Only the finger that just went down becomes a tap, so a held finger never repeats one.
        if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_POINTER_DOWN) {
            val i = event.actionIndex
            input.tap(event.getX(i) / scale, event.getY(i) / scale)   // logical
        }
        return true
    }

    /** True when the event comes from a gamepad or joystick. */
    private fun isGamepad(event: InputEvent): Boolean =
        event.isFromSource(InputDevice.SOURCE_GAMEPAD) || event.isFromSource(InputDevice.SOURCE_JOYSTICK)

    /** True while actually driving or counting down, when there's no menu to navigate. */
    private val driving: Boolean
        get() = game.state == State.PLAYING || game.state == State.COUNTDOWN

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        // Unmapped keys go to super so system keys keep their default handling.
        val action = KeyMap.actionOf(keyCode) ?: return super.onKeyDown(keyCode, event)
        // Only gamepad or joystick sources update padDeviceId, so rumble never targets a keyboard.
        if (isGamepad(event)) padDeviceId = event.deviceId
        input.gamepadActive = true
        // Auto-repeat skips these one-shot presses; the held set below is still updated, and
        // re-adding a key is harmless.
        if (event.repeatCount == 0) {
            when (action) {
                KeyMap.Action.LEFT -> input.pressNav(Input.NAV_LEFT)
                KeyMap.Action.RIGHT -> input.pressNav(Input.NAV_RIGHT)
                KeyMap.Action.UP -> input.pressNav(Input.NAV_UP)
                KeyMap.Action.DOWN -> input.pressNav(Input.NAV_DOWN)
                // Outside a race the turbo button confirms and brake backs out;
                // while racing those buttons only drive.
                KeyMap.Action.TURBO -> if (!driving) input.pressConfirm()
                KeyMap.Action.BRAKE -> if (!driving) input.pressBack()
                KeyMap.Action.START -> input.pressStart()
            }
        }
        heldKeys.add(keyCode)
        updateKeys()
        return true
    }

    override fun onKeyUp(keyCode: Int, event: KeyEvent): Boolean {
        if (KeyMap.actionOf(keyCode) == null) return super.onKeyUp(keyCode, event)
        heldKeys.remove(keyCode)
        updateKeys()
        return true
    }

    /**
     * Scans every held key, so with A and DPAD_LEFT both down, releasing one keeps LEFT held.
     */
    private fun isHeld(action: KeyMap.Action): Boolean =
        heldKeys.any { KeyMap.actionOf(it) == action }

    private fun updateKeys() {
        input.keyLeft = isHeld(KeyMap.Action.LEFT)
        input.keyRight = isHeld(KeyMap.Action.RIGHT)
        input.keyTurbo = isHeld(KeyMap.Action.TURBO)
        input.keyBrake = isHeld(KeyMap.Action.BRAKE) || isHeld(KeyMap.Action.DOWN)
    }

    override fun onGenericMotionEvent(event: MotionEvent): Boolean {
        if (event.isFromSource(InputDevice.SOURCE_JOYSTICK) && event.action == MotionEvent.ACTION_MOVE) {
            padDeviceId = event.deviceId
            // Generic axes for left stick, D-pad, and both trigger styles.
            input.setAxes(
                event.getAxisValue(MotionEvent.AXIS_X),
                event.getAxisValue(MotionEvent.AXIS_Y),
                event.getAxisValue(MotionEvent.AXIS_HAT_X),
                event.getAxisValue(MotionEvent.AXIS_HAT_Y),
                max(event.getAxisValue(MotionEvent.AXIS_LTRIGGER),
                    event.getAxisValue(MotionEvent.AXIS_BRAKE)),
                max(event.getAxisValue(MotionEvent.AXIS_RTRIGGER),
                    event.getAxisValue(MotionEvent.AXIS_GAS)),
            )
            return true
        }
        return super.onGenericMotionEvent(event)
    }

    /** Buzzes the last-used controller if it has a vibrator; a no-op otherwise. */
    private fun rumble(ms: Long, amplitude: Int) {
        // Before any controller input padDeviceId is -1, and an unplugged id finds no device; both
        // return here.
        val device = InputDevice.getDevice(padDeviceId) ?: return
        // Vibrator RuntimeExceptions are swallowed so feedback failures never stop the game loop.
        try {
            @Suppress("DEPRECATION")
            val vibrator = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                device.vibratorManager.defaultVibrator
            } else {
                device.vibrator
            }
            if (!vibrator.hasVibrator()) return
            // createOneShot takes amplitude 1..255, so EXPLOSION's 255 is full strength; older
            // devices ignore amplitude.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                vibrator.vibrate(VibrationEffect.createOneShot(ms, amplitude))
            } else {
                @Suppress("DEPRECATION")
                vibrator.vibrate(ms)
            }
        } catch (_: RuntimeException) {
        }
    }

    private companion object {
        // One simulation tick at 60 Hz.
        const val STEP = 1f / 60f
    }
}
