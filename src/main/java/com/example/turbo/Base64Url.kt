package com.example.turbo

import android.util.Base64

/** Decodificación base64 para los tokens de licencia. */
object Base64Url {
    /** base64url, with or without padding. */
    fun decode(s: String): ByteArray = Base64.decode(s, Base64.URL_SAFE or Base64.NO_WRAP)

    /** Standard base64. */
    fun decodeStd(s: String): ByteArray = Base64.decode(s, Base64.DEFAULT)
}
