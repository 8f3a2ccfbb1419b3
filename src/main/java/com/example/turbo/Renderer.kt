/*
 * Paints one frame: render scales the canvas so 100 logical units span its width, shakes it when
 * Game reports shake, then draws the road and its contents. It adds the HUD during countdown,
 * play, pause and stage clear, the touch zones only while racing without a gamepad, the overlay
 * for the current state, and last the buttons Game lists, so buttons sit on top of everything. Two
 * Paint objects are shared by all helpers and changed in place, so every draw sets its colour
 * first. drawWorld puts alpha and shader back afterwards.
 */
package com.example.turbo

import android.graphics.Canvas
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Shader
import android.graphics.Typeface
import kotlin.math.cos
import kotlin.math.sin

/**
 * Dibuja cada pantalla con formas planas y texto, en el espacio lógico de 100 de ancho
 * y [Game.viewH] de alto. Una distancia d aparece en y = playerY − (d − player.d).
 */
class Renderer {
    /**
     * Shared fill paint; alpha and shader changes made in drawWorld are undone there before the
     * next draws use it.
     */
    private val fill = Paint(Paint.ANTI_ALIAS_FLAG)
    // Linear text keeps glyph spacing right on the scaled canvas.
    private val text = Paint(Paint.ANTI_ALIAS_FLAG or Paint.LINEAR_TEXT_FLAG or Paint.SUBPIXEL_TEXT_FLAG).apply {
        textAlign = Paint.Align.CENTER
        typeface = Typeface.DEFAULT_BOLD
    }
    /**
     * Cached fog shader and the height it was built for; a new viewH rebuilds it, any other frame
     * reuses it.
     */
    private var fog: LinearGradient? = null
    private var fogH = 0f

    fun render(canvas: Canvas, game: Game, input: Input) {
        canvas.save()
        // A 1080-pixel-wide canvas gives scale 10.8, so x = 50 lands on pixel 540 and y is
        // measured in the same units.
        val scale = canvas.width / 100f
        canvas.scale(scale, scale)
        if (game.shake > 0f) {
            // Offset of up to 3 × shake on each axis; x and y use different frequencies (90 and 70
            // per clock unit), so the shake wanders instead of moving along one line.
            canvas.translate(sin(game.clock * 90f) * game.shake * 3f, cos(game.clock * 70f) * game.shake * 3f)
        }
        drawWorld(canvas, game)
        val racing = game.state == State.COUNTDOWN || game.state == State.PLAYING
        // The HUD also stays under the PAUSED and STAGE_CLEAR overlays, which start at y 19 to
        // leave the panel unshaded.
        if (racing || game.state == State.PAUSED || game.state == State.STAGE_CLEAR) drawHud(canvas, game)
        if (racing && !input.gamepadActive) drawTouch(canvas, game, input)
        drawScreen(canvas, game)
        // Only gamepad navigation highlights a button; with touch input no button is drawn
        // selected.
        val selected = if (input.gamepadActive) game.selectedButtonId else null
        for (b in game.buttons()) drawButton(canvas, game, b, b.id == selected)
        canvas.restore()
    }

    /**
     * Larger d is higher on screen. With playerY 180 and the player at d 1000, a car at d 1050 is
     * drawn at y 130.
     */
    private fun screenY(game: Game, d: Float): Float = game.playerY - (d - game.player.d)

    // ------------------------------------------------------------------
    // World
    // ------------------------------------------------------------------

    private fun drawWorld(c: Canvas, game: Game) {
        val h = game.viewH
        c.drawColor(themeColor(game.stage.theme))
        val road = game.road
        // Strips are 2 apart but 2.2 tall, so each overlaps the next by 0.2.
        var y = 0f
        while (y < h) {
            // Inverse of screenY taken at y + 1, the middle of the 2-unit strip; at y = 0 this is
            // the farthest distance on screen.
            val d = game.player.d + game.playerY - y - 1f
            val l = road.left(d)
            val r = road.right(d)
            rect(c, l, y, r - l, 2.2f, ASPHALT)
            rect(c, l - 1.2f, y, 1.2f, 2.2f, EDGE)
            rect(c, r, y, 1.2f, 2.2f, EDGE)
            // Dashed lane lines, 10 painted and 10 blank along the road.
            if (((d / 10f).toInt() and 1) == 0) {
                // One line per lane boundary, 13 units apart from the left edge: three lanes give
                // lines centred at l + 13 and l + 26, each 0.8 wide.
                for (lane in 1 until road.lanes(d)) rect(c, l + lane * 13f - 0.4f, y, 0.8f, 2.2f, LINE)
            }
            y += 2f
        }
        for (o in game.oils) {
            fill.color = 0xFF111111.toInt()
            val oy = screenY(game, o.d)
            // A 10 × 7 oval centred on the stain's position.
            c.drawOval(o.x - 5f, oy - 3.5f, o.x + 5f, oy + 3.5f, fill)
        }
        for (t in game.traffic) {
            val ty = screenY(game, t.d)
            drawCar(c, t.x, ty, t.w, t.h, trafficColor(t.kind), t.angle)
            // The lamp is lit while the integer part of blink × 10 is even, so it toggles every
            // 0.1 of blink.
            if (t.blink > 0f && ((t.blink * 10f).toInt() and 1) == 0) {
                // A negative targetX puts the lamp on the car's left edge, anything else on the
                // right, 2 units below its front.
                val side = if (t.targetX < 0f) -1f else 1f
                fill.color = BLINKER
                c.drawCircle(t.x + side * t.w / 2f, ty - t.h / 2f + 2f, 1.5f, fill)
            }
        }
        val p = game.player
        // While invulnerable, the car is skipped whenever the integer part of clock × 12 is odd,
        // giving six blinks per clock unit.
        if (!(p.invuln > 0f && ((game.clock * 12f).toInt() and 1) == 1)) {
            // Canvas.rotate takes degrees, so a tilt of 0.5 adds 5 degrees on top of the spin
            // angle.
            drawCar(c, p.x, game.playerY, p.w, p.h, PLAYER, p.angle + p.tilt * 10f)
        }
        if (p.exploded) {
            fill.color = FIRE
            // The fireball's radius pulses between 5 and 7 with the clock.
            c.drawCircle(p.x, game.playerY, 6f + sin(game.clock * 30f), fill)
        }
        for (q in game.particles) {
            fill.color = particleColor(q.kind)
            // Linear fade: with half of maxLife left, alpha is 127. The clamp keeps life values
            // outside 0 to maxLife within the valid alpha range.
            fill.alpha = (255 * (q.life / q.maxLife)).toInt().coerceIn(0, 255)
            c.drawCircle(q.x, screenY(game, q.d), 1.2f, fill)
        }
        // The particles left fill translucent; the fog and every later rect rely on full opacity.
        fill.alpha = 255
        // Fog over the top of the road on the mountain stage.
        if (game.stage.mountain) {
            val fh = h * 0.4f
            // The gradient runs from nearly opaque grey at y = 0 to fully transparent at 40% of
            // the screen height; CLAMP holds the end colours past those points.
            if (fog == null || fogH != fh) {
                fog = LinearGradient(0f, 0f, 0f, fh, 0xEEDDDDDD.toInt(), 0x00DDDDDD, Shader.TileMode.CLAMP)
                fogH = fh
            }
            fill.shader = fog
            c.drawRect(0f, 0f, 100f, fh, fill)
            // The shader overrides colour for every later fill draw unless it is cleared here.
            fill.shader = null
        }
        for (t in game.texts) {
            text.color = t.color
            // Text fades with its life, from 255 at life 1 to invisible at 0.
            text.alpha = (255 * t.life).toInt().coerceIn(0, 255)
            text.textSize = 5f
            c.drawText(t.text, t.x, screenY(game, t.d), text)
        }
        text.alpha = 255
    }

    private fun drawCar(c: Canvas, x: Float, y: Float, w: Float, h: Float, color: Int, angle: Float) {
        c.save()
        c.translate(x, y)
        // Rotation happens after translating to the car's centre, so the body turns in place
        // around its midpoint.
        c.rotate(angle)
        fill.color = color
        c.drawRoundRect(-w / 2f, -h / 2f, w / 2f, h / 2f, 1.5f, 1.5f, fill)
        // Windscreen towards the top of the screen, the way the cars drive.
        fill.color = GLASS
        // Windscreen band from 2.5 to 5 units below the front edge, inset 1.2 from each side.
        c.drawRect(-w / 2f + 1.2f, -h / 2f + 2.5f, w / 2f - 1.2f, -h / 2f + 5f, fill)
        c.restore()
    }

    // ------------------------------------------------------------------
    // HUD and touch controls
    // ------------------------------------------------------------------

    private fun drawHud(c: Canvas, game: Game) {
        // Semi-transparent panel 19 units tall; the PAUSED and STAGE_CLEAR overlays start just
        // below it.
        rect(c, 0f, 0f, 100f, 19f, PANEL)
        label(c, "PUNTOS ${game.score}", 2f, 6f, 3.6f, WHITE, Paint.Align.LEFT)
        label(c, "RÉCORD ${game.progress.best}", 2f, 11f, 3.6f, GOLD, Paint.Align.LEFT)
        label(c, "ETAPA ${game.stage.number} · ${game.stage.name}", 60f, 6f, 3.6f, WHITE, Paint.Align.CENTER)
        label(c, "${game.speedKmh} km/h", 60f, 11f, 3.6f, WHITE, Paint.Align.CENTER)
        if (game.inHighGear) label(c, "TURBO", 84f, 11f, 3.6f, FIRE, Paint.Align.RIGHT)
        // Fuel (of 100) on the left, stage progress on the right.
        rect(c, 2f, 13.5f, 40f, 3.5f, BAR_BACK)
        // Width is 40 × fuel/100 clamped to the bar, so fuel 30 fills 12 units. Below 25 the bar
        // turns red.
        rect(c, 2f, 13.5f, 40f * (game.fuel / 100f).coerceIn(0f, 1f), 3.5f, if (game.fuel < 25f) RED_BAR else FUEL_BAR)
        label(c, "GASOLINA", 22f, 16.3f, 2.8f, WHITE, Paint.Align.CENTER)
        rect(c, 46f, 13.5f, 40f, 3.5f, BAR_BACK)
        // Unlike fuel, progressFraction is not clamped here.
        rect(c, 46f, 13.5f, 40f * game.progressFraction, 3.5f, PROGRESS)
        // Zero is never drawn, so the last countdown step shows no number.
        if (game.state == State.COUNTDOWN && game.countdownNumber > 0) {
            label(c, game.countdownNumber.toString(), 50f, game.viewH * 0.42f, 30f, GOLD, Paint.Align.CENTER)
        }
    }

    private fun drawTouch(c: Canvas, game: Game, input: Input) {
        // Rebuilt each frame from viewH, so the zones always follow the current height.
        val t = TouchLayout(game.viewH)
        zone(c, t.left, "IZQ", input.touchSteer < 0f)
        zone(c, t.right, "DER", input.touchSteer > 0f)
        zone(c, t.brake, "FRENO", input.touchBrake)
        zone(c, t.turbo, "TURBO", input.touchTurbo)
        zone(c, t.pause, "II", false)
    }

    private fun zone(c: Canvas, r: UiRect, word: String, pressed: Boolean) {
        // Inset by 0.5 on every side, so neighbouring zones show a 1-unit gap between them.
        rect(c, r.x + 0.5f, r.y + 0.5f, r.w - 1f, r.h - 1f, if (pressed) PRESSED else CONTROL)
        // The +1.5 lowers the text baseline towards the middle. Zones under 10 tall, such as the
        // 8-unit pause button, get smaller text.
        label(c, word, r.x + r.w / 2f, r.y + r.h / 2f + 1.5f, if (r.h < 10f) 4f else 4.5f, WHITE, Paint.Align.CENTER)
    }

    // ------------------------------------------------------------------
    // Screens and buttons
    // ------------------------------------------------------------------

    private fun drawScreen(c: Canvas, game: Game) {
        val h = game.viewH
        when (game.state) {
            State.MENU -> {
                rect(c, 0f, 0f, 100f, h, SHADE)
                label(c, "TURBO", 50f, h * 0.3f, 18f, GOLD, Paint.Align.CENTER)
                label(c, "Carreras por las carreteras de Colombia", 50f, h * 0.3f + 9f, 3.6f, WHITE, Paint.Align.CENTER)
            }
            State.STAGES -> {
                rect(c, 0f, 0f, 100f, h, SHADE)
                label(c, "ETAPAS", 50f, 28f, 9f, GOLD, Paint.Align.CENTER)
            }
            State.CREDITS -> {
                rect(c, 0f, 0f, 100f, h, SHADE)
                label(c, "CRÉDITOS", 50f, h * 0.25f, 9f, GOLD, Paint.Align.CENTER)
                label(c, "TURBO", 50f, h * 0.25f + 14f, 6f, WHITE, Paint.Align.CENTER)
                label(c, "Versión ${BuildConfig.VERSION_NAME}", 50f, h * 0.25f + 22f, 4f, WHITE, Paint.Align.CENTER)
            }
            State.PAUSED -> {
                // Shading starts at y 19, below the HUD panel, so score and bars stay readable
                // while paused.
                rect(c, 0f, 19f, 100f, h - 19f, SHADE)
                label(c, "PAUSA", 50f, h * 0.33f, 10f, WHITE, Paint.Align.CENTER)
            }
            State.STAGE_CLEAR -> {
                rect(c, 0f, 19f, 100f, h - 19f, SHADE)
                label(c, "¡ETAPA SUPERADA!", 50f, h * 0.4f, 8f, GOLD, Paint.Align.CENTER)
                label(c, "Bono de gasolina: ${game.fuelBonus}", 50f, h * 0.4f + 9f, 4.5f, WHITE, Paint.Align.CENTER)
            }
            State.GAME_OVER -> {
                rect(c, 0f, 0f, 100f, h, SHADE)
                label(c, "FIN DEL JUEGO", 50f, h * 0.3f, 9f, RED_BAR, Paint.Align.CENTER)
                label(c, game.endReason, 50f, h * 0.3f + 10f, 4.5f, WHITE, Paint.Align.CENTER)
                label(c, "PUNTOS ${game.score}", 50f, h * 0.3f + 20f, 6f, WHITE, Paint.Align.CENTER)
                if (game.newBest) label(c, "¡NUEVO RÉCORD!", 50f, h * 0.3f + 29f, 5f, GOLD, Paint.Align.CENTER)
            }
            State.ALL_CLEAR -> {
                rect(c, 0f, 0f, 100f, h, SHADE)
                label(c, "¡LLEGASTE AL MAR!", 50f, h * 0.3f, 8f, GOLD, Paint.Align.CENTER)
                label(c, "Puntaje final: ${game.score}", 50f, h * 0.3f + 12f, 6f, WHITE, Paint.Align.CENTER)
            }
            State.COUNTDOWN, State.PLAYING -> {}
        }
    }

    private fun drawButton(c: Canvas, game: Game, b: UiButton, selected: Boolean) {
        val r = b.rect
        // Ids such as "stage3" index Stages.all from 1, so stage3 draws Stages.all[2]. Any id
        // without the prefix draws as a plain button.
        val stage = if (b.id.startsWith("stage")) Stages.all[b.id.removePrefix("stage").toInt() - 1] else null
        val locked = stage != null && !game.canPlay(stage.number)
        // Order matters: a selected button shows SELECTED even when disabled or locked, and a
        // disabled one hides its locked colour.
        val color = when {
            selected -> SELECTED
            !b.enabled -> DISABLED
            locked -> LOCKED
            else -> BUTTON
        }
        // A white rectangle 1 unit larger on every side, drawn first, shows as a frame around the
        // selected button.
        if (selected) rect(c, r.x - 1f, r.y - 1f, r.w + 2f, r.h + 2f, WHITE)
        fill.color = color
        c.drawRoundRect(r.x, r.y, r.x + r.w, r.y + r.h, 2f, 2f, fill)
        val ink = if (b.enabled) WHITE else DIM_TEXT
        if (stage == null) {
            label(c, b.label, r.x + r.w / 2f, r.y + r.h / 2f + 1.8f, 5f, ink, Paint.Align.CENTER)
        } else {
            val cx = r.x + r.w / 2f
            label(c, "${stage.number}. ${b.label}", cx, r.y + r.h * 0.42f, 4.5f, ink, Paint.Align.CENTER)
            // A locked stage shows BLOQUEADA on the second line instead of its region.
            label(c, if (locked) "BLOQUEADA" else stage.region, cx, r.y + r.h * 0.42f + 5.5f, 3.2f, ink, Paint.Align.CENTER)
        }
    }

    // ------------------------------------------------------------------
    // Helpers
    // ------------------------------------------------------------------

    private fun rect(c: Canvas, x: Float, y: Float, w: Float, h: Float, color: Int) {
        fill.color = color
        c.drawRect(x, y, x + w, y + h, fill)
    }

    private fun label(c: Canvas, s: String, x: Float, y: Float, size: Float, color: Int, align: Paint.Align) {
        text.color = color
        text.textSize = size
        // Alignment is set on every call because the shared text paint keeps the last value.
        text.textAlign = align
        c.drawText(s, x, y, text)
    }

    /**
     * The colours are ARGB Long literals; the whole when result is converted with toInt.
     */
    private fun themeColor(t: Theme): Int = when (t) {
        Theme.SABANA -> 0xFF4CAF50
        Theme.MONTANA -> 0xFF2E7D32
        Theme.LLANO -> 0xFF9CCC65
        Theme.CAFETAL -> 0xFF33691E
        Theme.RIO -> 0xFF0277BD
        Theme.MELGAR -> 0xFF7CB342
        Theme.COSTA -> 0xFFE6C77A
    }.toInt()

    private fun trafficColor(k: TrafficKind): Int = when (k) {
        TrafficKind.YELLOW -> 0xFFFFEB3B
        TrafficKind.RED -> 0xFFE53935
        TrafficKind.BLUE -> 0xFF1E88E5
        TrafficKind.TRUCK -> 0xFF8D6E63
        TrafficKind.FUEL -> 0xFF00E676
    }.toInt()

    private fun particleColor(k: ParticleKind): Int = when (k) {
        ParticleKind.FIRE -> FIRE
        ParticleKind.SMOKE -> 0xFF757575.toInt()
        ParticleKind.SPARK -> 0xFFFFFF8D.toInt()
        ParticleKind.STAR -> 0xFF69F0AE.toInt()
    }

    /**
     * Accessible from outside the class: the test compares rendered pixels with BUTTON and
     * SELECTED. Values are ARGB with alpha in the top byte, so SHADE's 0x88 is about 53% opaque.
     */
    companion object {
        const val ASPHALT = 0xFF424242.toInt()
        const val EDGE = 0xFFEEEEEE.toInt()
        const val LINE = 0xFFFFFFFF.toInt()
        const val PLAYER = 0xFFFFFFFF.toInt()
        const val GLASS = 0xFF263238.toInt()
        const val BLINKER = 0xFFFF9800.toInt()
        const val FIRE = 0xFFFF6D00.toInt()
        const val WHITE = 0xFFFFFFFF.toInt()
        const val GOLD = 0xFFFFD54F.toInt()
        const val PANEL = 0xAA000000.toInt()
        const val SHADE = 0x88000000.toInt()
        const val BAR_BACK = 0xFF37474F.toInt()
        const val FUEL_BAR = 0xFF66BB6A.toInt()
        const val RED_BAR = 0xFFEF5350.toInt()
        const val PROGRESS = 0xFF42A5F5.toInt()
        /**
         * Its value fits in a signed Int, so it needs no toInt like the others.
         */
        const val CONTROL = 0x66000000
        const val PRESSED = 0xCC1565C0.toInt()
        const val BUTTON = 0xFF1565C0.toInt()
        const val SELECTED = 0xFFFF8F00.toInt()
        const val DISABLED = 0xFF546E7A.toInt()
        const val LOCKED = 0xFF4E342E.toInt()
        const val DIM_TEXT = 0xFFB0BEC5.toInt()
    }
}
