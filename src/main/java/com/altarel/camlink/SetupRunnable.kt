package com.altarel.camlink

import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.Spinner

/**
 * Runnable that hands its captured arguments unchanged to MainActivity.runSetup, so setup can run
 * wherever a Runnable is accepted.
 */
class SetupRunnable(
    private val activity: MainActivity,
    private val firstValue: String,
    private val secondValue: String,
    private val items: List<String>,
    private val labels: List<String>,
    private val adapter: ArrayAdapter<String>,
    private val spinner: Spinner,
    private val input: EditText,
    private val button: Button
) : Runnable {
    override fun run() {
        MainActivity.runSetup(activity, firstValue, secondValue, items, labels, adapter, spinner, input, button)
    }
}
