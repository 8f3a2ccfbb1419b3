// STAND-IN for the licence server and the update server, which can't be had here. A small HTTP
// server on 127.0.0.1: POST /api/licencia/validar always refuses the licence it is sent, and
// GET /apk/turbo2.json serves stubs/update.json, a version newer than this build.
package com.example.turbo.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import org.json.JSONObject

class StubServer(port: Int = 0, private val updateFile: File = File("stubs/update.json")) {
    private val http = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)

    /** Base address, for Licensing's serverUrl; the update file is at [updateUrl]. */
    val url: String get() = "http://127.0.0.1:${http.address.port}"
    val updateUrl: String get() = "$url/apk/turbo2.json"

    init {
        http.createContext("/api/licencia/validar") { ex ->
            if (ex.requestMethod != "POST") return@createContext send(ex, 405, "{}")
            val req = try {
                JSONObject(ex.requestBody.bufferedReader(Charsets.UTF_8).use { it.readText() })
            } catch (_: Exception) {
                return@createContext send(ex, 400, refusal("SOLICITUD_INVALIDA", "La solicitud no es JSON."))
            }
            val code = req.optString("licencia")
            val mail = req.optString("correo")
            send(ex, 403, refusal("NO_ENCONTRADA", "La licencia $code no es válida para $mail."))
        }
        http.createContext("/apk/turbo2.json") { ex -> send(ex, 200, updateFile.readText()) }
        http.start()
    }

    fun stop() = http.stop(0)

    private fun refusal(estado: String, mensaje: String): String =
        JSONObject().put("valida", false).put("estado", estado).put("mensaje", mensaje).toString()

    private fun send(ex: HttpExchange, status: Int, body: String) {
        val bytes = body.toByteArray(Charsets.UTF_8)
        ex.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        ex.sendResponseHeaders(status, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }
}
