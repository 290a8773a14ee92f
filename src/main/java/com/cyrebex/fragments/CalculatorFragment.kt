/*
 * Dialog that multiplies two numeric entries, amount and depth, into a result field, recomputing
 * whenever either field changes or the calculate button is pressed. The target fragment, cast to
 * CalculatorFragmentListener in onCreate, decides where the values go. A MaterialStepFragment
 * target receives the result and both inputs through its setters; with any other target, or none,
 * AddMaterialsActivity is started with them as string extras. The view fields are bound in
 * onCreateDialog and used with !! afterwards, so the listeners depend on that binding having run.
 */
package com.cyrebex.fragments

import android.annotation.SuppressLint
import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatDialogFragment
import com.google.android.material.textfield.TextInputLayout
import com.cyrebex.R
import com.cyrebex.activities.AddMaterialsActivity
import com.cyrebex.data.Helper
import com.cyrebex.fragments.flowsteps.MaterialStepFragment
import com.cyrebex.fragments.flowsteps.interfaces.CalculatorFragmentListener

class CalculatorFragment : AppCompatDialogFragment(), View.OnClickListener {
    private var callback: CalculatorFragmentListener? = null

    private var calculator_depth: EditText? = null

    private var calculator_amount: EditText? = null

    private var calculator_result: EditText? = null

    private var calculator_button_calculate: Button? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // A null target yields a null callback. A target that does not implement the interface
        // throws, and the exception is rethrown with a clearer message.
        try {
            callback = targetFragment as CalculatorFragmentListener?
        }
        catch (e: ClassCastException) {
            throw ClassCastException("Calling fragment must implement DialogClickListener interface")
        }
    }

    /**
     * Inflates a separate instance of the layout; the fields read by the listeners and buttons are
     * the ones bound from the view inflated in onCreateDialog.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_calculator, container, false)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val inflater = activity!!.layoutInflater
        // Inflated with a null parent because the dialog supplies its own container once setView
        // attaches the view.
        val view = inflater.inflate(R.layout.fragment_calculator, null, false)

        calculator_depth = view.findViewById(R.id.calculator_depth)
        calculator_amount = view.findViewById(R.id.calculator_amount)

        calculator_result = view.findViewById(R.id.calculator_result)
        calculator_button_calculate = view.findViewById(R.id.calculator_button_calculate)

        calculator_amount?.addTextChangedListener(object : TextWatcher{
            @SuppressLint("SetTextI18n")
            override fun afterTextChanged(s: Editable?) {
                // The result is only recomputed once both fields hold text; clearing a field
                // empties the result.
                if (calculator_amount!!.getText().toString() != "" && calculator_depth!!.getText().toString() != "")
                {
                    try
                    {
                        calculator_result!!.setText((calculator_amount!!.getText().toString().toDouble() * calculator_depth!!.getText().toString().toDouble()).toString())
                    }
                    catch (e: Exception)
                    {
                        calculator_result!!.setText("0")
                    }
                }
                else
                {
                    calculator_result!!.setText("")
                }
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }
        })

        // When no custom label is configured, the layout's default hint stays.
        val freeField1 = Helper.getCustomField(context, "MaterialFreeField1")
        if (freeField1 != null) view.findViewById<TextInputLayout>(R.id.calculator_amount_label).hint = freeField1


        // Same logic as the amount watcher, so editing either field recomputes the product.
        calculator_depth?.addTextChangedListener(object : TextWatcher{
            @SuppressLint("SetTextI18n")
            override fun afterTextChanged(s: Editable?) {
                if (calculator_amount!!.getText().toString() != "" && calculator_depth!!.getText().toString() != "")
                {
                    try
                    {
                        calculator_result!!.setText((calculator_amount!!.getText().toString().toDouble() * calculator_depth!!.getText().toString().toDouble()).toString())
                    }
                    catch (e: java.lang.Exception)
                    {
                        calculator_result!!.setText("0")
                    }
                }
                else
                {
                    calculator_result!!.setText("")
                }
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }
        })

        val freeField2 = Helper.getCustomField(context, "MaterialFreeField2")
        if (freeField2 != null) view.findViewById<TextInputLayout>(R.id.calculator_depth_label).hint = freeField2

        calculator_button_calculate?.setOnClickListener(this)

        // The positive button routes the values. A MaterialStepFragment callback gets the result
        // via setAantal and the raw inputs via setMaterialDescription; with a null or other
        // callback, the is-check fails and onOkClicked runs.
        return AlertDialog.Builder(activity!!)
            .setView(view)
            .setPositiveButton(getString(R.string.cyrebex_use)) { _, _ ->

                if (callback is MaterialStepFragment)
                {
                    (callback as MaterialStepFragment).setAantal(calculator_result!!.text.toString())
                    (callback as MaterialStepFragment).setMaterialDescription(calculator_amount!!.text.toString(), calculator_depth!!.text.toString())
                }
                else
                {
                    onOkClicked()
                }
            }
            .setNegativeButton(getString(R.string.annuleren), null)
            .create()
    }

    override fun onClick(v: View) {
        if (v.id == R.id.calculator_button_calculate)
        {
            try
            {
                calculator_result!!.setText(("" + calculator_amount!!.getText().toString().toDouble() * calculator_depth!!.getText().toString().toDouble()))
            }
            catch (e: Exception)
            {
                calculator_result!!.setText("0")
            }
        }
    }

    /**
     * User clicked OK button
     */
    fun onOkClicked() {
        // Values travel as their raw text, so an empty result arrives as an empty string.
        // FLAG_ACTIVITY_SINGLE_TOP delivers the intent to an AddMaterialsActivity already on top
        // instead of stacking a new one.
        startActivity(
            Intent(
                activity!!.baseContext, AddMaterialsActivity::class.java
            ).putExtra(
                "calculatorNumber", calculator_result!!.text.toString()
            )
            .putExtra(
                "calculatorAmount", calculator_amount!!.text.toString()
            )
            .putExtra(
                "calculatorDepth", calculator_depth!!.text.toString()
            )
            .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
        )
        // Dismissed only after startActivity, so the field texts have already been copied into the
        // intent.
        this.dismiss()
    }
}
