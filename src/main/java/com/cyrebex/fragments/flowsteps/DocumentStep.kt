/*
 * Lists the documents of the shared MainActivity.edit as tappable rows and lets the user add a
 * file through a system picker. onCreateView reads the step title and upload setting,
 * onViewCreated fills the list and wires the buttons, and onResume rebuilds the list each time the
 * fragment resumes. Each row gets a DocumentClickListener that routes its document by URL: URLs
 * with one host substring are downloaded, other web URLs open in an external viewer, and anything
 * else is opened as a local file after a read-storage permission check.
 */
package com.cyrebex.fragments.flowsteps

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import butterknife.ButterKnife

import com.cyrebex.R
import com.cyrebex.activities.MainActivity
import com.cyrebex.asynctasks.DownloadFileFromURL
import com.cyrebex.custom.LocalDocumentOpener
import com.cyrebex.custom.ToastHelper
import com.cyrebex.custom.permission.Nammu
import com.cyrebex.custom.permission.PermissionCallback
import com.cyrebex.data.GenericSystemFilePicker
import com.cyrebex.data.Helper
import com.cyrebex.extensions.setSafeOnClickListener
import com.cyrebex.objects.Document
import com.cyrebex.workflow.MultiPaneWorkflowActivity

class DocumentStep : BaseWorkflowFragment() {
    var stepTitle: String = ""
    /**
     * Kept from onCreateView so that initDocumentLayer can inflate rows later, including from
     * onResume.
     */
    internal lateinit var inflater: LayoutInflater
    private var isFlowMultiPane = false

    inner class DocumentClickListener(private val document: Document) : View.OnClickListener {

        //override onClick
        override fun onClick(v: View) {
            // The result is not read here; on SDK P and lower this may start a write-storage
            // permission request before the document is handled.
            isStoragePermissionGranted()
            val documentUrl = document.url
            val url = document.url
            if (url.startsWith("http")) {
                // Matching URLs are downloaded by DownloadFileFromURL; if the fragment is detached
                // and activity is null, nothing happens.
                if (url.contains("werkbonapp.nl")) {
                    this@DocumentStep.activity?.let { DownloadFileFromURL(it, document).execute(url) }
                } else {
                    val i = Intent(Intent.ACTION_VIEW)
                    val link = url.replace(" ", "%20")
                    i.data = Uri.parse(link)
                    startActivity(i)
                }
            } else {
                // Non-http URLs are treated as local paths, and the options dialog is built only
                // after the callback reports the permission as granted.
                val permissionCallback = object : PermissionCallback {

                    override fun permissionGranted() {
                        val c = context
                        // The callback can fire after the fragment is detached, so no dialog is
                        // shown when context is null.
                        if (c != null) {
                            val builder = AlertDialog.Builder(c)
                            builder.setTitle(getString(R.string.document_options))
                            builder.setMessage(getString(R.string.document_options_choice))
                            builder.setCancelable(false)

                            // View and edit both pass documentUrl to LocalDocumentOpener and
                            // differ only in the mode string.
                            builder.setPositiveButton(getString(R.string.document_view)) { _, which ->
                                val localDocumentOpener = LocalDocumentOpener()
                                localDocumentOpener.localDocument(c, documentUrl, "view")
                            }
                            builder.setNegativeButton(getString(R.string.document_edit)) { _, which ->
                                val localDocumentOpener = LocalDocumentOpener()
                                localDocumentOpener.localDocument(c, documentUrl, "edit")
                            }
                            builder.setNeutralButton(getString(R.string.document_close)) { dialog, which -> dialog.dismiss() }
                            val dialog = builder.create()
                            dialog.show()
                        }
                    }

                    override fun permissionRefused() {
                        ToastHelper.makeText(activity, "Permission refused").show()
                    }
                }


                Nammu.askForPermission(activity, arrayOf(android.Manifest.permission.READ_EXTERNAL_STORAGE), permissionCallback)
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        this.inflater = inflater
        val view = inflater.inflate(R.layout.fragment_step_document, container, false)
        ButterKnife.bind(this, view)
        if (arguments?.getString("flowStepTitle") != null)
            stepTitle = arguments?.getString("flowStepTitle").toString()
        val btnDocument = view.findViewById(R.id.addDocument) as Button

        // The add button is shown only when ENABLE_FILE_UPLOAD is exactly "1"; a missing setting
        // or any other value hides it.
        if (Helper.getTabletSetting(activity, "ENABLE_FILE_UPLOAD") != null && Helper.getTabletSetting(activity, "ENABLE_FILE_UPLOAD") == "1") {
            btnDocument.visibility = View.VISIBLE
        } else {
            btnDocument.visibility = View.GONE
        }

        isFlowMultiPane = activity is MultiPaneWorkflowActivity
        return view

    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        Log.d("Title", stepTitle)
        if (stepTitle != "") {
            requireView().findViewById<TextView>(R.id.toolbar_title).setText(stepTitle)
        }

        initDocumentLayer()
        initClickListeners()
    }

    /**
     * initDocumentLayer clears the container first, so calling it again on every resume does not
     * duplicate rows.
     */
    override fun onResume() {
        super.onResume()
        initDocumentLayer()
    }

    private fun initClickListeners() {
        // The add button is locked when the status is one of the four listed values, or for a
        // shadow order ("1") whose owner is not the logged-in employee; otherwise it opens the
        // file picker.
        val currentEdit = MainActivity.edit
        if (currentEdit.status == "Verzonden" || currentEdit.status == "Compleet" || currentEdit.status == "Nog te verzenden" || currentEdit.status == "Afgehandeld" || (currentEdit.shadowOrder == "1" && currentEdit.worksheetOwner != MainActivity.helper.worker.employeeNr)) {
            requireView().findViewById<Button>(R.id.addDocument).setOnClickListener { _ ->
                // Can't lookup documents
            }
            requireView().findViewById<Button>(R.id.addDocument).isEnabled = false
            requireView().findViewById<Button>(R.id.addDocument).setBackgroundColor(ContextCompat.getColor(context!!, R.color.holo_gray_light))
        } else {
            requireView().findViewById<Button>(R.id.addDocument).setOnClickListener { _ ->
                val genericSystemFilePicker = GenericSystemFilePicker(activity!!)
                genericSystemFilePicker.selectFileSystemPicker()
            }
        }
        // In single-pane mode the back button is shown and forwards to the activity's back
        // handling.
        if (!isFlowMultiPane) {
            requireView().findViewById<TextView>(R.id.documentBackBtn).visibility = View.VISIBLE
            requireView().findViewById<TextView>(R.id.documentBackBtn).setSafeOnClickListener { view -> activity?.onBackPressed() }
        }


    }

    /**
     * Rebuilds documentsblock from MainActivity.edit.documents and shows the placeholder only for
     * an empty list; requireView means it must run while the view exists.
     */
    fun initDocumentLayer() {
        requireView().findViewById<LinearLayout>(R.id.documentsblock).removeAllViews()
        if (MainActivity.edit.documents.size > 0) {
            requireView().findViewById<TextView>(R.id.emptyDocumentsPlaceHolder).visibility = View.GONE
        } else {
            requireView().findViewById<TextView>(R.id.emptyDocumentsPlaceHolder).visibility = View.VISIBLE
        }
        for (document in MainActivity.edit.documents) {
            // The label defaults to the full URL; a non-empty name replaces it, otherwise the part
            // after the last '/' is used, e.g. "/docs/report.pdf" gives "report.pdf".
            var filename: String? = document.url
            try {
                if (document.name != null && !document.name!!.isEmpty()) {
                    filename = document.name
                    // A URL without '.' makes substring throw; filename is already the name by
                    // then, so the outer catch keeps that label.
                    document.url.substring(document.url.lastIndexOf('.'), document.url.length)
                } else {
                    // With no '/' in the URL, lastIndexOf returns -1 and the +1 makes the whole
                    // URL the file name.
                    val file = document.url.substring(document.url.lastIndexOf('/') + 1, document.url.length)//filename with extension
                    try {
                        file.substring(file.lastIndexOf('.'), file.length) //extension only
                    } catch (ex: Exception) {
                        // no extension
                    }
                    filename = file
                }
            } catch (e: Exception) {
            }

            val documentRow = inflater.inflate(R.layout.document_row, null, false)

            val documentFileName = documentRow.findViewById<TextView>(R.id.documentName)
            documentFileName.text = filename

            // Rows with visibility "0" are still added but hidden; any other value shows them.
            if (document.visibility == "0") documentRow.visibility = View.GONE
            else documentRow.visibility = View.VISIBLE

            documentRow.setOnClickListener(DocumentClickListener(document))
            requireView().findViewById<LinearLayout>(R.id.documentsblock).addView(documentRow)
        }

    }

    /**
     * Above API P it returns true without checking; otherwise it returns whether
     * WRITE_EXTERNAL_STORAGE is granted, requesting it with code 1 and returning false if not.
     */
    fun isStoragePermissionGranted(): Boolean {
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
            return true
        } else {
            return if (activity?.checkSelfPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                true
            } else {

                ActivityCompat.requestPermissions(activity as Activity, arrayOf(android.Manifest.permission.WRITE_EXTERNAL_STORAGE), 1)
                false
            }
        }
    }

    override fun verifyStep(): Boolean {
        return true
    }
}
