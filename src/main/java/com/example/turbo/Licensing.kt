package com.example.turbo

import android.content.Context
import android.provider.Settings
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import org.json.JSONObject

// Clave pública por defecto.
private const val DEFAULT_PUBLIC_KEY =
    "MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAEBkiICprFyIpV3JHFnjvUTPiAqqVrJSBj/Ok1FzRbfYsAv3NhfXkogWcWzRO6fFrBeUzWM6x8HBkGd6K/pYmUSw=="

/**
 * Binds an activation to this device and keeps a signed token in the "licencia" preferences, so
 * play can be checked offline without the server.
 */
class Licensing(
    context: Context,
    serverUrl: String = "https://juego.example",
    private val publicKey: String = DEFAULT_PUBLIC_KEY
) {

    /** Resultado de un intento de activación. */
    class Result(val ok: Boolean, val message: String, val rejected: Boolean)

    private val prefs = context.getSharedPreferences("licencia", Context.MODE_PRIVATE)
    private val server = serverUrl.trimEnd('/')

    /** Huella estable de este dispositivo (se liga la licencia a él).
     *  Por app (package) para que no sea reusable entre Turbo y otras apps. */
    val deviceId: String =
        sha256((Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
            ?: "sin-id") + "com.example.turbo")

    /** Correo activado (vacío si no hay licencia). */
    val email: String get() = prefs.getString("email", "") ?: ""
    /** Código activado (vacío si no hay licencia). */
    val code: String get() = prefs.getString("code", "") ?: ""

    /** URL de compra. */
    val purchaseUrl: String get() = "$server/"

    // ── Estado offline ────────────────────────────────────────────────
    private fun now(): Long = System.currentTimeMillis() / 1000
    /**
     * Null when no token is stored or when it fails verification against publicKey and deviceId,
     * so a token copied from another device also gives null.
     */
    private fun token(): LicenseToken? =
        prefs.getString("token", null)
            ?.let { LicenseToken.verify(it, publicKey, deviceId) }
    /**
     * Tolerates up to one day (86400 s) behind the latest time seen; with lastSeen 1,000,000 only
     * times below 913,600 count as rolled back.
     */
    private fun clockRolledBack(): Boolean =
        now() < prefs.getLong("lastSeen", 0L) - 86400

    /** ¿Puede jugar ahora? (firma válida + no vencida + reloj no manipulado). */
    val isUnlocked: Boolean
        get() {
            val t = token() ?: return false
            if (clockRolledBack()) return false
            // lastSeen only moves forward, so setting the clock back never lowers the bar.
            if (now() > prefs.getLong("lastSeen", 0L))
                prefs.edit().putLong("lastSeen", now()).apply()
            // Any status other than EXPIRED still unlocks, so a token that needs renewal keeps
            // playing.
            return t.status(now()) != LicenseToken.Status.EXPIRED
        }

    /** ¿Hay que renovar (no hay token válido vigente)? */
    fun needsRenewal(): Boolean {
        // With no activated code there is nothing to renew.
        if (code.isEmpty()) return false
        val t = token() ?: return true
        return clockRolledBack() || t.status(now()) != LicenseToken.Status.VALID
    }

    /** ¿El periodo venció (puede renovar)? */
    val expired: Boolean get() = code.isNotEmpty() && !isUnlocked

    // ── Activación (red, fuera del hilo principal) ────────────────────
    /**
     * Valida [email] y [code] contra el servidor.
     * SÍNCRONO: llámalo desde un hilo secundario. Devuelve el resultado.
     */
    fun activate(email: String, code: String): Result {
        // Email and code are normalised exactly as they are stored below, so a renewal sends the
        // same values.
        val payload = JSONObject()
            .put("correo", email.trim().lowercase())
            .put("licencia", code.trim().uppercase().replace(" ", ""))
            .put("dispositivo", deviceId)
            .toString()
        val resp = try {
            post(server + "/api/licencia/validar", payload)
        } catch (_: IOException) {
            return Result(false, "Sin conexión con el servidor. Revisa tu internet e inténtalo de nuevo.", false)
        } catch (_: Exception) {
            return Result(false, "Respuesta inesperada del servidor. Inténtalo más tarde.", false)
        }

        val mensaje = resp.optString("mensaje", "")
        if (!resp.optBoolean("valida", false)) {
            // Too many attempts is a temporary refusal, not a rejection, so renewal keeps the
            // stored token.
            val rechazado = resp.optString("estado") != "DEMASIADOS_INTENTOS"
            val m = mensaje.ifEmpty { "Licencia no válida." }
            return Result(false, m, rechazado)
        }
        val tok = resp.optString("token", "")
        // Debe verificar con NUESTRA clave pública (defensa extra ante respuestas falsas).
        if (LicenseToken.verify(tok, publicKey, deviceId) == null)
            // A token that fails our own key is never stored and is not a rejection, so an
            // existing token survives.
            return Result(false, "La respuesta del servidor no es auténtica.", false)
        // Saved only after the token verifies; every failure above leaves the previous licence
        // untouched.
        prefs.edit()
            .putString("email", email.trim().lowercase())
            .putString("code", code.trim().uppercase().replace(" ", ""))
            .putString("token", tok)
            .putLong("lastSeen", now())
            .apply()
        return Result(true, mensaje.ifEmpty { "¡Juego desbloqueado!" }, false)
    }

    /** Renueva la licencia en segundo plano si hace falta, y avisa el resultado. */
    fun renewInBackground(onDone: (Boolean) -> Unit) {
        // Calls back on the caller's thread when no renewal is needed, otherwise on the worker
        // thread.
        if (!needsRenewal()) { onDone(isUnlocked); return }
        Thread {
            val r = activate(email, code)
            // Only a definite rejection drops the token; network errors keep offline play.
            if (!r.ok && r.rejected) prefs.edit().remove("token").apply()
            onDone(isUnlocked)
        }.start()
    }

    private fun post(url: String, json: String): JSONObject {
        val c = URL(url).openConnection() as HttpURLConnection
        try {
            c.requestMethod = "POST"
            c.connectTimeout = 10000
            c.readTimeout = 15000
            c.doOutput = true
            c.setRequestProperty("Content-Type", "application/json; charset=utf-8")
            c.outputStream.use { it.write(json.toByteArray(Charsets.UTF_8)) }
            val code = c.responseCode
            // Error bodies are parsed as JSON too, so the server's message reaches the user; with
            // no body this becomes a no-connection result.
            val stream = if (code in 200..299) c.inputStream else (c.errorStream ?: throw IOException("Sin respuesta"))
            val text = stream.bufferedReader(Charsets.UTF_8).use { it.readText() }
            return JSONObject(text)
        } finally {
            c.disconnect()
        }
    }

    /**
     * Lowercase hex, 64 characters.
     */
    private fun sha256(s: String): String =
        MessageDigest.getInstance("SHA-256").digest(s.toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }
}
