package com.example.turbo

/** Pantallas y fases del juego. */
enum class State { MENU, STAGES, CREDITS, COUNTDOWN, PLAYING, PAUSED, STAGE_CLEAR, GAME_OVER, ALL_CLEAR }
