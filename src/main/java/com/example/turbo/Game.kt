/*
 * Runs a top-down road racing game as a state machine advanced by update(dt). Each frame reads the
 * one-shot inputs, handles pausing or menu navigation and taps, moves the world for the current
 * State, then ages particles and texts. The menu screens run a demo drive with no collisions.
 * startStage resets the run and starts a three-second countdown. updatePlaying then moves the car
 * and handles speed, steering, traffic, oil and fuel until the car runs dry or reaches
 * stage.length. buttons() feeds both drawing and input, and press(id) is the one place where
 * button ids change the screen.
 */
package com.example.turbo

import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sign
import kotlin.random.Random

/**
 * All game state and rules. Distances run along the road; screen
 * positions are derived from [viewH].
 */
class Game(
    private val input: Input,
    val progress: Progress,
    seed: Long = System.nanoTime(),
) {
    /**
     * Seeded from the constructor, so one seed always gives the same spawn lanes, traffic kinds
     * and speeds, oil spacing and particle jitter.
     */
    private val rng = Random(seed)

    /**
     * Volatile so another thread can read the screen. Every write goes through setState, which
     * also resets stateTimer and selection.
     */
    @Volatile var state = State.MENU
        private set
    /**
     * Seconds since the last setState. It drives the countdown digits and the stage-clear delay,
     * and resume writes it back from pausedTimer.
     */
    var stateTimer = 0f
        private set
    /** Screen and timer that the pause menu's resume returns to. */
    private var pausedState = State.PLAYING
    /**
     * Saved stateTimer, so resuming a paused countdown carries on from the same second instead of
     * starting again at three.
     */
    private var pausedTimer = 0f
    /** Free-running clock; never reset. */
    var clock = 0f
        private set
    /**
     * Index into the enabled buttons of the current screen, not into all buttons. Every state
     * change resets it to 0.
     */
    var selection = 0
        private set
    /**
     * Visible height in road units. playerY, the spawn and despawn distances and the button
     * layouts all derive from it.
     */
    var viewH = 210f

    /** Set when the player asks to unlock the game. */
    val purchaseRequest = AtomicBoolean(false)
    /**
     * Volatile because it is set outside update. It allows stages above 1 and changes which
     * buttons the menu and stage-clear screens show.
     */
    @Volatile var licensed = false

    /** Whether stage [n] may be started. */
    fun canPlay(n: Int): Boolean = n == 1 || (licensed && n <= progress.unlocked)

    // --- World ---
    var stage: StageDef = Stages.all[0]
        private set
    /**
     * Follows stage, so every road query switches to the new layout as soon as startStage or
     * goMenu assigns stage.
     */
    val road: Road get() = stage.road
    val player = PlayerCar()
    val traffic = ArrayList<TrafficCar>()
    val oils = ArrayList<Oil>()
    val particles = ArrayList<Particle>()
    val texts = ArrayList<FloatText>()
    /**
     * Sound events for the current frame onward. This class only appends to it.
     */
    val sounds = ArrayList<Sound>()

    /**
     * Stays within 0..100. It drains by stage.fuelDrain per second, loses 5 per explosion, and
     * each fuel car adds FUEL_PER_CAR up to the cap.
     */
    var fuel = 100f
        private set
    /**
     * A float, so the small per-frame distance points (0.1 per road unit) add up. score truncates
     * it.
     */
    private var scoreF = 0f
    val score: Int get() = scoreF.toInt()

    /**
     * Road distance the player must pass before the next regular spawn. spawnTraffic loops until
     * it is ahead again if several spawns are overdue.
     */
    private var nextTrafficD = 0f
    private var nextOilD = 0f
    /**
     * Set to 900 at stage start, then to 1500 to 2400 past the player after each fuel car.
     */
    private var nextFuelCarD = 0f
    /**
     * Counts down the 1.6 s wreck before respawn.
     */
    private var explodeTimer = 0f
    /**
     * Last countdown digit that beeped. Starting at 4 lets the first digit, 3, beep exactly once.
     */
    private var lastCountdownBeep = 0

    /**
     * Seconds of shake left: 0.6 after an explosion, 0.25 after a hit. updateEffects lowers it
     * only while positive, so it can end slightly below zero.
     */
    var shake = 0f
        private set
    /**
     * Fuel left at the finish, moved into the score two units per frame. The stage-clear buttons
     * stay hidden until it reaches zero.
     */
    var fuelBonus = 0
        private set
    var newBest = false
        private set
    var endReason = ""
        private set

    /** Screen y of the player car. */
    val playerY: Float get() = viewH - 26f - 22f

    // --- Derived values for the HUD ---
    val speedKmh: Int get() = (player.speed * 1.8f).toInt()
    /**
     * Clamped because the car keeps moving past stage.length while cruising on the stage-clear
     * screen.
     */
    val progressFraction: Float get() = (player.d / stage.length).coerceIn(0f, 1f)
    /**
     * Reads 3, 2, 1 over the countdown. At stateTimer 2.4 it is 3 - 2 = 1.
     */
    val countdownNumber: Int get() = 3 - stateTimer.toInt()

    /** True while turbo is held during play. */
    val inHighGear: Boolean get() = input.turbo && state == State.PLAYING && !player.exploded

    // --- Audio ---
    val music: Music get() = when (state) {
        // All menu screens share one track. During a run the track depends only on the stage
        // theme. STAGE_CLEAR and GAME_OVER fall to NONE.
        State.MENU, State.STAGES, State.CREDITS, State.ALL_CLEAR -> Music.MENU
        State.COUNTDOWN, State.PLAYING, State.PAUSED -> when (stage.theme) {
            Theme.SABANA -> Music.CITY
            Theme.MELGAR, Theme.COSTA -> Music.COAST
            Theme.CAFETAL, Theme.RIO -> Music.BRIDGE
            Theme.MONTANA -> Music.MOUNTAIN
            Theme.LLANO -> Music.LLANO
        }
        else -> Music.NONE
    }
    /**
     * Zero outside the run screens and while wrecked. Otherwise it rises linearly from 0.55 at
     * rest to 0.55 + 1.5 = 2.05 at the turbo cap of 222.22223.
     */
    val engineRate: Float get() = if (state == State.PLAYING || state == State.COUNTDOWN || state == State.STAGE_CLEAR) {
        if (player.exploded) 0f else 0.55f + (player.speed / 222.22223f) * 1.5f
    } else 0f

    // --- Variable timestep ---
    fun update(dt: Float) {
        // Runs on every screen, pause included.
        clock += dt
        stateTimer += dt
        // Read before any branching, so each one-shot input is taken exactly once per frame,
        // whatever screen is active.
        val nav = input.consumeNav()
        val confirm = input.consumeConfirm()
        val back = input.consumeBack()
        val start = input.consumeStart()
        val pauseRequest = input.consumePauseRequest()

        if (state == State.PLAYING || state == State.COUNTDOWN) {
            // Pause: hardware back/start/event key, or a tap on the little
            // pause button inside the run viewport. Mid-run taps are never
            // routed to menu buttons.
            var shouldPause = start || back || pauseRequest
            // Drains every queued tap. During a run only the pause button counts, with a 2-unit
            // margin around it.
            while (true) {
                val t = input.pollTap() ?: break
                if (TouchLayout(viewH).pause.contains(t[0], t[1], 2f)) shouldPause = true
            }
            // Returning early skips the world and effects update for this frame, so the scene
            // freezes exactly where it stood.
            if (shouldPause) {
                setState(State.PAUSED)
                return
            }
        } else {
            if (back) handleBack()
            // On the pause screen start resumes the run. On other screens it acts like confirm for
            // the selected button.
            if (start && state == State.PAUSED) press("resume")
            else handleMenuInput(nav, confirm || start)

            // Tap support for menus/overlays: tapping a button hits it.
            while (true) {
                // buttons() is rebuilt for each tap. If one tap changes the screen, the next
                // queued tap is matched against the new screen's buttons.
                val t = input.pollTap() ?: break
                val btn = buttons().firstOrNull { it.enabled && it.rect.contains(t[0], t[1]) }
                if (btn != null) press(btn.id)
            }
        }

        // PAUSED and GAME_OVER move nothing. Effects still update below, so particles and floating
        // texts on those screens keep moving and fading.
        when (state) {
            State.MENU, State.STAGES, State.CREDITS, State.ALL_CLEAR -> updateDemo(dt)
            State.COUNTDOWN -> updateCountdown(dt)
            State.PLAYING -> updatePlaying(dt)
            State.STAGE_CLEAR -> updateStageClear(dt)
            State.PAUSED, State.GAME_OVER -> {}
        }
        updateEffects(dt)
    }

    /**
     * Only a move into PAUSED records the screen and timer to return to. Every change zeroes
     * stateTimer and selection, so resume restores the timer after calling this.
     */
    private fun setState(s: State) {
        if (s == State.PAUSED) { pausedState = state; pausedTimer = stateTimer }
        state = s
        stateTimer = 0f
        selection = 0
    }

    /** Hardware back, by screen. */
    fun handleBack() {
        when (state) {
            State.PLAYING, State.COUNTDOWN -> setState(State.PAUSED)
            // Back on the pause screen resumes the run rather than leaving it.
            State.PAUSED -> press("resume")
            State.STAGES, State.CREDITS, State.ALL_CLEAR, State.STAGE_CLEAR, State.GAME_OVER -> goMenu()
            State.MENU -> {}
        }
    }

    /**
     * Saves the best score before leaving, so a run abandoned from pause still updates
     * progress.best. player.d is not reset, so the demo keeps driving from where the car was.
     */
    private fun goMenu() {
        saveBest()
        stage = Stages.all[0] // menu always idles on the first stage
        player.exploded = false
        setState(State.MENU)
        traffic.clear(); oils.clear()
    }

    // ------------------------------------------------------------------
    // Menus
    // ------------------------------------------------------------------

    /** Buttons of the current screen. Shared by rendering and input. */
    fun buttons(): List<UiButton> {
        // Sits 24 above the bottom edge whatever viewH is.
        val back = UiButton("back", UiRect(25f, viewH - 24f, 50f, 13f), "VOLVER")
        val unlockText = "DESBLOQUEAR JUEGO"
        return when (state) {
            State.MENU -> {
                // Without a license the stack starts a little higher to fit the extra unlock
                // button. Credits then sits two slots down (38) instead of one (19).
                val by = viewH * if (licensed) 0.66f else 0.64f
                buildList {
                    add(UiButton("play", UiRect(18f, by, 64f, 14f), "JUGAR"))
                    if (!licensed) add(UiButton("unlock", UiRect(18f, by + 19f, 64f, 14f), unlockText))
                    add(UiButton("credits", UiRect(18f, by + (if (licensed) 19f else 38f), 64f, 14f), "CRÉDITOS"))
                }
            }
            State.STAGES -> {
                val cols = 2
                val bw = 44f
                // Fits four rows between the top offset of 40 and a bottom margin of 34, less a 5
                // gap, capped at 40. With viewH 210: (210 - 74) / 4 - 5 = 29.
                val bh = min(40f, (viewH - 40f - 34f) / 4f - 5f)
                // Two columns 46 apart: index i goes to column i % 2 and row i / 2. Stage 3 (i =
                // 2) lands at column 0, row 1.
                Stages.all.mapIndexed { i, s ->
                    val col = i % cols
                    val row = i / cols
                    // When unlicensed, locked stages stay enabled so pressing one asks for the
                    // purchase. Once licensed, stages past progress.unlocked are disabled.
                    UiButton("stage${s.number}", UiRect(5f + col * 46f, 40f + row * (bh + 5f), bw, bh),
                        s.name, canPlay(s.number) || (!licensed && s.number > 1))
                } + back
            }
            State.CREDITS -> listOf(back)
            State.ALL_CLEAR -> buildList {
                val by = viewH * 0.62f
                add(UiButton("credits", UiRect(18f, by, 64f, 14f), "CRÉDITOS"))
                add(UiButton("menu", UiRect(18f, by + 19f, 64f, 14f), "MENÚ"))
            }
            State.PAUSED -> buildList {
                val by = viewH * 0.42f
                add(UiButton("resume", UiRect(18f, by, 64f, 14f), "CONTINUAR"))
                add(UiButton("restart", UiRect(18f, by + 19f, 64f, 14f), "REINICIAR"))
                add(UiButton("menu", UiRect(18f, by + 38f, 64f, 14f), "MENÚ"))
            }
            State.STAGE_CLEAR -> {
                // Buttons appear once the fuel bonus has been counted.
                if (stateTimer < 1f || fuelBonus > 0) emptyList()
                else if (stage.number < Stages.all.size) buildList {
                    val by = viewH * 0.60f
                    add(UiButton("next",
                        UiRect(18f, by, 64f, 14f),
                        if (licensed) "SIGUIENTE FASE" else unlockText))
                    add(UiButton("menu", UiRect(18f, by + 19f, 64f, 14f), "MENÚ"))
                } else listOf(UiButton("final", UiRect(18f, viewH * 0.60f, 64f, 14f), "CONTINUAR"))
            }
            State.GAME_OVER -> buildList {
                val by = viewH * 0.60f
                add(UiButton("retry", UiRect(18f, by, 64f, 14f), "REINTENTAR"))
                add(UiButton("menu", UiRect(18f, by + 19f, 64f, 14f), "MENÚ"))
            }
            else -> emptyList()
        }
    }

    /**
     * Works only on enabled buttons, so selection indexes that filtered list.
     */
    private fun handleMenuInput(nav: Int, confirm: Boolean) {
        val btns = buttons().filter { it.enabled }
        if (btns.isEmpty()) return
        var moved = 0
        when (nav) {
            // On the two-column stage grid, up and down move by two to change row, while left and
            // right move by one.
            Input.NAV_UP -> moved = if (state == State.STAGES) -2 else -1
            Input.NAV_DOWN -> moved = if (state == State.STAGES) 2 else 1
            Input.NAV_LEFT -> moved = -1
            Input.NAV_RIGHT -> moved = 1
        }
        if (moved != 0) {
            // Clamped, not wrapped: moving down from the last enabled button leaves the selection
            // there but still clicks.
            selection = (selection + moved).coerceIn(0, btns.size - 1)
            sounds.add(Sound.CLICK)
        }
        // Clamped again without movement because the enabled list can shrink between frames, for
        // example when licensed turns true and the menu loses its unlock button.
        selection = selection.coerceIn(0, btns.size - 1)
        if (confirm) press(btns[selection].id)
    }

    /** Id of the enabled button currently selected, if any. */
    val selectedButtonId: String? get() = buttons().filter { it.enabled }.getOrNull(selection)?.id

    /**
     * Single dispatch for button ids, reached from taps, confirm, back and start. Every call
     * clicks, and an unknown id does nothing else.
     */
    fun press(id: String) {
        sounds.add(Sound.CLICK)
        when {
            id == "play" -> setState(State.STAGES)
            id == "credits" -> setState(State.CREDITS)
            id == "back" || id == "menu" -> goMenu()
            id == "unlock" -> purchaseRequest.set(true)
            id.startsWith("stage") -> {
                // The number after the prefix is 1-based, hence Stages.all[n - 1].
                val n = id.removePrefix("stage").toInt()
                if (canPlay(n)) startStage(Stages.all[n - 1], keepScore = false)
                else if (!licensed) purchaseRequest.set(true)
            }
            // setState zeroes the timer, so the saved value is written back after it. A countdown
            // paused at 1.5 s resumes with 1.5 s left.
            id == "resume" -> { setState(pausedState); stateTimer = pausedTimer }
            id == "restart" || id == "retry" -> startStage(stage, keepScore = false)
            id == "next" -> {
                // stage.number is 1-based, so Stages.all[stage.number] is the following stage, and
                // minOf keeps the index inside the list. Only this path keeps the score.
                if (canPlay(stage.number + 1)) startStage(Stages.all[minOf(stage.number, Stages.all.size - 1)], keepScore = true)
                else purchaseRequest.set(true)
            }
            id == "final" -> {
                // Saves before the screen change so ALL_CLEAR can show newBest.
                saveBest()
                setState(State.ALL_CLEAR)
            }
        }
    }

    // ------------------------------------------------------------------
    // Demo (menus)
    // ------------------------------------------------------------------

    private fun updateDemo(dt: Float) {
        // Menus scroll the road at a fixed 80 per second with spawning but no collisions.
        player.speed = 80f
        player.d += player.speed * dt
        spawnTraffic()
        updateTraffic(dt, collide = false)
    }

    // ------------------------------------------------------------------
    // Run
    // ------------------------------------------------------------------

    fun startStage(def: StageDef, keepScore: Boolean) {
        stage = def
        player.d = 0f
        // Starts in the middle lane at d = 0: with 3 lanes that is lane 1, with 4 lanes lane 2.
        player.x = road.laneX(0f, road.lanes(0f) / 2)
        player.speed = 0f
        player.vx = 0f; player.tilt = 0f; player.spinTime = 0f; player.angle = 0f
        player.exploded = false
        player.invuln = 0f
        if (!keepScore) scoreF = 0f
        fuel = 100f
        fuelBonus = 0
        shake = 0f
        newBest = false
        traffic.clear(); oils.clear(); particles.clear(); texts.clear()
        // Pre-fills the visible road from 80 to just past the top of the view, one attempt per
        // trafficGap, keeping the player's starting column free.
        var d = 80f
        while (d < playerY + 20f) { trySpawn(d, keepClearOfX = player.x); d += def.trafficGap }
        // Zero makes the first regular spawn due as soon as the car moves.
        nextTrafficD = 0f
        nextFuelCarD = 900f
        // An oilEvery of 0 or less turns oil off by pushing the next spill out of reach.
        nextOilD = if (def.oilEvery > 0) def.oilEvery else Float.MAX_VALUE
        lastCountdownBeep = 4
        // Drops taps queued on the menu so they cannot hit the pause button on the first countdown
        // frame.
        input.clearTaps()
        setState(State.COUNTDOWN)
    }

    private fun updateCountdown(dt: Float) {
        val n = countdownNumber
        // Beeps once per digit, as lastCountdownBeep blocks repeats within the same second.
        if (n in 1..3 && n != lastCountdownBeep) { lastCountdownBeep = n; sounds.add(Sound.BEEP) }
        // Traffic moves during the countdown while the player stays still, with collisions off.
        updateTraffic(dt, collide = false)
        if (stateTimer >= 3f) {
            sounds.add(Sound.GO)
            setState(State.PLAYING)
        }
    }

    private fun updatePlaying(dt: Float) {
        // Fuel drains on every playing frame, wreck included.
        fuel = max(0f, fuel - stage.fuelDrain * dt)
        if (player.invuln > 0f) player.invuln -= dt

        // While wrecked the car stays put, fire keeps puffing, traffic runs without collisions and
        // fuel drains. Running dry here ends the game even before the respawn.
        if (player.exploded) {
            explodeTimer -= dt
            if (rng.nextFloat() < 0.5f) puff(player.x, player.d, ParticleKind.FIRE)
            updateTraffic(dt, collide = false)
            if (explodeTimer <= 0f) respawn()
            if (fuel <= 0f) gameOver("¡Te quedaste sin gasolina!")
            return
        }

        // Longitudinal speed
        when {
            // Order sets priority: empty tank, then spin, then brake, then turbo. With an empty
            // tank the car coasts down at 70 per second whatever is pressed.
            fuel <= 0f -> player.speed = max(0f, player.speed - 70f * dt)
            player.spinTime > 0f -> player.speed = max(0f, player.speed - 60f * dt)
            input.brake -> player.speed = max(0f, player.speed - 170f * dt)
            input.turbo -> {
                // Turbo gains 30 per second below 200 / 3.6 and 65 per second above, capped at
                // 222.22223.
                val accel = if (player.speed < 200f / 3.6f) 30f else 65f
                player.speed = min(222.22223f, player.speed + accel * dt)
            }
            else -> {
                // Cruise: settle back to cruising speed from below or above.
                if (player.speed < 111.111115f) {
                    // With no pedal the speed settles on 111.111115: from 150 it falls at 70 per
                    // second, from 0 it rises at 60.
                    player.speed = min(111.111115f, player.speed + 60f * dt)
                } else {
                    player.speed = max(111.111115f, player.speed - 70f * dt)
                }
            }
        }

        // Lateral
        if (player.spinTime > 0f) {
            player.spinTime -= dt
            player.angle += player.spinDir * 900f * dt
            // While spinning, steering is ignored and the car drifts sideways at a fixed 20 per
            // second in spinDir.
            player.vx = player.spinDir * 20f
            // Straightens the car exactly when the spin ends, whatever angle it had reached.
            if (player.spinTime <= 0f) player.angle = 0f
        } else {
            // The steering target widens with speed: full steer at 111.11 gives 50 + 24.4 = 74.4.
            // vx eases toward it at 12 per second, and min(1f) stops overshoot on a frame longer
            // than 1/12 s.
            val target = input.steer * (50f + player.speed * 0.22f)
            player.vx += (target - player.vx) * min(1f, 12f * dt)
        }
        player.x += player.vx * dt
        // Tilt reaches its limit at a sideways speed of 90.
        player.tilt = (player.vx / 90f).coerceIn(-1f, 1f)

        val prevD = player.d
        player.d += player.speed * dt

        // Edge = lose. Only outer asphalt edges are lethal.
        val car = player.w / 2f * 0.8f
        // Tests 80% of the half-width, so the outer 10% of the car on each side may cross the
        // asphalt edge without exploding.
        if (player.x - car < road.left(player.d) || player.x + car > road.right(player.d)) {
            explode()
            return
        }

        // Points come from distance covered this frame: 100 road units give 10 points.
        scoreF += (player.d - prevD) * 0.1f
        spawnTraffic()
        spawnOil()
        updateTraffic(dt, collide = true)

        // updateTraffic may have exploded the player; skip the rest then.
        if (state != State.PLAYING || player.exploded) return

        // Runs only after traffic, so a car crash this frame takes precedence over oil.
        checkOil()

        // Running dry ends the run only once the car has slowed below 1.
        if (fuel <= 0f && player.speed < 1f) { gameOver("¡Te quedaste sin gasolina!"); return }
        // Reaching stage.length clears the stage, even with an empty tank, as long as the car is
        // still rolling.
        if (player.d >= stage.length) stageClear()
    }

    private fun explode() {
        player.exploded = true
        player.speed = 0f; player.spinTime = 0f; player.angle = 0f
        // Drives the wreck timer counted down in updatePlaying before respawn.
        explodeTimer = 1.6f
        // A crash costs 5 fuel, floored at zero.
        fuel = max(0f, fuel - 5f)
        shake = 0.6f
        sounds.add(Sound.EXPLOSION)
        repeat(18) { puff(player.x, player.d, ParticleKind.FIRE) }
        repeat(10) { puff(player.x, player.d, ParticleKind.SMOKE) }
    }

    /**
     * Puts the car back at the centre of the road where it crashed, with 2 s of invulnerability.
     * It removes non-fuel cars from 30 behind to 120 ahead so nothing overlaps the car when it
     * reappears.
     */
    private fun respawn() {
        player.exploded = false
        player.x = road.center(player.d)
        player.vx = 0f
        player.invuln = 2f
        traffic.removeAll { it.d > player.d - 30f && it.d < player.d + 120f && it.kind != TrafficKind.FUEL }
    }

    // ------------------------------------------------------------------
    // Traffic
    // ------------------------------------------------------------------

    private fun spawnTraffic() {
        val spawnAhead = 30f
        // Cars appear 30 past the top of the view (player.d + playerY). Each spacing is trafficGap
        // times 0.6 to 1.4.
        while (nextTrafficD < player.d) {
            trySpawn(player.d + playerY + spawnAhead)
            nextTrafficD += stage.trafficGap * (0.6f + rng.nextFloat() * 0.8f)
        }
        // Only during PLAYING, so the menu demo and the countdown never spawn fuel cars.
        if (state == State.PLAYING && nextFuelCarD < player.d) {
            trySpawn(player.d + playerY + spawnAhead, TrafficKind.FUEL)
            nextFuelCarD = player.d + 1500f + rng.nextFloat() * 900f
        }
    }

    /**
     * Tries lanes in random order and places at most one car. A lane is skipped when it is within
     * 9.1 of the kept-clear x, or near a car (within 45) or oil (within 40) in the same column.
     */
    private fun trySpawn(d: Float, forcedKind: TrafficKind? = null, keepClearOfX: Float? = null) {
        val lanes = road.lanes(d)
        for (lane in (0 until lanes).shuffled(rng)) {
            val x = road.laneX(d, lane)
            // Keep clear of the given x position
            if (keepClearOfX != null && abs(x - keepClearOfX) < 2.6f * 3.5f) continue
            val blocked = traffic.any { abs(it.x - x) < 2.6f * 3.5f && abs(it.d - d) < 45f } ||
                oils.any { abs(it.x - x) < 2.6f * 3.5f && abs(it.d - d) < 40f }
            if (blocked) continue
            // Leave at least one other lane open
            var escapes = 0
            for (other in 0 until lanes) {
                if (other == lane) continue
                if (traffic.any { abs(it.x - road.laneX(d, other)) < 2.6f * 3.5f && abs(it.d - d) < 50f }) escapes++
            }
            // return, not continue: if every other lane has a car within 50, nothing spawns at
            // this distance, so a row never closes all lanes. With 3 lanes, two blocked neighbours
            // give 2 >= 2.
            if (escapes >= lanes - 1) return
            // A 0..99 roll picks the kind by cumulative thresholds. With redPct 10, bluePct 20 and
            // truckPct 15, r = 25 is BLUE, r = 40 is TRUCK and r = 50 is YELLOW.
            val r = rng.nextInt(100)
            val kind = forcedKind ?: when {
                r < stage.redPct -> TrafficKind.RED
                r < stage.redPct + stage.bluePct -> TrafficKind.BLUE
                r < stage.redPct + stage.bluePct + stage.truckPct -> TrafficKind.TRUCK
                else -> TrafficKind.YELLOW
            }
            // Uniform within the stage's traffic speed range, and trucks get 80% of it.
            var spd = stage.trafficSpeed.start +
                rng.nextFloat() * (stage.trafficSpeed.endInclusive - stage.trafficSpeed.start)
            if (kind == TrafficKind.TRUCK) spd *= 0.8f
            // The stored d is half the kind's height past the spawn distance.
            traffic.add(TrafficCar(x, d + kind.h / 2f, kind, spd))
            return
        }
    }

    private fun updateTraffic(dt: Float, collide: Boolean) {
        // Cars are dropped 40 below the bottom of the view or 400 past its top.
        val despawnBehind = player.d - (viewH - playerY) - 40f
        val despawnAhead = player.d + playerY + 400f
        for (c in traffic) {
            // Knocked cars drift and spin on their own and skip lane and road logic. They are
            // dropped below the view or outside x from -20 to 120.
            if (c.knocked) {
                c.x += c.vx * dt
                c.angle += c.spin * dt
                // Loses a share of 2 dt each frame: at dt 0.016 the speed keeps 96.8%.
                c.speed *= (1f - min(1f, dt * 2f))
                c.d += c.speed * dt
                if (c.d < despawnBehind || c.x < -20f || c.x > 120f) c.remove = true
                continue
            }
            // Follow the car ahead: don't phase through from behind
            for (o in traffic) {
                // Only cars in the same column (within 7.8) and less than 10 apart bumper to
                // bumper limit this car to the speed of the one ahead.
                if (o === c || o.knocked || abs(o.x - c.x) > 7.8f) continue
                val gap = o.d - c.d
                if (gap > 0f && gap - (c.h + o.h) / 2f < 10f) c.speed = min(c.speed, o.speed)
            }
            // Moves x by the change in road centre over the distance travelled, so cars keep their
            // lane through curves.
            val laneBefore = road.center(c.d)
            c.d += c.speed * dt
            // Follow the road's curve
            c.x += road.center(c.d) - laneBefore
            val onScreen = c.d > player.d - 20f && c.d < player.d + playerY

            // Special behaviours
            when (c.kind) {
                TrafficKind.BLUE -> laneChange(c, dt, onScreen)
                // Red cars on screen mirror 85% of the player's sideways speed, except while the
                // player spins.
                TrafficKind.RED -> if (onScreen && state == State.PLAYING && player.spinTime <= 0f) {
                    // Follows the player's steering
                    c.x += player.vx * 0.85f * dt
                }
                else -> {}
            }

            // Lateral dynamics / knockback
            if (c.vx != 0f) {
                // Knockback fades at 4 per second.
                c.x += c.vx * dt
                c.vx *= (1f - min(1f, 4f * dt))
            }
            val hw = c.w / 2f + 1f
            // Keeps the car one unit inside the road edges after all sideways moves.
            c.x = c.x.coerceIn(road.left(c.d) + hw, road.right(c.d) - hw)

            if (c.d < despawnBehind || c.d > despawnAhead) { c.remove = true; continue }
            if (!collide || c.remove) continue

            // Collides only for the cars left after the removal checks above.
            if (c.overlaps(player.x, player.d, player.w, player.h)) hit(c)
            // hit() can explode the player; stop scanning cars once that
            // happened or the run already ended.
            if (state != State.PLAYING || player.exploded) break

            // Overtaking score
            if (!c.passed && c.d + c.h / 2f < player.d - player.h / 2f) {
                // Counted once per car once its rear clears the player's front. Each overtake
                // scores 50, except fuel cars.
                c.passed = true
                if (c.kind != TrafficKind.FUEL) scoreF += 50f
            }
        }
        // Removal waits until after the loop because the list is still being iterated.
        traffic.removeAll { it.remove }
    }

    /**
     * Blue cars change lane once. When on screen, ahead of the player and within 130 of it during
     * play, they pick a side, blink for 0.5 s, then slide 13 sideways at 26 per second.
     */
    private fun laneChange(c: TrafficCar, dt: Float, onScreen: Boolean) {
        if (c.changed) {
            if (c.blink > 0f) { c.blink -= dt; return }
            if (c.targetX == 0f) return
            // Moves toward the target at most 26 dt per frame, and targetX counts down to zero.
            val step = sign(c.targetX) * min(abs(c.targetX), dt * 26f)
            c.x += step; c.targetX -= step
            return
        }
        if (onScreen && c.d - player.d < 130f && c.d > player.d && state == State.PLAYING) {
            c.changed = true
            // Goes right when a move left would leave the road, left when a move right would,
            // otherwise either side at random.
            val dir = if (c.x - 13f < road.left(c.d) + c.w / 2f) 1f
            else if (c.x + 13f > road.right(c.d) - c.w / 2f) -1f
            else if (rng.nextBoolean()) 1f else -1f
            c.targetX = dir * 13f
            c.blink = 0.5f
        }
    }

    private fun hit(c: TrafficCar) {
        // Fuel cars are collected even while invulnerable: 1000 points and fuel topped up to at
        // most 100.
        if (c.kind == TrafficKind.FUEL) {
            c.remove = true
            fuel = min(100f, fuel + FUEL_PER_CAR)
            scoreF += 1000f
            texts.add(FloatText(c.x, c.d, "+GASOLINA", 0xFF69F0AE.toInt()))
            repeat(12) { puff(c.x, c.d, ParticleKind.STAR) }
            sounds.add(Sound.FUEL)
            return
        }
        if (player.invuln > 0f) return
        // Trucks wreck the car. Other kinds spin it, cut its speed to 65% and push the other car
        // away.
        if (c.kind == TrafficKind.TRUCK) { explode(); return }
        // The spin turns away from the car hit: a player left of it spins left (-1).
        val dir = if (player.x < c.x) -1f else 1f
        player.spinTime = SPIN_TIME; player.spinDir = dir
        player.speed *= 0.65f
        player.invuln = 0.9f
        c.vx = -dir * 40f
        shake = 0.25f
        sounds.add(Sound.HIT)
        repeat(6) { puff((player.x + c.x) / 2f, player.d + player.h / 2f, ParticleKind.SPARK) }
    }

    // ------------------------------------------------------------------
    // Oil
    // ------------------------------------------------------------------

    private fun spawnOil() {
        // When spawnOil returns early, nextOilD is left as it is.
        if (nextOilD > player.d) return // not due yet
        // Spills appear 40 past the top of the view in a random lane.
        val d = player.d + playerY + 40f
        val lane = rng.nextInt(road.lanes(d))
        val x = road.laneX(d, lane)
        // A car close to the chosen spot cancels this spill, but the next one is still scheduled
        // the usual 0.7 to 1.3 oilEvery ahead.
        if (traffic.any { abs(it.x - x) < 13f && abs(it.d - d) < 40f }) {
            nextOilD = player.d + stage.oilEvery * (0.7f + rng.nextFloat() * 0.6f)
            return
        }
        oils.add(Oil(x, d))
        nextOilD = player.d + stage.oilEvery * (0.7f + rng.nextFloat() * 0.6f)
    }

    private fun checkOil() {
        for (o in oils) {
            // break, not continue: once spinning or invulnerable, no other spill can act this
            // frame.
            if (player.spinTime > 0f || player.invuln > 0f) break
            if (abs(o.x - player.x) < 6.5f && abs(o.d - player.d) < 9f) {
                player.spinTime = SPIN_TIME
                // Spins in the current drift direction, and to the right when vx is exactly 0.
                player.spinDir = if (player.vx >= 0f) 1f else -1f
                player.invuln = 0.9f
                sounds.add(Sound.SKID)
            }
        }
        // Spills are kept until 200 behind the player.
        oils.removeAll { it.d < player.d - 200f }
    }

    // ------------------------------------------------------------------
    // Stage clear
    // ------------------------------------------------------------------

    private fun stageClear() {
        // Truncated fuel left at the line, such as 37 for 37.9.
        fuelBonus = fuel.toInt()
        // max keeps higher progress when an earlier stage is replayed.
        progress.unlocked = max(progress.unlocked, stage.number + 1)
        setState(State.STAGE_CLEAR)
        sounds.add(Sound.STAGE_CLEAR)
    }

    private fun updateStageClear(dt: Float) {
        // Cruise the finish line and convert the remaining fuel into points
        player.d += player.speed * dt
        player.spinTime = 0f; player.angle = 0f
        updateTraffic(dt, collide = false)
        // After a one-second pause, two units per frame: 37 fuel takes 18 frames of 2 and one of
        // 1, worth 3700 points.
        if (stateTimer > 1f && fuelBonus > 0) {
            val step = min(fuelBonus, 2)
            fuelBonus -= step
            fuel = max(0f, fuel - step)
            scoreF += step * 100f
            // Saves once the count ends, with a click marking the moment the buttons appear.
            if (fuelBonus == 0) { saveBest(); sounds.add(Sound.CLICK) }
        }
    }

    private fun gameOver(reason: String) {
        endReason = reason
        saveBest()
        setState(State.GAME_OVER)
        sounds.add(Sound.GAME_OVER)
    }

    /**
     * newBest is only ever set here, and startStage clears it.
     */
    private fun saveBest() {
        if (score > progress.best) { progress.best = score; newBest = true }
    }

    // ------------------------------------------------------------------
    // Effects
    // ------------------------------------------------------------------

    private fun puff(x: Float, d: Float, kind: ParticleKind) {
        // Spread: x within ±3, d within ±4, sideways speed ±25, forward speed -15 to 35, life 0.4
        // to 1.1 s.
        particles.add(Particle(
            x + (rng.nextFloat() - 0.5f) * 6f,
            d + (rng.nextFloat() - 0.5f) * 8f,
            (rng.nextFloat() - 0.5f) * 50f,
            (rng.nextFloat() - 0.3f) * 50f,
            kind, 0.4f + rng.nextFloat() * 0.7f))
    }

    private fun updateEffects(dt: Float) {
        if (shake > 0f) shake -= dt
        for (p in particles) {
            p.x += p.vx * dt; p.d += p.vd * dt
            p.life -= dt
        }
        particles.removeAll { it.life <= 0f }
        // Texts move 25 per second faster than the car, so they drift ahead of the player while
        // fading.
        for (t in texts) { t.d += 25f * dt + player.speed * dt; t.life -= dt }
        texts.removeAll { it.life <= 0f }
    }

    companion object {
        /**
         * Fuel added per fuel car, capped at 100.
         */
        const val FUEL_PER_CAR = 14f
        /**
         * Seconds a crash or an oil slick spins the car.
         */
        const val SPIN_TIME = 0.9f
    }
}
