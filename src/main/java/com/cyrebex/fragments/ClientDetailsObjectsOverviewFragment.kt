/*
 * Shows one work-order object's image, description and supplier, and links from it to detail
 * screens for that object. onCreate reads the object, its client and a flag from the fragment
 * arguments. onViewCreated fills the views and wires each row to put a sub-screen into
 * clientObjectsRootContainer, giving every sub-screen the same object, client and flag. onResume
 * reloads the object from DatabaseHelper by its code and redraws it, so changes saved on a
 * sub-screen appear when the user returns here.
 */
package com.cyrebex.fragments

import android.app.Activity
import android.content.DialogInterface
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment

import com.squareup.picasso.Picasso
import com.cyrebex.R
import com.cyrebex.activities.MultiPaneActivity
import com.cyrebex.custom.FullScreenImage
import com.cyrebex.data.DatabaseHelper
import com.cyrebex.extensions.setSafeOnClickListener
import com.cyrebex.objects.CustomerClient
import com.cyrebex.objects.WorkorderObject

import java.text.DateFormat
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.concurrent.TimeUnit

import org.jetbrains.anko.alert
import org.jetbrains.anko.textColor

class ClientDetailsObjectsOverviewFragment : Fragment(), MultiPaneActivity.OnBackPressedListener {

    var isMultiPane = false

    /**
     * Set from the arguments in onCreate and replaced in onResume by a fresh database copy; every
     * view and sub-screen reads it, and a null value leaves the views unfilled.
     */
    var selectedItem: WorkorderObject? = null
    var selectedClient: CustomerClient? = null

    var isFlow: Boolean = false
    var negativeAllowed: Boolean = false

    var originalDateFormat: SimpleDateFormat = SimpleDateFormat("dd-MM-yyyy")
    var switchChanged = false
    var inspectionRange: String = ""

    override fun onCreate(
        savedInstanceState: Bundle?
    ) {
        super.onCreate(savedInstanceState)

        // Needed for onCreateOptionsMenu to be called, where the menu is then emptied.
        setHasOptionsMenu(true)
        if (arguments != null) {
            requireArguments().getSerializable("selectedItem")?.let {
                selectedItem = it as WorkorderObject
            }

            requireArguments().getSerializable("selectedClient")?.let {
                selectedClient = it as CustomerClient
            }

            // Read after "selectedItem", so when both keys are present the updated object wins.
            requireArguments().getSerializable("updatedSelectedItem")?.let {
                selectedItem = it as WorkorderObject
            }

            // getBoolean gives false when the key is absent, so the flag is only on when a caller
            // set it.
            negativeAllowed = requireArguments().getBoolean("negative")
        }

    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        // Inflate the layout for this fragment
        return inflater.inflate(
            R.layout.fragment_client_object_details,
            container,
            false
        )
    }

    override fun onViewCreated(
        view: View,
        savedInstanceState: Bundle?
    ) {
        super.onViewCreated(view, savedInstanceState)

        initClickListener()
        // Needs the inflated view because it looks up widgets with requireView, so it cannot run
        // from onCreate.
        initObjDetail()

        // Built once, after the arguments are read. Every row below hands this same Bundle to its
        // sub-screen, so the sub-screens all see the same object, client and flag.
        val args = Bundle()

        args.putSerializable("selectedItem", selectedItem)
        args.putSerializable("selectedClient", selectedClient)
        args.putBoolean("negative", negativeAllowed)

        requireView().findViewById<LinearLayout>(R.id.checkObjectDetails).setSafeOnClickListener {
            val myFragment = ClientInfoObjectDetailsInfo()
            myFragment.arguments = args

            // Replacing the shared container and adding to the back stack means the back key pops
            // the sub-screen and brings this overview back, which then runs onResume again.
            activity!!.supportFragmentManager
                .beginTransaction()
                .setCustomAnimations(
                    R.anim.enter_from_right,
                    R.anim.exit_to_left
                )
                .replace(
                    R.id.clientObjectsRootContainer,
                    myFragment,
                    "findThisFragment"
                )
                .addToBackStack(null).commit()
        }

        requireView().findViewById<LinearLayout>(R.id.subObjects).setSafeOnClickListener {
            val myFragment = ClientObjectDetailsSubObjects()
            myFragment.arguments = args

            activity!!.supportFragmentManager
                .beginTransaction()
                .setCustomAnimations(
                    R.anim.enter_from_right,
                    R.anim.exit_to_left
                )
                .replace(
                    R.id.clientObjectsRootContainer,
                    myFragment,
                    "findThisFragment"
                )
                .addToBackStack(null).commit()
        }

        requireView().findViewById<LinearLayout>(R.id.objectHistory).setSafeOnClickListener {
            val myFragment = ObjectDetailsHistory()
            myFragment.arguments = args

            activity!!.supportFragmentManager
                .beginTransaction()
                .setCustomAnimations(
                    R.anim.enter_from_right,
                    R.anim.exit_to_left
                )
                .replace(
                    R.id.clientObjectsRootContainer,
                    myFragment,
                    "findThisFragment"
                )
                .addToBackStack(null).commit()
        }

        requireView().findViewById<LinearLayout>(R.id.objectParts).setSafeOnClickListener {
            val myFragment = ClientObjectDetailsParts()
            myFragment.arguments = args

            activity!!.supportFragmentManager
                .beginTransaction()
                .setCustomAnimations(
                    R.anim.enter_from_right,
                    R.anim.exit_to_left
                )
                .replace(
                    R.id.clientObjectsRootContainer,
                    myFragment,
                    "findThisFragment"
                )
                .addToBackStack(null).commit()
        }

        requireView().findViewById<LinearLayout>(R.id.objectNotes).setSafeOnClickListener {
            val myFragment = ClientObjectDetailsNotes()
            myFragment.arguments = args

            activity!!.supportFragmentManager
                .beginTransaction()
                .setCustomAnimations(
                    R.anim.enter_from_right,
                    R.anim.exit_to_left
                )
                .replace(
                    R.id.clientObjectsRootContainer,
                    myFragment,
                    "findThisFragment"
                )
                .addToBackStack(null).commit()
        }

        requireView().findViewById<LinearLayout>(R.id.objectDocuments).setSafeOnClickListener {
            val myFragment = ClientObjectDetailsDocuments()
            myFragment.arguments = args

            activity!!.supportFragmentManager
                .beginTransaction()
                .setCustomAnimations(
                    R.anim.enter_from_right,
                    R.anim.exit_to_left
                )
                .replace(
                    R.id.clientObjectsRootContainer,
                    myFragment,
                    "findThisFragment"
                )
                .addToBackStack(null).commit()
        }

        requireView().findViewById<LinearLayout>(R.id.deleteObjectContainer).setSafeOnClickListener {
            if (selectedItem != null) {
                val builder = AlertDialog.Builder(activity as Activity)
                builder.setTitle(getString(R.string.cyrebex_delete_object))
                builder.setMessage(getString(R.string.cyrebex_delete_object_are_you_sure))
                    .setCancelable(false)
                    .setPositiveButton(getString(R.string.cyrebex_delete)) { di, _ ->
                        Toast.makeText(context, "TODO DELETE", Toast.LENGTH_LONG)
                            .show()

                        di.dismiss()
                    }
                    .setNegativeButton(getString(R.string.cyrebex_cancel)) { di, _ ->

                        di.dismiss()
                    }
                val alert = builder.create()
                alert.show()
            }
        }

        // True only when the host activity is a MultiPaneActivity; it is checked after the view
        // exists because activity can be null before attach.
        isMultiPane = activity is MultiPaneActivity

        // This second listener on the same view replaces the one registered above, so a tap on the
        // delete row opens the dialog from deleteObject, not the builder dialog.
        requireView().findViewById<LinearLayout>(R.id.deleteObjectContainer).setSafeOnClickListener {
            deleteObject()

        }
    }

    override fun onCreateOptionsMenu(
        menu: Menu,
        inflater: MenuInflater
    ) {
        super.onCreateOptionsMenu(menu, inflater)

        // Removes any entries the host or earlier fragments put into the menu, so this screen
        // shows an empty options menu.
        menu.clear()

    }

    /**
     * Wires the back button and a tap on the image. The image lookup happens inside the listener,
     * so the current objImage is used even after onResume reloads the object.
     */
    private fun initClickListener() {
        val back = requireView().findViewById<Button>(R.id.clientObjectOverviewBack)
        back.setSafeOnClickListener {
            goBackToOverview()
        }

        requireView().findViewById<ImageView>(R.id.objectImageBlock).setOnClickListener {
            FullScreenImage(
                this.context, requireView().findViewById(R.id.objectImageBlock),
                selectedItem?.objImage
            ).onClick(
                requireView().findViewById(R.id.objectImageBlock)
            )
        }
    }

    override fun onResume() {
        super.onResume()

        val item = selectedItem
        // An empty code cannot be looked up. In that case the object passed in the arguments stays
        // as it is.
        if (item != null && item.objCode != "") {
            selectedItem = DatabaseHelper.getObjectByCode(item.objCode, this.context)

            // On first display this runs a second time after onViewCreated, now with the reloaded
            // object.
            initObjDetail()
        }
    }

    override fun onStop() {
        super.onStop()
    }

    private fun initObjDetail() {
        selectedItem?.let { item ->
            val objectImage = item.objImage

            if (objectImage != null) {
                if (objectImage.startsWith("http")) {
                    Picasso.get().load(objectImage)
                        .fit().centerInside()
                        .into(requireView().findViewById<ImageView>(R.id.objectImageBlock))
                } else {
                    Picasso.get()
                        .load("file://$objectImage")
                        .fit().centerInside()
                        .into(requireView().findViewById<ImageView>(R.id.objectImageBlock))
                }
            }

            requireView().findViewById<TextView>(R.id.objectDescription).text =
                item.objDescription

            // Written only when both supplier and its name are non-null; otherwise the view keeps
            // its layout text.
            item.supplier?.supName?.let {
                requireView().findViewById<TextView>(R.id.objectSupplier).text = it
            }
        }
    }

    /**
     * Delete object from list
     */
    private fun deleteObject() {

        (requireActivity().alert(
            getString(R.string.cyrebex_delete_object_are_you_sure),
            getString(R.string.cyrebex_delete_object)
        ) {
            // Confirming shows a toast and then calls the activity's back handling, which leaves
            // this screen.
            positiveButton(android.R.string.yes) {
                Toast.makeText(
                    context,
                    "TO DO DELETE",
                    Toast.LENGTH_LONG
                ).show()

                activity?.onBackPressed()
            }

            negativeButton(android.R.string.no) {
                it.dismiss()
            }
        }.show() as android.app.AlertDialog).apply {

            // Button colours can only be set after show(), because getButton returns null until
            // the dialog has been shown; the safe calls cover that case.
            getButton(DialogInterface.BUTTON_POSITIVE)?.textColor =
                ContextCompat.getColor(context, R.color.outsmart_secondary)
            getButton(DialogInterface.BUTTON_NEGATIVE)?.textColor = Color.BLACK

        }
    }

    /**
     * Uses the absolute difference, so argument order does not matter. toDays truncates, e.g. 36
     * hours apart gives 1 and 23 hours gives 0.
     */
    private fun daysBetween(startDate: Calendar, endDate: Calendar): Long {
        val end = endDate.timeInMillis
        val start = startDate.timeInMillis
        return TimeUnit.MILLISECONDS.toDays(Math.abs(end - start))
    }

    /**
     * Function to transform date format
     *
     * @param outDate date in yyyy-mm-dd format
     * @return The same date in dd-mm-yyy format
     */
    @Throws(ParseException::class)
    private fun reformatDateToRead(outDate: String): String {
        var date = outDate
        if (date != "") {
            // Converts only strings whose first four characters form an integer. "2023-05-07"
            // parses and becomes "07-05-2023", because the three-letter year pattern still prints
            // the full year. A string such as "07-05-2023" fails the check ("07-0" is not an
            // integer) and is returned unchanged.
            if (date.substring(0, 4).intOrNull() != null) {
                val outputFormat: DateFormat = SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH)
                val newFormat: DateFormat = SimpleDateFormat("dd-MM-yyy")

                val dateDetectCase = outputFormat.parse(date)
                date = newFormat.format(dateDetectCase!!.time)
            }
        } else {
            date = ""
        }

        return date
    }

    /**
     * A member extension, so it is visible only inside this class; it returns null for text that
     * is not a whole number.
     */
    fun String.intOrNull() = this.toIntOrNull()

    /**
     * Replaces the container without adding to the back stack, so the list fragment takes this
     * screen's place rather than sitting on top of it. The animations are mirrored to look like
     * moving back. It receives this fragment's own arguments bundle.
     */
    private fun goBackToOverview() {
        val myFragment: ClientDetailsObjectsListFragment =
            ClientDetailsObjectsListFragment()
        myFragment.arguments = arguments

        activity!!.supportFragmentManager
            .beginTransaction()
            .setCustomAnimations(
                R.anim.enter_from_left,
                R.anim.exit_to_right
            )
            .replace(
                R.id.clientObjectsRootContainer,
                myFragment, "findThisFragment"
            )
            .commit()
    }

    /**
     * Returns false in every case and does nothing else here.
     */
    override fun onBackPressed(): Boolean {
        return false
    }
}
