/*
 * Runs Audio and Renderer under Robolectric against a real Game built with a fixed seed and
 * in-memory progress. The first test registers fake media for each music track, then drives a
 * local frame() that moves Game's queued sounds, music, pause state and engine rate into Audio. It
 * checks the menu track, its reuse across frames, the switch for stage 1 and pausing. The second
 * renders into a 1080 × 2400 bitmap and reads pixels back to check button colours and road against
 * grass.
 */
package com.example.turbo

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

@RunWith(RobolectricTestRunner::class)
class AudioRendererTest {

    /**
     * The resource URI under which Robolectric's MediaPlayer shadow looks up registered media.
     */
    private fun track(res: Int) = DataSource.toDataSource("android.resource://com.example.turbo/$res")

    @Test
    fun gameEventsPlayTheirSoundAndStatesSwitchTheTrack() {
        // drop(1) skips NONE, whose res is 0 and which has no track. Each track gets a 1000 ms
        // duration with no preparation delay.
        for (m in Music.entries.drop(1)) ShadowMediaPlayer.addMediaInfo(track(m.res), ShadowMediaPlayer.MediaInfo(1000, 0))
        val audio = Audio(RuntimeEnvironment.getApplication())
        audio.resume()
        val input = Input()
        val g = Game(input, Progress(MemoryStorage()), seed = 1)
        // One frame of GameView's loop.
        fun frame() {
            g.update(STEP)
            for (s in g.sounds) audio.play(s)
            g.sounds.clear()
            audio.music = g.music
            audio.suspended = g.state == State.PAUSED
            audio.engine = g.engineRate
        }
        frame()
        val menu = audio.player!!
        assertEquals(track(R.raw.music_menu), shadowOf(menu).dataSource); assertTrue(menu.isPlaying)
        frame()
        // Setting the same music again must keep the very same player object.
        assertSame(menu, audio.player)
        g.startStage(Stages.all[0], keepScore = false)
        frame()
        assertNotSame(menu, audio.player)
        assertEquals(track(R.raw.music_city), shadowOf(audio.player).dataSource)
        val pool = shadowOf(audio.pool)
        // Starting the stage must have queued a beep and started the looping engine sample.
        assertTrue(pool.wasResourcePlayed(R.raw.beep)); assertTrue(pool.wasResourcePlayed(R.raw.engine))
        // Pressing start mid-race pauses the game, and the track must stop through suspended.
        input.pressStart(); frame()
        assertFalse("paused with the game", audio.player!!.isPlaying)
        audio.release()
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun rendersTheMenuButtonsOverTheRoad() {
        val input = Input()
        val g = Game(input, Progress(MemoryStorage()), seed = 1)
        // 2400 / 10.8 ≈ 222.2 logical units, so one unit is 10.8 pixels on both axes of the
        // bitmap.
        g.viewH = 2400 / 10.8f
        val bitmap = Bitmap.createBitmap(1080, 2400, Bitmap.Config.ARGB_8888)
        fun pixel(x: Float, y: Float): Int {
            // A fresh render on every sample, so changes such as gamepadActive show in the next
            // pixel read.
            Renderer().render(Canvas(bitmap), g, input)
            return bitmap.getPixel((x * 10.8f).toInt(), (y * 10.8f).toInt())
        }
        val play = g.buttons().first { it.id == "play" }.rect
        assertEquals(Renderer.BUTTON, pixel(play.x + 2f, play.y + 2f))
        input.gamepadActive = true
        assertEquals("selected", Renderer.SELECTED, pixel(play.x + 2f, play.y + 2f))
        val y = 100f
        // Inverse of the renderer's screenY: the road distance drawn at y = 100.
        val d = g.player.d + g.playerY - y
        val road = pixel(g.road.laneX(d, 0), y)
        val grass = pixel(g.road.left(d) - 5f, y)
        // Asphalt is a neutral grey with equal channels, while the theme colour beside the road
        // has green well above red.
        assertTrue(Color.red(road) == Color.green(road) && Color.green(road) == Color.blue(road))
        assertTrue(Color.green(grass) > Color.red(grass) + 20)
    }
}
