package com.example.turbo

import android.view.KeyEvent

/**
 * Maps Android KeyEvent codes to gameplay actions for keyboards, D-pads and
 * gamepads. Analog stick/trigger axes are read separately in
 * GameView.onGenericMotionEvent. Unknown keys return null (falls through to the
 * default key handling).
 */
object KeyMap {
    /**
     * GameView.onKeyDown branches on every value, so a new action needs handling there.
     */
    enum class Action { LEFT, RIGHT, UP, DOWN, TURBO, BRAKE, START }

    /**
     * Several keys share an action. Enter and Escape map to START, so on a keyboard menu confirm
     * and back come from Space and Left Shift.
     */
    fun actionOf(keyCode: Int): Action? = when (keyCode) {
        // DPad and keyboard.
        KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_A -> Action.LEFT
        KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_D -> Action.RIGHT
        KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_W -> Action.UP
        KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_S -> Action.DOWN
        // Accelerate: A and Y buttons, R1/R2, and Space.
        KeyEvent.KEYCODE_BUTTON_A, KeyEvent.KEYCODE_BUTTON_Y,
        KeyEvent.KEYCODE_BUTTON_R1, KeyEvent.KEYCODE_BUTTON_R2,
        KeyEvent.KEYCODE_SPACE -> Action.TURBO
        // Brake: B and X buttons, L1/L2, and left Shift.
        KeyEvent.KEYCODE_BUTTON_B, KeyEvent.KEYCODE_BUTTON_X,
        KeyEvent.KEYCODE_BUTTON_L1, KeyEvent.KEYCODE_BUTTON_L2,
        KeyEvent.KEYCODE_SHIFT_LEFT -> Action.BRAKE
        // Pause/menu: Start and Select, plus Enter, Esc and P on a keyboard.
        KeyEvent.KEYCODE_BUTTON_START, KeyEvent.KEYCODE_BUTTON_SELECT,
        KeyEvent.KEYCODE_ESCAPE, KeyEvent.KEYCODE_ENTER,
        KeyEvent.KEYCODE_P -> Action.START
        else -> null
    }
}
