package com.example.turbo

/** Botón de una pantalla: lo dibuja Renderer y lo pulsa Game. */
class UiButton(val id: String, val rect: UiRect, val label: String, val enabled: Boolean = true)
