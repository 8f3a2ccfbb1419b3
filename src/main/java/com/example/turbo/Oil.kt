package com.example.turbo

/** Mancha de aceite en la vía. */
class Oil(val x: Float, val d: Float)
