package com.example.turbo

import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import kotlin.math.abs
import kotlin.math.sign

/**
 * Input shared between the UI thread (touch, keys, gamepad) and the game
 * thread.
 *
 * Held input is kept as separate channels (touch / keyboard / gamepad),
 * OR-ed together in [turbo] / [brake] / [steer], so releasing one source never
 * clears another that is still held.
 *
 * Held fields are `@Volatile` so a write on the UI/event thread is visible to
 * the game thread. One-shot presses and navigation are atomic flags the game
 * thread consumes; taps are queued.
 */
class Input {
    // Held channels.
    @Volatile var touchSteer = 0f
    @Volatile var touchTurbo = false
    @Volatile var touchBrake = false
    @Volatile var keyLeft = false
    @Volatile var keyRight = false
    @Volatile var keyTurbo = false
    @Volatile var keyBrake = false
    @Volatile var padSteer = 0f
    @Volatile var padTurbo = false
    @Volatile var padBrake = false
    // Turbo trigger held past half travel, kept apart from padTurbo.
    @Volatile private var padTurboTrigger = false

    /**
     * Sources add before clamping: touch 1 plus key right gives 2, clamped to 1; touch -1 plus pad
     * 0.5 gives -0.5.
     */
    val steer: Float
        get() = (touchSteer + padSteer + (if (keyRight) 1f else 0f) - (if (keyLeft) 1f else 0f))
            .coerceIn(-1f, 1f)
    /**
     * setAxes writes only padTurboTrigger, so an axis event never clears a padTurbo set elsewhere.
     */
    val turbo: Boolean get() = touchTurbo || keyTurbo || padTurbo || padTurboTrigger
    val brake: Boolean get() = touchBrake || keyBrake || padBrake

    // True when the last input was a physical key or controller rather than touch.
    @Volatile var gamepadActive = false

    // Last stick/hat direction, so a held push steps the menu only once.
    private var lastStickDir = NAV_NONE

    // Discrete taps in logical game units (drained by the game thread).
    private val taps = ConcurrentLinkedQueue<FloatArray>()

    private val start = AtomicBoolean(false)
    private val back = AtomicBoolean(false)
    // Menu confirm; GameView only presses it outside a race.
    private val confirm = AtomicBoolean(false)
    // Pause request raised when the view stops.
    private val pause = AtomicBoolean(false)

    // Stick navigation intent (one menu hop per press). Written by callbacks, read+cleared by the game thread.
    private val nav = AtomicInteger(NAV_NONE)

    /** Called from the touch thread when a tap lands at logical [x], [y]. */
    fun tap(x: Float, y: Float) {
        // Stored in logical units; the concurrent queue lets the game thread poll while the UI
        // thread adds.
        taps.add(floatArrayOf(x, y))
    }

    /**
     * Applies stick, hat and trigger values from a gamepad. A stick or hat push
     * also becomes one menu navigation step.
     */
    fun setAxes(x: Float, y: Float, hatX: Float, hatY: Float, brakeTrigger: Float, turboTrigger: Float = 0f) {
        gamepadActive = true
        // The hat steers fully; the stick is rescaled past the dead zone.
        padSteer = when {
            // The hat takes precedence over the stick.
            hatX < -0.5f -> -1f
            hatX > 0.5f -> 1f
            abs(x) < DEAD_ZONE -> 0f
            else -> (x - sign(x) * DEAD_ZONE) / 0.8f
        }

        padBrake = brakeTrigger > 0.5f
        padTurboTrigger = turboTrigger > 0.5f

        // Vertical is checked first, so a diagonal navigates up or down. The stick needs 0.6 here,
        // so a 0.4 push steers without navigating.
        val dir = when {
            hatY < -0.5f || y < -0.6f -> NAV_UP
            hatY > 0.5f || y > 0.6f -> NAV_DOWN
            hatX < -0.5f || x < -0.6f -> NAV_LEFT
            hatX > 0.5f || x > 0.6f -> NAV_RIGHT
            else -> NAV_NONE
        }
        // Fires only on a change of direction; returning to centre re-arms the next push.
        if (dir != NAV_NONE && dir != lastStickDir) pressNav(dir)
        lastStickDir = dir
    }

    /** Menu confirm. */
    fun pressConfirm() { confirm.set(true) }

    /** Menu back. */
    fun pressBack() { back.set(true) }

    /** Start / pause button. */
    fun pressStart() { start.set(true) }

    /** Asks the game to pause; consumed by the game thread. */
    fun requestPause() { pause.set(true) }

    /** Atomically get and clear a pending confirm request. */
    fun consumeConfirm(): Boolean = confirm.getAndSet(false)

    /** Atomically get and clear a pending back request. */
    fun consumeBack(): Boolean = back.getAndSet(false)

    /** Atomically get and clear a pending start request. */
    fun consumeStart(): Boolean = start.getAndSet(false)

    /** Atomically get and clear a pending pause request. */
    fun consumePauseRequest(): Boolean = pause.getAndSet(false)

    /** Queues a directional nav. Last press before next frame wins (arrow-key style). */
    fun pressNav(dir: Int) {
        // Overwrites, so of two presses between frames only the last survives.
        nav.set(dir)
    }

    /** Returns the directional nav queued since the last call, and resets it. */
    fun consumeNav(): Int = nav.getAndSet(NAV_NONE)

    /** Pops the next recorded tap, or null. */
    fun pollTap(): FloatArray? = taps.poll()

    /** Drops all pending taps. */
    fun clearTaps() {
        taps.clear()
    }

    companion object {
        const val DEAD_ZONE = 0.2f
        const val NAV_NONE = 0
        const val NAV_UP = 1
        const val NAV_DOWN = 2
        const val NAV_LEFT = 3
        const val NAV_RIGHT = 4
    }
}
