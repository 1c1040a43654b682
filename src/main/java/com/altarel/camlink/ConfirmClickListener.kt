package com.altarel.camlink

import android.view.View
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.Spinner

class ConfirmClickListener(
    private val serverInput: EditText,
    private val codeInput: EditText,
    private val activity: MainActivity,
    private val button: Button,
    private val ids: List<String>,
    private val names: List<String>,
    private val adapter: ArrayAdapter<String>,
    private val spinner: Spinner,
    private val linkInput: EditText
) : View.OnClickListener {
    /**
     * Every click goes to MainActivity.onConfirm with the captured views and lists, and the
     * clicked view is passed last, after linkInput.
     */
    override fun onClick(view: View) {
        MainActivity.onConfirm(serverInput, codeInput, activity, button, ids, names, adapter, spinner, linkInput, view)
    }
}
