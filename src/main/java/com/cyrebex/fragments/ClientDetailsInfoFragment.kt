/*
 * Shows one customer's details, taken from a serialized CustomerClient passed in the fragment
 * arguments under "selectedClient" and written into text views once the view exists. Tablet
 * settings read through Helper decide whether the history and edit buttons appear. Taps on phone,
 * mail or address hand off to dialer, mail or map apps through intents, and the "other" section
 * animates open or shut. Edits go through ClientInfoEditDialog, which calls back onItemClick; that
 * reloads the customer from the database by debtor number, redraws every field and then notifies
 * the host's OnCustomerEdittedListener.
 */
package com.cyrebex.fragments

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.telephony.TelephonyManager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.Transformation
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.cyrebex.R
import com.cyrebex.activities.MainActivity
import com.cyrebex.data.DatabaseHelper
import com.cyrebex.data.Helper
import com.cyrebex.extensions.setSafeOnClickListener
import com.cyrebex.objects.CustomerClient

class ClientDetailsInfoFragment : Fragment(), ClientInfoEditDialog.OnSaveCustomerListener {
    /**
     * The customer being shown; replaced by refreshClientData after an edit, and every UI method
     * reads it through a null check.
     */
    private var customer: CustomerClient? = null
    /**
     * Set only by the host through setListener; there is no lookup in onAttach.
     */
    private var onCustomerEdittedListener: OnCustomerEdittedListener? = null

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_details_info, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // requireArguments throws if no arguments were set, and the non-null cast fails if the key
        // is missing, so the host must always supply "selectedClient".
        customer = requireArguments().getSerializable("selectedClient") as CustomerClient

        // The order matters: initInformation needs customer set first, and all three calls use
        // requireView, which is valid only from this callback on.
        initInformation()
        initClickListeners()
        checkHistoryEnabled()
    }

    override fun onResume() {
        super.onResume()
    }

    override fun onDetach() {
        super.onDetach()
        // Dropping the host reference on detach means a later onItemClick skips notification
        // through the safe call.
        onCustomerEdittedListener = null
    }

    fun setListener(listener: OnCustomerEdittedListener) {
        onCustomerEdittedListener = listener
    }

    /**
     * Runs on view creation and again after each edit, so every optional row sets its visibility
     * both ways: a re-run can reveal a row that was hidden or hide one that was shown.
     */
    private fun initInformation() {
        customer?.let { client ->
            requireView().findViewById<TextView>(R.id.clientInfoDebtorNr).text = client.debtorno

            // Two lines: street and house number, then zip and city.
            requireView().findViewById<TextView>(R.id.clientInfoAddress).text =
                client.street + " " + client.streetno + "\n" + client.zip + " " + client.city

            when {
                // A row is shown only when its value is neither null nor empty; otherwise it is
                // GONE and takes no space. The same rule is repeated for mail, the workorder
                // recipient, the contact person and mobile.
                client.phone != null && client.phone != "" -> requireView().findViewById<TextView>(R.id.clientInfoPhone).apply { visibility = View.VISIBLE }.text =
                    client.phone
                else -> requireView().findViewById<TextView>(R.id.clientInfoPhone).visibility =
                    View.GONE
            }

            when {
                client.email != null && client.email != "" -> requireView().findViewById<TextView>(R.id.clientInfoMail).apply { visibility = View.VISIBLE }.text =
                    client.email
                else -> requireView().findViewById<TextView>(R.id.clientInfoMail).visibility =
                    View.GONE
            }

            when {
                client.werkbonmailto != null && client.werkbonmailto != "" -> requireView().findViewById<TextView>(R.id.clientInfoWorkorderSendTo).apply { visibility = View.VISIBLE }.text =
                    client.werkbonmailto
                else -> requireView().findViewById<TextView>(R.id.clientInfoWorkorderSendTo).visibility =
                    View.GONE
            }

            when {
                client.contact != null && client.contact != "" -> requireView().findViewById<TextView>(R.id.clientInfoContactPerson).apply { visibility = View.VISIBLE }.text =
                    client.contact
                else -> requireView().findViewById<TextView>(R.id.clientInfoContactPerson).visibility =
                    View.GONE
            }

            // Extra, kvkNumber and vatNumber are written unconditionally, with no hiding.
            requireView().findViewById<TextView>(R.id.clientInfoExtra).text = client.extra

            when {
                client.mobile != null && client.mobile != "" -> requireView().findViewById<TextView>(R.id.clientInfoMobilePhone).apply { visibility = View.VISIBLE }.text =
                    client.mobile
                else -> requireView().findViewById<TextView>(R.id.clientInfoMobilePhone).visibility =
                    View.GONE
            }

            if (client.accountmanager != null && client.accountmanager != "") {
                // accountmanager holds a key that Helper.getEmployee resolves; the name "firstname
                // lastname" is written only when an employee is found, otherwise the view keeps
                // its existing text.
                Helper.getEmployee(this.context, client.accountmanager)
                    ?.let { employee ->
                        requireView().findViewById<TextView>(R.id.clientInfoAccountManager).text =
                            employee.firstname + " " + employee.lastname
                    }

            }

            requireView().findViewById<TextView>(R.id.clientInfoKvKNumber).text = client.kvkNumber
            requireView().findViewById<TextView>(R.id.clientInfoVatNumber).text = client.vatNumber
        }


    }

    /**
     * Passes the customer under "selectedCustomer", a different key from the one this fragment
     * reads, and registers this fragment so the dialog's save reaches onItemClick.
     */
    private fun editClientInfo() {
        val dialog = ClientInfoEditDialog()
        dialog.setListener(this)

        val args: Bundle = Bundle()
        customer?.let { client ->
            args.putSerializable("selectedCustomer", client)
        }

        dialog.arguments = args
        dialog.show(childFragmentManager, "EditClientInfoDialog")
        dialog.dialog?.setOnDismissListener(DialogInterface.OnDismissListener { dialog ->
            Toast.makeText(context, "HOIOI", Toast.LENGTH_LONG).show()
        })
    }

    private fun initClickListeners() {
        /* HISTORY BUTTON LISTENER */
        requireView().findViewById<LinearLayout>(R.id.clientInfoHistoryBtn)
            .setSafeOnClickListener(block = {
                showHistory()
            })

        /* ADDRESS TEXTVIEW LISTENER */
        requireView().findViewById<TextView>(R.id.clientInfoAddress)
            .setSafeOnClickListener(block = {
                onAddressClicked()
            })

        /* PHONE TEXTVIEW LISTENER */
        requireView().findViewById<TextView>(R.id.clientInfoPhone).setSafeOnClickListener(block = {
            if (isTelephonyEnabled()) {
                // ACTION_DIAL only opens the dialer with the number filled in; the user still
                // places the call. Nothing happens unless the SIM is ready.
                val dialIntent =
                    Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + customer?.phone))
                startActivity(dialIntent)
            }
            return@setSafeOnClickListener
        })

        /* PHONE MOBILE TEXTVIEW LISTENER */
        requireView().findViewById<TextView>(R.id.clientInfoMobilePhone)
            .setSafeOnClickListener(block = {
                if (isTelephonyEnabled()) {
                    val dialIntent =
                        Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + customer?.mobile))
                    startActivity(dialIntent)
                }
                return@setSafeOnClickListener
            })

        /* MAIL TEXTVIEW LISTENER */
        requireView().findViewById<TextView>(R.id.clientInfoMail).setSafeOnClickListener(block = {
            val showEmailIntent = Intent(
                Intent.ACTION_SENDTO,
                Uri.parse("mailto:" + customer?.email)
            )
            try {
                // When no app can handle mailto, the exception is swallowed and the tap does
                // nothing.
                startActivity(showEmailIntent)
            } catch (e: ActivityNotFoundException) {
            }
            return@setSafeOnClickListener
        })

        /* EDIT FLOATING BUTTON LISTENER */
        when {
            (Helper.getTabletSetting(
                context,
                "DISABLE_EDIT_CLIENT_DATA"
            ) != null && Helper.getTabletSetting(
                context,
                "DISABLE_EDIT_CLIENT_DATA"
            ) == "1") -> {
                // Only the exact value "1" disables editing: the button is hidden and its handler
                // replaced with an empty one. Null or any other value shows it with the edit
                // handler.
                requireView().findViewById<FloatingActionButton>(R.id.editClientFloatingBtn).hide()

                requireView().findViewById<FloatingActionButton>(R.id.editClientFloatingBtn)
                    .setSafeOnClickListener(block = {

                    })

            }
            else -> {
                requireView().findViewById<FloatingActionButton>(R.id.editClientFloatingBtn).show()

                requireView().findViewById<FloatingActionButton>(R.id.editClientFloatingBtn)
                    .setSafeOnClickListener(block = {
                        editClientInfo()
                    })
            }
        }

        /* EXTRA COLLAPSABLE */
        requireView().findViewById<TextView>(R.id.otherCollapse).setSafeOnClickListener(block = {
            if (requireView().findViewById<LinearLayout>(R.id.otherSection).visibility == View.GONE) {
                // Visibility is the toggle state: GONE means collapsed, so the tap expands and the
                // label switches to the hide text; any other state collapses.
                expand(requireView().findViewById<LinearLayout>(R.id.otherSection))
                requireView().findViewById<TextView>(R.id.otherCollapse)
                    .setText(getString(R.string.collapse_hide))
            } else {
                collapse(requireView().findViewById<LinearLayout>(R.id.otherSection))
                requireView().findViewById<TextView>(R.id.otherCollapse)
                    .setText(getString(R.string.collapse_show))
            }
        })

    }

    /**
     * Same rule as the edit button: only a setting of exactly "1" hides the history button.
     */
    private fun checkHistoryEnabled() {
        if (Helper.getTabletSetting(
                context,
                "DISABLE_HISTORY"
            ) != null && Helper.getTabletSetting(
                context,
                "DISABLE_HISTORY"
            ) == "1"
        ) {
            requireView().findViewById<LinearLayout>(R.id.clientInfoHistoryBtn).visibility =
                View.GONE
        } else {
            requireView().findViewById<LinearLayout>(R.id.clientInfoHistoryBtn).visibility =
                View.VISIBLE
        }
    }

    /**
     * Measures the view at its parent's exact width with unbounded height to learn its natural
     * height, then grows it from 1px to that height. Example: targetHeight 300px on a density of
     * 2.0 gives a 150 ms animation.
     */
    fun expand(v: View) {
        v.measure(
            View.MeasureSpec.makeMeasureSpec((v.parent as View).width, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
        )
        val targetHeight = v.measuredHeight

        v.layoutParams.height = 1
        v.visibility = View.VISIBLE

        val a: Animation = object : Animation() {
            override fun applyTransformation(interpolatedTime: Float, t: Transformation?) {
                // Midway, interpolatedTime 0.5 with targetHeight 300 gives 150px; at the end the
                // height becomes WRAP_CONTENT so later content changes still resize the section.
                v.layoutParams.height =
                    if (interpolatedTime == 1f) RelativeLayout.LayoutParams.WRAP_CONTENT else (targetHeight * interpolatedTime).toInt()
                v.requestLayout()
            }

            // Returning true tells the animation framework this animation changes the view's
            // bounds, not just its drawing.
            override fun willChangeBounds(): Boolean {
                return true
            }
        }

        // 1dp/ms
        a.duration = (targetHeight / v.context.resources.displayMetrics.density).toLong()
        v.startAnimation(a)
    }

    fun collapse(v: View) {
        // Starts from the current measured height, so the view must already be laid out.
        val initialHeight = v.measuredHeight

        val a: Animation = object : Animation() {
            override fun applyTransformation(interpolatedTime: Float, t: Transformation?) {
                if (interpolatedTime == 1f) {
                    // At the end the view is made GONE instead of being left at height 0; expand
                    // sets a fresh height before showing it again.
                    v.visibility = View.GONE
                } else {
                    // Example: initialHeight 200 at interpolatedTime 0.25 gives 200 - 50 = 150px.
                    v.layoutParams.height =
                        initialHeight - (initialHeight * interpolatedTime).toInt()
                    v.requestLayout()
                }
            }

            override fun willChangeBounds(): Boolean {
                return true
            }
        }

        // 1dp/ms
        a.duration = (initialHeight / v.context.resources.displayMetrics.density).toLong()
        v.startAnimation(a)
    }

    /**
     * Hands the same customer to the history dialog under "selectedCustomer"; the returned true is
     * constant.
     */
    private fun showHistory(): Boolean {
        val dialog = ClientHistoryDialog()

        val args: Bundle = Bundle()
        customer?.let { client ->
            args.putSerializable("selectedCustomer", client)
        }

        dialog.arguments = args
        dialog.show(childFragmentManager, "ShowClientHistoryDialog")
        return true
    }

    private fun refreshClientData() {
        // Reloads by debtor number so saved edits show; if the lookup yields null,
        // initInformation's null check leaves the views as they are.
        customer = DatabaseHelper.getCustomerClient(context, customer?.debtorno)

        initInformation()

        // The title is updated only when the host is MainActivity.
        if (activity is MainActivity) {
            (activity as MainActivity).setActionBarTitle(customer?.name)
        }
    }

    private fun isTelephonyEnabled(): Boolean {
        val tm = context?.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
        // Only a ready SIM counts; with no SIM or a locked one the phone taps do nothing.
        return tm.simState == TelephonyManager.SIM_STATE_READY
    }

    private fun onAddressClicked() {
        customer?.let { client ->
            var address: String
            if (client?.streetno != "" && client?.streetno != null) {
                // Avoids repeating the number when the street text already ends with it
                // (case-sensitive). Example: street "Lane 4", streetno "4" gives "Lane 4, 1000
                // City".
                if (client.street.endsWith(client.streetno, false)) {
                    address = client.street + ", " + client.zip + " " + client.city
                } else {
                    address =
                        client.street + " " + client.streetno + ", " + client.zip + " " + client.city
                }
            } else {
                address = client.street + ", " + client.zip + " " + client.city
            }

            when {
                (client.latitude.isNotEmpty() && client.longitude.isNotEmpty() && address != "") -> {
                    // When both coordinates are present, the user chooses between coordinates and
                    // address instead of the map opening directly.
                    showNavigateToDialog(address)
                    return
                }
            }

            val intent = Intent(Intent.ACTION_VIEW)

            // Builds a geo query with '+' between parts for a maps app. A missing streetno is left
            // out of the query.
            intent.data = if (client.streetno == null || client.street.endsWith(client.streetno as CharSequence, false)) {
                // Example: street "Lane 4", zip "1000", city "City" gives the query "Lane
                // 4+1000+City".
                Uri.parse("geo:0,0?q=" + client.street + "+" + client.zip + "+" + client.city)
            } else {
                Uri.parse(
                    "geo:0,0?q=" + client.street + "+" + client.streetno + "+" + client.zip + "+" + client.city
                )
            }
            startActivity(intent)
        }
    }

    private fun showNavigateToDialog(straat: String): Boolean? {
        customer?.let { client ->
            if (context != null) {
                val builder: AlertDialog.Builder
                // Positive opens a map at the customer's coordinates as "geo:0,0?q=lat,long";
                // negative builds the same address query as onAddressClicked.
                builder = AlertDialog.Builder(context!!)

                builder.setTitle(getString(R.string.navigate_to))
                    .setMessage(getString(R.string.navigate_choose_option_description))
                    .setCancelable(true)
                    .setPositiveButton(getString(R.string.to_geolocation), { dialogInterface, i ->
                        val intent = Intent(Intent.ACTION_VIEW)
                        intent.data = Uri.parse(
                            "geo:0,0?q=" + client?.latitude + "," + client.longitude
                        )
                        startActivity(intent)
                    })
                    .setNegativeButton(getString(R.string.to_address), { dialogInterface, i ->
                        val intent = Intent(Intent.ACTION_VIEW)
                        intent.data =
                            if (client.streetno == null || client.street.endsWith(client.streetno as CharSequence, false)) {
                                Uri.parse(
                                    "geo:0,0?q=" + client.street + "+" + client.zip + "+" + client.city
                                )
                            } else {
                                Uri.parse(
                                    "geo:0,0?q=" + client.street + "+" + client.streetno + "+" + client.zip + "+" + client.city
                                )
                            }
                        startActivity(intent)
                    })

                val alert = builder.create()

                // Button colours are set in the show listener because AlertDialog creates its
                // buttons only when shown; getButton before that returns null.
                alert.setOnShowListener {
                    alert.getButton(AlertDialog.BUTTON_NEGATIVE)
                        .setTextColor(ContextCompat.getColor(context!!, R.color.outsmart_secondary))
                    alert.getButton(AlertDialog.BUTTON_POSITIVE)
                        .setTextColor(ContextCompat.getColor(context!!, R.color.outsmart_secondary))
                }
                alert.show()
            }
        }
        return true
    }

    /**
     * Called by the edit dialog after a save; the item argument is not used. The refresh comes
     * first, so the host is notified only after this fragment shows the reloaded data.
     */
    override fun onItemClick(item: String?) {
        refreshClientData()
        onCustomerEdittedListener?.onCustomerEditted()
    }

    /**
     * Implemented by the host and registered through setListener to learn that this customer was
     * changed.
     */
    interface OnCustomerEdittedListener {
        fun onCustomerEditted()
    }

}
