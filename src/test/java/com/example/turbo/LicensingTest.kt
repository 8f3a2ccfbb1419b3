/*
 * Tests the licence code against tokens signed here with a fresh EC key pair, so the code under
 * test is given the matching public key. A token is the base64url payload JSON, a dot, then the
 * SHA256withECDSA signature over the payload bytes. The tests sign variants to check device
 * binding, the licence field, the key, tampering, and the rev and exp times that give VALID, RENEW
 * or EXPIRED. Stored state is written straight into the licencia preferences for the offline
 * checks. Network cases use either a closed local port or StubServer, and idleUntil runs the main
 * looper so results posted back to it can arrive.
 */
package com.example.turbo

import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.example.turbo.stubs.StubServer
import java.net.ServerSocket
import java.security.KeyPairGenerator
import java.security.PrivateKey
import java.security.Signature
import java.security.spec.ECGenParameterSpec
import java.time.Duration
import java.util.Base64
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Every view under [v], [v] included. */
fun tree(v: View): List<View> =
    listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { tree(v.getChildAt(it)) } else emptyList()

/** Every view under [v] of type T. */
inline fun <reified T : View> views(v: View): List<T> = tree(v).filterIsInstance<T>()

/** Runs the main looper while real time passes, until [done] or ten seconds. */
fun idleUntil(seconds: Double = 10.0, done: () -> Boolean = { false }) {
    // Real seconds, not looper time, bound the wait.
    val end = System.nanoTime() + (seconds * 1e9).toLong()
    while (!done() && System.nanoTime() < end) {
        // The sleep gives background threads real time to work; idleFor then runs main-looper
        // tasks due within 100 ms of looper time.
        Thread.sleep(20)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
    }
}

@RunWith(RobolectricTestRunner::class)
class LicensingTest {
    private val context = RuntimeEnvironment.getApplication()
    /**
     * Each test instance gets its own key pair on the P-256 curve.
     */
    private val keys = KeyPairGenerator.getInstance("EC").apply { initialize(ECGenParameterSpec("secp256r1")) }.generateKeyPair()
    /**
     * The encoded public key, in standard base64 rather than the URL form.
     */
    private val publicKey = Base64.getEncoder().encodeToString(keys.public.encoded)
    private val now = System.currentTimeMillis() / 1000
    /**
     * Binding port 0 gets a free port and closing it at once leaves nothing listening, so requests
     * to this URL are refused.
     */
    private val closedUrl = "http://127.0.0.1:" + ServerSocket(0).use { it.localPort }

    /**
     * URL-safe base64 without padding, used for both parts of a token.
     */
    private fun b64(bytes: ByteArray) = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)

    private fun token(device: String, rev: Long = now + 1000, exp: Long = now + 2000, lic: String = "TURBO-1",
                      key: PrivateKey = keys.private, payload: String = """{"lic":"$lic","email":"yo@correo.co",""" +
            """"dev":"$device","prod":"turbo","iat":${now - 10},"rev":$rev,"exp":$exp}"""): String {
        // Signs the raw payload bytes; passing payload directly lets a test sign any JSON.
        val sig = Signature.getInstance("SHA256withECDSA").apply { initSign(key); update(payload.toByteArray()) }.sign()
        return b64(payload.toByteArray()) + "." + b64(sig)
    }

    private fun licensing(url: String = closedUrl) = Licensing(context, url, publicKey)

    private fun store(token: String, lastSeen: Long = now) {
        // Writes the keys that Licensing reads; commit writes at once, so the next read sees the
        // new values.
        context.getSharedPreferences("licencia", 0).edit().putString("email", "yo@correo.co")
            .putString("code", "TURBO-1").putString("token", token).putLong("lastSeen", lastSeen).commit()
    }

    private fun storedToken() = context.getSharedPreferences("licencia", 0).getString("token", null)

    private fun renew(l: Licensing): Boolean {
        val result = ArrayBlockingQueue<Boolean>(1)
        l.renewInBackground { result.put(it) }
        // Waits up to 20 s for the callback; on a timeout poll returns null and !! fails the test.
        return result.poll(20, TimeUnit.SECONDS)!!
    }

    @Test
    fun tokenNeedsItsSignatureDeviceAndLicenceAndItsTimeGivesTheStatus() {
        val dev = licensing().deviceId
        val t = LicenseToken.verify(token(dev), publicKey, dev)!!
        assertEquals(LicenseToken.Status.VALID, t.status(now))
        assertEquals(LicenseToken.Status.RENEW, t.status(now + 1000))
        // With rev = now + 1000 and exp = now + 2000, the token is VALID before rev, RENEW at rev
        // and EXPIRED at exp.
        assertEquals(LicenseToken.Status.EXPIRED, t.status(now + 2000))
        // An = padding before the dot still verifies.
        assertNotNull("padding is allowed", LicenseToken.verify(token(dev).replace(".", "=."), publicKey, dev))
        assertNull(LicenseToken.verify(token("otro"), publicKey, dev))
        // A token for another device or with an empty lic is refused.
        assertNull(LicenseToken.verify(token(dev, lic = ""), publicKey, dev))
        val other = KeyPairGenerator.getInstance("EC").apply { initialize(ECGenParameterSpec("secp256r1")) }.generateKeyPair()
        assertNull(LicenseToken.verify(token(dev, key = other.private), publicKey, dev))
        val signature = token(dev).substringAfter('.')
        val forged = b64(String(java.util.Base64.getUrlDecoder().decode(token(dev).substringBefore('.')))
            .replace("${now + 2000}", "${now + 999999}").toByteArray())
        // The payload with exp pushed out, sent with the old signature, is refused.
        assertNull(LicenseToken.verify("$forged.$signature", publicKey, dev))
        // Malformed inputs: empty, no dot, three parts, characters outside base64, and an extra
        // part.
        for (bad in listOf("", "abc", "a.b.c", "@@.@@", token(dev) + ".x")) assertNull(bad, LicenseToken.verify(bad, publicKey, dev))
    }

    @Test
    fun offlineStateFollowsTheTokenAndRefusesARolledBackClock() {
        val l = licensing()
        val dev = l.deviceId
        assertFalse(l.isUnlocked); assertFalse(l.needsRenewal()); assertFalse(l.expired)
        store(token(dev))
        assertTrue(l.isUnlocked); assertFalse(l.needsRenewal())
        // After rev the game still plays, but renewal is due.
        store(token(dev, rev = now - 10))
        assertTrue("renewal due still plays", l.isUnlocked); assertTrue(l.needsRenewal())
        // lastSeen three days ahead of the clock means time went back, so even a valid token does
        // not unlock.
        store(token(dev), lastSeen = now + 3 * 86400)
        assertFalse(l.isUnlocked); assertTrue(l.needsRenewal())
        store(token(dev, rev = now - 20, exp = now - 10))
        assertFalse(l.isUnlocked); assertTrue(l.expired)
    }

    @Test
    fun noServerKeepsTheToken() {
        val l = licensing()
        store(token(l.deviceId, rev = now - 10))
        val r = l.activate("yo@correo.co", "TURBO-1")
        // At the closed port, activation fails without counting as a rejection.
        assertFalse(r.ok); assertFalse(r.rejected); assertTrue(r.message, r.message.startsWith("Sin conexión"))
        // A renewal that cannot reach the server reports true and keeps the token.
        assertTrue(renew(l)); assertNotNull(storedToken())
    }

    @Test
    fun renewalTheServerRefusesDropsTheToken() {
        val server = StubServer()
        try {
            val l = licensing(server.url)
            store(token(l.deviceId, rev = now - 10))
            val r = l.activate(" yo@correo.co ", "turbo 1")
            // The answer names TURBO1, so the code was uppercased and its space removed before it
            // was sent.
            assertFalse(r.ok); assertTrue(r.rejected); assertTrue(r.message, r.message.contains("TURBO1"))
            // A renewal the server refuses reports false and deletes the stored token.
            assertFalse(renew(l)); assertNull(storedToken())
        } finally {
            server.stop()
        }
    }

    @Test
    fun activationSendsTheCodeAndShowsTheAnswer() {
        val server = StubServer()
        try {
            store(token(licensing().deviceId, rev = now - 20, exp = now - 10))
            val activity = Robolectric.buildActivity(ActivationActivity::class.java).setup().get()
            val root = activity.window.decorView
            // With an expired token stored, the activity says so and fills in the stored email and
            // code.
            assertTrue(views<TextView>(root).any { it.text.contains("venció") })
            val (email, code) = views<EditText>(root)
            assertEquals("yo@correo.co", email.text.toString()); assertEquals("TURBO-1", code.text.toString())
            // Points the activity's licensing at StubServer.
            activity.licensing = Licensing(activity, server.url)
            code.setText("abc-123")
            val activate = views<Button>(root).first { it.text == "ACTIVAR" }
            activate.performClick()
            // The button is disabled while the request runs; idleUntil waits until it is enabled
            // again.
            assertFalse(activate.isEnabled)
            idleUntil { activate.isEnabled }
            // The code shows in upper case, ABC-123, with its dash kept.
            assertTrue(views<TextView>(root).any { it.text.contains("ABC-123 no es válida para yo@correo.co") })
            assertFalse(activity.isFinishing)
            views<Button>(root).first { it.text == "COMPRAR" }.performClick()
            val buy = shadowOf(activity).nextStartedActivity
            // Buy opens the server's root URL.
            assertEquals(Intent.ACTION_VIEW, buy.action); assertEquals(server.url + "/", buy.dataString)
        } finally {
            server.stop()
        }
    }
}
