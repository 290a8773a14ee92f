/*
 * Offers a list of payment method names and returns the tapped one both as the
 * selectedPaymentMethod result extra and through MainActivity.edit. Names come from
 * Helper.getPaymentMethods when it returns any; otherwise they are built from LanguageConverter's
 * keys as localized string resources. The base context is wrapped by LocaleChanger so those
 * resources resolve in the app's chosen language.
 */
package com.cyrebex.fragments

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.AdapterView.OnItemClickListener
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.ListView

import androidx.appcompat.app.AppCompatActivity

import com.franmontiel.localechanger.LocaleChanger
import com.cyrebex.R
import com.cyrebex.activities.MainActivity
import com.cyrebex.data.Helper
import com.cyrebex.data.LanguageConverter

class SelectPaymentMethodDialog : AppCompatActivity()  {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_select_payment_method)
        findViewById<ImageView>(R.id.closeDialogBtn).setOnClickListener { finish() }
        initPaymentMethod()
        initOnClickListeners()
    }

    override fun attachBaseContext(newBase: Context) = super.attachBaseContext(LocaleChanger.configureBaseContext(newBase))

    private fun initPaymentMethod() {
        val paymentMethodList = Helper.getPaymentMethods(this)
        val list: MutableList<String?> = ArrayList()
        if (paymentMethodList.size > 0) {
            for (paymentMethodObj in paymentMethodList) {
                list.add(paymentMethodObj.value)
            }
        } else {
            // Fallback: each key minus its first nine characters is the name of a string resource,
            // e.g. a 15-character key gives a 6-character name; the localized text is shown and
            // registered with its key so the shown text can be mapped back.
            val paymentmethods = LanguageConverter.getAllValuesBetaaling()
            for (m in paymentmethods.keys) {
                val input = m.substring(9, m.length)
                val id = resources.getIdentifier("$input", "string", packageName)
                list.add(getString(id))
                LanguageConverter.addBetaalingMethod(getString(id), m)
            }
        }
        val paymentMethodAdapter = ArrayAdapter(this, android.R.layout.simple_list_item_1, list)
        findViewById<ListView>(R.id.selectPaymentMethodList).adapter = paymentMethodAdapter
    }



    private fun initOnClickListeners() {
        findViewById<ListView>(R.id.selectPaymentMethodList).onItemClickListener = OnItemClickListener { adapterView, view, i, l ->
            val data = Intent()
            // The extra holds the shown text, not a key or object.
            data.putExtra("selectedPaymentMethod", findViewById<ListView>(R.id.selectPaymentMethodList).getItemAtPosition(i).toString())
            setResult(RESULT_OK, data)
            // The same text is also written to MainActivity.edit, so the choice is recorded there
            // as well as in the result.
            MainActivity.edit.setPaymentMethod(findViewById<ListView>(R.id.selectPaymentMethodList).getItemAtPosition(i).toString())
            finish()
        }
    }
}
