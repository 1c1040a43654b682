package com.altarel.camlink

import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.Spinner

/**
 * Runnable that hands its captured arguments to MainActivity.runApply. Unlike SetupRunnable, it
 * carries extras and no Button.
 */
class ApplyRunnable(
    private val activity: MainActivity,
    private val firstValue: String,
    private val secondValue: String,
    private val items: List<String>,
    private val labels: List<String>,
    private val extras: List<String>,
    private val adapter: ArrayAdapter<String>,
    private val spinner: Spinner,
    private val input: EditText
) : Runnable {
    override fun run() {
        MainActivity.runApply(activity, firstValue, secondValue, items, labels, extras, adapter, spinner, input)
    }
}
