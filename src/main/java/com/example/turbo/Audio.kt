package com.example.turbo

import android.content.Context
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.media.SoundPool

/** Efectos de sonido, uno por evento del juego. */
enum class Sound(val res: Int) {
    CLICK(R.raw.click), BEEP(R.raw.beep), GO(R.raw.go), HIT(R.raw.hit), EXPLOSION(R.raw.explosion),
    SKID(R.raw.skid), FUEL(R.raw.fuel), STAGE_CLEAR(R.raw.stage_clear), GAME_OVER(R.raw.game_over)
}

/** Pistas de música; NONE es silencio. */
enum class Music(val res: Int) {
    NONE(0), MENU(R.raw.music_menu), CITY(R.raw.music_city), COAST(R.raw.music_coast),
    BRIDGE(R.raw.music_bridge), MOUNTAIN(R.raw.music_mountain), LLANO(R.raw.music_llano)
}

/**
 * Sonido del juego: efectos y motor por SoundPool, música por MediaPlayer.
 * Todo suena solo entre [resume] y [pause], y calla mientras [suspended].
 */
class Audio(private val context: Context) {
    internal val pool = SoundPool.Builder()
        .setMaxStreams(8)
        .setAudioAttributes(
            AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_GAME)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build()
        )
        .build()
    private val soundIds = Sound.entries.associateWith { pool.load(context, it.res, 1) }
    private val engineId = pool.load(context, R.raw.engine, 1)
    private var engineStream = 0
    internal var player: MediaPlayer? = null
        private set
    private var active = false

    /** Current track; a new value switches track, the same value does nothing. */
    var music = Music.NONE
        set(value) {
            if (value == field) return
            field = value
            player?.release()
            // create gives null where the track can't be played; the game goes on without it.
            player = if (value == Music.NONE) null
            else MediaPlayer.create(context, value.res)?.apply { isLooping = true }
            applyState()
        }

    /** True while the game is paused: music and engine are silent. */
    var suspended = false
        set(value) {
            if (value == field) return
            field = value
            applyState()
        }

    /** Engine playback rate: 0 is silent, otherwise follows the speed. */
    var engine = 0f
        set(value) {
            field = value
            applyEngine()
        }

    fun play(sound: Sound) {
        soundIds[sound]?.let { pool.play(it, 1f, 1f, 1, 0, 1f) }
    }

    fun resume() {
        active = true
        applyState()
    }

    fun pause() {
        active = false
        applyState()
    }

    fun release() {
        active = false
        player?.release()
        player = null
        pool.release()
    }

    private fun applyState() {
        player?.let { if (active && !suspended) { if (!it.isPlaying) it.start() } else if (it.isPlaying) it.pause() }
        applyEngine()
    }

    private fun applyEngine() {
        if (!active || suspended || engine <= 0f) {
            if (engineStream != 0) pool.stop(engineStream)
            engineStream = 0
            return
        }
        // SoundPool plays at 0.5 to 2.0 times; play returns 0 until the sample has loaded.
        val rate = engine.coerceIn(0.5f, 2f)
        if (engineStream == 0) engineStream = pool.play(engineId, 0.5f, 0.5f, 0, -1, rate)
        else pool.setRate(engineStream, rate)
    }
}
