package com.altarel.camlink

import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.Spinner

/**
 * Runnable that hands its captured arguments to MainActivity.runApply. Unlike SetupRunnable, it
 * carries links and no Button.
 */
class ApplyRunnable(
    private val activity: MainActivity,
    private val server: String,
    private val code: String,
    private val ids: List<String>,
    private val names: List<String>,
    private val links: List<String>,
    private val adapter: ArrayAdapter<String>,
    private val spinner: Spinner,
    private val linkInput: EditText
) : Runnable {
    override fun run() {
        MainActivity.runApply(activity, server, code, ids, names, links, adapter, spinner, linkInput)
    }
}
