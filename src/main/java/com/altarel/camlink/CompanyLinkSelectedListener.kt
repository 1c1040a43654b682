package com.altarel.camlink

import android.view.View
import android.widget.AdapterView
import android.widget.EditText

class CompanyLinkSelectedListener internal constructor(
    private val linkInput: EditText,
    private val companyLinks: List<MainActivity.CompanyLink>
) : AdapterView.OnItemSelectedListener {
    override fun onItemSelected(adapterView: AdapterView<*>?, view: View?, position: Int, id: Long) {
        // Position 0 has no link. Item n maps to companyLinks[n - 1], and choosing 0 leaves the
        // link input unchanged.
        if (position > 0) {
            linkInput.setText(companyLinks[position - 1].url)
        }
    }

    override fun onNothingSelected(adapterView: AdapterView<*>?) = Unit
}
