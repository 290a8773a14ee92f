/*
 * Opens a single-file picker dialog and appends each chosen file as a Document to the document
 * list of the static MainActivity.edit, then tells the caller to refresh. One overload serves
 * fragments and refreshes either a CyrebexView or a DocumentStep. The other serves a
 * DocumentsOverviewDialog; it also sets each new document's visibility to "1" and flags the edit's
 * documents as changed. Both overloads share the properties object and the caller fields, which
 * keep their values between calls.
 */
package com.cyrebex.data;

import android.app.Activity;

import androidx.fragment.app.Fragment;

import com.github.angads25.filepicker.controller.DialogSelectionListener;
import com.github.angads25.filepicker.model.DialogConfigs;
import com.github.angads25.filepicker.model.DialogProperties;
import com.github.angads25.filepicker.view.FilePickerDialog;
import com.cyrebex.R;
import com.cyrebex.activities.MainActivity;
import com.cyrebex.fragments.DocumentsOverviewDialog;
import com.cyrebex.fragments.CyrebexView;
import com.cyrebex.fragments.flowsteps.DocumentStep;
import com.cyrebex.objects.Document;

import java.io.File;

public class GenericFilePicker {
    private final DialogProperties properties;
    /**
     * These caller fields are set but never cleared, so a value from an earlier call on the same
     * picker stays in place.
     */
    private CyrebexView cyreBexFrag;
    private DocumentStep docfragment;
    private DocumentsOverviewDialog documentsDialog;

    public GenericFilePicker() {
        properties = new DialogProperties();
    }

    /**
     * Any fragment that is not exactly a CyrebexView is cast to DocumentStep, so other types throw
     * ClassCastException.
     */
    public void selectFile(Fragment fragment) {
        if (fragment.getClass().equals(CyrebexView.class))
            cyreBexFrag = (CyrebexView) fragment;
        else docfragment = (DocumentStep) fragment;
        // Properties are rewritten on each call: one file at a time, files only, browsing from
        // /mnt/sdcard.
        properties.selection_mode = DialogConfigs.SINGLE_MODE;
        properties.selection_type = DialogConfigs.FILE_SELECT;
        properties.root = new File("/mnt/sdcard");
        properties.error_dir = new File(DialogConfigs.DEFAULT_DIR);
        properties.offset = new File(DialogConfigs.DEFAULT_DIR);
        properties.extensions = null;

        final FilePickerDialog dialog = new FilePickerDialog(fragment.getContext(), properties, R.style.MyDialogTheme);
        dialog.setTitle(fragment.getContext().getString(R.string.filepicker_title));

        dialog.setDialogSelectionListener(new DialogSelectionListener() {
            @Override
            public void onSelectedFilePaths(String[] files) {
                // The loop accepts any number of paths even though single mode is set. A document
                // is added only when MainActivity.edit and its document list exist; otherwise the
                // selection is dropped.
                for (String path : files) {
                    File file = new File(path);

                    Document document = new Document();
                    document.setName(file.getName());
                    document.setUrl(file.getAbsolutePath());

                    if (MainActivity.edit != null && MainActivity.edit.getDocuments() != null) {
                        MainActivity.edit.getDocuments().add(document);
                    }
                }

                // A CyrebexView caller is checked first, so when earlier calls have set both
                // fields, only it is refreshed.
                if (cyreBexFrag != null) {
                    cyreBexFrag.fillDocumentsBlock();
                } else if (docfragment != null) {
                    docfragment.initDocumentLayer();
                }
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    public void selectFile(Activity activity) {
        // Only an exact DocumentsOverviewDialog is stored; any other activity leaves
        // documentsDialog unchanged. The dialog below is built on that field rather than on the
        // argument, so the field must already be set.
        if (activity.getClass().equals(DocumentsOverviewDialog.class))
            documentsDialog = (DocumentsOverviewDialog) activity;
        properties.selection_mode = DialogConfigs.SINGLE_MODE;
        properties.selection_type = DialogConfigs.FILE_SELECT;
        properties.root = new File("/mnt/sdcard");
        properties.error_dir = new File(DialogConfigs.DEFAULT_DIR);
        properties.offset = new File(DialogConfigs.DEFAULT_DIR);
        properties.extensions = null;

        final FilePickerDialog dialog = new FilePickerDialog(documentsDialog, properties, R.style.MyDialogTheme);
        dialog.setTitle(documentsDialog.getString(R.string.filepicker_title));

        dialog.setDialogSelectionListener(new DialogSelectionListener() {
            @Override
            public void onSelectedFilePaths(String[] files) {
                for (String path : files) {
                    File file = new File(path);

                    Document document = new Document();
                    document.setName(file.getName());
                    document.setUrl(file.getAbsolutePath());
                    // Unlike the fragment overload, documents added here get visibility "1" and
                    // set documentsChanged on the edit.
                    document.setVisibility("1");

                    if (MainActivity.edit != null && MainActivity.edit.getDocuments() != null) {
                        MainActivity.edit.getDocuments().add(document);
                    }
                    if (MainActivity.edit != null) {
                        MainActivity.edit.documentsChanged = true;
                    }
                }

                if (documentsDialog != null) {
                    documentsDialog.initDocumentList();
                }
                dialog.dismiss();
            }
        });
        dialog.show();
    }

}
