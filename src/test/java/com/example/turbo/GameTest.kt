/*
 * Checks the game's state machine and its input layer under Robolectric by stepping the simulation
 * in fixed ticks of one sixtieth of a second, then asserting on state, speed, fuel, score, sounds
 * and the buttons on screen. The helpers tap buttons by their rects through Input and advance
 * time. race() seeds a game and carries it through the menu, the stage pick and the countdown, so
 * each driving test starts in PLAYING with no traffic or oil on the road. Tests that need Android
 * events go through GameView, so the view's translation of KeyEvents and MotionEvents into Input
 * is checked as well. A fresh MemoryStorage behind Progress gives each test default unlocks and
 * best score.
 */
package com.example.turbo

import android.view.InputDevice
import android.view.KeyEvent
import android.view.MotionEvent
import kotlin.math.abs
import kotlin.math.roundToInt
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * Every helper advances the game by this one tick, so a duration always becomes a whole number of
 * updates.
 */
const val STEP = 1f / 60f

/**
 * Rounds to the nearest tick count: 3.1 s gives 186 updates and 0.25 s gives 15.
 */
fun Game.run(seconds: Float) = repeat((seconds / STEP).roundToInt()) { update(STEP) }

/** Presses button [id] of the current screen by a tap on it, as a finger would. */
fun Game.tap(input: Input, id: String) {
    // first throws if the current screen has no button with this id, which fails the calling test.
    val r = buttons().first { it.id == id }.rect
    // Taps one unit inside the rect's top-left corner, so the point lands inside the button.
    input.tap(r.x + 1f, r.y + 1f)
    // Runs one tick so the tap is handled before the caller checks the state.
    update(STEP)
}

@RunWith(RobolectricTestRunner::class)
class GameTest {

    /**
     * Builds the view on the Robolectric application, so tests can reach its game and input and
     * feed it Android events.
     */
    private fun view(progress: Progress = Progress(MemoryStorage())) =
        GameView(RuntimeEnvironment.getApplication(), progress)

    /** Drives with no traffic in the way, so only the player's own input counts. */
    private fun Game.drive(seconds: Float) = repeat((seconds / STEP).roundToInt()) { traffic.clear(); update(STEP) }

    /** A seeded game racing on [stage], past the countdown, with the road cleared. */
    private fun race(stage: Int = 1, progress: Progress = Progress(MemoryStorage())): Pair<Game, Input> {
        val input = Input()
        val g = Game(input, progress, seed = 42)
        // A stage past the first can only be started when the game is licensed and
        // progress.unlocked reaches it; see stageListNeedsTheLicenceAndTheStageReached.
        if (stage > 1) { g.licensed = true; progress.unlocked = stage }
        g.tap(input, "play")
        g.tap(input, "stage$stage")
        // The countdown takes about three seconds; 3.1 s leaves a margin so the next line finds
        // PLAYING.
        g.run(3.1f)
        assertEquals(State.PLAYING, g.state)
        // Removes cars and oil that appeared during the countdown, so the first ticks of a test
        // run on an empty road.
        g.traffic.clear(); g.oils.clear()
        return g to input
    }

    @Test
    fun mainMenuOpensStagesCreditsAndActivation() {
        val v = view(); val g = v.game; val input = v.input
        // Unlicensed, the menu has three buttons in this order; once licensed, the unlock entry
        // disappears, as the label check at the end shows.
        assertEquals(listOf("play", "unlock", "credits"), g.buttons().map { it.id })
        val d = g.player.d
        g.run(0.5f)
        // Distance grows while in MENU, so update also moves the player car when no race is on.
        assertTrue("the demo car drives behind the menu", g.player.d > d)
        g.tap(input, "play"); assertEquals(State.STAGES, g.state)
        g.tap(input, "back"); assertEquals(State.MENU, g.state)
        g.tap(input, "credits"); assertEquals(State.CREDITS, g.state)
        // Back from CREDITS returns to MENU on the next update.
        input.pressBack(); g.update(STEP); assertEquals(State.MENU, g.state)
        // The unlock button only sets purchaseRequest, an atomic flag, and the state stays MENU.
        g.tap(input, "unlock"); assertTrue(g.purchaseRequest.get())
        g.licensed = true
        assertEquals(listOf("JUGAR", "CRÉDITOS"), g.buttons().map { it.label })
    }

    @Test
    fun stageListNeedsTheLicenceAndTheStageReached() {
        val progress = Progress(MemoryStorage())
        val v = view(progress); val g = v.game; val input = v.input
        g.tap(input, "play")
        fun stages() = g.buttons().filter { it.id.startsWith("stage") }
        assertEquals(8, stages().size)
        // The eight stage buttons sit in exactly two columns, so their rects share two distinct x
        // values.
        assertEquals(2, stages().map { it.rect.x }.distinct().size)
        // Unlicensed, a locked stage opens activation instead of playing.
        g.tap(input, "stage3")
        // getAndSet(false) checks the flag and clears it, so the later assertFalse sees only a new
        // request.
        assertEquals(State.STAGES, g.state); assertTrue(g.purchaseRequest.getAndSet(false))
        // Licensed, only the stages reached can be picked.
        g.licensed = true; progress.unlocked = 3
        // With unlocked = 3, a stage button is enabled only for stages 1 to 3.
        assertEquals(listOf(true, true, true, false, false, false, false, false), stages().map { it.enabled })
        g.tap(input, "stage4")
        // Licensed, a tap on a locked stage does nothing: the state stays and no purchase is
        // requested.
        assertEquals(State.STAGES, g.state); assertFalse(g.purchaseRequest.get())
        g.tap(input, "stage3")
        assertEquals(State.COUNTDOWN, g.state); assertEquals(3, g.stage.number)
    }

    @Test
    fun countdownBeepsThreeTimesThenRaces() {
        val input = Input(); val g = Game(input, Progress(MemoryStorage()), seed = 1)
        g.tap(input, "play"); g.tap(input, "stage1")
        assertEquals(State.COUNTDOWN, g.state); assertEquals(3, g.countdownNumber)
        // After 1.5 s the number has dropped from 3 to 2, so each number lasts about a second.
        g.run(1.5f); assertEquals(2, g.countdownNumber)
        g.run(1.6f)
        assertEquals(State.PLAYING, g.state)
        // One beep for each of 3, 2 and 1, then a single GO.
        assertEquals(3, g.sounds.count { it == Sound.BEEP }); assertEquals(1, g.sounds.count { it == Sound.GO })
    }

    @Test
    fun turboBrakeCruiseAndSteering() {
        val (g, input) = race()
        // Six seconds of turbo reach the 400 km/h top speed and the high gear.
        input.keyTurbo = true; g.drive(6f)
        assertEquals(400, g.speedKmh); assertTrue(g.inHighGear)
        input.keyTurbo = false; g.drive(3f)
        // Without turbo the speed settles at 200 km/h within three seconds.
        assertEquals("cruise", 200, g.speedKmh)
        input.keyBrake = true; g.drive(1.5f); input.keyBrake = false
        assertEquals(0, g.speedKmh)
        val x = g.player.x
        input.keyLeft = true; g.drive(0.3f); input.keyLeft = false
        // 0.3 s of left steering moves the car more than two units left.
        assertTrue(g.player.x < x - 2f)
    }

    @Test
    fun leavingTheAsphaltBlowsUpThenRespawnsOnTheRoad() {
        val (g, input) = race()
        val fuel = g.fuel
        input.keyRight = true
        var steps = 0
        // Holds right until the car leaves the asphalt, capped at 600 ticks (10 s) so a failing
        // run cannot loop forever.
        while (!g.player.exploded && steps++ < 600) { g.traffic.clear(); g.update(STEP) }
        input.keyRight = false
        assertTrue(g.player.exploded); assertTrue(Sound.EXPLOSION in g.sounds)
        // Fuel also drains while driving, so after the 5-unit explosion cost it must end strictly
        // below fuel - 5.
        assertTrue("an explosion costs 5 fuel", g.fuel < fuel - 5f)
        // 1.7 s covers the explosion and the respawn.
        g.drive(1.7f)
        assertFalse(g.player.exploded)
        // The respawn places the car at the road centre for its current distance, within 0.5
        // units.
        assertEquals(g.road.center(g.player.d), g.player.x, 0.5f)
        assertTrue(g.player.invuln > 0f)
    }

    @Test
    fun collisionsDependOnTheCarKind() {
        val (g, _) = race()
        // Twenty seconds of driving build up speed for the speed checks below.
        g.drive(20f)
        val p = g.player
        // Puts a car of the given kind two units ahead at the player's x and runs one tick. Sounds
        // are cleared first, so each check sees only that tick's sounds.
        fun hitBy(kind: TrafficKind): TrafficCar {
            g.traffic.clear()
            return TrafficCar(p.x, p.d + 2f, kind, 0f).also { g.traffic.add(it); g.sounds.clear(); g.update(STEP) }
        }
        val fuel = g.fuel; val score = g.score
        hitBy(TrafficKind.FUEL)
        // A FUEL car adds 14 fuel and at least 1000 points.
        assertEquals(fuel + 14f, g.fuel, 0.1f); assertTrue(g.score >= score + 1000); assertTrue(Sound.FUEL in g.sounds)

        val speed = p.speed
        val yellow = hitBy(TrafficKind.YELLOW)
        // A yellow car spins the player, cuts speed below 70% and is knocked sideways, so its vx
        // is no longer 0.
        assertTrue(p.spinTime > 0f); assertTrue(p.speed < speed * 0.7f); assertTrue(yellow.vx != 0f)
        assertTrue(Sound.HIT in g.sounds)
        hitBy(TrafficKind.TRUCK)
        // The yellow hit left the player invulnerable, so a truck right after does not explode the
        // car.
        assertFalse("invulnerable just after a hit", p.exploded)
        // One second lets the invulnerability run out, and the next truck explodes the car.
        g.drive(1f)
        hitBy(TrafficKind.TRUCK)
        assertTrue(p.exploded)
    }

    @Test
    fun overtakingACarScoresOnce() {
        val (g, _) = race()
        g.drive(2f)
        // A stopped yellow car 20 units behind in lane 0 counts as overtaken on the next tick.
        val behind = TrafficCar(g.road.laneX(g.player.d, 0), g.player.d - 20f, TrafficKind.YELLOW, 0f)
        g.traffic.add(behind)
        val score = g.score
        g.update(STEP)
        // The overtake gives 50 points; the range allows one more point gained in the same tick.
        assertTrue(behind.passed); assertTrue(g.score - score in 50..51)
        val once = g.score
        g.update(STEP)
        // passed keeps the bonus from repeating, so one more tick adds under 2 points.
        assertTrue(g.score - once < 2)
    }

    @Test
    fun redFollowsYourSteeringAndBlueBlinksThenChangesLane() {
        val (g, input) = race()
        // Red sits in lane 3 and yellow in lane 1, 60 units ahead; blue is 40 units further on, in
        // lane 0.
        val d = g.player.d + 60f
        val red = TrafficCar(g.road.laneX(d, 3), d, TrafficKind.RED, 0f)
        val yellow = TrafficCar(g.road.laneX(d, 1), d, TrafficKind.YELLOW, 0f)
        val blue = TrafficCar(g.road.laneX(d + 40f, 0), d + 40f, TrafficKind.BLUE, 0f)
        g.traffic.addAll(listOf(red, yellow, blue))
        val rx = red.x; val yx = yellow.x; val bx = blue.x
        input.keyLeft = true
        g.update(STEP)
        // After one tick blue has flagged its lane change and is blinking, but its x has not moved
        // yet.
        assertTrue(blue.changed); assertTrue(blue.blink > 0f); assertEquals(bx, blue.x, 0.001f)
        g.run(0.25f)
        input.keyLeft = false
        // Red moved left more than yellow's drift plus one unit, so it follows the player's
        // steering.
        assertTrue(rx - red.x > yx - yellow.x + 1f)
        g.run(1f)
        // About a second later blue has moved exactly 13 units sideways, in one direction or the
        // other.
        assertEquals(13f, abs(blue.x - bx), 0.01f)
    }

    @Test
    fun oilSpinsTheCarAndOnlyLaterStagesDropIt() {
        val (g, input) = race()
        // Oil two units ahead of the player is hit on the next tick.
        g.oils.add(Oil(g.player.x, g.player.d + 2f))
        g.update(STEP)
        assertTrue(g.player.spinTime > 0f); assertTrue(Sound.SKID in g.sounds)
        input.keyTurbo = true
        // Twelve seconds of turbo on stage 1 drop no oil.
        g.oils.clear(); g.drive(12f)
        assertTrue("no oil on the first stages", g.oils.isEmpty())

        val (g3, input3) = race(3)
        input3.keyTurbo = true
        var oil = false
        // 720 ticks are 12 s on stage 3; oil is checked after every tick, not only at the end.
        repeat(720) { g3.traffic.clear(); g3.update(STEP); if (g3.oils.isNotEmpty()) oil = true }
        assertTrue(oil)
    }

    @Test
    fun runningOutOfFuelEndsTheRun() {
        val (g, input) = race()
        g.drive(2f)
        // Stage 1 burns one unit a second: 100 becomes 98 after 2 s.
        assertEquals("stage 1 drains one unit a second", 98f, g.fuel, 0.1f)
        // 103 more seconds outlast the remaining 98 units.
        g.drive(103f)
        assertEquals(State.GAME_OVER, g.state)
        assertEquals("¡Te quedaste sin gasolina!", g.endReason)
        assertTrue(Sound.GAME_OVER in g.sounds)
        g.tap(input, "retry")
        // Retry restarts the countdown with fuel back at 100 and the score at 0.
        assertEquals(State.COUNTDOWN, g.state); assertEquals(100f, g.fuel); assertEquals(0, g.score)
    }

    @Test
    fun pauseByKeysTapOrStoppedViewAndItsButtons() {
        val (g, input) = race()
        // TouchLayout needs only the view height, so the pause zone can be found without the view.
        val pauseButton = TouchLayout(g.viewH).pause
        // Four ways to pause: the start key, back, requestPause and a tap on the pause zone; each
        // is undone with resume.
        val ways = listOf({ input.pressStart() }, { input.pressBack() }, { input.requestPause() },
            { input.tap(pauseButton.x + 1f, pauseButton.y + 1f) })
        for (pause in ways) {
            pause(); g.update(STEP)
            assertEquals(State.PAUSED, g.state)
            g.tap(input, "resume"); assertEquals(State.PLAYING, g.state)
        }
        input.pressStart(); g.update(STEP)
        val d = g.player.d; val fuel = g.fuel
        g.run(1f)
        // While paused, neither distance nor fuel changes.
        assertEquals(d, g.player.d); assertEquals(fuel, g.fuel)
        input.pressStart(); g.update(STEP); assertEquals("start resumes", State.PLAYING, g.state)
        input.pressBack(); g.update(STEP)
        // Restart returns to COUNTDOWN with distance reset to 0.
        g.tap(input, "restart"); assertEquals(State.COUNTDOWN, g.state); assertEquals(0f, g.player.d)
        g.run(1.5f); input.pressBack(); g.update(STEP); g.tap(input, "resume")
        // Pausing during the countdown and resuming goes back to COUNTDOWN at the same number: 2
        // after 1.5 s.
        assertEquals("resume goes on with the countdown", State.COUNTDOWN, g.state); assertEquals(2, g.countdownNumber)
        g.sounds.clear(); g.run(1.6f); assertEquals(State.PLAYING, g.state); assertTrue(Sound.GO in g.sounds)
        input.pressBack(); g.update(STEP)
        g.tap(input, "menu"); assertEquals(State.MENU, g.state)
    }

    @Test
    fun stageClearCountsFuelIntoPointsAndUnlocksTheNext() {
        val progress = Progress(MemoryStorage())
        val (g, input) = race(progress = progress)
        // Places the player one unit before the stage end at speed 100, so the next tick crosses
        // the line.
        g.player.d = g.stage.length - 1f; g.player.speed = 100f
        g.update(STEP)
        // Clearing the stage unlocks stage 2 in Progress at once.
        assertEquals(State.STAGE_CLEAR, g.state); assertEquals(2, progress.unlocked)
        val fuel = g.fuel.toInt(); val score = g.score
        // fuelBonus starts at the whole units of fuel left, and no buttons show while it counts.
        assertEquals(fuel, g.fuelBonus); assertTrue(g.buttons().isEmpty())
        g.run(3f)
        // Over 3 s the bonus counts down to 0 and moves 100 points per unit into the score: 50
        // fuel would add 5000.
        assertEquals(0, g.fuelBonus); assertEquals(score + fuel * 100, g.score)
        assertEquals(listOf("DESBLOQUEAR JUEGO", "MENÚ"), g.buttons().map { it.label })
        g.tap(input, "next")
        // Unlicensed, the next button reads as unlock and only raises a purchase request.
        assertTrue(g.purchaseRequest.get()); assertEquals(State.STAGE_CLEAR, g.state)
        g.licensed = true
        assertEquals("SIGUIENTE FASE", g.buttons()[0].label)
        val total = g.score
        g.tap(input, "next")
        // The total score carries into stage 2.
        assertEquals(State.COUNTDOWN, g.state); assertEquals(2, g.stage.number); assertEquals(total, g.score)
    }

    @Test
    fun lastStageLeadsToTheFinalScreen() {
        val (g, input) = race(8)
        g.player.d = g.stage.length - 1f; g.player.speed = 100f
        g.update(STEP); g.run(3f)
        // After stage 8 the only button is final.
        assertEquals(listOf("final"), g.buttons().map { it.id })
        g.tap(input, "final"); assertEquals(State.ALL_CLEAR, g.state)
        g.tap(input, "credits"); assertEquals(State.CREDITS, g.state)
    }

    @Test
    fun bestScoreIsKeptAndOnlyABetterOneIsNew() {
        val progress = Progress(MemoryStorage())
        assertEquals(1, progress.unlocked); assertEquals(0, progress.best)
        val (g, input) = race(progress = progress)
        input.keyTurbo = true; g.drive(5f); input.keyTurbo = false
        input.pressStart(); g.update(STEP); g.tap(input, "menu")
        // Leaving to the menu stores the score as best, and newBest is set because it beats 0.
        assertTrue(g.score > 0); assertTrue(g.newBest); assertEquals(g.score, progress.best)
        val best = progress.best
        g.tap(input, "play"); g.tap(input, "stage1"); g.run(3.1f)
        input.pressStart(); g.update(STEP); g.tap(input, "menu")
        // A second run without turbo does not beat it, so newBest is false and best is unchanged.
        assertFalse(g.newBest); assertEquals(best, progress.best)
    }

    @Test
    fun keysNavigateMenusAndDriveTheCar() {
        val v = view(); val g = v.game; val input = v.input
        fun down(code: Int) = v.onKeyDown(code, KeyEvent(KeyEvent.ACTION_DOWN, code))
        fun up(code: Int) = v.onKeyUp(code, KeyEvent(KeyEvent.ACTION_UP, code))
        // down and up call the view's key handlers directly; press also ticks, so a menu action
        // applies at once.
        fun press(code: Int) { down(code); up(code); g.update(STEP) }
        // DPAD_DOWN moves the selection down and W moves it back up.
        press(KeyEvent.KEYCODE_DPAD_DOWN); assertEquals("unlock", g.selectedButtonId)
        press(KeyEvent.KEYCODE_W); assertEquals("play", g.selectedButtonId)
        press(KeyEvent.KEYCODE_BUTTON_A); assertEquals(State.STAGES, g.state)
        // Shift acts as brake, which backs out of STAGES to MENU.
        press(KeyEvent.KEYCODE_SHIFT_LEFT); assertEquals("brake backs out", State.MENU, g.state)
        // Space confirms twice: first play, then the selected stage.
        press(KeyEvent.KEYCODE_SPACE); press(KeyEvent.KEYCODE_SPACE)
        assertEquals(State.COUNTDOWN, g.state)
        g.run(3.1f)
        down(KeyEvent.KEYCODE_SPACE); down(KeyEvent.KEYCODE_DPAD_LEFT); down(KeyEvent.KEYCODE_A)
        up(KeyEvent.KEYCODE_DPAD_LEFT)
        // Lifting DPAD_LEFT leaves steer at -1 because A still holds left.
        assertTrue(input.turbo); assertEquals("A still holds left", -1f, input.steer)
        // While racing, space is turbo, not confirm, so the state stays PLAYING.
        g.update(STEP); assertEquals("turbo drives, not confirms", State.PLAYING, g.state)
        press(KeyEvent.KEYCODE_ENTER); assertEquals(State.PAUSED, g.state)
        // A volume key returns false, so the system still gets it.
        assertFalse(down(KeyEvent.KEYCODE_VOLUME_UP))
    }

    @Test
    fun touchZonesActTogetherAndTapsPressButtons() {
        val v = view(); val g = v.game; val input = v.input
        // The surface is 1080 pixels wide; at() turns game units into pixels by multiplying by
        // 10.8.
        v.surfaceChanged(v.holder, 0, 1080, 2400)
        fun at(r: UiRect) = MotionEvent.PointerCoords().apply { x = (r.x + r.w / 2f) * 10.8f; y = (r.y + r.h / 2f) * 10.8f }
        fun touch(action: Int, vararg where: UiRect) {
            // Pointer ids 0..n-1 match the pointer indexes.
            val props = Array(where.size) { i -> MotionEvent.PointerProperties().apply { id = i } }
            v.onTouchEvent(MotionEvent.obtain(0, 0, action, where.size, props, where.map { at(it) }.toTypedArray(),
                0, 0, 1f, 1f, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0))
        }
        touch(MotionEvent.ACTION_DOWN, g.buttons().first { it.id == "play" }.rect)
        touch(MotionEvent.ACTION_UP, g.buttons().first { it.id == "play" }.rect)
        g.update(STEP); assertEquals(State.STAGES, g.state)

        val zones = TouchLayout(g.viewH)
        touch(MotionEvent.ACTION_DOWN, zones.left)
        // POINTER_DOWN with index 1 shifted in adds a second finger on turbo while the first stays
        // on left.
        touch(MotionEvent.ACTION_POINTER_DOWN or (1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT), zones.left, zones.turbo)
        // Both zones act at once, and gamepadActive stays false for touch input.
        assertEquals(-1f, input.touchSteer); assertTrue(input.turbo); assertFalse(input.gamepadActive)
        // Lifting the turbo finger ends turbo but keeps the steering; lifting the last finger ends
        // the steering.
        touch(MotionEvent.ACTION_POINTER_UP or (1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT), zones.left, zones.turbo)
        assertFalse(input.turbo); assertEquals(-1f, input.steer)
        touch(MotionEvent.ACTION_UP, zones.left)
        assertEquals(0f, input.steer)
        // Near the bottom edge, x 60 is brake and x 30 is right; the point (50, 100) in the upper
        // screen has no zone.
        assertEquals(Zone.BRAKE, zones.zoneAt(60f, g.viewH - 5f))
        assertEquals(Zone.RIGHT, zones.zoneAt(30f, g.viewH - 5f))
        assertEquals(Zone.PAUSE, zones.zoneAt(zones.pause.x + 1f, zones.pause.y + 1f))
        assertEquals(Zone.NONE, zones.zoneAt(50f, 100f))
    }

    @Test
    fun gamepadSticksHatAndTriggers() {
        val v = view(); val g = v.game; val input = v.input
        fun axes(vararg values: Pair<Int, Float>) {
            val c = MotionEvent.PointerCoords().apply { for ((axis, value) in values) setAxisValue(axis, value) }
            val props = arrayOf(MotionEvent.PointerProperties().apply { id = 0 })
            v.onGenericMotionEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 1, props, arrayOf(c),
                0, 0, 1f, 1f, 0, 0, InputDevice.SOURCE_JOYSTICK, 0))
        }
        // 0.1 is inside the dead zone and steers nothing.
        axes(MotionEvent.AXIS_X to 0.1f); assertEquals("dead zone", 0f, input.steer)
        // Past the dead zone the value is rescaled: a stick at 0.6 gives 0.5, not 0.6.
        axes(MotionEvent.AXIS_X to 0.6f); assertEquals(0.5f, input.steer, 1e-4f)
        // With both set, the hat's -1 overrides the stick.
        axes(MotionEvent.AXIS_X to 0.6f, MotionEvent.AXIS_HAT_X to -1f); assertEquals(-1f, input.steer)
        // The right trigger gives turbo and the brake axis gives brake.
        axes(MotionEvent.AXIS_RTRIGGER to 0.9f, MotionEvent.AXIS_BRAKE to 0.8f)
        assertTrue(input.turbo); assertTrue(input.brake)
        // Gas also gives turbo; brake is now false because its axis is absent from this event.
        axes(MotionEvent.AXIS_GAS to 0.9f); assertTrue(input.turbo); assertFalse(input.brake)
        // An event with no axes releases turbo.
        axes(); assertFalse(input.turbo)
        // A held push steps the menu once; the next push after the centre steps again.
        axes(MotionEvent.AXIS_Y to 1f); g.update(STEP)
        // A second event still at full push does not step the menu again.
        axes(MotionEvent.AXIS_Y to 1f); g.update(STEP)
        assertEquals("unlock", g.selectedButtonId)
        // Centring the stick and then pushing the hat down steps once more, to credits.
        axes(); axes(MotionEvent.AXIS_HAT_Y to 1f); g.update(STEP)
        assertEquals("credits", g.selectedButtonId)
    }
}
