/*
 * Builds an activation form in code: a scrolling column with a title, an optional expiry notice,
 * email and code fields prefilled from the Licensing object made in onCreate, activate and buy
 * buttons, and a message line. Pressing activate disables the button and reads both fields on the
 * main thread. It then runs Licensing.activate on a new thread, posts the result back with
 * runOnUiThread to show it, and closes the activity on success. The buy button opens the licence's
 * purchase address through a view intent.
 */
package com.example.turbo

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.InputType
import android.view.Gravity
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

/**
 * Pantalla de activación: envía correo y código al servidor de licencias
 * (fuera del hilo principal) y muestra su respuesta.
 */
class ActivationActivity : Activity() {

    /**
     * Internal, so code in the same module can reach it; assigned at the start of onCreate, before
     * any view reads email, code, expired or purchaseUrl from it.
     */
    internal lateinit var licensing: Licensing
    private lateinit var emailField: EditText
    private lateinit var codeField: EditText
    private lateinit var message: TextView
    private lateinit var activateButton: Button

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Same "licencia" preferences as MainActivity's Licensing.
        licensing = Licensing(this)
        // 16 dp turned into pixels and truncated by toInt. At density 2.75 this gives 44 px, used
        // on all four sides of the column.
        val pad = (16 * resources.displayMetrics.density).toInt()

        emailField = EditText(this).apply {
            hint = "Correo electrónico"
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
            // Shows whatever Licensing holds for the email, so a stored address reappears on the
            // next visit.
            setText(licensing.email)
        }
        codeField = EditText(this).apply {
            hint = "Código de licencia"
            // Only asks the keyboard for capitals; typed lower case still reaches the field and is
            // sent as typed.
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS
            setText(licensing.code)
        }
        message = TextView(this)
        activateButton = Button(this).apply {
            text = "ACTIVAR"
            setOnClickListener { activate() }
        }
        val buy = Button(this).apply {
            text = "COMPRAR"
            setOnClickListener {
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(licensing.purchaseUrl)))
            }
        }

        val column = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
            setPadding(pad, pad, pad, pad)
            addView(TextView(this@ActivationActivity).apply {
                text = "Desbloquear el juego"
                textSize = 24f
            })
            // Read once while the layout is built; the notice does not change while this screen
            // stays open.
            if (licensing.expired) {
                addView(TextView(this@ActivationActivity).apply {
                    text = "Tu licencia venció. Actívala de nuevo para seguir jugando."
                })
            }
            addView(emailField)
            addView(codeField)
            addView(activateButton)
            addView(buy)
            addView(message)
        }
        setContentView(ScrollView(this).apply { addView(column) })
    }

    /** Activation goes to the network, so it runs on a worker thread; the answer comes back on the main one. */
    private fun activate() {
        // Stays disabled until the worker's answer arrives, so repeated taps cannot start parallel
        // activations.
        activateButton.isEnabled = false
        message.text = "Validando…"
        // Both strings are taken here on the main thread; the worker thread never touches the
        // views.
        val email = emailField.text.toString()
        val code = codeField.text.toString()
        Thread {
            val result = licensing.activate(email, code)
            // Views may only be changed on the main thread, so message, button and finish all run
            // inside this block.
            runOnUiThread {
                message.text = result.message
                activateButton.isEnabled = true
                // MainActivity.onResume applies the new licence.
                if (result.ok) finish()
            }
        }.start()
    }
}
