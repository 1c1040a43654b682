package com.altarel.camlink

import android.view.View
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.Spinner

class ConfirmClickListener(
    private val input: EditText,
    private val secondInput: EditText,
    private val activity: MainActivity,
    private val button: Button,
    private val items: List<String>,
    private val labels: List<String>,
    private val adapter: ArrayAdapter<String>,
    private val spinner: Spinner,
    private val thirdInput: EditText
) : View.OnClickListener {
    /**
     * Every click goes to MainActivity.onConfirm with the captured views and lists, and the
     * clicked view is passed last, after thirdInput.
     */
    override fun onClick(view: View) {
        MainActivity.onConfirm(input, secondInput, activity, button, items, labels, adapter, spinner, thirdInput, view)
    }
}
