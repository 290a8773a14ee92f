/*
 * Shows one equipment item (a WorkorderObject) read-only and lets the user remove it from
 * MainActivity.edit.workResources. The item arrives through the "selectedItem" argument in
 * onCreate or is assigned directly. onViewCreated wires the back button and the workflow next
 * button, then copies every property into its TextView and reveals only the free-field rows that
 * hold text. It binds the delete row last, and only when MainActivity.edit exists. When the view
 * is destroyed the workflow activities take back their next button, and onStop tells the
 * DataChangeListener so the list underneath can redraw.
 */
package com.cyrebex.fragments

import android.content.DialogInterface
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.View.GONE
import android.view.View.VISIBLE
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.squareup.picasso.Picasso
import com.cyrebex.R
import com.cyrebex.activities.MainActivity
import com.cyrebex.activities.MultiPaneActivity
import com.cyrebex.activities.WorkflowDetailActivity
import com.cyrebex.custom.KeyboardUtils
import com.cyrebex.data.Helper
import com.cyrebex.extensions.setSafeOnClickListener
import com.cyrebex.objects.WorkorderObject
import com.cyrebex.workflow.MultiPaneWorkflowActivity
import org.jetbrains.anko.alert
import org.jetbrains.anko.noButton
import org.jetbrains.anko.yesButton

/**
 * The constructor takes no parameters, as Fragment recreation requires, so data must come in
 * through arguments, the selectedItem property or the listener setter.
 */
class MaterieelDetailsOverview() : Fragment(),
    MultiPaneActivity.OnBackPressedListener {
    /**
     * Item that is displayed and deleted. onCreate overwrites it only when the argument holds a
     * non-null item, so a value assigned by the host before onCreate survives a missing argument.
     * When it stays null, no field is filled and the layout keeps its default texts.
     */
    var selectedItem: WorkorderObject? = null
    /**
     * True when the host is MultiPaneWorkflowActivity or WorkflowDetailActivity, the same two
     * hosts whose next button initClickListener takes over; it is set once in onCreate.
     */
    var isFlow = false
    /**
     * Public and set in onViewCreated, after the edit check, so it holds its real value only once
     * the view is created and the activity was not finished.
     */
    var isMultiPane = false
    /**
     * Stays null unless the host calls setDataChangeListener, in which case onStop notifies
     * nobody.
     */
    private var dataChangeListener: DataChangeListener? = null

    /**
     * A later call replaces the earlier listener, since only one is kept.
     */
    fun setDataChangeListener(listener: DataChangeListener) { dataChangeListener = listener }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Arguments are kept across recreation, so reading them here restores the item after a
        // configuration change. A stored value of another type makes the cast throw.
        arguments?.let {
            val item = it.getSerializable("selectedItem") as WorkorderObject?
            if (item != null) selectedItem = item
        }
        // activity is already set here because a fragment is attached before onCreate runs.
        isFlow =
            (activity is MultiPaneWorkflowActivity) || (activity is WorkflowDetailActivity)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // attachToRoot is false because the FragmentManager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_materieel_details, container, false)
    }

    /**
     * All view lookups live here and not in onCreate, because requireView() throws until
     * onCreateView has returned a view.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Runs before the item check, so the back and next buttons work even when no item was
        // passed.
        initClickListener()
        // apply makes selectedItem the receiver, so objImage, objDescription and the rest below
        // are its properties; the whole block is skipped when the item is null.
        selectedItem?.apply {
            // Picasso loads the image in the background. A null or empty URL hides the ImageView
            // instead of leaving an empty frame.
            if (!objImage.isNullOrEmpty())
                Picasso.get().load(objImage).into(requireView().findViewById<ImageView>(R.id.materieelImage))
            else
                requireView().findViewById<ImageView>(R.id.materieelImage).visibility = GONE
            // Plain properties are assigned unconditionally, so a null value just leaves the
            // TextView empty while its row stays visible.
            requireView().findViewById<TextView>(R.id.materieelDetailTitle).text = objDescription
            requireView().findViewById<TextView>(R.id.materieelDetailCode).text = objCode
            requireView().findViewById<TextView>(R.id.materieelDetailType).text = materieelCategory
            requireView().findViewById<TextView>(R.id.materieelDetailSerialNumber).text =
                objSerialnumber
            requireView().findViewById<TextView>(R.id.materieelDetailBrand).text = objBrand
            requireView().findViewById<TextView>(R.id.materieelDetailModel).text = objModel
            requireView().findViewById<TextView>(R.id.materieelDetailCreated).text =
                objCreated
            requireView().findViewById<TextView>(R.id.materieelDetailModified).text =
                objModified
            requireView().findViewById<TextView>(R.id.materieelDetailInstallation).text =
                objDateInstallation
            requireView().findViewById<TextView>(R.id.materieelDetailInspection).text =
                objDateLastInspection
            requireView().findViewById<TextView>(R.id.materieelDetailWarranty).text =
                objDateWarrantyExpires
            requireView().findViewById<TextView>(R.id.materieelDetailFloor).text =
                objFloorLevel
            requireView().findViewById<TextView>(R.id.materieelDetailLocation).text =
                objLocation
            requireView().findViewById<TextView>(R.id.materieelDetailPrice).text =
                objPrice

            // Free fields are only shown when filled; their titles come from the configured custom fields
            if (objFreefield1 != null && objFreefield1 != "") {
                // Every free-field block repeats the same steps: set the value, show its container
                // (and, in most blocks, a divider lineFF with the same number), then replace the
                // title only when Helper.getCustomField returns one. Otherwise the layout's
                // default title stays.
                requireView().findViewById<TextView>(R.id.materieelDetailFreeField1).text =
                    objFreefield1
                requireView().findViewById<LinearLayout>(R.id.materieelDetailFreeField1Container).visibility =
                    VISIBLE
                // The lookup key is passed exactly as written. The blocks do not all write it in
                // one form (underscored here, camel case from the fourth field on, underscored
                // again for 11 to 13), so a changed key must match the form the configured custom
                // fields use.
                val fieldTitle = Helper.getCustomField(activity, "obj_freefield_1")
                if (fieldTitle != null)
                    requireView().findViewById<TextView>(R.id.materieelDetailFreeField1Title).text =
                        fieldTitle
            }
            // Null and the empty string both count as unfilled. For those values the row keeps
            // whatever visibility the layout gives it.
            if (objFreefield2 != null && objFreefield2 != "") {
                requireView().findViewById<TextView>(R.id.materieelDetailFreeField2).text =
                    objFreefield2
                requireView().findViewById<LinearLayout>(R.id.materieelDetailFreeField2Container).visibility =
                    VISIBLE
                // The divider is shown together with the row from the second field on. The first
                // and eleventh blocks show only their container.
                requireView().findViewById<View>(R.id.lineFF2).visibility = VISIBLE

                val fieldTitle = Helper.getCustomField(activity, "obj_freefield_2")
                if (fieldTitle != null)
                    requireView().findViewById<TextView>(R.id.materieelDetailFreeField2Title).text =
                        fieldTitle
            }
            if (objFreefield3 != null && objFreefield3 != "") {
                requireView().findViewById<TextView>(R.id.materieelDetailFreeField3).text =
                    objFreefield3
                requireView().findViewById<LinearLayout>(R.id.materieelDetailFreeField3Container).visibility =
                    VISIBLE
                requireView().findViewById<View>(R.id.lineFF3).visibility = VISIBLE

                val fieldTitle = Helper.getCustomField(activity, "obj_freefield_3")
                if (fieldTitle != null)
                    requireView().findViewById<TextView>(R.id.materieelDetailFreeField3Title).text =
                        fieldTitle
            }
            if (objFreefield4 != null && objFreefield4 != "") {
                requireView().findViewById<TextView>(R.id.materieelDetailFreeField4).text =
                    objFreefield4
                requireView().findViewById<LinearLayout>(R.id.materieelDetailFreeField4Container).visibility =
                    VISIBLE
                requireView().findViewById<View>(R.id.lineFF4).visibility = VISIBLE

                // From here on the key is in camel case; keep whatever form each block uses unless
                // the configured fields are renamed too.
                val fieldTitle = Helper.getCustomField(activity, "objFreefield4")
                if (fieldTitle != null)
                    requireView().findViewById<TextView>(R.id.materieelDetailFreeField4Title).text =
                        fieldTitle
            }
            if (objFreefield5 != null && objFreefield5 != "") {
                requireView().findViewById<TextView>(R.id.materieelDetailFreeField5).text =
                    objFreefield5
                requireView().findViewById<LinearLayout>(R.id.materieelDetailFreeField5Container).visibility =
                    VISIBLE
                requireView().findViewById<View>(R.id.lineFF5).visibility = VISIBLE

                val fieldTitle = Helper.getCustomField(activity, "objFreefield5")
                if (fieldTitle != null)
                    requireView().findViewById<TextView>(R.id.materieelDetailFreeField5Title).text =
                        fieldTitle
            }
            if (objFreefield6 != null && objFreefield6 != "") {
                requireView().findViewById<TextView>(R.id.materieelDetailFreeField6).text =
                    objFreefield6
                requireView().findViewById<LinearLayout>(R.id.materieelDetailFreeField6Container).visibility =
                    VISIBLE
                requireView().findViewById<View>(R.id.lineFF6).visibility = VISIBLE

                val fieldTitle = Helper.getCustomField(activity, "objFreefield6")
                if (fieldTitle != null)
                    requireView().findViewById<TextView>(R.id.materieelDetailFreeField6Title).text =
                        fieldTitle
            }
            if (objFreefield7 != null && objFreefield7 != "") {
                requireView().findViewById<TextView>(R.id.materieelDetailFreeField7).text =
                    objFreefield7
                requireView().findViewById<LinearLayout>(R.id.materieelDetailFreeField7Container).visibility =
                    VISIBLE
                requireView().findViewById<View>(R.id.lineFF7).visibility = VISIBLE

                val fieldTitle = Helper.getCustomField(activity, "objFreefield7")
                if (fieldTitle != null)
                    requireView().findViewById<TextView>(R.id.materieelDetailFreeField7Title).text =
                        fieldTitle
            }
            if (objFreefield8 != null && objFreefield8 != "") {
                requireView().findViewById<TextView>(R.id.materieelDetailFreeField8).text =
                    objFreefield8
                requireView().findViewById<LinearLayout>(R.id.materieelDetailFreeField8Container).visibility =
                    VISIBLE
                requireView().findViewById<View>(R.id.lineFF8).visibility = VISIBLE

                val fieldTitle = Helper.getCustomField(activity, "objFreefield8")
                if (fieldTitle != null)
                    requireView().findViewById<TextView>(R.id.materieelDetailFreeField8Title).text =
                        fieldTitle
            }
            if (objFreefield9 != null && objFreefield9 != "") {
                requireView().findViewById<TextView>(R.id.materieelDetailFreeField9).text =
                    objFreefield9
                requireView().findViewById<LinearLayout>(R.id.materieelDetailFreeField9Container).visibility =
                    VISIBLE
                requireView().findViewById<View>(R.id.lineFF9).visibility = VISIBLE

                val fieldTitle = Helper.getCustomField(activity, "objFreefield9")
                if (fieldTitle != null)
                    requireView().findViewById<TextView>(R.id.materieelDetailFreeField9Title).text =
                        fieldTitle
            }
            if (objFreefield10 != null && objFreefield10 != "") {
                requireView().findViewById<TextView>(R.id.materieelDetailFreeField10).text =
                    objFreefield10
                requireView().findViewById<LinearLayout>(R.id.materieelDetailFreeField10Container).visibility =
                    VISIBLE
                requireView().findViewById<View>(R.id.lineFF10).visibility = VISIBLE

                val fieldTitle = Helper.getCustomField(activity, "objFreefield10")
                if (fieldTitle != null)
                    requireView().findViewById<TextView>(R.id.materieelDetailFreeField10Title).text =
                        fieldTitle
            }
            // Like the first block, this one sets no divider, only the container and title.
            if (objFreefield11 != null && objFreefield11 != "") {
                requireView().findViewById<TextView>(R.id.materieelDetailFreeField11).text =
                    objFreefield11
                requireView().findViewById<LinearLayout>(R.id.materieelDetailFreeField11Container).visibility =
                    VISIBLE

                // Underscored key again, the same form as blocks 1 to 3 and 12 to 13.
                val fieldTitle = Helper.getCustomField(activity, "obj_freefield_11")
                if (fieldTitle != null)
                    requireView().findViewById<TextView>(R.id.materieelDetailFreeField11Title).text =
                        fieldTitle
            }
            if (objFreefield12 != null && objFreefield12 != "") {
                requireView().findViewById<TextView>(R.id.materieelDetailFreeField12).text =
                    objFreefield12
                requireView().findViewById<LinearLayout>(R.id.materieelDetailFreeField12Container).visibility =
                    VISIBLE
                requireView().findViewById<View>(R.id.lineFF12).visibility = VISIBLE

                val fieldTitle = Helper.getCustomField(activity, "obj_freefield_12")
                if (fieldTitle != null)
                    requireView().findViewById<TextView>(R.id.materieelDetailFreeField12Title).text =
                        fieldTitle
            }
            if (objFreefield13 != null && objFreefield13 != "") {
                requireView().findViewById<TextView>(R.id.materieelDetailFreeField13).text =
                    objFreefield13
                requireView().findViewById<LinearLayout>(R.id.materieelDetailFreeField13Container).visibility =
                    VISIBLE
                requireView().findViewById<View>(R.id.lineFF13).visibility = VISIBLE

                val fieldTitle = Helper.getCustomField(activity, "obj_freefield_13")
                if (fieldTitle != null)
                    requireView().findViewById<TextView>(R.id.materieelDetailFreeField13Title).text =
                        fieldTitle
            }
            if (objFreefield14 != null && objFreefield14 != "") {
                requireView().findViewById<TextView>(R.id.materieelDetailFreeField14).text =
                    objFreefield14
                requireView().findViewById<LinearLayout>(R.id.materieelDetailFreeField14Container).visibility =
                    VISIBLE
                requireView().findViewById<View>(R.id.lineFF14).visibility = VISIBLE

               val fieldTitle = Helper.getCustomField(activity, "objFreefield14")
                if (fieldTitle != null)
                    requireView().findViewById<TextView>(R.id.materieelDetailFreeField14Title).text =
                        fieldTitle
            }
            if (objFreefield15 != null && objFreefield15 != "") {
                requireView().findViewById<TextView>(R.id.materieelDetailFreeField15).text =
                    objFreefield15
                requireView().findViewById<LinearLayout>(R.id.materieelDetailFreeField15Container).visibility =
                    VISIBLE
                requireView().findViewById<View>(R.id.lineFF15).visibility = VISIBLE

                val fieldTitle = Helper.getCustomField(activity, "objFreefield15")
                if (fieldTitle != null)
                    requireView().findViewById<TextView>(R.id.materieelDetailFreeField15Title).text =
                        fieldTitle
            }
            if (objFreefield16 != null && objFreefield16 != "") {
                requireView().findViewById<TextView>(R.id.materieelDetailFreeField16).text =
                    objFreefield16
                requireView().findViewById<LinearLayout>(R.id.materieelDetailFreeField16Container).visibility =
                    VISIBLE
                requireView().findViewById<View>(R.id.lineFF16).visibility = VISIBLE

                val fieldTitle = Helper.getCustomField(activity, "objFreefield16")
                if (fieldTitle != null)
                    requireView().findViewById<TextView>(R.id.materieelDetailFreeField16Title).text =
                        fieldTitle
            }
            if (objFreefield17 != null && objFreefield17 != "") {
                requireView().findViewById<TextView>(R.id.materieelDetailFreeField17).text =
                    objFreefield17
                requireView().findViewById<LinearLayout>(R.id.materieelDetailFreeField17Container).visibility =
                    VISIBLE
                requireView().findViewById<View>(R.id.lineFF17).visibility = VISIBLE

                val fieldTitle = Helper.getCustomField(activity, "objFreefield17")
                if (fieldTitle != null)
                    requireView().findViewById<TextView>(R.id.materieelDetailFreeField17Title).text =
                        fieldTitle
            }
            if (objFreefield18 != null && objFreefield18 != "") {
                requireView().findViewById<TextView>(R.id.materieelDetailFreeField18).text =
                    objFreefield18
                requireView().findViewById<LinearLayout>(R.id.materieelDetailFreeField18Container).visibility =
                    VISIBLE
                requireView().findViewById<View>(R.id.lineFF18).visibility = VISIBLE

                val fieldTitle = Helper.getCustomField(activity, "objFreefield18")
                if (fieldTitle != null)
                    requireView().findViewById<TextView>(R.id.materieelDetailFreeField18Title).text =
                        fieldTitle
            }
            if (objFreefield19 != null && objFreefield19 != "") {
                requireView().findViewById<TextView>(R.id.materieelDetailFreeField19).text =
                    objFreefield19
                requireView().findViewById<LinearLayout>(R.id.materieelDetailFreeField19Container).visibility =
                    VISIBLE
                requireView().findViewById<View>(R.id.lineFF19).visibility = VISIBLE

                val fieldTitle = Helper.getCustomField(activity, "objFreefield19")
                if (fieldTitle != null)
                    requireView().findViewById<TextView>(R.id.materieelDetailFreeField19Title).text =
                        fieldTitle
            }
            if (objFreefield20 != null && objFreefield20 != "") {
                requireView().findViewById<TextView>(R.id.materieelDetailFreeField20).text =
                    objFreefield20
                requireView().findViewById<LinearLayout>(R.id.materieelDetailFreeField20Container).visibility =
                    VISIBLE
                requireView().findViewById<View>(R.id.lineFF20).visibility = VISIBLE

                val fieldTitle = Helper.getCustomField(activity, "objFreefield20")
                if (fieldTitle != null)
                    requireView().findViewById<TextView>(R.id.materieelDetailFreeField20Title).text =
                        fieldTitle
            }
        }

        // Checked after the fields are filled. Without MainActivity.edit the host activity is
        // finished and the delete row is never bound, since deleteMaterial works directly on that
        // object.
        if (MainActivity.edit == null) {
            activity?.finish()
            return
        }

        // Decided here, not in onCreate, and only reached when the activity was not finished
        // above.
        isMultiPane = activity is MultiPaneActivity

        // Tapping the row only opens the confirmation dialog; nothing is removed until the user
        // confirms.
        requireView().findViewById<LinearLayout>(R.id.deleteMaterialContainer)
            .setSafeOnClickListener {
                deleteMaterial()
            }
    }

    /**
     * Takes over the host's workflow next button while this screen is shown. A tap first gives the
     * activity its own handlers back through initClickListeners, then goes back, so the button
     * still works once this screen closes. onDestroyView restores the same handlers if the screen
     * closes some other way.
     */
    private fun initClickListener() {
        // The casts read activity again each time. Inside the click lambdas that happens when the
        // tap occurs, not while wiring.
        if (activity is MultiPaneWorkflowActivity) {
            (activity as MultiPaneWorkflowActivity).findViewById<TextView>(R.id.workflowNextButton).setSafeOnClickListener {
                // In this branch the keyboard is hidden on each tap, just before leaving.
                KeyboardUtils.hideKeyboard(activity)
                (activity as MultiPaneWorkflowActivity).initClickListeners()
                activity?.onBackPressed()
            }
        }
        if (activity is WorkflowDetailActivity) {
            // In this branch the keyboard is hidden once while wiring, not on each tap.
            KeyboardUtils.hideKeyboard(activity)
            (activity as WorkflowDetailActivity).findViewById<TextView>(R.id.workflowNextButton).setSafeOnClickListener {
                (activity as WorkflowDetailActivity).initClickListeners()
                activity?.onBackPressed()
            }
        }
        // Present in every host, so this screen can always be left even when neither workflow
        // branch applies.
        requireView().findViewById<TextView>(R.id.materieelDetailsBackButton).setSafeOnClickListener {
            activity?.onBackPressed()
        }
    }

    /**
     * Builds an Anko alert with the message first and the title second. Only the yes lambda
     * changes data, so choosing no or dismissing the dialog leaves workResources untouched.
     */
    private fun deleteMaterial() {
        requireActivity().alert(
            getString(R.string.cyrebex_delete_material_are_you_sure),
            getString(R.string.cyrebex_delete_material)
        ) {
            yesButton {
                // Removes by objCode, so the entry is found by the item's code. With a null
                // selectedItem the key passed is null.
                MainActivity.edit.workResources.remove(selectedItem?.objCode)
                // The edit is marked changed before going back, so the list under this screen
                // reads the new state when onStop fires the listener.
                MainActivity.edit.setChanged(true, true, false, context)
                // Going back closes this detail screen, which leads to onStop and the listener
                // refresh.
                activity?.onBackPressed()
            }
            noButton { dialog -> dialog.dismiss() }
        }.show().apply {
            getButton(DialogInterface.BUTTON_POSITIVE)?.setTextColor(
                ContextCompat.getColor(context, R.color.outsmart_secondary)
            )
            getButton(DialogInterface.BUTTON_NEGATIVE)?.setTextColor(Color.BLACK)
        }
    }

    /**
     * This screen has no back behaviour of its own: the result is always false, and
     * MultiPaneActivity decides what that means.
     */
    override fun onBackPressed(): Boolean {
        return false
    }

    /** Gives the workflow next button back to the activity once this view is gone. */
    override fun onDestroyView() {
        (activity as? MultiPaneWorkflowActivity)?.initClickListeners()
        (activity as? WorkflowDetailActivity)?.initClickListeners()
        // The activity's handlers are restored first, so the next button is back to normal before
        // the view hierarchy is torn down.
        super.onDestroyView()
    }

    /** The list stays under this screen (it opens in the list's own layout), so it is rebuilt to show a deleted line gone. */
    override fun onStop() {
        super.onStop()
        // This runs on every stop, including when the app goes to the background, not only after a
        // delete, so the listener may refresh with nothing changed.
        dataChangeListener?.onDataChange()
    }

    /**
     * Single callback that carries no data, so whoever implements it must re-read the list itself.
     */
    interface DataChangeListener { fun onDataChange() }
}
