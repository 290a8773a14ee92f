/*
 * Shows the customer and relation (klant and opdrachtgever) of the shared MainActivity.edit work
 * order in editable fields, and writes the edits back when the fragment pauses or stops.
 * onViewCreated fills both field groups from the model, then sets the useClientAddressSwitch from
 * isAddressTheSame, and that switch decides whether the relation block is visible. On pause or
 * stop, saveEditClientInfo validates the fields, copies them into the model, fills empty phone and
 * mail fields from DatabaseHelper records found by debtor number, and starts SendWorkOrderInterim
 * with a status string. The fragment keeps no state of its own: all data lives in
 * MainActivity.edit and the views.
 */
package com.cyrebex.fragments.flowsteps

import android.app.Activity
import android.os.AsyncTask
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Switch

import androidx.fragment.app.Fragment

import com.cyrebex.R
import com.cyrebex.activities.MainActivity
import com.cyrebex.asynctasks.SendWorkOrderInterim
import com.cyrebex.data.DatabaseHelper
import com.cyrebex.objects.CustomerClient

/**
 * Every method re-finds its views through requireView(), so all of them may only run while the
 * fragment's view exists.
 */
class CustomerFlowStepFragment : Fragment() {

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_flow_step_customer, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The fields are filled before the switch is read. The switch is set to the real value
        // before initRelationSwitch reads it.
        updateCustomerDetails()
        updateRelationDetails()

        // The switch is set before its listener is attached below, so this change fires no
        // listener, and initRelationSwitch sets the first visibility instead.
        requireView().findViewById<Switch>(R.id.useClientAddressSwitch).isChecked = isAddressTheSame() == true
        initRelationSwitch()

        // Checked hides the relation block, because saveEditClientInfo then copies the customer
        // fields into the relation. Unchecked shows the block so its own fields can be edited and
        // validated.
        requireView().findViewById<Switch>(R.id.useClientAddressSwitch).setOnCheckedChangeListener { _, isChecked ->
            if(!isChecked) {
                requireView().findViewById<LinearLayout>(R.id.relationDetailsContainer).visibility = View.VISIBLE
            }
            else {
                requireView().findViewById<LinearLayout>(R.id.relationDetailsContainer).visibility = View.GONE
            }
        }

    }

    private fun updateCustomerDetails() {
        val customer = MainActivity.edit.klant
        // A null klant leaves the customer fields at their layout defaults. The relation fields
        // below follow the same rule for a null opdrachtgever.
        if(customer != null) {
            requireView().findViewById<EditText>(R.id.customerDebtorNr).setText(customer.debtorno)
            requireView().findViewById<EditText>(R.id.customerName).setText(customer.name)
            requireView().findViewById<EditText>(R.id.customerStreet).setText(customer.street)
            requireView().findViewById<EditText>(R.id.customerZipCode).setText(customer.zip)
            requireView().findViewById<EditText>(R.id.customerCity).setText(customer.city)
            requireView().findViewById<EditText>(R.id.customerPhone).setText(customer.phone)
            requireView().findViewById<EditText>(R.id.customerMail).setText(customer.werkbonmailto)
        }
    }

    private fun updateRelationDetails() {
        val relation = MainActivity.edit.opdrachtgever
        if(relation != null) {
            requireView().findViewById<EditText>(R.id.relationDebtorNr).setText(relation.debtorno)
            requireView().findViewById<EditText>(R.id.relationName).setText(relation.name)
            requireView().findViewById<EditText>(R.id.relationStreet).setText(relation.street)
            requireView().findViewById<EditText>(R.id.relationZipCode).setText(relation.zip)
            requireView().findViewById<EditText>(R.id.relationCity).setText(relation.city)
            requireView().findViewById<EditText>(R.id.relationPhone).setText(relation.phone)
            requireView().findViewById<EditText>(R.id.relationMail).setText(relation.werkbonmailto)
        }
    }

    private fun initRelationSwitch() {
        // Sets the relation block's visibility from the switch's current state.
        if(requireView().findViewById<Switch>(R.id.useClientAddressSwitch).isChecked == false) {
            requireView().findViewById<LinearLayout>(R.id.relationDetailsContainer).visibility = View.VISIBLE
        }
        else {
            requireView().findViewById<LinearLayout>(R.id.relationDetailsContainer).visibility = View.GONE
        }
    }

    /**
     * Seven fields are compared and the debtor numbers are not. For example, two entries with
     * equal name, street, number, zip, city, phone and email but debtor numbers 100 and 200 still
     * return true, and the switch starts checked.
     */
    private fun isAddressTheSame(): Boolean {
        val customer = MainActivity.edit.klant
        val relation = MainActivity.edit.opdrachtgever

        return (customer.name == relation.name
                && customer.street == relation.street
                && customer.streetno == relation.streetno
                && customer.zip == relation.zip
                && customer.city == relation.city
                && customer.phone == relation.phone
                && customer.email == relation.email)
    }

    /**
     * Returns false and changes nothing when validation fails. Otherwise it writes the customer
     * fields, then the relation fields from one of two field groups chosen by the switch, then
     * starts the send, and returns true.
     */
    private fun saveEditClientInfo(): Boolean {
        if(validateEditDetails()) {
            val customer = MainActivity.edit.klant
            // The debtor number is written first, so getClient below looks up the number just
            // typed rather than the one loaded into the model.
            customer.debtorno = requireView().findViewById<EditText>(R.id.customerDebtorNr).text.toString()
            customer.name = requireView().findViewById<EditText>(R.id.customerName).text.toString()
            customer.street = requireView().findViewById<EditText>(R.id.customerStreet).text.toString()
            customer.zip = requireView().findViewById<EditText>(R.id.customerZipCode).text.toString()
            customer.city = requireView().findViewById<EditText>(R.id.customerCity).text.toString()
            customer.phone = requireView().findViewById<EditText>(R.id.customerPhone).text.toString()
            // An empty phone field is filled from the stored client, and the field text is updated
            // too. For example, a blank phone with a stored client whose phone is 0612 sets both
            // the field and the model to 0612. If no client is found, the model keeps the empty
            // string set just above.
            if(requireView().findViewById<EditText>(R.id.customerPhone).text.toString() != "") {
                customer.phone = requireView().findViewById<EditText>(R.id.customerPhone).text.toString()
            }
            else {
                if(getClient() != null) {
                    requireView().findViewById<EditText>(R.id.customerPhone).setText(getClient()?.phone)
                    customer.phone = getClient()?.phone
                }
            }
            // Mail follows the same fallback. If no stored client is found, werkbonmailto keeps
            // whatever value the model already had, because nothing above assigned it.
            if(requireView().findViewById<EditText>(R.id.customerMail).text.toString() != "") {
                customer.werkbonmailto = requireView().findViewById<EditText>(R.id.customerMail).text.toString()
            }
            else {
                if(getClient() != null) {
                    requireView().findViewById<EditText>(R.id.customerMail).setText(getClient()?.werkbonmailto)
                    customer.werkbonmailto = getClient()?.werkbonmailto
                }
            }

            // With the switch on, the relation gets a copy of the customer fields, and the hidden
            // relation fields are neither read nor validated. The customer phone and mail fields
            // were already filled above, so the fallbacks here only matter when no client record
            // was found.
            if(requireView().findViewById<Switch>(R.id.useClientAddressSwitch).isChecked == true) {
                val relation = MainActivity.edit.opdrachtgever
                relation.debtorno = requireView().findViewById<EditText>(R.id.customerDebtorNr).text.toString()
                relation.name = requireView().findViewById<EditText>(R.id.customerName).text.toString()
                relation.street = requireView().findViewById<EditText>(R.id.customerStreet).text.toString()
                relation.zip = requireView().findViewById<EditText>(R.id.customerZipCode).text.toString()
                relation.city = requireView().findViewById<EditText>(R.id.customerCity).text.toString()

                if(requireView().findViewById<EditText>(R.id.customerPhone).text.toString() != "") {
                    relation.phone = requireView().findViewById<EditText>(R.id.customerPhone).text.toString()
                }
                else {
                    if(getClient() != null) {
                        requireView().findViewById<EditText>(R.id.customerPhone).setText(getClient()?.phone)
                        relation.phone = getClient()?.phone
                    }
                }

                if(requireView().findViewById<EditText>(R.id.customerMail).text.toString() != "") {
                    relation.werkbonmailto = requireView().findViewById<EditText>(R.id.customerMail).text.toString()
                }
                else {
                    if(getClient() != null) {
                        requireView().findViewById<EditText>(R.id.customerMail).setText(getClient()?.werkbonmailto)
                        relation.werkbonmailto = getClient()?.werkbonmailto
                    }
                }
            }
            else {
                // With the switch off, the relation is built only from its own field group. Its
                // fallbacks use getOtherClient, which looks up the relation debtor number written
                // just before.
                val relation = MainActivity.edit.opdrachtgever
                relation.debtorno = requireView().findViewById<EditText>(R.id.relationDebtorNr).text.toString()
                relation.name = requireView().findViewById<EditText>(R.id.relationName).text.toString()
                relation.street = requireView().findViewById<EditText>(R.id.relationStreet).text.toString()
                relation.zip = requireView().findViewById<EditText>(R.id.relationZipCode).text.toString()
                relation.city = requireView().findViewById<EditText>(R.id.relationCity).text.toString()
                relation.phone = requireView().findViewById<EditText>(R.id.relationPhone).text.toString()
                if(requireView().findViewById<EditText>(R.id.relationPhone).text.toString() != "") {
                    relation.phone = requireView().findViewById<EditText>(R.id.relationPhone).text.toString()
                }
                else {
                    if(getOtherClient() != null) {
                        requireView().findViewById<EditText>(R.id.relationPhone).setText(getOtherClient()?.phone)
                        relation.phone = getOtherClient()?.phone
                    }
                }
                if(requireView().findViewById<EditText>(R.id.relationMail).text.toString() != "") {
                    relation.werkbonmailto = requireView().findViewById<EditText>(R.id.relationMail).text.toString()
                }
                else {
                    // In the separate-relation case the mail fallback uses the client found by the
                    // relation's own debtor number, as does the phone fallback above.
                    if(getOtherClient() != null) {
                        relation.werkbonmailto = getOtherClient()?.werkbonmailto
                        requireView().findViewById<EditText>(R.id.relationMail).setText(getOtherClient()?.werkbonmailto)
                    }
                }
            }

            // Any status outside these four literal values is sent as Bewaard, and any of the four
            // is sent as Verzonden. The comparison is exact, so a value that differs in case or
            // spacing takes the Bewaard branch.
            if (MainActivity.edit.getStatus() != "Verzonden" && MainActivity.edit.getStatus() != "Compleet" && MainActivity.edit.getStatus() != "Nog te verzenden" && MainActivity.edit.getStatus() != "Afgehandeld" ) {
                SendWorkOrderInterim(null, null, null, activity, false, false, false, "Bewaard").executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
            }
            else {
                SendWorkOrderInterim(null, null, null, activity, false, false, false, "Verzonden").executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
            }
            // The task is only queued on the thread pool when this returns, so true means the
            // fields were valid and the model was updated, not that sending is done.
            return true
        }
        else {
            return false
        }
    }

    /**
     * Reads the debtor number from the model at call time, so inside saveEditClientInfo it sees
     * the value written from the field.
     */
    private fun getClient(): CustomerClient? {
        return DatabaseHelper.getCustomerClient(context, MainActivity.edit.klant.debtorno)
    }

    private fun getOtherClient(): CustomerClient? {
        return DatabaseHelper.getCustomerClient(context, MainActivity.edit.opdrachtgever.debtorno)
    }

    /**
     * Every check runs even after one fails, so each empty required field gets its own error
     * marker. Customer zip code is not required here, but relation zip code is when the switch is
     * off.
     */
    private fun validateEditDetails(): Boolean {
        var validate = true

        //check the required address details
        if (requireView().findViewById<EditText>(R.id.customerStreet).text.toString() == "") {
            requireView().findViewById<EditText>(R.id.customerStreet).error = getString(R.string.error_contact_code1)
            validate = false
        }
        if (requireView().findViewById<EditText>(R.id.customerCity).text.toString() == "") {
            requireView().findViewById<EditText>(R.id.customerCity).error = getString(R.string.error_contact_code1)
            validate = false
        }

        if (requireView().findViewById<EditText>(R.id.customerName).text.toString() == "") {
            requireView().findViewById<EditText>(R.id.customerName).error = getString(R.string.error_contact_code1)
            validate = false
        }

        // Relation fields are checked only while they are visible. For example, with the switch on
        // and an empty relation name, validation can still pass.
        if(requireView().findViewById<Switch>(R.id.useClientAddressSwitch).isChecked == false) {
            if (requireView().findViewById<EditText>(R.id.relationName).text.toString() == "") {
                requireView().findViewById<EditText>(R.id.relationName).error = getString(R.string.error_contact_code1)
                validate = false
            }
            if (requireView().findViewById<EditText>(R.id.relationStreet).text.toString() == "") {
                requireView().findViewById<EditText>(R.id.relationStreet).error = getString(R.string.error_contact_code1)
                validate = false
            }
            if (requireView().findViewById<EditText>(R.id.relationZipCode).text.toString() == "") {
                requireView().findViewById<EditText>(R.id.relationZipCode).error = getString(R.string.error_contact_code1)
                validate = false
            }
            if (requireView().findViewById<EditText>(R.id.relationCity).text.toString() == "") {
                requireView().findViewById<EditText>(R.id.relationCity).error = getString(R.string.error_contact_code1)
                validate = false
            }
        }

        return validate
    }

    /**
     * Saving here and again in onStop means a normal leave validates the fields and starts the
     * send task once in each callback.
     */
    override fun onPause() {
        super.onPause()
        saveEditClientInfo()
    }

    /**
     * Saving again here also covers the case where the model or fields changed between onPause and
     * onStop.
     */
    override fun onStop() {
        super.onStop()
        saveEditClientInfo()
    }


}
