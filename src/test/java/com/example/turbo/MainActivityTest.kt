/*
 * Starts MainActivity under Robolectric and checks how it is wired: the root layout holds the
 * GameView first and an UpdateBanner second, the screen stays on, the licence is read again on
 * resume, a purchase request opens ActivationActivity, and back goes through the game before it
 * finishes the activity. Progress writes are checked against the turbo preferences. The banner
 * helper runs an Updater against StubServer serving a given JSON file, waits for the check, and
 * hands the banner and the updater to the test.
 */
package com.example.turbo

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import com.example.turbo.stubs.StubServer
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * setup() runs create, start and resume, so the fields below see a live activity.
     */
    private val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    private val activity = controller.get()
    /**
     * The content frame's first child is the app's root layout, and the GameView is its first
     * child.
     */
    private val root = activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup
    private val view = root.getChildAt(0) as GameView

    private fun back() {
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
    }

    @Test
    fun startsFullScreenAppliesTheLicenceAndHandlesBack() {
        assertTrue(root.getChildAt(1) is UpdateBanner)
        assertTrue(activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0)
        view.game.licensed = true
        // Pause and resume read the licence again; nothing is stored, so licensed goes back to
        // false.
        controller.pause().resume()
        assertFalse("no licence is stored", view.game.licensed)
        view.onPurchaseRequested!!.invoke()
        assertEquals(ActivationActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        view.game.press("play")
        back(); view.game.update(STEP)
        // Back in STAGES returns to MENU on the next update and keeps the activity.
        assertEquals(State.MENU, view.game.state); assertFalse(activity.isFinishing)
        back()
        // Back in MENU finishes the activity.
        assertTrue(activity.isFinishing)
    }

    @Test
    fun progressLivesInTheTurboPreferences() {
        val prefs = activity.getSharedPreferences("turbo", Context.MODE_PRIVATE)
        view.game.progress.best = 2500
        view.game.progress.unlocked = 4
        // 2500 and 4 differ from the read defaults 0 and 1, so a missing write would show.
        assertEquals(2500, prefs.getInt("best", 0)); assertEquals(4, prefs.getInt("unlocked", 1))
    }

    private fun banner(file: File, check: (UpdateBanner, Updater) -> Unit) {
        val server = StubServer(updateFile = file)
        try {
            val updater = Updater(activity, server.updateUrl)
            val banner = UpdateBanner(activity, updater) {
                // The banner may show only in MENU or STAGES.
                view.game.state == State.MENU || view.game.state == State.STAGES
            }
            root.addView(banner)
            updater.check()
            // Waits up to 2 s for newVersion, then 0.3 s more for the banner to update.
            idleUntil(2.0) { updater.newVersion != null }
            idleUntil(0.3)
            check(banner, updater)
        } finally {
            server.stop()
        }
    }

    @Test
    fun newerVersionShowsTheBannerInMenusAndATapDownloadsIt() = banner(File("stubs/update.json")) { banner, _ ->
        assertEquals(View.VISIBLE, banner.visibility); assertTrue(banner.text.contains("2.1"))
        // Starting a stage leaves the menus, so the banner hides.
        view.game.startStage(Stages.all[0], keepScore = false)
        idleUntil(0.3)
        assertEquals(View.GONE, banner.visibility)
        banner.performClick()
        val download = shadowOf(activity).nextStartedActivity
        // A tap opens BuildConfig.NUEVA_URL.
        assertEquals(Intent.ACTION_VIEW, download.action); assertEquals(Uri.parse(BuildConfig.NUEVA_URL), download.data)
    }

    @Test
    fun sameVersionShowsNoBanner() {
        // A file with versionCode 3 yields no newVersion and a hidden banner.
        val file = File.createTempFile("turbo", ".json").apply { writeText("""{"versionCode": 3, "versionName": "2.0"}""") }
        banner(file) { banner, updater ->
            assertNull(updater.newVersion); assertEquals(View.GONE, banner.visibility)
        }
    }
}
