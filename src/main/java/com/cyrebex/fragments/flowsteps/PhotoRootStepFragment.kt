/*
 * Runs a workflow photo step. It reads a minimum, a maximum, a description-required flag, its
 * order and the Flow from its arguments, and embeds a WorksheetPhotosOverviewFragment that gets
 * the same arguments. verifyStep checks the photos of MainActivity.edit against those limits and
 * shows a snackbar for each failed check. For the maximum it counts only photos in this step's
 * position window, which startPosition derives from earlier PICTURE steps.
 */
package com.cyrebex.fragments.flowsteps

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.google.android.material.snackbar.Snackbar
import com.cyrebex.R
import com.cyrebex.activities.MainActivity
import com.cyrebex.data.Helper
import com.cyrebex.fragments.WorksheetPhotosOverviewFragment
import com.cyrebex.objects.Flow
import com.cyrebex.objects.WorksheetImage

class PhotoRootStepFragment : BaseWorkflowFragment() {
    private var komVerplicht: Boolean = false
    private var minFotos: String = ""
    private var maxFotos: String = ""
    private var order: Int = 0
    private var flow: Flow? = null
    private var totalSteps : Int = 0
    /**
     * Refilled by getPhotosTotal on each verifyStep call and read by the maximum check.
     */
    private var listToShow : ArrayList<WorksheetImage> = arrayListOf()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        arguments?.get("flowStepParameter1")?.let { minFotos = it as String }
        arguments?.get("flowStepParameter2")?.let { maxFotos = it as String }
        arguments?.get("flowStepParameter3")?.let { komVerplicht = it == "1" }
        arguments?.get("flowStepOrder")?.let { order = it as Int }
        arguments?.get("flowStepOrder")?.let { totalSteps = it as Int }
        arguments?.get("flowStepFlow")?.let { flow = it as Flow }

        return inflater.inflate(R.layout.fragment_photo_root, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val fragment = WorksheetPhotosOverviewFragment()
        fragment.arguments = arguments

        childFragmentManager.beginTransaction()
            .replace(R.id.photo_root_frame, fragment, "findThisFragment")
            .commit()
    }

    /**
     * The checks run as minimum, then maximum, then descriptions. Each check can only set stepOk
     * to false, so the step passes only if all three pass. A flow minimum replaces
     * MIN_PHOTO_AMOUNT entirely. For example, with the setting "3", no flow minimum and two
     * images, the step fails.
     */
    override fun verifyStep(): Boolean {
        var stepOk: Boolean?

        val minAmountSetting = Helper.getTabletSetting(context, "MIN_PHOTO_AMOUNT")
        getPhotosTotal()

        if(minFotos != ""){ //overridden from flow
            stepOk = MainActivity.edit.images?.let { it.size >= minFotos.toInt() }
            if(stepOk == false) view?.let { Snackbar.make(it, getString(R.string.min_photo_amount, minFotos), Snackbar.LENGTH_LONG).apply { show() }.show() }
        } else {
            stepOk = Helper.getTabletSetting(context, "MIN_PHOTO_AMOUNT") == null
                    || Helper.getTabletSetting(context, "MIN_PHOTO_AMOUNT") == "0"
                    || (MainActivity.edit.images != null && MainActivity.edit.images.size >= Helper.getTabletSetting(context, "MIN_PHOTO_AMOUNT").toInt())
            if(stepOk == false) view?.let { Snackbar.make(it, getString(R.string.min_photo_amount, Helper.getTabletSetting(context, "MIN_PHOTO_AMOUNT")), Snackbar.LENGTH_LONG).apply { show() }.show() }
        }

        // For example, with maxFotos "4" and five images in this step's window, the step fails.
        if (maxFotos != "" && listToShow.size > if (maxFotos != "") maxFotos.toInt() else 0) {
            stepOk =  false
            view?.let { Snackbar.make(it, getString(R.string.max_photo_amount, maxFotos), Snackbar.LENGTH_LONG).apply { show() }.show() }
        }

        // Any image with an exactly empty title fails the step. All of the worksheet's images are
        // checked, not only this step's window.
        if (komVerplicht) {
            var foutPhotoFound  =  false
            for (i in MainActivity.edit.images) {
                if(i.getTitle() == ""){ foutPhotoFound =  true }
            }

            if (foutPhotoFound) {
                stepOk =  false
                view?.let { Snackbar.make(it, getString(R.string.missing_photo_description), Snackbar.LENGTH_LONG).apply { show() }.show() }
            }
        }
        return stepOk!!
    }

    /**
     * Keeps the images whose position lies in [start, start + maxFotos). For example, start 5 with
     * maxFotos "4" takes positions 5 to 8. With no maximum, or "0", end equals start and every
     * image is taken.
     */
    private fun getPhotosTotal(): Int {
        val start = startPosition()

        val end: Int = if (maxFotos != "") {
            start + maxFotos.toInt()
        } else {
            start + 0
        }

        val fotos = if (maxFotos != "") maxFotos.toInt() else 0
        listToShow.clear()
        var total = 0

        for (i in 0 until MainActivity.edit.images.size) {
            if (start != end){
                if( MainActivity.edit.images[i].getPositie() >= start && MainActivity.edit.images[i].getPositie() < end){
                    total += 1
                    listToShow.add(MainActivity.edit.images[i])
                }
            } else {
                total += 1
                listToShow.add(MainActivity.edit.images[i])
            }

        }
        return total
    }

    /**
     * Sums pictureParameter2 over earlier PICTURE steps; for example, earlier counts of 3 and 2
     * give 5. The loop stops at the first step whose order is not lower than this one, so steps
     * must be listed by ascending order. Without a flow the result is 0.
     */
    private fun startPosition(): Int{
        val currentOrder = order
        val thisFlow = flow
        var total  =  0

        if (thisFlow != null) {
            for (step in thisFlow.steps) {
                if(step.order >= currentOrder) break

                if(step.type == "PICTURE" && step.order < currentOrder){
                    total += step.pictureParameter2.toInt()
                }
            }

            return total

        } else {
            return total
        }
    }

}
