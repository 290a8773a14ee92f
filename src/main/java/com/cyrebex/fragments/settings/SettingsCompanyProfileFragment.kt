/*
 * Fills a read-only company profile screen from the customer record and logo path held on
 * MainActivity.helper. It also makes the invoice email, work order receiver and website fields
 * tappable, opening an email chooser or a browser. onViewCreated reads the required "dualPane"
 * argument first, because it decides whether the back button is shown. It then fills the fields
 * before attaching listeners. Each listener reads its text back from the view when tapped, so it
 * acts on whatever was filled in, and does nothing for an empty field.
 */
package com.cyrebex.fragments.settings

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment

import com.cyrebex.R
import com.cyrebex.activities.MainActivity
import com.cyrebex.data.FileWorkerTask
import com.cyrebex.data.Helper
import com.cyrebex.extensions.setSafeOnClickListener

class SettingsCompanyProfileFragment : Fragment() {
    private var isDualPane = false

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.settings_company_profile, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // A missing "dualPane" argument makes this non-null cast throw.
        isDualPane = requireArguments().getSerializable("dualPane") as Boolean

        // In dual-pane mode the back button keeps the visibility set in the layout.
        if (!isDualPane) requireView().findViewById<TextView>(R.id.worksheetBackButton).visibility = View.VISIBLE
        initCompanyProfile()
        initOnClickListeners()
    }

    private fun initCompanyProfile(){
        val customer = MainActivity.helper.customer

        // With no customer record, every text field keeps its layout default.
        if (customer != null) run {
            requireView().findViewById<TextView>(R.id.settingCompanyName).text = customer.company
            requireView().findViewById<TextView>(R.id.settingCompanyAddress).text = customer.address
            requireView().findViewById<TextView>(R.id.settingCompanyZipCode).text = customer.zipcode
            requireView().findViewById<TextView>(R.id.settingCompanyCity).text = customer.city
            requireView().findViewById<TextView>(R.id.settingCompanyPhone).text = customer.phone
            requireView().findViewById<TextView>(R.id.settingCompanyInvoiceEmail).text = customer.email
            requireView().findViewById<TextView>(R.id.settingCompanyWebsite).text = customer.website
            requireView().findViewById<TextView>(R.id.settingCompanyWorkorderReceiver).text = customer.werkbonmailto
        }

        val logoPath = MainActivity.helper.logo

        // The logo view is handed to FileWorkerTask together with the path, but only for a
        // non-null, non-empty path; otherwise it keeps its layout visibility.
        if (logoPath != null && logoPath != "") run {
            FileWorkerTask(requireView().findViewById<ImageView>(R.id.companyLogo)).execute(MainActivity.helper.logo)
            requireView().findViewById<ImageView>(R.id.companyLogo).visibility = View.VISIBLE
        }

        // On devices Helper.isTablet reports as tablets, the phone number is recoloured black;
        // context!! requires the fragment to still be attached.
        if (Helper.isTablet(context)) requireView().findViewById<TextView>(R.id.settingCompanyPhone).setTextColor(ContextCompat.getColor(context!!, R.color.black))
    }

    private fun initOnClickListeners(){

        requireView().findViewById<TextView>(R.id.settingCompanyInvoiceEmail).setOnClickListener{
            if (requireView().findViewById<TextView>(R.id.settingCompanyInvoiceEmail).text.toString() != "") {
                // ACTION_SENDTO with a mailto URI limits the chooser to apps that handle mailto,
                // with the field text as the recipient address.
                val selectorIntent = Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", requireView().findViewById<TextView>(R.id.settingCompanyInvoiceEmail).text.toString() , null))
                startActivity(Intent.createChooser(selectorIntent, "Choose an Email client :"))
            }
        }

        requireView().findViewById<TextView>(R.id.settingCompanyWorkorderReceiver).setOnClickListener{
            if (requireView().findViewById<TextView>(R.id.settingCompanyWorkorderReceiver).text.toString() != "") {
                val selectorIntent = Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", requireView().findViewById<TextView>(R.id.settingCompanyWorkorderReceiver).text.toString() , null))
                startActivity(Intent.createChooser(selectorIntent, "Choose an Email client :"))
            }
        }

        requireView().findViewById<TextView>(R.id.settingCompanyWebsite).setOnClickListener{
            if (requireView().findViewById<TextView>(R.id.settingCompanyWebsite).text.toString() != "") {
                var url = requireView().findViewById<TextView>(R.id.settingCompanyWebsite).text.toString()
                if (!url.startsWith("http://") && !url.startsWith("https://")) run {
                    url = "http://$url"
                }
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
            }
        }

        requireView().findViewById<TextView>(R.id.worksheetBackButton).setSafeOnClickListener{
            backButtonClicked()
        }
    }

    private fun backButtonClicked(){
        // Does nothing if the fragment is no longer attached to an activity.
        activity?.onBackPressed()
    }

}
