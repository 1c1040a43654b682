package com.altarel.camlink

import android.os.Looper
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.Spinner
import java.time.Duration
import org.robolectric.Shadows.shadowOf

/**
 * Uses MainActivity as a person would: views found by hint or text, real time let pass; each new
 * status and HUD text kept, and printed with [mostrar].
 */
internal class Ecra(private val activity: MainActivity, private val mostrar: Boolean = false) {
    /** Every status and HUD text shown since, as "[status] text" or "[hud] text". */
    val vistos = mutableListOf<String>()

    init {
        for ((nome, view) in listOf("status" to activity.status, "hud" to activity.hud)) {
            view.addTextChangedListener(object : TextWatcher {
                override fun afterTextChanged(text: Editable) {
                    vistos += "[$nome] $text"
                    if (mostrar) println(vistos.last())
                }
                override fun beforeTextChanged(text: CharSequence, start: Int, count: Int, after: Int) = Unit
                override fun onTextChanged(text: CharSequence, start: Int, before: Int, count: Int) = Unit
            })
        }
    }

    private fun views(view: View = activity.window.decorView): List<View> =
        listOf(view) + ((view as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { views(group.getChildAt(it)) } } ?: emptyList())

    fun escrever(hint: String, texto: String) = views().filterIsInstance<EditText>().first { it.hint == hint }.setText(texto)

    fun carregar(texto: String) = views().filterIsInstance<Button>().first { it.text == texto }.performClick()

    fun escolher(nome: String) {
        val spinner = views().filterIsInstance<Spinner>().first()
        spinner.setSelection((0 until spinner.count).first { spinner.getItemAtPosition(it) == nome })
    }

    /** Lets up to [segundos] pass, in steps of 100 ms of both clocks, until [ate] holds. */
    fun esperar(segundos: Double, ate: () -> Boolean = { false }): Boolean {
        repeat((segundos * 10).toInt()) {
            if (ate()) return true
            Thread.sleep(100)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        }
        return ate()
    }
}
