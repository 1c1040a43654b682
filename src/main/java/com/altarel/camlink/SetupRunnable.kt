/*
 * Holds the arguments for MainActivity.runSetup and passes them on unchanged, in the same order,
 * on whatever thread runs it.
 */
package com.altarel.camlink

import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.Spinner

class SetupRunnable(
    private val activity: MainActivity,
    private val server: String,
    private val code: String,
    private val ids: List<String>,
    private val names: List<String>,
    private val adapter: ArrayAdapter<String>,
    private val spinner: Spinner,
    private val linkInput: EditText,
    private val button: Button
) : Runnable {
    override fun run() {
        MainActivity.runSetup(activity, server, code, ids, names, adapter, spinner, linkInput, button)
    }
}
