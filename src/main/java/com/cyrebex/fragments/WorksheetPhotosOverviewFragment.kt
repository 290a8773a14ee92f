/*
 * Shows the photos held on the current worksheet (edit.images) in a reorderable list and lets the
 * user add more from the camera, the gallery, documents or a hand-drawn sketch, writing every
 * change back through saveImage. Inside a workflow, each picture step owns a band of positie
 * values. The band starts at the sum of pictureParameter2 over earlier PICTURE steps
 * (startPosition) and is maxPhotos wide, or 100 when maxPhotos is empty. getPhotosTotal,
 * getImagesInPositionRange and checkForEmptyPosition all count or place images within that band. A
 * picked or drawn image is decoded, Base64 encoded, optionally uploaded, given a free positie,
 * appended to imageListOnWorkorder, saved and redrawn. Arguments are read in onCreateView and
 * EasyImage is built in onViewCreated, so no picker may be opened before the view exists.
 */
package com.cyrebex.fragments

import android.Manifest
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.ExifInterface
import android.net.ConnectivityManager
import android.os.Build
import android.os.Bundle
import android.util.Base64
import android.util.Log
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.activity.result.contract.ActivityResultContracts

import com.github.gcacace.signaturepad.views.SignaturePad
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.cyrebex.R
import com.cyrebex.activities.MainActivity
import com.cyrebex.activities.MainActivity.edit
import com.cyrebex.activities.MainActivity.helper
import com.cyrebex.activities.MainActivity.permissionLauncher
import com.cyrebex.activities.MainActivity.readPermissionGranted
import com.cyrebex.activities.MainActivity.writePermissionGranted
import com.cyrebex.activities.MultiPaneActivity
import com.cyrebex.activities.WorkflowDetailActivity
import com.cyrebex.adapters.PhotosPageAdapter
import com.cyrebex.custom.KeyboardUtils
import com.cyrebex.custom.ToastHelper
import com.cyrebex.custom.UploadImageManager
import com.cyrebex.custom.permission.Nammu
import com.cyrebex.custom.permission.PermissionCallback
import com.cyrebex.extensions.setSafeOnClickListener
import com.cyrebex.extensions.SaveExternalStorage
import com.cyrebex.extensions.imageCopyToExternalStorage
import com.cyrebex.extensions.imageStorageDir
import com.cyrebex.fragments.flowsteps.BaseWorkflowFragment
import com.cyrebex.objects.Flow
import com.cyrebex.objects.UploadedImage
import com.cyrebex.objects.WorksheetImage
import com.cyrebex.workflow.MultiPaneWorkflowActivity

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.util.Collections
import java.util.UUID

import pl.aprilapps.easyphotopicker.DefaultCallback
import pl.aprilapps.easyphotopicker.EasyImage
import pl.aprilapps.easyphotopicker.MediaFile
import pl.aprilapps.easyphotopicker.MediaSource

/**
 * Acts as the DataChangeListener of the PhotosDetailsOverview fragments it opens, so a change made
 * on a detail page rebuilds this list through onDataChange.
 */
class WorksheetPhotosOverviewFragment : BaseWorkflowFragment(), PhotosDetailsOverview.DataChangeListener {

    /**
     * Kept as raw argument strings. An empty maxPhotos turns off every limit check and makes the
     * position band 100 wide; a non-numeric value makes each toInt call throw
     * NumberFormatException.
     */
    private var minPhotos: String = ""
    private var maxPhotos: String = ""
    private var commentRequired: Boolean = false
    /**
     * The working image list. It starts empty, takes edit.images in onCreateView when that is
     * non-null, and is reassigned to edit.images after every saveImage.
     */
    private var imageListOnWorkorder: MutableList<WorksheetImage> = ArrayList()
    /**
     * Refilled as a side effect of each getPhotosTotal call with the images in this step's band.
     */
    private var listToShow: ArrayList<WorksheetImage> = ArrayList<WorksheetImage>()
    /**
     * This step's order within the flow. It is used 1-based: the title lookup reads steps[order -
     * 1], and the band offsets add only steps with a smaller order.
     */
    private var order = 0
    private var flow: Flow? = null
    private var totalSteps = 0
    /**
     * Set to 1 when the chooser dialog opens and back to 0 once a new image has been added.
     */
    var selectedPhoto = 0
    /**
     * Evaluated again in onViewCreated, once the fragment is attached to its activity.
     */
    var isMultiPane = activity is MultiPaneActivity
    var isFlow = false

    /**
     * True while the floating sub-menu is open. onFloatingMenuBtnClicked reads it to pick the open
     * or close branch and then flips it.
     */
    private var clicked = false
    /**
     * Counts uploads whose callback has not arrived yet. onPhotoReturned adds it to the stored
     * total, so several files picked at once cannot pass maxPhotos before their images are
     * appended.
     */
    private var pendingUploads = 0
    /**
     * Kept so addPhotosToList can detach the previous helper before attaching a new one; otherwise
     * every rebuild would stack another drag handler on the same RecyclerView.
     */
    private var itemTouchHelper: ItemTouchHelper? = null

    /**
     * Lazy because loading needs a context. The first use happens on a click, after the fragment
     * is attached.
     */
    private val rotateOpen: Animation by lazy {
        AnimationUtils.loadAnimation(context, R.anim.rotate_open_anim)
    }

    private val rotateClose: Animation by lazy {
        AnimationUtils.loadAnimation(context, R.anim.rotate_close_anim)
    }

    private val fromBottom: Animation by lazy {
        AnimationUtils.loadAnimation(context, R.anim.from_bottom_anim)
    }

    private val toBottom: Animation by lazy {
        AnimationUtils.loadAnimation(context, R.anim.to_bottom_anim)
    }

    /**
     * Built in onViewCreated. Opening the camera, gallery or documents before that throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var easyImage: EasyImage

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Each value is cast to the expected type; a value of another type under one of these keys
        // throws ClassCastException.
        arguments?.get("flowStepParameter1")?.let {
            minPhotos = it as String
        }

        arguments?.get("flowStepParameter2")?.let {
            maxPhotos = it as String
        }

        arguments?.get("flowStepParameter3")?.let {
            // Only the exact string "1" makes a comment required; any other value, or a missing
            // key, leaves it false.
            commentRequired = it == "1"
        }

        arguments?.get("flowStepOrder")?.let {
            order = it as Int
        }

        arguments?.get("flowStepOrder")?.let {
            totalSteps = it as Int
        }

        arguments?.get("flowStepFlow")?.let {
            flow = it as Flow
        }

        // When edit.images is null, the empty list from the field initialiser is kept.
        if (edit.images != null)
            imageListOnWorkorder = edit.images

        MainActivity.updateOrRequestPermissions(context)
        // The launcher is stored in the shared MainActivity.permissionLauncher field. Registering
        // here, while the fragment is still being created, is allowed by the activity result API,
        // and the result is routed to onPermissionsResult.
        permissionLauncher = registerForActivityResult(
            ActivityResultContracts.RequestMultiplePermissions(),
            ::onPermissionsResult
        )

        return inflater.inflate(R.layout.fragment_worksheet_photos_overview, container, false)
    }

    private fun onPermissionsResult(isGranted: Map<String, Boolean>) {
        // A permission missing from the result map keeps its previous flag instead of being reset
        // to false.
        readPermissionGranted = isGranted[Manifest.permission.READ_EXTERNAL_STORAGE] ?: readPermissionGranted
        writePermissionGranted = isGranted[Manifest.permission.WRITE_EXTERNAL_STORAGE] ?: writePermissionGranted
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        initOnClickListeners()

        val builder: EasyImage.Builder = EasyImage.Builder(requireContext())

        // allowMultiple lets the gallery and documents pickers return several files, and
        // onMediaFilesPicked handles each one in turn.
        builder.setCopyImagesToPublicGalleryFolder(imageCopyToExternalStorage)
            .setFolderName(imageStorageDir)
            .allowMultiple(true)

        easyImage = builder.build()

        // Portrait uses a plain vertical list; landscape uses a one-column grid.
        if (requireActivity().resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
            requireView().findViewById<RecyclerView>(R.id.overviewPhotoList).layoutManager = LinearLayoutManager(context)
        } else {
            requireView().findViewById<RecyclerView>(R.id.overviewPhotoList).layoutManager = GridLayoutManager(context, 1)
        }

        // addPhotosToList runs here so the adapter and drag helper exist before onResume builds
        // them again.
        edit?.let {
            addPhotosToList(it.images)

            // Finished or sent worksheets, and shadow orders owned by another worker, are
            // read-only. The empty view gets a no-op click handler and the add button and its word are hidden,
            // so no photo can be added from here.
            if (edit.status == "Verzonden" || edit.status == "Compleet" || edit.status == "Nog te verzenden" || edit.status == "Afgehandeld" || (edit.shadowOrder == "1" && edit.worksheetOwner != helper.worker.employeeNr)) {
                requireView().findViewById<LinearLayout>(R.id.photosEmptyView).setSafeOnClickListener { }
                requireView().findViewById<TextView>(R.id.emptyViewSubtitle).visibility = View.GONE
                requireView().findViewById<FloatingActionButton>(R.id.addPhotosFloatingButton).visibility = View.GONE
                requireView().findViewById<TextView>(R.id.addPhotosLabel).visibility = View.GONE
            }
            else {
                requireView().findViewById<LinearLayout>(R.id.photosEmptyView).setSafeOnClickListener {
                    onFloatingMenuBtnClicked()
                }
            }
        }

        // The field initialiser ran before attachment, so both flags are derived again now that
        // activity is set.
        isMultiPane = activity is MultiPaneActivity
        isFlow = activity is MultiPaneWorkflowActivity || activity is WorkflowDetailActivity

        if (isMultiPane) {
            (activity as? MultiPaneActivity)?.onChangeTotals()
            requireView().findViewById<TextView>(R.id.photosBackBtn).visibility = View.GONE
        } else if (activity is MultiPaneWorkflowActivity) {
            // The dual-pane workflow moves between steps with its own buttons.
            requireView().findViewById<TextView>(R.id.photosBackBtn).visibility = View.GONE
        } else {
            // Only the standalone screen shows its own back button. That button saves before going
            // back, see initOnClickListeners.
            requireView().findViewById<TextView>(R.id.photosBackBtn).visibility = View.VISIBLE
        }

        if(isFlow) {
            flow?.let {
                // steps is indexed by order - 1, so an order of 0 or one past the step count
                // throws IndexOutOfBoundsException. An empty step title keeps the layout's default
                // toolbar text.
                if (it.steps[order - 1].title != ""){
                    requireView().findViewById<TextView>(R.id.toolbar_title).text = it.steps[order - 1].title
                }
            }
        }
    }

    /**
     * Each sub-menu button starts its source and then calls onFloatingMenuBtnClicked, which closes
     * the menu again because clicked is true while it is open.
     */
    private fun initOnClickListeners() {
        val fab_add = requireView().findViewById<FloatingActionButton>(R.id.addPhotosFloatingButton)
        fab_add.setSafeOnClickListener {
            onFloatingMenuBtnClicked()
        }

        val fabCamera = requireView().findViewById<FloatingActionButton>(R.id.floatingSubMenuCamera)
        fabCamera.setSafeOnClickListener {
            onTakePhotoClicked()
            onFloatingMenuBtnClicked()
        }

        val fabGallery = requireView().findViewById<FloatingActionButton>(R.id.floatingSubMenuGallery)
        fabGallery.setSafeOnClickListener {
            onPickFromGaleryClicked()
            onFloatingMenuBtnClicked()
        }

        val fabDocuments = requireView().findViewById<FloatingActionButton>(R.id.floatingSubMenuDocuments)
        fabDocuments.setSafeOnClickListener {
            onPickFromDocumentsClicked()
            onFloatingMenuBtnClicked()
        }

        val fabSketch = requireView().findViewById<FloatingActionButton>(R.id.floatingSubMenuSketch)
        fabSketch.setSafeOnClickListener {
            onCreateSketchClicked()
            onFloatingMenuBtnClicked()
        }

        val backBtn = requireView().findViewById<TextView>(R.id.photosBackBtn)
        backBtn.setSafeOnClickListener {
            // Saves before navigating back, so an unsaved order change or addition is written to
            // edit first.
            saveImage()
            activity?.onBackPressed()
        }
    }

    /**
     * Passes the current state to each helper: false means closed, so the helpers show, animate in
     * and enable the sub-buttons. The state is flipped only after all three have run.
     */
    private fun onFloatingMenuBtnClicked() {
        setVisibility(clicked)
        setAnimation(clicked)
        setClickable(clicked)
        clicked = !clicked
    }

    /**
     * Uses INVISIBLE rather than GONE, so the hidden buttons and hints keep their place in the
     * layout.
     */
    private fun setVisibility(clicked: Boolean) {
        if(!clicked) {
            requireView().findViewById<FloatingActionButton>(R.id.floatingSubMenuCamera).visibility = View.VISIBLE
            requireView().findViewById<FloatingActionButton>(R.id.floatingSubMenuGallery).visibility = View.VISIBLE
            requireView().findViewById<FloatingActionButton>(R.id.floatingSubMenuDocuments).visibility = View.VISIBLE
            requireView().findViewById<FloatingActionButton>(R.id.floatingSubMenuSketch).visibility = View.VISIBLE
            requireView().findViewById<TextView>(R.id.galleryHintText).visibility = View.VISIBLE
            requireView().findViewById<TextView>(R.id.sketchHintText).visibility = View.VISIBLE
            requireView().findViewById<TextView>(R.id.cameraHintText).visibility = View.VISIBLE
            requireView().findViewById<TextView>(R.id.documentHintText).visibility = View.VISIBLE
        } else {
            requireView().findViewById<FloatingActionButton>(R.id.floatingSubMenuCamera).visibility = View.INVISIBLE
            requireView().findViewById<FloatingActionButton>(R.id.floatingSubMenuGallery).visibility = View.INVISIBLE
            requireView().findViewById<FloatingActionButton>(R.id.floatingSubMenuDocuments).visibility = View.INVISIBLE
            requireView().findViewById<FloatingActionButton>(R.id.floatingSubMenuSketch).visibility = View.INVISIBLE
            requireView().findViewById<TextView>(R.id.galleryHintText).visibility = View.INVISIBLE
            requireView().findViewById<TextView>(R.id.sketchHintText).visibility = View.INVISIBLE
            requireView().findViewById<TextView>(R.id.cameraHintText).visibility = View.INVISIBLE
            requireView().findViewById<TextView>(R.id.documentHintText).visibility = View.INVISIBLE
        }
    }

    /**
     * The sub-buttons and hints slide in from or out to the bottom, while the main button rotates
     * open or closed.
     */
    private fun setAnimation(clicked: Boolean) {
        if(!clicked) {
            requireView().findViewById<FloatingActionButton>(R.id.floatingSubMenuCamera).startAnimation(fromBottom)
            requireView().findViewById<FloatingActionButton>(R.id.floatingSubMenuGallery).startAnimation(fromBottom)
            requireView().findViewById<FloatingActionButton>(R.id.floatingSubMenuDocuments).startAnimation(fromBottom)
            requireView().findViewById<FloatingActionButton>(R.id.floatingSubMenuSketch).startAnimation(fromBottom)
            requireView().findViewById<TextView>(R.id.galleryHintText).startAnimation(fromBottom)
            requireView().findViewById<TextView>(R.id.sketchHintText).startAnimation(fromBottom)
            requireView().findViewById<TextView>(R.id.cameraHintText).startAnimation(fromBottom)
            requireView().findViewById<TextView>(R.id.documentHintText).startAnimation(fromBottom)
            requireView().findViewById<FloatingActionButton>(R.id.addPhotosFloatingButton).startAnimation(rotateOpen)
        } else {
            requireView().findViewById<FloatingActionButton>(R.id.floatingSubMenuCamera).startAnimation(toBottom)
            requireView().findViewById<FloatingActionButton>(R.id.floatingSubMenuGallery).startAnimation(toBottom)
            requireView().findViewById<FloatingActionButton>(R.id.floatingSubMenuDocuments).startAnimation(toBottom)
            requireView().findViewById<FloatingActionButton>(R.id.floatingSubMenuSketch).startAnimation(toBottom)
            requireView().findViewById<TextView>(R.id.galleryHintText).startAnimation(toBottom)
            requireView().findViewById<TextView>(R.id.sketchHintText).startAnimation(toBottom)
            requireView().findViewById<TextView>(R.id.cameraHintText).startAnimation(toBottom)
            requireView().findViewById<TextView>(R.id.documentHintText).startAnimation(toBottom)
            requireView().findViewById<FloatingActionButton>(R.id.addPhotosFloatingButton).startAnimation(rotateClose)
        }
    }

    /**
     * Only the four sub-buttons change clickability; the hint texts are left as they are.
     */
    private fun setClickable(clicked: Boolean) {
        if(!clicked) {
            requireView().findViewById<FloatingActionButton>(R.id.floatingSubMenuCamera).isClickable = true
            requireView().findViewById<FloatingActionButton>(R.id.floatingSubMenuGallery).isClickable = true
            requireView().findViewById<FloatingActionButton>(R.id.floatingSubMenuDocuments).isClickable = true
            requireView().findViewById<FloatingActionButton>(R.id.floatingSubMenuSketch).isClickable = true
        } else {
            requireView().findViewById<FloatingActionButton>(R.id.floatingSubMenuCamera).isClickable = false
            requireView().findViewById<FloatingActionButton>(R.id.floatingSubMenuGallery).isClickable = false
            requireView().findViewById<FloatingActionButton>(R.id.floatingSubMenuDocuments).isClickable = false
            requireView().findViewById<FloatingActionButton>(R.id.floatingSubMenuSketch).isClickable = false
        }
    }

    /**
     * Finishes the host when edit has been cleared, because every other step reads edit. Otherwise
     * it rebuilds the list, so changes made while paused become visible.
     */
    override fun onResume() {
        super.onResume()

        if (edit == null) {
            activity?.finish()
            return
        }

        checkPhotosIsEmpty()
        addPhotosToList(edit.images)
    }

    override fun onStop() {
        super.onStop()

        activity?.let {
            // Saves only when the activity itself is finishing, not on an ordinary stop such as
            // switching apps.
            if (it.isFinishing) {
                saveImage()
            }

            KeyboardUtils.hideKeyboard(it)
        }
    }

    private fun checkPhotosIsEmpty() {
        val emptyView = requireView().findViewById<LinearLayout>(R.id.photosEmptyView)
        // Shows the empty view when imageListOnWorkorder has no images at all, whatever step they
        // belong to.
        if (emptyView != null) {
            if (imageListOnWorkorder.isEmpty()) {
                emptyView.visibility = View.VISIBLE
            } else {
                emptyView.visibility = View.GONE
            }
        }
    }

    private fun showError(item: MenuItem): Boolean {
        Toast.makeText(context, "Don't know " + item.itemId, Toast.LENGTH_LONG)
        // Always returns true to mark the item as handled.
        return true
    }

    private fun addPhotosToList(photoList: MutableList<WorksheetImage>) {
        // Sorts the caller's list in place by positie before handing it to the adapter. Adapter
        // rows are then offset by startPosition() to reach entries in this list, see onMove.
        Collections.sort(photoList, ::comparePositie)
        val adapter = PhotosPageAdapter(
            requireContext(),
            photoList,
            startPosition(),
            Integer.valueOf(if (maxPhotos != "") maxPhotos else "0"),
            this@WorksheetPhotosOverviewFragment,
            object : PhotosPageAdapter.OnPhotoClickListener {
                override fun onItemClick(item: WorksheetImage) {
                    val bundle = Bundle()
                    bundle.putSerializable("selectedItem", item)
                    val photosDetailsOverviewFragment = PhotosDetailsOverview()
                    //usage of interface
                    photosDetailsOverviewFragment.setDataChangeListener(this@WorksheetPhotosOverviewFragment)
                    // In a flow, the detail page replaces photo_root_frame; otherwise it replaces
                    // fragment_container_details. Both paths add the transaction to the back
                    // stack, so Back returns to this list.
                    if(isFlow){
                        photosDetailsOverviewFragment.arguments = bundle
                        requireActivity().supportFragmentManager.beginTransaction()
                            .setCustomAnimations(
                                R.anim.enter_from_right,
                                R.anim.exit_to_left
                            )
                            .replace(
                                R.id.photo_root_frame,
                                photosDetailsOverviewFragment,
                                "findThisFragment"
                            )
                            .addToBackStack(null)
                            .commit()
                    } else {
                        photosDetailsOverviewFragment.arguments = bundle
                        requireActivity().supportFragmentManager.beginTransaction()
                            .setCustomAnimations(
                                R.anim.enter_from_right,
                                R.anim.exit_to_left
                            )
                            .replace(
                                R.id.fragment_container_details,
                                photosDetailsOverviewFragment, "findThisFragment")
                            .addToBackStack(null).commit()
                    }
                }
            }
        )
        // Drags are allowed in all four directions and swiping is disabled (0), so onSwiped is
        // never reached.
        val itemTouchHelperCallback = object : ItemTouchHelper.SimpleCallback(
            ItemTouchHelper.UP or ItemTouchHelper.DOWN or ItemTouchHelper.START or ItemTouchHelper.END, 0
        ) {
            override fun onMove(
                recyclerView: RecyclerView,
                viewHolder: RecyclerView.ViewHolder,
                target: RecyclerView.ViewHolder
            ): Boolean {

                // Called only to refresh listToShow; its count is discarded.
                getPhotosTotal()

                val fromPosition = viewHolder.adapterPosition
                val toPosition = target.adapterPosition

                // Adapter positions are relative to this step's band and are shifted by
                // startPosition() to index photoList. Example: with startPosition 5, dragging row
                // 0 onto row 1 swaps the positie values of photoList[5] and photoList[6] and then
                // the entries themselves, so a later sort by positie keeps the new order.
                val fromtempPositie: Int = photoList[startPosition() + fromPosition].positie
                val totempPositie: Int = photoList[startPosition() + toPosition].positie

                photoList[startPosition() + fromPosition].positie =
                    totempPositie
                photoList[startPosition() + toPosition].positie =
                    fromtempPositie

                Collections.swap(photoList, startPosition() + fromPosition, startPosition() + toPosition)

                recyclerView.adapter?.notifyItemMoved(fromPosition, toPosition)

                // Saves after every single step of a drag, not only when the drag ends.
                saveImage()
                // Returning false tells ItemTouchHelper the move was not performed, so its onMoved
                // callback is skipped; the move and the notification were already done above.
                return false
            }

            override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
            }

        }

        requireView().findViewById<RecyclerView>(R.id.overviewPhotoList).adapter = adapter
        // Detaching first leaves exactly one helper on the RecyclerView after each rebuild.
        itemTouchHelper?.attachToRecyclerView(null)
        itemTouchHelper = ItemTouchHelper(itemTouchHelperCallback)
        itemTouchHelper?.attachToRecyclerView(requireView().findViewById<RecyclerView>(R.id.overviewPhotoList))
    }

    /**
     * Equal positie values compare as equal; the stable sort keeps them in their existing order.
     */
    private fun comparePositie(one: WorksheetImage, two: WorksheetImage): Int {
        return one.positie.compareTo(two.positie)
    }

    private fun pickPhoto(): Boolean {
        // The limit applies only when maxPhotos is non-empty. Example: maxPhotos "4" with 4 images
        // in the band shows the toast; with 3 images it opens the chooser.
        if (getPhotosTotal().toInt() >= Integer.valueOf(if (maxPhotos != "") maxPhotos else "0") && maxPhotos != "") {
            Toast.makeText(
                context,
                getString(R.string.you_reached_maximum_photos, maxPhotos),
                Toast.LENGTH_LONG
            ).show()
        } else {
            // Locks the current orientation while a picker is open. Cancelling the dialog unlocks
            // it through resetRotation; any other choice is unlocked again in onActivityResult or
            // onPhotoReturned.
            activity?.requestedOrientation =
                if (resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
                    ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                } else {
                    ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                }

            selectedPhoto = 1

            val chooserDialog = AlertDialog.Builder(requireActivity())
                .setTitle(getString(R.string.picture_how_to_select))
                .setItems(
                    arrayOf(
                        getString(R.string.picture_camera),
                        getString(R.string.picture_gallery),
                        getString(R.string.picture_documents),
                        getString(R.string.picture_sketch)
                    )
                ) { _, p1 ->
                    when (p1) {
                        0 -> onTakePhotoClicked()
                        1 -> onPickFromGaleryClicked()
                        2 -> onPickFromDocumentsClicked()
                        3 -> onCreateSketchClicked()
                    }
                }.create()
            chooserDialog.setCancelable(true)
            chooserDialog.setOnCancelListener {
                resetRotation()
            }
            chooserDialog.show()
        }

        return true
    }

    private fun onTakePhotoClicked() {
        // Up to Android 9 (API 28) the camera flow needs both CAMERA and WRITE_EXTERNAL_STORAGE;
        // from API 29 it checks CAMERA only. Whichever set is missing is requested through Nammu,
        // and the camera opens only from permissionGranted.
        val hasExternalStorage = if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
            ContextCompat.checkSelfPermission(requireActivity(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
                    && ContextCompat.checkSelfPermission(requireActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
        } else {
            ContextCompat.checkSelfPermission(requireActivity(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
        }

        if (hasExternalStorage) {
            easyImage.openCameraForImage(this@WorksheetPhotosOverviewFragment)
        } else {
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
                Nammu.askForPermission(activity, arrayOf(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE), object : PermissionCallback {
                    override fun permissionGranted() { easyImage.openCameraForImage(this@WorksheetPhotosOverviewFragment) }

                    override fun permissionRefused() {
                        ToastHelper.makeText(
                            activity,
                            getString(R.string.camera_permission_refused)
                        ).show()
                    }
                })
            } else {
                Nammu.askForPermission(activity, arrayOf(Manifest.permission.CAMERA), object : PermissionCallback {
                    override fun permissionGranted() { easyImage.openCameraForImage(this@WorksheetPhotosOverviewFragment) }
                    override fun permissionRefused() {
                        ToastHelper.makeText(
                            activity,
                            getString(R.string.camera_permission_refused)
                        ).show()
                    }
                })
            }
        }
    }

    private fun onPickFromGaleryClicked() {
        // Gallery and documents open without a permission check here; their result arrives in
        // onActivityResult.
        easyImage.openGallery(this@WorksheetPhotosOverviewFragment)
    }

    private fun onPickFromDocumentsClicked() {
        easyImage.openDocuments(this@WorksheetPhotosOverviewFragment)
    }

    private fun onCreateSketchClicked() {
        // Checked before the dialog is built, so no sketch dialog opens once the band is full.
        if (maxPhotos != "" && getPhotosTotal().toInt() >= maxPhotos.toInt()) {
            Toast.makeText(
                context,
                getString(R.string.max_photo_amount, maxPhotos),
                Toast.LENGTH_LONG
            ).show()
            return
        }
        // A full-screen dialog whose only content is a SignaturePad filling a RelativeLayout. Any
        // dismissal, including cancel, runs the listener below.
        val signatureDialog = Dialog(requireContext(), android.R.style.Theme_DeviceDefault_Light_Dialog)
        signatureDialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        val viewInflated = RelativeLayout(context)

        viewInflated.setBackgroundResource(R.color.apptheme_color_text_light)

        val myPad = SignaturePad(context, null)
        viewInflated.addView(myPad)

        val rl = RelativeLayout.LayoutParams(
            RelativeLayout.LayoutParams.MATCH_PARENT,
            RelativeLayout.LayoutParams.MATCH_PARENT
        )
        viewInflated.layoutParams = rl
        signatureDialog.setCancelable(true)
        signatureDialog.setContentView(viewInflated)
        signatureDialog.setTitle(null)
        signatureDialog.window!!.setLayout(
            WindowManager.LayoutParams.MATCH_PARENT,
            WindowManager.LayoutParams.MATCH_PARENT
        )
        signatureDialog.setOnDismissListener {
            val signatureBitmap = myPad.signatureBitmap

            // In portrait the drawing is rotated by -90 degrees before it is stored; in landscape
            // it is kept as drawn.
            val signatureNewBitmap =
                if (requireActivity().resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
                    val matrix = Matrix()
                    matrix.postRotate(-90f)
                    Bitmap.createBitmap(
                        signatureBitmap,
                        0,
                        0,
                        signatureBitmap.width,
                        signatureBitmap.height,
                        matrix,
                        true
                    )
                } else {
                    signatureBitmap
                }

            val outputPng = ByteArrayOutputStream()
            val outputJpeg = ByteArrayOutputStream()

            // The JPEG becomes the full image and the PNG the thumbnail. PNG compression is
            // lossless, so Android ignores the quality value of 90 for it.
            signatureNewBitmap.compress(Bitmap.CompressFormat.JPEG, 90, outputJpeg)
            signatureNewBitmap.compress(Bitmap.CompressFormat.PNG, 90, outputPng)

            val imageOUT = WorksheetImage()

            imageOUT.thumb = Base64.encodeToString(outputPng.toByteArray(), Base64.DEFAULT)
            imageOUT.image = Base64.encodeToString(outputJpeg.toByteArray(), Base64.DEFAULT)
            // The position is chosen before the image is appended, so checkForEmptyPosition sees
            // only the existing images.
            imageOUT.positie = calculateRequiredPosition()
            imageListOnWorkorder.add(imageOUT)

            saveImage()

            resetPhotosAdapter()
            selectedPhoto = 0
        }

        signatureDialog.show()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Unlocks the orientation first, even when the result does not come from EasyImage.
        resetRotation()

        activity?.let {
            easyImage.handleActivityResult(requestCode, resultCode, data, it, object : DefaultCallback() {
                override fun onImagePickerError(error: Throwable, source: MediaSource) {
                    Log.d("Foto fout", error.message.toString())
                }

                // Both branches run the same steps, so every returned file goes through
                // onPhotoReturned and the adapter is rebuilt after each one.
                override fun onMediaFilesPicked(imagesFiles: Array<MediaFile>, source: MediaSource) {
                    imagesFiles.forEach {
                        if (selectedPhoto > 0) {
                            onPhotoReturned(it)
                            resetPhotosAdapter()
                        } else {
                            onPhotoReturned(it)
                            resetPhotosAdapter()
                        }
                    }
                }
            })
        }
    }

    private fun resetRotation() {
        // FULL_USER gives control back to the user's rotation setting after the temporary lock set
        // in pickPhoto.
        activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_FULL_USER
    }

    /**
     * Any exception, including a null edit.images hitting the !! or a file that does not decode,
     * is only logged, and the orientation is still unlocked at the end.
     */
    private fun onPhotoReturned(photo: MediaFile) {
        try {
            // The limit counts stored images plus pendingUploads. Example: maxPhotos "4", 3 images
            // stored and one upload pending gives 3 + 1 < 4, which is false, so the toast is
            // shown.
            if (edit.images?.let { maxPhotos == "" || getPhotosTotal().toInt() + pendingUploads < maxPhotos.toInt() }!!) {
                val outputBitmap = ByteArrayOutputStream()
                val outputThumb = ByteArrayOutputStream()

                val filePath = photo.file.absolutePath
                // The full image is decoded at a width of 1440 and the thumbnail at 125, both from
                // the same file; see decodeSampledBitmapFromResource for the height cap.
                val bitmap = decodeSampledBitmapFromResource(filePath, 1440)
                val thumbBitmap = decodeSampledBitmapFromResource(photo.file.absolutePath, 125)

                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, outputBitmap)
                thumbBitmap.compress(Bitmap.CompressFormat.JPEG, 80, outputThumb)

                activity?.let {
                    val extStorage = SaveExternalStorage()
                    val uniqueFileName = UUID.randomUUID().toString()
                    // A copy of the scaled bitmap is also written to external storage under a
                    // random UUID name.
                    extStorage.savePhotoToExternalStorage(it, uniqueFileName, bitmap)
                }

                val image = WorksheetImage()

                image.thumb = Base64.encodeToString(outputThumb.toByteArray(), Base64.DEFAULT)
                image.image = Base64.encodeToString(outputBitmap.toByteArray(), Base64.DEFAULT)

                // Without a connection the image skips the upload and keeps its Base64 data.
                if (checkInternet(false)) {
                    val uploadedImage = UploadedImage(image.title, image.image)

                    val uploadImageManager = UploadImageManager()
                    // Incremented before the asynchronous call and decremented first thing in its
                    // callback, so the limit check above sees uploads still in flight.
                    pendingUploads++
                    uploadImageManager.uploadImageToBackoffice(uploadedImage) { imageUploadResult ->
                        pendingUploads--
                        if (imageUploadResult != null) {
                            // With a non-empty URL, the stored image is the returned filename plus
                            // the url, and the Base64 thumb is dropped. Without one, the Base64
                            // data stays.
                            if (imageUploadResult.url != null && imageUploadResult.url != "") {
                                image.image = imageUploadResult.filename
                                image.thumb = null
                                image.url = imageUploadResult.url
                            }

                            // The position is chosen when the callback runs, not before the
                            // upload, so images from several uploads each take the next free slot
                            // at the moment they are appended.
                            image.positie = calculateRequiredPosition()
                            imageListOnWorkorder.add(image)
                            saveImage()
                            checkPhotosIsEmpty()
                            resetPhotosAdapter()
                            selectedPhoto = 0

                            if(isMultiPane) {
                                (activity as? MultiPaneActivity)?.onChangeTotals()
                            }
                        } else {
                            Log.d("ImageUploadResult", "ERROR!")
                            // A null upload result still keeps the image, stored with its Base64
                            // data.
                            image.positie = calculateRequiredPosition()
                            imageListOnWorkorder.add(image)
                            saveImage()
                            checkPhotosIsEmpty()
                            resetPhotosAdapter()
                            selectedPhoto = 0

                            if(isMultiPane) {
                                (activity as? MultiPaneActivity)?.onChangeTotals()
                            }
                        }
                    }
                } else {
                    Log.d("ImageUploadResult", "ERROR!")
                    image.positie = calculateRequiredPosition()
                    imageListOnWorkorder.add(image)
                    saveImage()
                    resetPhotosAdapter()
                    selectedPhoto = 0

                    if(isMultiPane) {
                        (activity as? MultiPaneActivity)?.onChangeTotals()
                    }
                }
            } else {
                Toast.makeText(
                    context,
                    getString(R.string.max_photo_amount, maxPhotos),
                    Toast.LENGTH_LONG
                ).show()
            }
        } catch (ex: java.lang.Exception) {
            Log.d("ERRORPHOTO", ex.message.toString())
        }
        activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_FULL_USER
    }

    private fun checkInternet(showDialog: Boolean): Boolean {
        // Treats the device as online when ConnectivityManager reports an active, connected
        // network. With showDialog false, as in onPhotoReturned, nothing is shown when offline.
        val connectivityManager = requireContext().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val networkInfo = connectivityManager.activeNetworkInfo
        if (networkInfo != null && networkInfo.isConnected) {
            return true
        } else {
            if(showDialog) {
                AlertDialog.Builder(requireContext())
                    .setMessage(getString(R.string.no_internet_message))
                    .setCancelable(false)
                    .setPositiveButton(
                        getString(R.string.main_close)
                    ) { dialog, _ -> dialog.dismiss() }
                    .create()
                    .show()
            }
        }
        return false
    }


    fun resetPhotosAdapter() {
        // Upload callbacks and dialogs can arrive after the fragment is detached; without this
        // return, requireContext and requireView would throw.
        if (!isAdded) return
        val adapter =
            imageListOnWorkorder.let {
                // Unlike addPhotosToList, this does not sort the list and does not replace the
                // drag helper; it only swaps the adapter over imageListOnWorkorder.
                PhotosPageAdapter(
                    requireContext(),
                    it,
                    startPosition(),
                    Integer.valueOf(if (maxPhotos != "") maxPhotos else "0"),
                    this@WorksheetPhotosOverviewFragment,
                    object : PhotosPageAdapter.OnPhotoClickListener {
                        override fun onItemClick(photo: WorksheetImage) {
                            val toast = Toast.makeText(requireActivity(), "item clicked ${photo?.title}", Toast.LENGTH_SHORT)
                            toast.show()
                            toast.show()

                            val bundle = Bundle()
                            bundle.putSerializable("selectedItem", photo)
                            val photosDetailsOverviewFragment = PhotosDetailsOverview()
                            //usage of interface
                            photosDetailsOverviewFragment.setDataChangeListener(this@WorksheetPhotosOverviewFragment)
                            photosDetailsOverviewFragment.arguments = bundle

                            requireActivity().supportFragmentManager.beginTransaction().setCustomAnimations(
                                R.anim.enter_from_right,
                                R.anim.exit_to_left
                            ).replace(if (isFlow) R.id.photo_root_frame else R.id.fragment_container_details,photosDetailsOverviewFragment, "findThisFragment")
                                .addToBackStack(null).commit()
                        }
                    }
                )
            }
        requireView().findViewById<RecyclerView>(R.id.overviewPhotoList).adapter = adapter
    }

    /**
     * Returns a new list of the images whose positie lies in [start, start + width), where width
     * is maxPhotos or 100. Example: earlier picture steps allowing 3 and 2 photos and maxPhotos
     * "4" give positie 5 to 8.
     */
    fun getImagesInPositionRange(): MutableList<WorksheetImage> {
        val minimum = getStartingPositionForImages()
        val maximum = (if (maxPhotos != "") maxPhotos.toInt() else 100) + minimum

        val imageListInPositionRange = mutableListOf<WorksheetImage>()

        imageListOnWorkorder.forEach { image ->
            val imagePosition = image.positie
            if (imagePosition in minimum..(maximum - 1)) {
                imageListInPositionRange.add(image)
            }
        }

        return imageListInPositionRange
    }

    /**
     * Adds pictureParameter2 of every PICTURE step whose order is below this step's. It walks the
     * whole steps list, while startPosition stops at the first step whose order is not lower; both
     * give the same result when steps are sorted by order. A non-numeric pictureParameter2 throws
     * NumberFormatException.
     */
    fun getStartingPositionForImages(): Int {
        val flowStepOrderToCompare = order

        var offset = 0

        flow?.let {
            it.steps.forEach {step ->
                if(step.type == "PICTURE" && step.order < flowStepOrderToCompare) {
                    offset += step.pictureParameter2.toInt()
                }
            }
        }

        return offset
    }

    /**
     * Uses the slot returned by checkForEmptyPosition. The fallback counts the images already in
     * the band from the band start, or uses the list size plus one without a flow.
     */
    fun calculateRequiredPosition(): Int {
        var newPosition = 0

        val emptyPosition = checkForEmptyPosition()

        if(emptyPosition != null) {
            newPosition = emptyPosition
        } else {
            flow?.let {
                var newPositionOffset = 0
                val flowStepOrderToCompare = order

                for (step in it.steps) {
                    if(step.order >= flowStepOrderToCompare) {
                        break
                    }

                    if(step.type == "PICTURE" && step.order < flowStepOrderToCompare) {
                        newPositionOffset += step.pictureParameter2.toInt()
                    }
                }

                newPosition = newPositionOffset + getImagesInPositionRange().size
            }
                ?: run {
                    newPosition = imageListOnWorkorder.size + 1
                }
        }

        return newPosition
    }

    /**
     * Starts counting at this step's band start. When the band has images, it walks them sorted by
     * positie and returns the first missing number, or the number just after the last one.
     * Example: start 5 with positie 5 and 7 returns 6; with 5 and 6 it returns 7. Sorting a fresh
     * list leaves imageListOnWorkorder untouched.
     */
    fun checkForEmptyPosition(): Int? {
        var positionCounter = if(startPosition() == 0) 0 else startPosition()

        return if(getImagesInPositionRange().size > 0) {
            var foundEmptySpot: Int? = null

            val sortedList = getImagesInPositionRange()
            Collections.sort(sortedList, ::comparePositie)

            for (image in sortedList) {
                if(image.positie > positionCounter){
                    foundEmptySpot = positionCounter
                    break
                }

                positionCounter += 1
            }

            foundEmptySpot ?: positionCounter
        } else {
            // Reached when the band is empty. Images of other steps never match a counter at or
            // above the band start, so this usually yields the band start; with no images at all
            // it returns the start unchanged.
            var foundEmptySpot: Int? = null
            for (image in imageListOnWorkorder) {
                if (image.positie == positionCounter)
                    positionCounter += 1
                else {
                    foundEmptySpot = positionCounter
                }
            }

            foundEmptySpot ?: positionCounter
        }
    }

    /**
     * The return inside forEach leaves startPosition itself, because forEach is inline. The sum
     * therefore stops at the first step whose order is not below this step's. Without a flow the
     * result is 0.
     */
    fun startPosition(): Int {
        val flowStepOrderToCompare = order
        var startPosition = 0

        flow?.let {
            it.steps.forEach {step ->
                if(step.order >= flowStepOrderToCompare) {
                    return startPosition
                }

                if(step.type == "PICTURE" && step.order < flowStepOrderToCompare) {
                    startPosition += step.pictureParameter2.toInt()
                }
            }
        }

        return startPosition
    }

    private fun decodeSampledBitmapFromResource(filePath: String, newWidth: Int): Bitmap {
        // Decoded at a power-of-two reduced size no narrower than newWidth, so a large photo does
        // not need its full-size bitmap in memory.
        val options = BitmapFactory.Options()
        options.inJustDecodeBounds = true
        BitmapFactory.decodeFile(filePath, options)
        options.inSampleSize = 1
        // Doubles inSampleSize while half of the current sampled width still reaches newWidth.
        // Example: a width of 4000 with newWidth 1440 gives 2000 >= 1440, so the sample size
        // becomes 2; 1000 < 1440 stops the loop, leaving a decoded width of 2000.
        while (options.outWidth / (options.inSampleSize * 2) >= newWidth) options.inSampleSize *= 2
        options.inJustDecodeBounds = false
        var bitmap = BitmapFactory.decodeFile(filePath, options)

        val height = bitmap.height
        val width = bitmap.width

        // Scales the width to newWidth unless that would make the height exceed 2000; in that case
        // the height is scaled to exactly 2000 instead. Example: 2000x1500 at 1440 gives a ratio
        // of 0.72 and a height of 1080, so 0.72 is used.
        val ratio = newWidth.toFloat() / width.toFloat()

        val diffOfMax = height.toFloat() * ratio

        val ratioOfMax = 2000f / height

        val newRatio = if(diffOfMax > 2000) ratioOfMax else ratio
        val matrix = Matrix()

        matrix.postScale(newRatio, newRatio)

        try {
            val exif = ExifInterface(filePath)
            val orientation = exif.getAttribute(ExifInterface.TAG_ORIENTATION)
            if (orientation != null) {
                when (orientation) {
                    // The EXIF rotation is added after the scale on the same matrix. If the EXIF
                    // data cannot be read, the stack trace is printed and the image is kept
                    // unrotated.
                    ExifInterface.ORIENTATION_ROTATE_90.toString() -> matrix.postRotate(90f)
                    ExifInterface.ORIENTATION_ROTATE_180.toString() -> matrix.postRotate(180f)
                    ExifInterface.ORIENTATION_ROTATE_270.toString() -> matrix.postRotate(270f)
                    else -> {
                    }
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        // A file that does not decode leaves bitmap null, so reading its size above throws;
        // onPhotoReturned catches that.
        bitmap = Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, false)

        return bitmap
    }

    fun removeImageAtPosition(image: WorksheetImage) {
        val builder = AlertDialog
            .Builder(requireActivity())
            .setMessage(getString(R.string.picture_delete))
            .setCancelable(true)
            .setPositiveButton(
                getString(R.string.picture_confirm)
            ) { _, _ ->
                if (edit == null || edit.images == null) return@setPositiveButton
                // Removes the entry equal to the given image. The remaining positie values are not
                // renumbered, which leaves a gap that checkForEmptyPosition fills with the next
                // addition.
                imageListOnWorkorder.remove(image)
                resetPhotosAdapter()
                checkPhotosIsEmpty()
                saveImage()
            }
            .setNegativeButton(
                getString(R.string.picture_cancel)
            )
            { _, _ -> }

        val alert = builder.create()
        alert.show()
    }

    private fun getPhotosTotal(): String {
        // startPosition() is bepaald ook door het vorige kopje
        val minimum = startPosition()
        // The band is [startPosition, startPosition + maxPhotos), or 100 wide when maxPhotos is
        // empty. A maxPhotos of "0" makes both ends equal, and then every image on the worksheet
        // is counted.
        val maximum = (if (maxPhotos != "") maxPhotos.toInt() else 100) + minimum

        var totalNum = 0
        listToShow.clear()

        for (i in 0 until imageListOnWorkorder.size) {
            if (minimum != maximum){
                if (imageListOnWorkorder[i].positie >= minimum && imageListOnWorkorder[i].positie < maximum) {
                    totalNum++
                    listToShow.add(imageListOnWorkorder[i])
                }
            }else{
                totalNum++
                listToShow.add(imageListOnWorkorder[i])
            }
        }

        // Returned as a String; every caller converts it back with toInt.
        return totalNum.toString()
    }

    private fun saveImage() {
        edit?.let {
            // Hands the list to edit, marks its images as changed, and then continues with
            // edit.images. From here on the fragment works on whatever list edit holds after
            // setImages.
            it.setImages(imageListOnWorkorder)
            it.imagesChanged = true
            it.setChanged(true, true, false, context)
            imageListOnWorkorder = it.images
        }
    }

    private fun savePhotoToInternalStorage(filename: String, bmp: Bitmap): Boolean {
        return try {
            // Writes filename.jpg at quality 95 into the app's private files directory.
            activity?.openFileOutput("$filename.jpg", Context.MODE_PRIVATE)?.use { stream ->
                if (!bmp.compress(Bitmap.CompressFormat.JPEG, 95, stream)) {
                    // A failed compress is turned into an IOException, so it returns false exactly
                    // like a failed write.
                    throw IOException("Couldn't save bitmap")
                }
            }
            true
        } catch (e: IOException) {
            e.printStackTrace()
            false
        }
    }

    override fun onDataChange() {
        // Goes through addPhotosToList rather than resetPhotosAdapter, so the list is sorted again
        // and the drag helper is rebuilt after a change made on the detail page.
        edit?.let { addPhotosToList(it.images) }
    }
}
